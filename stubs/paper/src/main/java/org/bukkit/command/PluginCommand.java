// Stand-in for the Paper API class org.bukkit.command.PluginCommand: a plugin.yml command and its handlers.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin plugin) {
        super(name, aliases); this.usage = usage; this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public void setTabCompleter(TabCompleter t) { completer = t; }

    /** Runs the executor (the plugin itself when none is set); a false result sends the usage text. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        CommandExecutor e = executor != null ? executor : (CommandExecutor) plugin;
        boolean ok = e.onCommand(sender, this, label, args);
        if (!ok && !usage.isEmpty()) for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter t = completer != null ? completer : executor instanceof TabCompleter c ? c : (TabCompleter) plugin;
        return t.onTabComplete(sender, this, alias, args);
    }
}
