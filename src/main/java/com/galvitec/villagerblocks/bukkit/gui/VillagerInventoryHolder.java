package com.galvitec.villagerblocks.bukkit.gui;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * One holder per 27-slot input or output view of a villager block for one viewer. The registry is
 * keyed by viewer UUID, so registering a second holder for the same viewer replaces the first.
 */
public class VillagerInventoryHolder implements InventoryHolder {

    public enum Type {INPUT, OUTPUT}

    /**
     * A concurrent map, so the refresh timer can iterate while holders register or unregister
     * without a ConcurrentModificationException.
     */
    private static final Map<UUID, VillagerInventoryHolder> openInventories = new ConcurrentHashMap<>();
    private static BukkitTask refreshTask;

    private final VillagerBlock block;
    private final Type type;
    private final Inventory inventory;
    private final UUID viewerId;

    // Output slot count recorded when the inventory was opened
    private int originalOutputSlotCount = 0;

    // Buffer version the inventory contents were last populated from
    private long populatedVersion;

    public VillagerInventoryHolder(VillagerBlock block, Type type, UUID viewerId) {
        this.block = block;
        this.type = type;
        this.viewerId = viewerId;
        // The contents count as current for the buffer version seen at construction.
        this.populatedVersion = block.getBufferVersion();

        String title = (type == Type.INPUT) ? "Input Inventory" : "Output Inventory";
        // Three rows of 9; every slot loop below hard-codes 27 and must stay in step with this
        // size.
        this.inventory = Bukkit.createInventory(this, 27, title);
    }

    public long getPopulatedVersion() {
        return populatedVersion;
    }

    public void updatePopulatedVersion() {
        this.populatedVersion = block.getBufferVersion();
    }

    public int getOriginalOutputSlotCount() {
        return originalOutputSlotCount;
    }

    public void setOriginalOutputSlotCount(int count) {
        this.originalOutputSlotCount = count;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public VillagerBlock getBlock() {
        return block;
    }

    public Type getType() {
        return type;
    }

    public UUID getViewerId() {
        return viewerId;
    }

    public void registerOpen() {
        openInventories.put(viewerId, this);
    }

    public void registerClosed() {
        openInventories.remove(viewerId);
    }

    /**
     * Only OUTPUT views are refreshed; INPUT views are never rewritten from the block. The version
     * is bumped even when nothing was added.
     */
    public void refreshFromBlock() {
        if (type == Type.OUTPUT) {
            refreshOutputInventory();
            // The inventory now reflects the current buffer state, so update the version
            updatePopulatedVersion();
        }
    }

    private void refreshOutputInventory() {
        List<ItemStack> outputBuffer = block.getOutputBuffer();

        // Check if buffer has more items than what's shown in inventory.
        // Items are never removed from the buffer here; only newly added buffer items are shown.

        int bufferIndex = 0;
        // The buffer index advances only past occupied slots. At the first empty slot, item totals
        // are compared (amounts, not stacks). For example, buffer stacks of 64 and 10 make 74
        // against 64 shown, so the view is repopulated.
        for (int slot = 0; slot < 27 && bufferIndex < outputBuffer.size(); slot++) {
            ItemStack invItem = inventory.getItem(slot);
            ItemStack bufferItem = outputBuffer.get(bufferIndex);

            if (invItem == null || invItem.getType().isAir()) {
                // Inventory slot empty - check if buffer has more items than we showed
                int invCount = countItemsInInventory();
                int bufferCount = outputBuffer.stream().mapToInt(ItemStack::getAmount).sum();

                if (bufferCount > invCount) {
                    // Buffer has more items than inventory - repopulate
                    repopulateOutputInventory();
                    return;
                }
            }

            if (invItem != null && !invItem.getType().isAir()) {
                bufferIndex++;
            }
        }
    }

    private int countItemsInInventory() {
        int count = 0;
        for (int i = 0; i < 27; i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && !item.getType().isAir()) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Only ever adds items. If the buffer total is not above the shown total, the inventory is
     * left unchanged, and nothing shown is removed.
     */
    private void repopulateOutputInventory() {
        List<ItemStack> outputBuffer = block.getOutputBuffer();

        // Check how many items are currently shown vs buffer
        int currentCount = countItemsInInventory();
        int bufferCount = outputBuffer.stream().mapToInt(ItemStack::getAmount).sum();

        if (bufferCount > currentCount) {
            // Buffer has MORE items - find the next empty slot and add remaining items
            int nextEmptySlot = -1;
            for (int i = 0; i < 27; i++) {
                ItemStack item = inventory.getItem(i);
                if (item == null || item.getType().isAir()) {
                    nextEmptySlot = i;
                    break;
                }
            }

            if (nextEmptySlot >= 0) {
                // Add the items that aren't currently shown
                int shownItems = 0;
                // Counts occupied slots, not items, and uses that as the buffer index. With 3
                // occupied slots, copying starts at buffer entry 3, on the assumption that entries
                // 0 to 2 are the ones shown.
                for (int i = 0; i < 27; i++) {
                    ItemStack item = inventory.getItem(i);
                    if (item != null && !item.getType().isAir()) {
                        shownItems++;
                    }
                }

                // Add remaining items starting from where we left off
                for (int i = shownItems; i < outputBuffer.size() && nextEmptySlot < 27; i++) {
                    // Cloned so that edits in the GUI never alter the buffer's own stacks.
                    inventory.setItem(nextEmptySlot, outputBuffer.get(i).clone());
                    nextEmptySlot++;
                    // Find next empty slot
                    while (nextEmptySlot < 27) {
                        ItemStack item = inventory.getItem(nextEmptySlot);
                        if (item == null || item.getType().isAir()) {
                            break;
                        }
                        nextEmptySlot++;
                    }
                }
            }
            return;
        }
    }

    public static void startRefreshTask(SteadfastVillagersPlugin plugin) {
        // Cancel any earlier timer so repeated starts never leave two refresh loops running.
        if (refreshTask != null) {
            refreshTask.cancel();
        }

        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (VillagerInventoryHolder holder : openInventories.values()) {
                holder.refreshFromBlock();
            }
        }, 10L, 10L); // Every 0.5 seconds
    }

    public static void stopRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // Forgets registered holders without closing their views.
        openInventories.clear();
    }

    /**
     * Get all currently open inventory holders.
     */
    public static Collection<VillagerInventoryHolder> getOpenInventories() {
        // Returns a snapshot, so callers can iterate while holders come and go.
        return new ArrayList<>(openInventories.values());
    }

    /**
     * Close all open villager block inventories.
     * Should be called on plugin shutdown.
     *
     * @param plugin The plugin instance for logging
     */
    public static void closeAllAndSync(SteadfastVillagersPlugin plugin) {
        // Snapshot first, because registerClosed removes entries from the map during the loop.
        List<VillagerInventoryHolder> toClose = new ArrayList<>(openInventories.values());

        if (toClose.isEmpty()) {
            return;
        }

        plugin.getLogger().info("Closing " + toClose.size() + " open villager block inventories for shutdown...");

        for (VillagerInventoryHolder holder : toClose) {
            try {
                // Get all viewers and close their inventories
                List<HumanEntity> viewers = new ArrayList<>(holder.getInventory().getViewers());
                for (HumanEntity viewer : viewers) {
                    if (viewer instanceof Player player) {
                        player.closeInventory();
                    }
                }

                // Unregister the holder
                holder.registerClosed();

            } catch (Exception e) {
                plugin.getLogger().warning("Error closing inventory for viewer " + holder.getViewerId() + ": " + e.getMessage());
            }
        }

        // Clear the map (in case any weren't removed by viewer loop)
        openInventories.clear();
        plugin.getLogger().info("All villager block inventories closed.");
    }

    /**
     * Get the count of currently open inventories.
     *
     * @return Number of open villager block inventories
     */
    public static int getOpenInventoryCount() {
        return openInventories.size();
    }
}
