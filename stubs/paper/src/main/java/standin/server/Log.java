// Stand-in server: java.util.logging to stdout as "[HH:mm:ss LEVEL]: msg".
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

final class Log extends Handler {
    private static final Formatter FORMAT = new SimpleFormatter();
    private static boolean installed;

    static synchronized void install() {
        if (installed) return;
        installed = true;
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) if (h instanceof java.util.logging.ConsoleHandler) root.removeHandler(h);
        Log l = new Log();
        l.setLevel(Level.INFO);
        root.addHandler(l);
        root.setLevel(Level.INFO);
    }

    @Override public void publish(LogRecord r) {
        if (!isLoggable(r)) return;
        StringBuilder s = new StringBuilder(String.format("[%1$tH:%1$tM:%1$tS %2$s]: %3$s%n", r.getMillis(), r.getLevel().getName(), FORMAT.formatMessage(r)));
        if (r.getThrown() != null) {
            StringWriter w = new StringWriter();
            r.getThrown().printStackTrace(new PrintWriter(w));
            s.append(w);
        }
        synchronized (System.out) { System.out.print(s); System.out.flush(); }
    }

    @Override public void flush() { System.out.flush(); }
    @Override public void close() {}
}
