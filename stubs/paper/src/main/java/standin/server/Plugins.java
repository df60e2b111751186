// Stand-in server: the plugin manager: loads plugins/*.jar by plugin.yml, enables/disables, dispatches events and commands.
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

final class Plugins implements PluginManager {
    record Perm(String def, Map<String, Boolean> children) {}
    private record Handler(PluginJar jar, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    final StandInServer server;
    final Logger log;
    final List<PluginJar> jars = new CopyOnWriteArrayList<>();
    final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    final Map<String, Perm> perms = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) { this.server = server; log = server.getLogger(); }

    /** Reads every jar's plugin.yml, orders them by depend/softdepend and constructs each main class. */
    void load(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (files == null) return;
        Arrays.sort(files);
        Map<String, Map<String, Object>> ymls = new LinkedHashMap<>();
        Map<String, File> fileOf = new HashMap<>();
        for (File f : files) {
            try (JarFile jf = new JarFile(f); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
                Map<String, Object> y = new Yaml().load(in);
                ymls.put(String.valueOf(y.get("name")), y);
                fileOf.put(String.valueOf(y.get("name")), f);
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load '" + f + "': no valid plugin.yml", e);
            }
        }
        List<String> order = new ArrayList<>();
        for (boolean progress = true; progress; ) {
            progress = false;
            for (Map.Entry<String, Map<String, Object>> e : ymls.entrySet()) {
                if (order.contains(e.getKey())) continue;
                // Only depend and softdepend order the plug-ins here; the loadbefore key, which
                // Bukkit also honours, is never read.
                List<String> hard = list(e.getValue().get("depend")), soft = list(e.getValue().get("softdepend"));
                if (hard.stream().anyMatch(d -> !ymls.containsKey(d))) continue;
                if (order.containsAll(hard) && soft.stream().allMatch(d -> order.contains(d) || !ymls.containsKey(d))) { order.add(e.getKey()); progress = true; }
            }
            if (!progress) for (String n : ymls.keySet()) // a cycle among soft dependencies: take the first whose hard ones are there
                if (!order.contains(n) && order.containsAll(list(ymls.get(n).get("depend")))) { order.add(n); progress = true; break; }
        }
        for (String n : ymls.keySet()) if (!order.contains(n)) log.severe("Could not load '" + fileOf.get(n) + "': unknown or circular dependency " + list(ymls.get(n).get("depend")));
        for (String n : order) construct(fileOf.get(n), ymls.get(n));
    }

    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    private void construct(File f, Map<String, Object> y) {
        String name = String.valueOf(y.get("name"));
        PluginJar j = null;
        try {
            j = new PluginJar(f.toURI().toURL(), name, String.valueOf(y.get("version")), String.valueOf(y.get("main")),
                server.dir.resolve("plugins").resolve(name).toFile(), server, jars);
            jars.add(j);
            j.logger.info("Loading server plugin " + name + " v" + j.version);
            j.plugin = (JavaPlugin) Class.forName(j.main, true, j).getDeclaredConstructor().newInstance();
            if (y.get("commands") instanceof Map<?, ?> cmds)
                for (Map.Entry<?, ?> e : cmds.entrySet()) command(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> m ? m : Map.of(), j);
            if (y.get("permissions") instanceof Map<?, ?> ps) ps.forEach((k, v) -> permission(String.valueOf(k), v instanceof Map<?, ?> m ? m : Map.of()));
            j.plugin.onLoad();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Could not load '" + f + "'", t);
            if (j != null) jars.remove(j);
        }
    }

    /**
     * Only aliases and usage are taken from plugin.yml here; the description, permission and
     * permission-message keys, which Bukkit reads into the command, are skipped.
     */
    private void command(String name, Map<?, ?> m, PluginJar j) {
        PluginCommand c = new PluginCommand(name.toLowerCase(), list(m.get("aliases")), m.get("usage") == null ? "" : String.valueOf(m.get("usage")), j.plugin);
        j.commands.put(c.getName(), c);
        commands.putIfAbsent(c.getName(), c);
        commands.put(j.name.toLowerCase() + ":" + c.getName(), c);
        for (String a : c.getAliases()) commands.putIfAbsent(a.toLowerCase(), c);
    }

    private void permission(String name, Map<?, ?> m) {
        Map<String, Boolean> children = new HashMap<>();
        if (m.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
        else for (String c : list(m.get("children"))) children.put(c, true);
        perms.put(name, new Perm(String.valueOf(m.containsKey("default") ? m.get("default") : "op").toLowerCase().replace(" ", ""), children));
    }

    void enableAll() { for (PluginJar j : jars) enable(j); }

    /**
     * No PluginEnableEvent is fired here, unlike Bukkit, which calls it after onEnable succeeds.
     */
    void enable(PluginJar j) {
        if (j.enabled) return;
        j.logger.info("Enabling " + j.name + " v" + j.version);
        j.enabled = true;
        try {
            j.plugin.onEnable();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while enabling " + j.name + " (Is it up to date?)", t);
            disablePlugin(j.plugin);
        }
    }

    void disableAll() {
        List<PluginJar> rev = new ArrayList<>(jars);
        java.util.Collections.reverse(rev);
        for (PluginJar j : rev) disablePlugin(j.plugin);
    }

    private PluginJar jar(Plugin p) {
        for (PluginJar j : jars) if (j.plugin == p) return j;
        return null;
    }

    @Override public Plugin getPlugin(String name) {
        for (PluginJar j : jars) if (j.name.equals(name)) return j.plugin;
        return null;
    }

    /** onDisable (the plug-in, already disabled, gets no events), then its listeners and tasks are dropped. */
    @Override public void disablePlugin(Plugin p) {
        // No PluginDisableEvent is fired here, unlike Bukkit. Only listeners and scheduler tasks
        // are dropped; Bukkit also unregisters the plug-in's services and messaging channels.
        PluginJar j = jar(p);
        if (j == null || !j.enabled) return;
        j.logger.info("Disabling " + j.name + " v" + j.version);
        j.enabled = false;
        try {
            j.plugin.onDisable();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while disabling " + j.name, t);
        }
        handlers.removeIf(h -> h.jar == j);
        server.scheduler.cancelTasks(p);
    }

    /**
     * This stub accepts listeners from a plug-in that is not enabled, while Bukkit throws
     * IllegalPluginAccessException in that case.
     */
    @Override public void registerEvents(Listener l, Plugin p) {
        Set<Method> ms = new LinkedHashSet<>(Arrays.asList(l.getClass().getMethods()));
        ms.addAll(Arrays.asList(l.getClass().getDeclaredMethods()));
        for (Method m : ms) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(jar(p), l, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Handlers of enabled plug-ins run LOWEST to MONITOR (registration order within a priority); one that throws is logged. */
    @Override public void callEvent(Event e) {
        // Events are passed on from whatever thread calls this. Bukkit throws
        // IllegalStateException when an asynchronous event is fired on the main thread or a
        // synchronous one from another thread.
        for (Handler h : handlers) {
            if (h.jar != null && !h.jar.enabled || !h.type.isInstance(e) || h.ignoreCancelled && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, e);
            } catch (InvocationTargetException | IllegalAccessException x) {
                log.log(Level.SEVERE, "Could not pass event " + e.getEventName() + " to " + (h.jar == null ? "?" : h.jar.name),
                    x instanceof InvocationTargetException i ? i.getCause() : x);
            }
        }
    }

    /** False if no command has that label. */
    boolean dispatch(CommandSender s, String line) {
        String[] parts = line.split(" ");
        PluginCommand c = commands.get(parts[0].toLowerCase());
        if (c == null) return false;
        if (!c.getPlugin().isEnabled()) {
            s.sendMessage("Cannot execute command '" + parts[0] + "' in plugin " + c.getPlugin().getName() + " - plugin is disabled.");
            return true;
        }
        try {
            c.execute(s, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + c.getPlugin().getName(), t);
            s.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    List<String> tabComplete(CommandSender s, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = commands.get(parts[0].toLowerCase());
        List<String> out = c == null || parts.length < 2 ? null : c.tabComplete(s, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return out == null ? List.of() : out;
    }
}
