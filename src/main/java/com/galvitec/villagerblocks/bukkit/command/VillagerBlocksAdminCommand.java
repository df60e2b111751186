/*
 * Implements an admin command and its tab completion for villager blocks. onCommand checks the
 * steadfastvillagers.admin permission, then dispatches on the first argument to one private
 * handler per subcommand. Most handlers find their block through getTargetOrIdBlock, which takes a
 * numeric ID argument or, for a player, the block within five blocks of their view. They then read
 * or change that block through the plugin's block, display-entity and database managers and report
 * in chat, and export also writes a text file. Apart from the plugin reference and one shared date
 * formatter, nothing is kept between calls. Transfer reports its result later, from a callback
 * scheduled back onto the server thread.
 */
package com.galvitec.villagerblocks.bukkit.command;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public class VillagerBlocksAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Entry point to the managers (block, display entity, database, config) and to the data folder
     * and logger; every handler goes through it.
     */
    private final SteadfastVillagersPlugin plugin;
    /**
     * Shared by inspect and export to print epoch-millisecond times such as "2024-01-31 18:05:09",
     * in the JVM's default time zone since none is set on the formatter.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Keeps the plugin so handlers can reach its managers when a subcommand runs.
     */
    public VillagerBlocksAdminCommand(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; every error is
     * reported by the handlers' own chat messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument parsing, so a sender without it gets this
        // message even for "help" or an unknown subcommand.
        if (!sender.hasPermission("steadfastvillagers.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Subcommand names match case-insensitively, so "/svadmin LIST" behaves like "list".
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "testvillager": {
                // testvillager is the only subcommand whose required argument is checked here; the
                // other handlers validate their own arguments.
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /svadmin testvillager <profession>");
                    return true;
                }
                spawnTestVillager(sender, args[1]);
                break;
            }
            case "inspect": {
                inspectBlock(sender, args);
                break;
            }
            case "list": {
                listBlocks(sender, args);
                break;
            }
            case "repair": {
                repairBlock(sender, args);
                break;
            }
            case "repair-corrupted": {
                repairCorrupted(sender);
                break;
            }
            case "restock": {
                restockBlock(sender, args);
                break;
            }
            case "clearbuffers": {
                clearBuffers(sender, args);
                break;
            }
            case "export": {
                exportBlock(sender, args);
                break;
            }
            case "transfer": {
                transferOwnership(sender, args);
                break;
            }
            case "delete": {
                deleteBlock(sender, args);
                break;
            }
            case "cleanup": {
                cleanupOrphanedBlocks(sender);
                break;
            }
            case "stats": {
                showStats(sender);
                break;
            }
            case "help": {
                showHelp(sender);
                break;
            }
            // An unknown subcommand falls back to the help list rather than an error message.
            default:
                showHelp(sender);
                break;
        }
        return true;
    }

    /**
     * Prints the fixed help list. The usage lines are plain text and are not derived from the
     * switch in onCommand, so a new subcommand needs an entry in both places, and in
     * onTabComplete.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GREEN + "=== SteadfastVillagers Admin Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin inspect " + ChatColor.GRAY + "- Inspect block you're looking at");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin inspect <id> " + ChatColor.GRAY + "- Inspect block by ID");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin list [player|world] " + ChatColor.GRAY + "- List all blocks");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin repair " + ChatColor.GRAY + "- Repair block (respawn entities)");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin repair-corrupted " + ChatColor.GRAY + "- Delete blocks with corrupted data");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin restock " + ChatColor.GRAY + "- Force restock all trades");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin clearbuffers " + ChatColor.GRAY + "- Clear input/output buffers");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin export " + ChatColor.GRAY + "- Export block data to file");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin transfer <player> " + ChatColor.GRAY + "- Transfer ownership");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin delete " + ChatColor.GRAY + "- Force delete a stuck block");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin cleanup " + ChatColor.GRAY + "- Remove orphaned blocks from database");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin stats " + ChatColor.GRAY + "- Show overall statistics");
        sender.sendMessage(ChatColor.YELLOW + "/svadmin testvillager <profession> " + ChatColor.GRAY + "- Spawn test villager");
    }
    
    // --- INSPECT ---
    private void inspectBlock(CommandSender sender, String[] args) {
        VillagerBlock block = null;
        
        // Check if ID was provided
        if (args.length >= 2) {
            // getBlockById returns null both for a non-number and for an unknown ID, so isNumeric
            // is used afterwards to choose the message: "abc" gives "Invalid ID: abc", while "0"
            // or "999" gives "No villager block found".
            block = getBlockById(args[1]);
            if (block == null) {
                if (isNumeric(args[1])) {
                    sender.sendMessage(ChatColor.RED + "No villager block found with ID: " + args[1]);
                } else {
                    sender.sendMessage(ChatColor.RED + "Invalid ID: " + args[1]);
                }
                return;
            }
        } else {
            // Fall back to looking at block (players only)
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Console must specify block ID: /svadmin inspect <id>");
                return;
            }
            Player player = (Player) sender;
            block = getTargetBlock(player);
            if (block == null) {
                sender.sendMessage(ChatColor.RED + "You must be looking at a villager block, or specify an ID.");
                return;
            }
        }

        // Reached only with a non-null block, found either by ID or by ray-trace.
        displayBlockInfo(sender, block);
    }

    /**
     * Prints one chat line per field. The optional lines are skipped when empty: custom name when
     * null, discount when zero, workstation when neither an item nor a required material exists,
     * and the trade and restock times when zero.
     */
    private void displayBlockInfo(CommandSender sender, VillagerBlock block) {
        sender.sendMessage(ChatColor.GREEN + "=== Villager Block #" + block.getId() + " ===");
        
        Location loc = block.getLocation();
        // Assumes the block's location has a world; a null world here would throw before anything
        // else is printed.
        sender.sendMessage(ChatColor.YELLOW + "Location: " + ChatColor.WHITE + loc.getWorld().getName() + 
            " " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
        
        OfflinePlayer owner = Bukkit.getOfflinePlayer(block.getOwnerUuid());
        // Falls back to the raw UUID when the server has no cached name for the owner.
        String ownerName = owner.getName() != null ? owner.getName() : block.getOwnerUuid().toString();
        sender.sendMessage(ChatColor.YELLOW + "Owner: " + ChatColor.WHITE + ownerName);
        
        sender.sendMessage(ChatColor.YELLOW + "Profession: " + ChatColor.WHITE + block.getProfession().name());
        
        if (block.getCustomName() != null) {
            sender.sendMessage(ChatColor.YELLOW + "Custom Name: " + ChatColor.WHITE + block.getCustomName());
        }
        
        // The discount is stored as a fraction and shown as a rounded percentage: 0.25 prints
        // "25%", 0.333 prints "33%".
        if (block.getDiscountPercent() > 0) {
            sender.sendMessage(ChatColor.YELLOW + "Cure Discount: " + ChatColor.GREEN + 
                String.format("%.0f%%", block.getDiscountPercent() * 100));
        }
        
        // Trades info
        List<StoredTrade> trades = block.getTrades();
        // A trade can be both enabled and locked, so the counts overlap and need not add up to the
        // total; with 8 trades, 6 enabled and 2 locked, the line reads "8 total, 6 enabled, 2
        // locked".
        long lockedTrades = trades.stream().filter(StoredTrade::isLocked).count();
        long enabledTrades = trades.stream().filter(StoredTrade::isEnabled).count();
        sender.sendMessage(ChatColor.YELLOW + "Trades: " + ChatColor.WHITE + 
            trades.size() + " total, " + enabledTrades + " enabled, " + lockedTrades + " locked");
        
        StoredTrade activeTrade = block.getActiveTrade();
        if (activeTrade != null) {
            sender.sendMessage(ChatColor.YELLOW + "Active Trade: " + ChatColor.WHITE + 
                "#" + block.getActiveTradeIndex() + " - " + formatTradeShort(activeTrade));
        }
        
        // Buffer stats
        int inputItems = block.getInputBuffer().values().stream().mapToInt(Integer::intValue).sum();
        // The input buffer is a map from item to count and is summed over its values, while the
        // output buffer is a list of stacks summed over their amounts. Both totals count
        // individual items, not stacks.
        int outputItems = block.getOutputBuffer().stream().mapToInt(ItemStack::getAmount).sum();
        sender.sendMessage(ChatColor.YELLOW + "Input Buffer: " + ChatColor.WHITE + inputItems + " items");
        sender.sendMessage(ChatColor.YELLOW + "Output Buffer: " + ChatColor.WHITE + outputItems + " items");
        
        // Workstation
        ItemStack workstation = block.getWorkstationBlock();
        // A workstation item of an air type is treated as missing, the same as null.
        if (workstation != null && !workstation.getType().isAir()) {
            sender.sendMessage(ChatColor.YELLOW + "Workstation: " + ChatColor.WHITE + 
                workstation.getType().name() + " x" + workstation.getAmount());
        } else {
            // If nothing is stored, the config manager's required material for the profession is
            // shown as missing; a profession with no configured workstation prints no workstation
            // line at all.
            Material requiredMaterial = plugin.getConfigManager().getWorkstationFor(block.getProfession());
            if (requiredMaterial != null) {
                sender.sendMessage(ChatColor.YELLOW + "Workstation: " + ChatColor.RED + 
                    "MISSING (needs " + requiredMaterial.name() + ")");
            }
        }
        
        // XP and stats
        sender.sendMessage(ChatColor.YELLOW + "Stored XP: " + ChatColor.WHITE + block.getStoredXp());
        sender.sendMessage(ChatColor.YELLOW + "Trades Completed: " + ChatColor.WHITE + block.getTradesCompleted());
        
        // Zero marks a time that was never recorded, so the line is left out instead of printing
        // the 1970 epoch.
        if (block.getLastTradeTime() > 0) {
            sender.sendMessage(ChatColor.YELLOW + "Last Trade: " + ChatColor.WHITE + 
                DATE_FORMAT.format(new Date(block.getLastTradeTime())));
        }
        
        if (block.getLastRestockTime() > 0) {
            sender.sendMessage(ChatColor.YELLOW + "Last Restock: " + ChatColor.WHITE + 
                DATE_FORMAT.format(new Date(block.getLastRestockTime())));
        }
        
        // Display entity status
        UUID displayUuid = block.getDisplayEntityUuid();
        if (displayUuid != null) {
            // Scans every entity currently loaded in the block's world for the stored UUID. An
            // entity in an unloaded chunk is therefore reported as MISSING even if it still
            // exists.
            boolean entityExists = loc.getWorld().getEntities().stream()
                .anyMatch(e -> e.getUniqueId().equals(displayUuid));
            sender.sendMessage(ChatColor.YELLOW + "Display Entity: " + 
                (entityExists ? ChatColor.GREEN + "OK" : ChatColor.RED + "MISSING"));
        } else {
            // A null UUID means no display entity is recorded for the block, which the message
            // attributes to an unloaded chunk.
            sender.sendMessage(ChatColor.YELLOW + "Display Entity: " + ChatColor.GRAY + "Not spawned (chunk unloaded?)");
        }
        
        if (block.isDirty()) {
            sender.sendMessage(ChatColor.YELLOW + "Status: " + ChatColor.GOLD + "Unsaved changes pending");
        }
    }
    
    /**
     * Builds a one-line trade summary of result type, amount only when above one, and uses over
     * max uses: 3 bread used 2 of 12 times gives "BREAD x3 (2/12)".
     */
    private String formatTradeShort(StoredTrade trade) {
        String result = trade.getResult().getType().name();
        if (trade.getResult().getAmount() > 1) {
            result += " x" + trade.getResult().getAmount();
        }
        return result + " (" + trade.getCurrentUses() + "/" + trade.getMaxUses() + ")";
    }

    // --- LIST ---
    private void listBlocks(CommandSender sender, String[] args) {
        // An empty registry returns at once, before any filter argument is looked at, so even an
        // invalid filter gets "No villager blocks found".
        Collection<VillagerBlock> allBlocks = plugin.getBlockManager().getAllBlocks();
        if (allBlocks.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No villager blocks found.");
            return;
        }

        // Copied into a new list so the filter and the sort below never touch the manager's
        // collection.
        List<VillagerBlock> filtered = new ArrayList<>(allBlocks);
        
        // Filter by world or player if specified
        if (args.length >= 2) {
            // Check if it's a world name
            if (Bukkit.getWorld(args[1]) != null) {
                String worldName = args[1];
                filtered = filtered.stream()
                    .filter(b -> b.getLocation().getWorld().getName().equalsIgnoreCase(worldName))
                    .collect(Collectors.toList());
                sender.sendMessage(ChatColor.GREEN + "=== Villager Blocks in " + worldName + " ===");
            } else {
                // Assume it's a player name
                OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(args[1]);
                // A name the server has never seen and that is not online is rejected, which
                // avoids filtering on a UUID made up for an unknown name.
                if (targetPlayer.hasPlayedBefore() || targetPlayer.isOnline()) {
                    UUID targetUuid = targetPlayer.getUniqueId();
                    filtered = filtered.stream()
                        .filter(b -> b.getOwnerUuid().equals(targetUuid))
                        .collect(Collectors.toList());
                    sender.sendMessage(ChatColor.GREEN + "=== Villager Blocks owned by " + 
                        (targetPlayer.getName() != null ? targetPlayer.getName() : args[1]) + " ===");
                } else {
                    sender.sendMessage(ChatColor.RED + "Unknown world or player: " + args[1]);
                    return;
                }
            }
        } else {
            // Only the unfiltered header shows a count; the filtered headers show just the world
            // or owner.
            sender.sendMessage(ChatColor.GREEN + "=== All Villager Blocks (" + filtered.size() + ") ===");
        }
        
        if (filtered.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No blocks match the filter.");
            return;
        }
        
        // Sort by ID
        filtered.sort(Comparator.comparingInt(VillagerBlock::getId));
        
        // Parse page number
        int page = 0;
        // The page is the third argument and so can only be given together with a filter. A
        // non-number is ignored and page 1 is shown.
        if (args.length >= 3) {
            try {
                page = Integer.parseInt(args[2]) - 1;
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        
        int pageSize = 10;
        // Ceiling division: 23 blocks with 10 per page gives (23 + 9) / 10 = 3 pages. filtered is
        // known to be non-empty here, so there is always at least one page.
        int totalPages = (filtered.size() + pageSize - 1) / pageSize;
        // Out-of-range requests are clamped rather than rejected. With 3 pages, "5" becomes index
        // 4 and is clamped to 2, showing blocks 21 to 23, while "0" or "-2" becomes index 0.
        page = Math.max(0, Math.min(page, totalPages - 1));
        
        int start = page * pageSize;
        // Bounds the last page: index 2 of 23 blocks gives start 20 and end 23.
        int end = Math.min(start + pageSize, filtered.size());
        
        for (int i = start; i < end; i++) {
            VillagerBlock block = filtered.get(i);
            Location loc = block.getLocation();
            OfflinePlayer owner = Bukkit.getOfflinePlayer(block.getOwnerUuid());
            // Unlike inspect, an owner with no cached name is shown as "Unknown" rather than as
            // the UUID.
            String ownerName = owner.getName() != null ? owner.getName() : "Unknown";
            
            sender.sendMessage(ChatColor.WHITE + "#" + block.getId() + " " + 
                ChatColor.YELLOW + block.getProfession().name() + ChatColor.GRAY + " @ " +
                loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + 
                ChatColor.GRAY + " (" + ownerName + ")" +
                ChatColor.DARK_GRAY + " [" + block.getTrades().size() + " trades]");
        }
        
        // The page hint is printed only when there is more than one page.
        if (totalPages > 1) {
            sender.sendMessage(ChatColor.GRAY + "Page " + (page + 1) + "/" + totalPages + 
                " - Use /svadmin list [filter] <page>");
        }
    }

    // --- REPAIR ---
    private void repairBlock(CommandSender sender, String[] args) {
        VillagerBlock block = getTargetOrIdBlock(sender, args, 1);
        if (block == null) return;
        
        sender.sendMessage(ChatColor.YELLOW + "Repairing villager block #" + block.getId() + "...");
        
        // Respawn the display entity
        plugin.getDisplayEntityManager().removeDisplayForBlock(block);
        UUID newDisplayUuid = plugin.getDisplayEntityManager().spawnDisplayForBlock(block);
        // The UUID returned by the spawn is recorded on the block, so the next inspect checks the
        // new entity and not the removed one.
        block.setDisplayEntityUuid(newDisplayUuid);
        
        // Save the updated block
        block.setDirty(true);
        // Saving straight away writes the new display UUID to the database instead of leaving it
        // only in memory as a pending change.
        plugin.getDatabaseManager().saveBlock(block);
        
        sender.sendMessage(ChatColor.GREEN + "Block repaired!");
        sender.sendMessage(ChatColor.GRAY + "- Display entities respawned");
        sender.sendMessage(ChatColor.GRAY + "- Data saved to database");
    }

    // --- RESTOCK ---
    private void restockBlock(CommandSender sender, String[] args) {
        VillagerBlock block = getTargetOrIdBlock(sender, args, 1);
        if (block == null) return;
        
        // Count locked trades before restock (for info)
        long lockedBefore = block.getTrades().stream().filter(StoredTrade::isLocked).count();
        
        // The locked count above must be taken before this call, because the message reports the
        // state from before the restock.
        block.restockTrades();
        plugin.getDatabaseManager().saveBlock(block);
        
        sender.sendMessage(ChatColor.GREEN + "Restocked villager block #" + block.getId());
        sender.sendMessage(ChatColor.GRAY + "Reset " + lockedBefore + " locked trades.");
    }

    // --- CLEARBUFFERS ---
    private void clearBuffers(CommandSender sender, String[] args) {
        VillagerBlock block = getTargetOrIdBlock(sender, args, 1);
        if (block == null) return;
        
        // The type is the last argument unless that is the ID, so "clearbuffers input" on the
        // looked-at block works. Any word other than input, output or all clears neither buffer,
        // but the block is still saved.
        String last = args[args.length - 1];
        // Examples: "clearbuffers" and "clearbuffers 7" clear both buffers; "clearbuffers 7
        // output" and "clearbuffers output" clear only the output.
        String bufferType = args.length >= 2 && !isNumeric(last) ? last.toLowerCase() : "all";
        
        int inputCleared = 0;
        int outputCleared = 0;
        
        if (bufferType.equals("input") || bufferType.equals("all")) {
            // Each total is taken before its buffer is cleared, since it is read from the buffer
            // that the clear empties.
            inputCleared = block.getInputBuffer().values().stream().mapToInt(Integer::intValue).sum();
            block.clearInputBuffer();
        }
        
        if (bufferType.equals("output") || bufferType.equals("all")) {
            outputCleared = block.getOutputBuffer().stream().mapToInt(ItemStack::getAmount).sum();
            block.clearOutputBuffer();
        }
        
        // The save runs even when nothing was cleared, so an unknown type still writes the block.
        plugin.getDatabaseManager().saveBlock(block);
        
        sender.sendMessage(ChatColor.GREEN + "Cleared buffers for block #" + block.getId());
        // A count line appears only for a buffer that actually held items; the warning below is
        // printed in every case.
        if (inputCleared > 0) {
            sender.sendMessage(ChatColor.GRAY + "- Input: " + inputCleared + " items removed");
        }
        if (outputCleared > 0) {
            sender.sendMessage(ChatColor.GRAY + "- Output: " + outputCleared + " items removed");
        }
        sender.sendMessage(ChatColor.RED + "Warning: Items are permanently lost!");
    }

    // --- EXPORT ---
    private void exportBlock(CommandSender sender, String[] args) {
        VillagerBlock block = getTargetOrIdBlock(sender, args, 1);
        if (block == null) return;
        
        File exportDir = new File(plugin.getDataFolder(), "exports");
        // The result of mkdirs is not checked; if the folder cannot be made, opening the writer
        // throws an IOException, which the catch below reports.
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        
        // The millisecond timestamp keeps repeated exports of one block from overwriting each
        // other, giving names such as villagerblock_12_1700000000000.txt.
        String filename = "villagerblock_" + block.getId() + "_" + System.currentTimeMillis() + ".txt";
        File exportFile = new File(exportDir, filename);
        
        // Try-with-resources closes the writer on both success and failure, so a partly written
        // file is still released if a write throws.
        try (FileWriter writer = new FileWriter(exportFile)) {
            writer.write("=== VillagerBlock Export ===\n");
            writer.write("Export Time: " + DATE_FORMAT.format(new Date()) + "\n");
            writer.write("Block ID: " + block.getId() + "\n\n");
            
            Location loc = block.getLocation();
            writer.write("[Location]\n");
            writer.write("World: " + loc.getWorld().getName() + "\n");
            writer.write("X: " + loc.getBlockX() + "\n");
            writer.write("Y: " + loc.getBlockY() + "\n");
            writer.write("Z: " + loc.getBlockZ() + "\n\n");
            
            OfflinePlayer owner = Bukkit.getOfflinePlayer(block.getOwnerUuid());
            writer.write("[Owner]\n");
            writer.write("UUID: " + block.getOwnerUuid() + "\n");
            writer.write("Name: " + (owner.getName() != null ? owner.getName() : "Unknown") + "\n\n");
            
            writer.write("[Villager]\n");
            writer.write("Profession: " + block.getProfession().name() + "\n");
            if (block.getCustomName() != null) {
                writer.write("Custom Name: " + block.getCustomName() + "\n");
            }
            writer.write("Discount Percent: " + block.getDiscountPercent() + "\n\n");
            
            writer.write("[Trades]\n");
            List<StoredTrade> trades = block.getTrades();
            // Trades are numbered from 0 in this file, matching the raw index printed later as
            // Active Trade Index.
            for (int i = 0; i < trades.size(); i++) {
                StoredTrade trade = trades.get(i);
                writer.write("Trade " + i + ":\n");
                writer.write("  Ingredient 1: " + formatItemStack(trade.getIngredient1()) + "\n");
                // The second ingredient is optional and is written only when present; the first
                // ingredient and the result go through formatItemStack, which prints "null" for a
                // missing stack.
                if (trade.getIngredient2() != null) {
                    writer.write("  Ingredient 2: " + formatItemStack(trade.getIngredient2()) + "\n");
                }
                writer.write("  Result: " + formatItemStack(trade.getResult()) + "\n");
                writer.write("  Max Uses: " + trade.getMaxUses() + "\n");
                writer.write("  Current Uses: " + trade.getCurrentUses() + "\n");
                writer.write("  XP Reward: " + trade.getXpReward() + "\n");
                writer.write("  Enabled: " + trade.isEnabled() + "\n");
                writer.write("  Locked: " + trade.isLocked() + "\n\n");
            }
            
            writer.write("[Input Buffer]\n");
            for (Map.Entry<ItemStack, Integer> entry : block.getInputBuffer().entrySet()) {
                // The input buffer is written as one line per distinct item with its count, for
                // example "  WHEAT x64".
                writer.write("  " + formatItemStack(entry.getKey()) + " x" + entry.getValue() + "\n");
            }
            
            writer.write("\n[Output Buffer]\n");
            for (ItemStack item : block.getOutputBuffer()) {
                writer.write("  " + formatItemStack(item) + "\n");
            }
            
            writer.write("\n[Stats]\n");
            writer.write("Stored XP: " + block.getStoredXp() + "\n");
            writer.write("Trades Completed: " + block.getTradesCompleted() + "\n");
            writer.write("Active Trade Index: " + block.getActiveTradeIndex() + "\n");
            
            if (block.getLastTradeTime() > 0) {
                writer.write("Last Trade: " + DATE_FORMAT.format(new Date(block.getLastTradeTime())) + "\n");
            }
            if (block.getLastRestockTime() > 0) {
                writer.write("Last Restock: " + DATE_FORMAT.format(new Date(block.getLastRestockTime())) + "\n");
            }
            
            ItemStack workstation = block.getWorkstationBlock();
            if (workstation != null && !workstation.getType().isAir()) {
                writer.write("\n[Workstation]\n");
                writer.write("Block: " + formatItemStack(workstation) + "\n");
            }
            
            // The success messages are inside the try, so they are sent only if none of the writes
            // above threw.
            sender.sendMessage(ChatColor.GREEN + "Exported block #" + block.getId() + " to:");
            sender.sendMessage(ChatColor.GRAY + exportFile.getAbsolutePath());
            
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "Failed to export: " + e.getMessage());
            plugin.getLogger().severe("Export failed: " + e.getMessage());
        }
    }
    
    /**
     * Gives a one-line item description: type, then the amount only above one, then a quoted
     * display name and an "(enchanted)" mark when the meta has them. Sixteen emeralds give
     * "EMERALD x16", and null gives the literal "null".
     */
    private String formatItemStack(ItemStack item) {
        if (item == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append(item.getType().name());
        if (item.getAmount() > 1) {
            sb.append(" x").append(item.getAmount());
        }
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            sb.append(" \"").append(item.getItemMeta().getDisplayName()).append("\"");
        }
        if (item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            sb.append(" (enchanted)");
        }
        return sb.toString();
    }

    // --- TRANSFER ---
    private void transferOwnership(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /svadmin transfer <newowner> [block_id]");
            return;
        }
        
        // The block is resolved before the new owner is checked, so a wrong ID or a missing target
        // is reported before an unknown player name.
        VillagerBlock block = getTargetOrIdBlock(sender, args, 2);
        if (block == null) return;
        
        String newOwnerName = args[1];
        OfflinePlayer newOwner = Bukkit.getOfflinePlayer(newOwnerName);
        
        // Same known-player rule as list: the name must have joined before or be online now, so
        // ownership never goes to a UUID made up for an unknown name.
        if (!newOwner.hasPlayedBefore() && !newOwner.isOnline()) {
            sender.sendMessage(ChatColor.RED + "Player not found: " + newOwnerName);
            return;
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Transferring ownership of block #" + block.getId() + " to " + newOwnerName + "...");
        
        // Use the database manager's transfer method
        plugin.getDatabaseManager().transferBlockOwnership(block.getId(), newOwner.getUniqueId())
            .thenAccept(success -> {
                // The callback may run off the server thread, so the chat reply is scheduled back
                // onto the main thread with Bukkit's scheduler.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (success) {
                        sender.sendMessage(ChatColor.GREEN + "Successfully transferred ownership to " + newOwnerName);
                        sender.sendMessage(ChatColor.GRAY + "Reload the plugin or restart the server to see the change in-game.");
                    } else {
                        sender.sendMessage(ChatColor.RED + "Failed to transfer ownership. Check console for errors.");
                    }
                });
            });
    }

    // --- DELETE ---
    private void deleteBlock(CommandSender sender, String[] args) {
        VillagerBlock block = getTargetOrIdBlock(sender, args, 1);
        if (block == null) return;
        
        // Check for confirmation (last arg should be "confirm" to avoid accidents)
        if (args.length >= 2 && args[args.length - 1].equalsIgnoreCase("confirm")) {
            // Remove display entity
            plugin.getDisplayEntityManager().removeDisplayForBlock(block);
            
            // Remove barrier block at location
            Location loc = block.getLocation();
            // Only a barrier is cleared, so any other block that has taken the location is left in
            // the world.
            if (loc.getBlock().getType() == Material.BARRIER) {
                loc.getBlock().setType(Material.AIR);
            }
            
            // Remove from database
            plugin.getBlockManager().removeBlock(loc);
            
            sender.sendMessage(ChatColor.GREEN + "Deleted villager block #" + block.getId());
        } else {
            sender.sendMessage(ChatColor.RED + "This will permanently delete block #" + block.getId() + "!");
            sender.sendMessage(ChatColor.YELLOW + "All trades and buffers will be lost.");
            sender.sendMessage(ChatColor.YELLOW + "Run again with 'confirm' to proceed:");
            if (args.length >= 2) {
                sender.sendMessage(ChatColor.GRAY + "/svadmin delete " + args[1] + " confirm");
            } else {
                sender.sendMessage(ChatColor.GRAY + "/svadmin delete confirm (while looking at block)");
            }
        }
    }

    // --- STATS ---
    private void showStats(CommandSender sender) {
        Collection<VillagerBlock> blocks = plugin.getBlockManager().getAllBlocks();
        
        sender.sendMessage(ChatColor.GREEN + "=== SteadfastVillagers Statistics ===");
        sender.sendMessage(ChatColor.YELLOW + "Total Blocks: " + ChatColor.WHITE + blocks.size());
        
        // By profession
        Map<Villager.Profession, Long> byProfession = blocks.stream()
            .collect(Collectors.groupingBy(VillagerBlock::getProfession, Collectors.counting()));
        
        sender.sendMessage(ChatColor.YELLOW + "By Profession:");
        byProfession.entrySet().stream()
            .sorted(Map.Entry.<Villager.Profession, Long>comparingByValue().reversed())
            .forEach(e -> sender.sendMessage(ChatColor.GRAY + "  " + e.getKey().name() + ": " + e.getValue()));
        
        // Total trades completed
        long totalTrades = blocks.stream().mapToLong(VillagerBlock::getTradesCompleted).sum();
        sender.sendMessage(ChatColor.YELLOW + "Total Trades Completed: " + ChatColor.WHITE + totalTrades);
        
        // Total XP stored
        int totalXp = blocks.stream().mapToInt(VillagerBlock::getStoredXp).sum();
        sender.sendMessage(ChatColor.YELLOW + "Total Stored XP: " + ChatColor.WHITE + totalXp);
        
        // Blocks with discounts
        long withDiscount = blocks.stream().filter(b -> b.getDiscountPercent() > 0).count();
        sender.sendMessage(ChatColor.YELLOW + "Blocks with Cure Discount: " + ChatColor.WHITE + withDiscount);
        
        // Unique owners
        long uniqueOwners = blocks.stream().map(VillagerBlock::getOwnerUuid).distinct().count();
        sender.sendMessage(ChatColor.YELLOW + "Unique Owners: " + ChatColor.WHITE + uniqueOwners);
    }
    
    // --- CLEANUP ---
    private void cleanupOrphanedBlocks(CommandSender sender) {
        // Get all blocks and check which ones don't have a barrier block at their location
        Collection<VillagerBlock> blocks = new ArrayList<>(plugin.getBlockManager().getAllBlocks());
        int removed = 0;
        int total = blocks.size();
        
        sender.sendMessage(ChatColor.YELLOW + "Scanning " + total + " blocks for orphans...");
        
        for (VillagerBlock block : blocks) {
            Location loc = block.getLocation();
            // A block whose world is not loaded is left alone, like one in an unloaded chunk.
            if (loc.getWorld() == null) {
                continue;
            }
            // Only clean up if the chunk is loaded and the block is definitely not a barrier.
            if (loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                if (loc.getBlock().getType() != Material.BARRIER) {
                    plugin.getLogger().info("Cleaning up orphaned block #" + block.getId() + " at " + loc + " (no barrier block found)");
                    // The display is removed before the block entry, while the block object is
                    // still in hand for the display manager.
                    plugin.getDisplayEntityManager().removeDisplayForBlock(block);
                    plugin.getBlockManager().removeBlock(loc);
                    removed++;
                }
            }
            // If chunk is NOT loaded, do NOT touch it. It might be a barrier block we just can't see.
        }
        
        // Only the count reaches the sender; the ID and location of each removed block go to the
        // server log.
        if (removed > 0) {
            sender.sendMessage(ChatColor.GREEN + "Cleaned up " + removed + " orphaned block(s).");
        } else {
            sender.sendMessage(ChatColor.GREEN + "No orphaned blocks found.");
        }
    }

    // --- REPAIR CORRUPTED ---
    private void repairCorrupted(CommandSender sender) {
        Set<Integer> failed = plugin.getDatabaseManager().getFailedBlockIds();
        
        if (failed.isEmpty()) {
            sender.sendMessage(ChatColor.GREEN + "No corrupted blocks found!");
            sender.sendMessage(ChatColor.GRAY + "All blocks loaded successfully on startup.");
            return;
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Deleting " + failed.size() + " corrupted block(s) from database...");
        // This path is fixed text in the message and is not read from the database manager.
        sender.sendMessage(ChatColor.GRAY + "Corrupted data was saved to: plugins/SteadfastVillagers/corrupted-blocks/");
        
        int deleted = 0;
        int errors = 0;
        
        for (int id : failed) {
            try {
                boolean success = plugin.getDatabaseManager().deleteBlockByIdSync(id);
                if (success) {
                    deleted++;
                    plugin.getLogger().info("Deleted corrupted block #" + id);
                } else {
                    // A false result is counted as an error and reported as the block not being
                    // found.
                    errors++;
                    sender.sendMessage(ChatColor.RED + "Block #" + id + " not found in database (may already be deleted)");
                }
            } catch (Exception e) {
                errors++;
                sender.sendMessage(ChatColor.RED + "Failed to delete block #" + id + ": " + e.getMessage());
                plugin.getLogger().severe("Failed to delete corrupted block #" + id + ": " + e.getMessage());
            }
        }
        
        // Clear the failed list after repair
        plugin.getDatabaseManager().clearFailedBlockIds();
        
        sender.sendMessage(ChatColor.GREEN + "Deleted " + deleted + " corrupted block(s).");
        if (errors > 0) {
            sender.sendMessage(ChatColor.RED + "Failed to delete " + errors + " block(s). Check console for details.");
        }
        sender.sendMessage(ChatColor.GRAY + "The plugin will attempt to reload the remaining blocks next restart.");
    }

    // --- TEST VILLAGER ---
    private void spawnTestVillager(CommandSender sender, String professionName) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            Villager.Profession profession;
            try {
                // Matches case-insensitively through the root locale, so "Librarian" and
                // "LIBRARIAN" both resolve; an unknown name makes valueOf throw and goes to the
                // message below.
                profession = Villager.Profession.valueOf(professionName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                sender.sendMessage(ChatColor.RED + "Unknown profession: " + professionName);
                // This list of names is fixed text and is not built from the profession values,
                // unlike the tab completion.
                sender.sendMessage(ChatColor.GRAY + "Available: librarian, armorer, weaponsmith, toolsmith, farmer, butcher, fletcher, cleric, fisherman, leatherworker, mason, shepherd, cartographer");
                return;
            }

            // These two professions are refused here; tab completion leaves out the same two.
            if (profession == Villager.Profession.NONE || profession == Villager.Profession.NITWIT) {
                sender.sendMessage(ChatColor.RED + "Cannot spawn test villager with profession: " + profession.name());
                return;
            }

            // Generate full vanilla trade list by simulating level-ups
            List<MerchantRecipe> allTrades = new ArrayList<>();
            
            // Spawn temp villager to collect all recipes
            for (int level = 1; level <= 5; level++) {
                // A new temporary villager is spawned for each level, and its recipes are read
                // right after its level is set; each is removed at the end of its pass, so five
                // are created and removed in all.
                Villager temp = player.getWorld().spawn(player.getLocation(), Villager.class);
                temp.setSilent(true);
                temp.setVillagerType(Villager.Type.PLAINS);
                temp.setProfession(profession);
                temp.setVillagerLevel(level);
                
                List<MerchantRecipe> levelTrades = temp.getRecipes();
                for (MerchantRecipe recipe : levelTrades) {
                    // A recipe is kept once: another with the same ingredients for the same result
                    // item is a duplicate. isSimilar compares type and meta but not amount, so the
                    // result's count doesn't tell them apart.
                    boolean isDuplicate = allTrades.stream().anyMatch(r -> r.getResult().isSimilar(recipe.getResult())
                            && r.getIngredients().equals(recipe.getIngredients()));
                    if (!isDuplicate) {
                        allTrades.add(recipe);
                    }
                }
                temp.remove();
            }
            
            // Spawn the REAL test villager with all collected trades
            Villager villager = player.getWorld().spawn(player.getLocation(), Villager.class);
            villager.setVillagerType(Villager.Type.PLAINS);
            villager.setProfession(profession);
            // The real villager is set to level 5 with 250 experience, and the collected recipes
            // replace whatever its own profession setup gave it.
            villager.setVillagerLevel(5);
            villager.setVillagerExperience(250);
            villager.setRecipes(allTrades);
            
            // Capitalises only the first letter: "LEATHERWORKER" becomes "Leatherworker".
            String formattedName = profession.name().substring(0, 1) + profession.name().substring(1).toLowerCase();
            villager.setCustomName(ChatColor.GOLD + "Test " + formattedName);
            villager.setCustomNameVisible(true);
            
            // The count is read back from the villager after setRecipes, rather than from the
            // collected list.
            int tradeCount = villager.getRecipes().size();
            sender.sendMessage(ChatColor.GREEN + "Spawned test " + formattedName + " with " + tradeCount + " vanilla trades!");
            sender.sendMessage(ChatColor.GRAY + "Use an Emerald Block to convert it.");
        } else {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
        }
    }
    
    // --- HELPERS ---
    
    private VillagerBlock getTargetOrIdBlock(CommandSender sender, String[] args, int idArgIndex) {
        VillagerBlock block = null;
        
        // Check if ID was provided
        if (args.length > idArgIndex) {
            block = getBlockById(args[idArgIndex]);
            // "0" or "-3" counts as numeric, so it is reported as not found rather than treated as
            // a word.
            if (block == null && isNumeric(args[idArgIndex])) {
                sender.sendMessage(ChatColor.RED + "No villager block found with ID: " + args[idArgIndex]);
                return null;
            }
        }
        
        // Fall back to target block (players only)
        if (block == null && sender instanceof Player) {
            block = getTargetBlock((Player) sender);
            if (block == null) {
                sender.sendMessage(ChatColor.RED + "You must be looking at a villager block, or specify an ID.");
                return null;
            }
        }
        
        // Reached only by a non-player with no usable ID, since a player without a target has
        // already returned above.
        if (block == null) {
            sender.sendMessage(ChatColor.RED + "Console must specify block ID.");
            return null;
        }
        
        return block;
    }
    
    /**
     * Returns null for a non-number, for zero or a negative ID without a lookup, and for an ID the
     * block manager does not know; callers tell these apart with isNumeric.
     */
    private VillagerBlock getBlockById(String idStr) {
        try {
            int id = Integer.parseInt(idStr);
            if (id <= 0) return null;
            return plugin.getBlockManager().getBlockById(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * True exactly when Integer.parseInt accepts the text, so "+5" and "-3" count, while "12a" and
     * a value too large for an int such as "99999999999" do not.
     */
    private boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the registered block at the first block hit within 5 blocks of the player's view, or
     * null if nothing is hit or the block hit is not registered.
     */
    private VillagerBlock getTargetBlock(Player player) {
        // Ray-trace up to 5 blocks to find the block the player is looking at
        Block target = player.getTargetBlockExact(5);
        if (target == null) return null;
        return plugin.getBlockManager().getBlock(target.getLocation());
    }
    
    /**
     * Completes one position at a time, and every offered list is filtered to entries that start
     * with what was typed so far. A sender without the admin permission gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("steadfastvillagers.admin")) {
            return completions;
        }
        
        if (args.length == 1) {
            // Subcommands
            completions.addAll(Arrays.asList("inspect", "list", "repair", "repair-corrupted", "restock", "clearbuffers", 
                "export", "transfer", "delete", "cleanup", "stats", "testvillager", "help"));
            
            // Filter based on input
            String input = args[0].toLowerCase();
            // Filters against the typed prefix; the subcommand names are already lower case, so
            // only the input needs lowering.
            completions.removeIf(s -> !s.startsWith(input));
            
        } else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();
            
            switch (subcommand) {
                case "testvillager":
                    // Add profession names
                    for (Villager.Profession prof : Villager.Profession.values()) {
                        if (prof != Villager.Profession.NONE && prof != Villager.Profession.NITWIT) {
                            completions.add(prof.name().toLowerCase());
                        }
                    }
                    break;
                    
                // Worlds and online players are offered together because list accepts either;
                // offline owners are accepted by the command but are not offered.
                case "list":
                    // Add world names and player names for filtering
                    Bukkit.getWorlds().forEach(w -> completions.add(w.getName()));
                    Bukkit.getOnlinePlayers().forEach(p -> completions.add(p.getName()));
                    break;
                    
                case "transfer":
                    // Add online player names
                    Bukkit.getOnlinePlayers().forEach(p -> completions.add(p.getName()));
                    break;
                    
                // Completes the type at position two for the looked-at form, "clearbuffers
                // <type>".
                case "clearbuffers":
                    completions.addAll(Arrays.asList("input", "output", "all"));
                    break;
                    
                // These subcommands take an optional block ID in the second position, so every
                // registered ID is offered.
                case "inspect":
                case "repair":
                case "restock":
                case "export":
                case "delete":
                    // Add block IDs
                    plugin.getBlockManager().getAllBlocks().forEach(b -> 
                        completions.add(String.valueOf(b.getId())));
                    break;
            }
            
            String input = args[1].toLowerCase();
            // Both sides are lowered here because world and player names can have upper-case
            // letters.
            completions.removeIf(s -> !s.toLowerCase().startsWith(input));
            
        } else if (args.length == 3) {
            String subcommand = args[0].toLowerCase();
            
            // At position three, clearbuffers offers a type after an ID and delete offers
            // "confirm" after an ID; other subcommands get nothing.
            if (subcommand.equals("clearbuffers")) {
                completions.addAll(Arrays.asList("input", "output", "all"));
            } else if (subcommand.equals("delete")) {
                completions.add("confirm");
            }
            
            String input = args[2].toLowerCase();
            completions.removeIf(s -> !s.toLowerCase().startsWith(input));
        }
        
        return completions;
    }
}
