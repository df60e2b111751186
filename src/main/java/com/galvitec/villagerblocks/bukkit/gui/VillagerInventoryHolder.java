package com.galvitec.villagerblocks.bukkit.gui;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.listener.InventoryListener;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

    // The inventory contents when last populated or synced, to tell the viewer's changes apart
    private ItemStack[] populatedContents = new ItemStack[27];

    // Input buffer when the view was opened; trades and hoppers change the block meanwhile
    private final Map<ItemStack, Integer> inputAtOpen;

    public VillagerInventoryHolder(VillagerBlock block, Type type, UUID viewerId) {
        this.block = block;
        this.type = type;
        this.viewerId = viewerId;
        // The contents count as current for the buffer version seen at construction.
        this.populatedVersion = block.getBufferVersion();
        this.inputAtOpen = new HashMap<>(block.getInputBuffer());

        String title = (type == Type.INPUT) ? "Input Inventory" : "Output Inventory";
        // Three rows of 9; every slot loop below hard-codes 27 and must stay in step with this
        // size.
        this.inventory = Bukkit.createInventory(this, 27, title);
    }

    public long getPopulatedVersion() {
        return populatedVersion;
    }

    public Map<ItemStack, Integer> getInputAtOpen() {
        return inputAtOpen;
    }

    public void updatePopulatedVersion() {
        this.populatedVersion = block.getBufferVersion();
        this.populatedContents = Arrays.stream(inventory.getContents())
                .map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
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
     * Only OUTPUT views are refreshed; INPUT views are never rewritten from the block. When the
     * buffer changed since the view was last filled or synced, what the viewer took or put in
     * since then is applied to the buffer as it is now, and the view is refilled from it, so
     * stacks that grew are shown too and nothing taken comes back.
     */
    public void refreshFromBlock() {
        if (type == Type.OUTPUT && populatedVersion != block.getBufferVersion()) {
            block.lockForWrite();
            try {
                ItemStack[] contents = inventory.getContents();
                if (!Arrays.equals(contents, populatedContents)) {
                    Map<ItemStack, Integer> counts = new LinkedHashMap<>();
                    count(counts, block.getOutputBuffer().toArray(new ItemStack[0]), 1);
                    count(counts, contents, 1);
                    count(counts, populatedContents, -1);
                    List<ItemStack> items = new ArrayList<>();
                    counts.forEach((key, amount) -> {
                        for (; amount > 0; amount -= key.getMaxStackSize()) {
                            ItemStack stack = key.clone();
                            stack.setAmount(Math.min(amount, key.getMaxStackSize()));
                            items.add(stack);
                        }
                    });
                    block.setOutputBufferContents(items);
                }
                List<ItemStack> outputBuffer = block.getOutputBuffer();
                for (int slot = 0; slot < 27; slot++) {
                    inventory.setItem(slot, slot < outputBuffer.size() ? outputBuffer.get(slot).clone() : null);
                }
                updatePopulatedVersion();
            } finally {
                block.unlockWrite();
            }
        }
    }

    /** Adds each stack's amount, times the sign, under a key of amount 1. */
    private static void count(Map<ItemStack, Integer> counts, ItemStack[] items, int sign) {
        for (ItemStack item : items) {
            if (item != null) {
                ItemStack key = item.clone();
                key.setAmount(1);
                counts.merge(key, sign * item.getAmount(), Integer::sum);
            }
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

        InventoryListener listener = new InventoryListener(plugin);
        for (VillagerInventoryHolder holder : toClose) {
            try {
                // The plugin is disabled by now and gets no close event, so the view is synced here
                listener.syncInventoryToBlock(holder, holder.getInventory());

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
