// Stand-in for the Paper API class org.bukkit.plugin.java.JavaPlugin: a plug-in's main class, loaded from its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.server.PluginJar;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private final PluginJar jar;
    private FileConfiguration config;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginJar j))
            throw new IllegalStateException("JavaPlugin must be loaded by the server from a plug-in jar");
        jar = j;
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}
    @Override public boolean onCommand(CommandSender s, Command c, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender s, Command c, String alias, String[] args) { return null; }

    @Override public final String getName() { return jar.name; }
    @Override public final boolean isEnabled() { return jar.enabled; }
    @Override public Logger getLogger() { return jar.logger; }
    @Override public File getDataFolder() { return jar.dataFolder; }
    @Override public Server getServer() { return jar.server; }
    public PluginCommand getCommand(String name) { return jar.commands.get(name.toLowerCase()); }

    /** A file from the plug-in's own jar, or null. */
    public InputStream getResource(String name) {
        try {
            URL u = jar.findResource(name);
            if (u == null) return null;
            URLConnection c = u.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) { return null; }
    }

    public void saveResource(String name, boolean replace) {
        File out = new File(getDataFolder(), name);
        // Paper looks the resource up first, so a missing one throws even when the file exists,
        // and it logs a warning before skipping an existing file; this returns silently.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            out.getParentFile().mkdirs();
            // Paper logs a failed copy as severe instead of throwing; here the IOException escapes
            // as UncheckedIOException.
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void saveDefaultConfig() { if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder; the jar's config.yml supplies defaults for missing paths. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }
}
