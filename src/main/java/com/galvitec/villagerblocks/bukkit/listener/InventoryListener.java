/*
 * Routes inventory events. Views held by a VillagerInventoryHolder, which show a villager block's
 * input or output buffer, are handled here, and other inventories go to VillagerBlockGUI's
 * handlers. Clicks and drags in an output view schedule a sync for the next tick, while closing
 * either kind of view marks the holder closed and syncs at once. syncInventoryToBlock writes the
 * view back into the block's buffers under the block's write lock and saves the block
 * synchronously through the database manager.
 */
package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.gui.VillagerBlockGUI;
import com.galvitec.villagerblocks.bukkit.gui.VillagerInventoryHolder;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public InventoryListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof VillagerInventoryHolder) {
            VillagerInventoryHolder holder = (VillagerInventoryHolder) event.getInventory().getHolder();

            // Only output views sync on click; input-view edits are written back when the view
            // closes.
            if (holder.getType() == VillagerInventoryHolder.Type.OUTPUT) {
                // The task runs on a later tick, after the click has been applied to the
                // inventory, so the sync reads the resulting contents.
                Bukkit.getScheduler().runTask(plugin, () ->
                    syncInventoryToBlock(holder, event.getInventory()));
            }
            return;
        }

        VillagerBlockGUI.handleClick(plugin, event);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof VillagerInventoryHolder) {
            VillagerInventoryHolder holder = (VillagerInventoryHolder) event.getInventory().getHolder();

            if (holder.getType() == VillagerInventoryHolder.Type.OUTPUT) {
                Bukkit.getScheduler().runTask(plugin, () ->
                    syncInventoryToBlock(holder, event.getInventory()));
            }
            return;
        }

        VillagerBlockGUI.handleDrag(plugin, event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof VillagerInventoryHolder) {
            VillagerInventoryHolder holder = (VillagerInventoryHolder) event.getInventory().getHolder();
            holder.registerClosed();

            // The close event's inventory still holds the final contents, so this sync runs
            // directly rather than being scheduled.
            syncInventoryToBlock(holder, event.getInventory());
            return;
        }

        VillagerBlockGUI.handleClose(event);
    }

    /**
     * Replaces the block's output buffer with the view's contents, or its input buffer with the
     * view's contents plus what changed in the block since the view opened, then saves the block
     * while still holding the lock.
     */
    public void syncInventoryToBlock(VillagerInventoryHolder holder, Inventory inventory) {
        VillagerBlock block = holder.getBlock();

        // The output buffer changed since this view was filled; the view's changes go onto the
        // buffer as it is now and the view is reloaded, instead of overwriting the buffer
        if (holder.getType() == VillagerInventoryHolder.Type.OUTPUT &&
            holder.getPopulatedVersion() != block.getBufferVersion()) {

            // The viewer may be offline; the message is sent only when the player is found.
            Player player = Bukkit.getPlayer(holder.getViewerId());
            if (player != null) {
                player.sendMessage(ChatColor.YELLOW + "Output was modified externally - refreshing...");
            }

            // Returns without taking the lock or saving; refreshFromBlock refills the view from
            // the block.
            holder.refreshFromBlock();
            return;
        }

        // The lock is held across the buffer write, the version update and the save, so hoppers
        // and trades can't change the buffer in between.
        block.lockForWrite();
        try {
            if (holder.getType() == VillagerInventoryHolder.Type.INPUT) {
                Map<ItemStack, Integer> newBuffer = new HashMap<>();

                // Stacks that are similar are merged under one key cloned with amount 1, with
                // their total as the value. Example: slots of 64 and 10 bread give one bread key
                // mapped to 74.
                for (ItemStack item : inventory.getContents()) {
                    if (item != null && !item.getType().isAir()) {
                        ItemStack matchingKey = null;
                        for (ItemStack key : newBuffer.keySet()) {
                            if (key.isSimilar(item)) {
                                matchingKey = key;
                                break;
                            }
                        }

                        if (matchingKey != null) {
                            newBuffer.put(matchingKey, newBuffer.get(matchingKey) + item.getAmount());
                        } else {
                            ItemStack newKey = item.clone();
                            newKey.setAmount(1);
                            newBuffer.put(newKey, item.getAmount());
                        }
                    }
                }

                // The view holds the buffer as it was at open; keep what changed in the block
                // since (trades took input, hoppers fed it) on top of the player's changes.
                Map<ItemStack, Integer> changed = new HashMap<>(block.getInputBuffer());
                // Example: the view opened with 20 wheat, a trade then used 6 and a hopper added
                // 3, so the block holds 17 and the change is -3. A view left at 15 then gives 15 -
                // 3 = 12. Keys are merged by map equality.
                holder.getInputAtOpen().forEach((key, count) -> changed.merge(key, -count, Integer::sum));
                changed.forEach((key, count) -> newBuffer.merge(key, count, Integer::sum));

                block.setInputBufferContents(newBuffer);
            } else {
                // Slot order is kept, empty slots are dropped, and the items are cloned so that
                // later edits to the view leave the buffer unchanged.
                List<ItemStack> items = new ArrayList<>();
                for (ItemStack item : inventory.getContents()) {
                    if (item != null && !item.getType().isAir()) {
                        items.add(item.clone());
                    }
                }
                block.setOutputBufferContents(items);
            }

            // Recording the current version keeps the next sync from this view from treating this
            // write as an outside change.
            holder.updatePopulatedVersion();

            plugin.getDatabaseManager().saveBlockSync(block);
        } finally {
            block.unlockWrite();
        }
    }
}
