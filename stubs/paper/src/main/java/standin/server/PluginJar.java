// Stand-in server: one plug-in jar, its class loader (own jar first, then other plug-ins, then the server) and state.
package standin.server;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginJar extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private static final String[] HOST = {"java.", "javax.", "jdk.", "sun.", "org.bukkit.", "com.destroystokyo.", "io.papermc.",
        "com.google.gson.", "org.joml.", "org.yaml.", "org.slf4j.", "com.mysql.", "standin."};

    public final String name, version, main;
    public final File dataFolder;
    public final Server server;
    public final Logger logger;
    /** plugin.yml commands by lower-case name. */
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public volatile boolean enabled;
    final List<PluginJar> all;
    JavaPlugin plugin;

    PluginJar(URL jar, String name, String version, String main, File dataFolder, Server server, List<PluginJar> all) {
        super(new URL[] {jar}, PluginJar.class.getClassLoader());
        this.name = name; this.version = version; this.main = main;
        this.dataFolder = dataFolder; this.server = server; this.all = all;
        String prefix = "[" + name + "] ";
        logger = new Logger(name, null) {
            @Override public void log(LogRecord r) { r.setMessage(prefix + r.getMessage()); super.log(r); }
        };
        logger.setParent(Logger.getLogger(""));
    }

    private static boolean host(String cls) {
        for (String p : HOST) if (cls.startsWith(p)) return true;
        return false;
    }

    Class<?> own(String cls) {
        synchronized (getClassLoadingLock(cls)) {
            Class<?> c = findLoadedClass(cls);
            if (c == null) try { c = findClass(cls); } catch (ClassNotFoundException e) { return null; }
            return c;
        }
    }

    /**
     * Any class whose name matches none of the host prefixes is looked up in this jar, then in the
     * other plug-in jars, and only then in the parent; ClassLoader's default asks the parent
     * first.
     */
    @Override protected Class<?> loadClass(String cls, boolean resolve) throws ClassNotFoundException {
        if (!host(cls)) {
            Class<?> c = own(cls);
            for (int i = 0; c == null && i < all.size(); i++) if (all.get(i) != this) c = all.get(i).own(cls);
            if (c != null) return c;
        }
        return super.loadClass(cls, resolve);
    }

    /**
     * Looks in this jar before the parent, which reverses URLClassLoader's parent-first default.
     */
    @Override public URL getResource(String res) {
        URL u = findResource(res);
        return u != null ? u : super.getResource(res);
    }
}
