/*
 * Handles the plugin's admin command by checking one permission, then sending the first argument
 * to reload, stats, list, save or help. The results are reported to the sender as colored chat
 * lines. Tab completion checks the same permission and completes only the first argument.
 * onCommand always returns true, so Bukkit never prints the command's usage text.
 */
package com.galvitec.villagerblocks.bukkit.command;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class VillagerBlocksCommand implements CommandExecutor, TabCompleter {
    
    private final SteadfastVillagersPlugin plugin;
    
    public VillagerBlocksCommand(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before the arguments are read, so a sender without it only
        // ever gets this message. Returning true here still stops Bukkit from adding the usage
        // text.
        if (!sender.hasPermission("steadfastvillagers.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // Lowercasing makes the subcommand case-insensitive, so "RELOAD" and "Reload" both reach
        // the reload case. Any arguments after the first are ignored.
        switch (args[0].toLowerCase()) {
            case "reload":
                plugin.getConfigManager().reload();
                sender.sendMessage(ChatColor.GREEN + "SteadfastVillagers configuration reloaded!");
                break;
                
            case "stats":
                showStats(sender);
                break;
                
            case "list":
                listBlocks(sender);
                break;
                
            case "save":
                plugin.getBlockManager().saveAllBlocks();
                sender.sendMessage(ChatColor.GREEN + "All villager blocks saved to database!");
                break;
                
            case "help":
            // Unknown subcommands fall through to help, so a typo shows the command list rather
            // than an error.
            default:
                showHelp(sender);
                break;
        }
        
        return true;
    }
    
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GREEN + "=== SteadfastVillagers Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/sv reload " + ChatColor.GRAY + "- Reload configuration");
        sender.sendMessage(ChatColor.YELLOW + "/sv stats " + ChatColor.GRAY + "- Show plugin statistics");
        sender.sendMessage(ChatColor.YELLOW + "/sv list " + ChatColor.GRAY + "- List all Steadfast villagers");
        sender.sendMessage(ChatColor.YELLOW + "/sv save " + ChatColor.GRAY + "- Force save all blocks");
    }
    
    /**
     * total counts every block the manager holds, and loaded counts only those returned by
     * getLoadedBlocks. Trades and XP are summed as longs. %,d adds digit grouping for the default
     * locale, for example 1234567 becomes "1,234,567" in English.
     */
    private void showStats(CommandSender sender) {
        Collection<VillagerBlock> blocks = plugin.getBlockManager().getAllBlocks();
        int total = blocks.size();
        int loaded = plugin.getBlockManager().getLoadedBlocks().size();
        
        long totalTrades = blocks.stream().mapToLong(VillagerBlock::getTradesCompleted).sum();
        long totalXP = blocks.stream().mapToLong(VillagerBlock::getStoredXp).sum();
        
        sender.sendMessage(ChatColor.GREEN + "=== SteadfastVillagers Statistics ===");
        sender.sendMessage(ChatColor.GRAY + "Total Blocks: " + ChatColor.WHITE + total);
        sender.sendMessage(ChatColor.GRAY + "Loaded Blocks: " + ChatColor.WHITE + loaded);
        sender.sendMessage(ChatColor.GRAY + "Total Trades Completed: " + ChatColor.WHITE + String.format("%,d", totalTrades));
        sender.sendMessage(ChatColor.GRAY + "Total Stored XP: " + ChatColor.WHITE + String.format("%,d", totalXP));
    }
    
    private void listBlocks(CommandSender sender) {
        Collection<VillagerBlock> blocks = plugin.getBlockManager().getAllBlocks();
        
        if (blocks.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No villager blocks placed.");
            return;
        }
        
        sender.sendMessage(ChatColor.GREEN + "=== Steadfast Villagers (" + blocks.size() + ") ===");
        
        // Only the first 10 blocks are printed, in the collection's iteration order. With 25
        // blocks the 11th pass prints "... and 15 more" and stops. With exactly 10 blocks the loop
        // ends by itself and no remainder line appears.
        int count = 0;
        for (VillagerBlock block : blocks) {
            if (count >= 10) {
                sender.sendMessage(ChatColor.GRAY + "... and " + (blocks.size() - 10) + " more");
                break;
            }
            
            String loc = block.getLocation().getWorld().getName() + " " +
                block.getLocation().getBlockX() + "," +
                block.getLocation().getBlockY() + "," +
                block.getLocation().getBlockZ();
                
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + block.getProfession().name() + 
                ChatColor.GRAY + " at " + loc + 
                ChatColor.GRAY + " (trades: " + block.getTradesCompleted() + ")");
            
            count++;
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A sender without the permission gets an empty list, so the subcommand names are not
        // revealed to them.
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("steadfastvillagers.admin")) {
            return completions;
        }
        
        if (args.length == 1) {
            completions.add("reload");
            completions.add("stats");
            completions.add("list");
            completions.add("save");
            completions.add("help");
            
            String input = args[0].toLowerCase();
            // Keeps only the names that start with what has been typed, for example "s" leaves
            // stats and save. Positions after the first argument get an empty list.
            completions.removeIf(s -> !s.startsWith(input));
        }
        
        return completions;
    }
}
