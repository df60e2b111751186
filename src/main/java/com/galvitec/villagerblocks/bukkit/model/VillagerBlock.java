package com.galvitec.villagerblocks.bukkit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

/**
 * Represents a Villager Block with full inventory management.
 */
public class VillagerBlock {

    private static final int MAX_CUSTOM_NAME_LENGTH = 32;
    // Prefixes that could make a name look like an official/staff message
    private static final Pattern MISLEADING_PREFIX_PATTERN = Pattern.compile("^(?i)((SYSTEM|ADMIN|SERVER|STAFF|MOD|OWNER|OP|CONSOLE)\\s*[:>-]\\s*)+");

    private int id;
    private final Location location;
    private final UUID ownerUuid;
    private final Villager.Profession profession;
    private int villagerLevel; // 1-5
    private final Villager.Type villagerType;
    /**
     * Optional display name for this villager block.
     */
    private final String customName;
    private final List<StoredTrade> trades;
    private final double discountPercent; // 0.0 - 0.8
    private final float yaw;

    // Trading state
    private int activeTradeIndex; // 0-based
    private final Set<Integer> enabledTrades;
    private final Map<ItemStack, Integer> inputBuffer; // Item -> Quantity
    private final List<ItemStack> outputBuffer;

    // XP system
    private int storedXp;
    private int villagerXp; // XP points toward next level
    private long lastTradeTime;
    private long tradesCompleted;

    // Restocking
    private long lastRestockTime;

    private ItemStack workstationBlock; // Optional workstation block
    private boolean dirty;

    // Persistence
    private UUID displayEntityUuid;
    private UUID armorStandUuid;

    /**
     * Strip color codes, limit length and remove misleading prefixes from a custom name.
     *
     * @param name The raw name
     * @return The sanitized name, or null if nothing usable remains
     */
    public static String sanitizeCustomName(String name) {
        if (name == null) {
            return null;
        }
        String sanitized = ChatColor.stripColor(name);
        if (sanitized == null) {
            return null;
        }
        // stripColor handles section-sign codes. This also removes the '&' form of colour, format
        // and reset codes.
        sanitized = sanitized.replaceAll("&[0-9a-fk-orA-FK-OR]", "");
        sanitized = sanitized.trim();
        // The name is cut to 32 characters before the prefix is removed, so the result can be
        // shorter than 32. It is trimmed again so the cut leaves no trailing space.
        if (sanitized.length() > MAX_CUSTOM_NAME_LENGTH) {
            sanitized = sanitized.substring(0, MAX_CUSTOM_NAME_LENGTH).trim();
        }
        sanitized = MISLEADING_PREFIX_PATTERN.matcher(sanitized).replaceFirst("");
        // A name of only codes, spaces or a prefix becomes null rather than "".
        if (sanitized.isEmpty()) {
            return null;
        }
        return sanitized;
    }

    public VillagerBlock(int id, Location location, UUID ownerUuid, Villager.Profession profession, int villagerLevel, Villager.Type villagerType,
                        String customName, List<StoredTrade> trades, double discountPercent, float yaw) {
        this.id = id;
        this.location = location;
        this.ownerUuid = ownerUuid;
        this.profession = profession;
        this.villagerLevel = Math.max(1, Math.min(5, villagerLevel));
        this.villagerType = villagerType != null ? villagerType : Villager.Type.PLAINS;
        this.customName = customName;
        // The list is copied, so the caller's list can change without effect here. The StoredTrade
        // objects themselves are shared.
        this.trades = new ArrayList<>(trades);
        // Clamp to 0-80%
        this.discountPercent = Math.min(0.8, Math.max(0, discountPercent));
        this.yaw = yaw;

        this.activeTradeIndex = 0;
        this.enabledTrades = ConcurrentHashMap.newKeySet();
        this.inputBuffer = new ConcurrentHashMap<>();
        this.outputBuffer = new CopyOnWriteArrayList<>();
        this.storedXp = 0;
        this.villagerXp = 0;
        this.lastTradeTime = 0;
        this.tradesCompleted = 0;
        // The restock timer starts when the object is created, including when it is rebuilt from
        // storage.
        this.lastRestockTime = System.currentTimeMillis();
        this.dirty = false;
    }

    public VillagerBlock(int id, Location location, UUID ownerUuid, Villager.Profession profession, int villagerLevel, Villager.Type villagerType,
                        String customName, List<StoredTrade> trades, double discountPercent) {
        this(id, location, ownerUuid, profession, villagerLevel, villagerType, customName, trades, discountPercent, 0f);
    }

    public StoredTrade getActiveTrade() {
        if (this.trades == null || this.trades.isEmpty()) {
            return null;
        }
        // Ensure activeTradeIndex is within valid bounds
        int safeIndex = Math.max(0, Math.min(this.activeTradeIndex, this.trades.size() - 1));
        return this.trades.get(safeIndex);
    }

    public void addToInputBuffer(ItemStack item) {
        bufferLock.writeLock().lock();
        try {
            ItemStack found = null;
            // Keys are found by isSimilar (amount ignored) with a scan. A direct get() would use
            // equals, which includes amount and would miss keys stored with amount 1.
            for (ItemStack key : inputBuffer.keySet()) {
                if (key.isSimilar(item)) {
                    found = key;
                    break;
                }
            }
            if (found != null) {
                inputBuffer.put(found, inputBuffer.get(found) + item.getAmount());
            } else {
                ItemStack clone = item.clone();
                // Keys always have amount 1; the quantity is kept only in the map value.
                clone.setAmount(1);
                inputBuffer.put(clone, item.getAmount());
            }
            // Update fast-search index
            updateInputMaterialIndex(item.getType(), item.getAmount());
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    public boolean removeFromInputBuffer(ItemStack item, int amount) {
        bufferLock.writeLock().lock();
        try {
            ItemStack found = null;
            for (ItemStack key : inputBuffer.keySet()) {
                if (key.isSimilar(item)) {
                    found = key;
                    break;
                }
            }
            if (found == null) return false;

            Integer current = inputBuffer.get(found);
            // No partial removal: if the stored amount is too small, nothing changes and false is
            // returned.
            if (current == null || current < amount) return false;

            if (current == amount) {
                inputBuffer.remove(found);
            } else {
                inputBuffer.put(found, current - amount);
            }
            // Update fast-search index
            updateInputMaterialIndex(item.getType(), -amount);
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
            return true;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    /**
     * Add item to the output buffer. Returns false if buffer is full (must claim items first).
     */
    public boolean addToOutputBuffer(ItemStack item, int maxSlots) {
        bufferLock.writeLock().lock();
        try {
            // Check if we can fit this item in the buffer
            if (!canFitInOutput(item, maxSlots)) {
                return false; // Output buffer full - must claim items first
            }

            // Try to stack with existing
            int remaining = item.getAmount();
            int maxStack = item.getMaxStackSize();

            // Stacks are updated in place. The copy-on-write iteration sees the same objects, so
            // setAmount changes the buffer contents.
            for (ItemStack existing : outputBuffer) {
                if (existing.isSimilar(item) && existing.getAmount() < maxStack) {
                    int canAdd = maxStack - existing.getAmount();
                    int toAdd = Math.min(canAdd, remaining);
                    existing.setAmount(existing.getAmount() + toAdd);
                    remaining -= toAdd;
                    if (remaining <= 0) {
                        incrementBufferVersion(); // Invalidate cache
                        dirty = true;
                        return true;
                    }
                }
            }

            // Add as new entries
            while (remaining > 0 && outputBuffer.size() < maxSlots) {
                ItemStack newStack = item.clone();
                int stackAmount = Math.min(remaining, maxStack);
                newStack.setAmount(stackAmount);
                outputBuffer.add(newStack);
                remaining -= stackAmount;
            }

            incrementBufferVersion(); // Invalidate cache
            dirty = true;
            return remaining <= 0;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    public ItemStack removeFromOutputBuffer() {
        bufferLock.writeLock().lock();
        try {
            if (outputBuffer.isEmpty()) return null;
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
            // Removes the first slot and shifts the rest down.
            return outputBuffer.remove(0);
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    public ItemStack removeFromOutputBuffer(int index) {
        bufferLock.writeLock().lock();
        try {
            if (index < 0 || index >= outputBuffer.size()) return null;
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
            return outputBuffer.remove(index);
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    /**
     * Set the amount of an item in the output buffer at the given index.
     * If amount is 0 or less, the slot is removed.
     */
    public void setOutputBufferAmount(int index, int amount) {
        bufferLock.writeLock().lock();
        try {
            if (index < 0 || index >= outputBuffer.size()) return;
            if (amount <= 0) {
                // Removing a slot shifts every later index down by one.
                outputBuffer.remove(index);
            } else {
                outputBuffer.get(index).setAmount(amount);
            }
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    public int getInputCount(ItemStack target) {
        // Use read lock for thread-safe iteration (multiple readers allowed)
        bufferLock.readLock().lock();
        try {
            int count = 0;
            for (Map.Entry<ItemStack, Integer> entry : inputBuffer.entrySet()) {
                if (entry.getKey().isSimilar(target)) {
                    count += entry.getValue();
                }
            }
            return count;
        } finally {
            bufferLock.readLock().unlock();
        }
    }

    public void addXp(int amount, int max) {
        // Stored XP is capped at max. For example, 90 stored plus 20 with max 100 gives 100.
        storedXp = Math.min(storedXp + amount, max);
        dirty = true;
    }

    public int collectXp() {
        int collected = storedXp;
        storedXp = 0;
        dirty = true;
        return collected;
    }

    /**
     * Collect up to the requested amount of XP (for Mending repair).
     * Only takes what is needed, leaving the rest stored.
     * @param needed Maximum XP to collect
     * @return Amount of XP actually collected
     */
    public int collectXpForMending(int needed) {
        // With 30 stored, asking for 10 gives 10 and leaves 20. Asking for 50 gives 30 and leaves
        // 0.
        int collected = Math.min(this.storedXp, needed);
        this.storedXp -= collected;
        dirty = true;
        return collected;
    }

    public void incrementTradesCompleted() {
        this.tradesCompleted++;
        dirty = true;
    }

    public void setLastTradeTime(long time) {
        this.lastTradeTime = time;
        dirty = true;
    }

    public void setActiveTradeIndex(int index) {
        // With no trades, the index stays 0 and the block is not marked dirty.
        if (this.trades == null || this.trades.isEmpty()) {
            this.activeTradeIndex = 0;
            return;
        }
        // Clamp index to valid bounds
        this.activeTradeIndex = Math.max(0, Math.min(index, this.trades.size() - 1));
        dirty = true;
    }

    /**
     * Tracks positions in the trade list, separately from StoredTrade's own enabled flag.
     * Out-of-range indexes are ignored.
     */
    public void toggleTradeEnabled(int index) {
        if (index >= 0 && index < trades.size()) {
            if (enabledTrades.contains(index)) {
                // Set has no remove(int), so the index is boxed and removed as a value.
                enabledTrades.remove(index);
            } else {
                enabledTrades.add(index);
            }
            dirty = true;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Location getLocation() {
        return location;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public Villager.Profession getProfession() {
        return profession;
    }

    public int getVillagerLevel() {
        return villagerLevel;
    }

    public void setVillagerLevel(int level) {
        this.villagerLevel = Math.max(1, Math.min(5, level));
        dirty = true;
    }

    public Villager.Type getVillagerType() {
        return villagerType;
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
        dirty = true;
    }

    /**
     * Add XP toward the next villager level. Respects max level (5) cap.
     * @param amount XP to add
     */
    public void addVillagerXp(int amount) {
        // At level 5, XP is not accumulated at all.
        if (villagerLevel >= 5) {
            return; // Already at max level
        }
        this.villagerXp += amount;
        dirty = true;
    }

    /**
     * Check if villager has enough XP for next level and can level up.
     * @return true if villager is below max level and has enough XP
     */
    public boolean canLevelUp() {
        if (villagerLevel >= 5) {
            return false; // Already max level
        }
        int xpNeeded = VillagerLevel.getXpForNextLevel(villagerLevel);
        return villagerXp >= xpNeeded;
    }

    /**
     * Get the XP needed to reach the next level.
     * @return XP remaining to next level, or 0 if at max level
     */
    public int getXpToNextLevel() {
        if (villagerLevel >= 5) {
            return 0;
        }
        int xpNeeded = VillagerLevel.getXpForNextLevel(villagerLevel);
        return Math.max(0, xpNeeded - villagerXp);
    }

    /**
     * Get the XP threshold needed to reach the next level.
     * @return Total XP needed for next level, or 0 if at max level
     */
    public int getXpThresholdForNextLevel() {
        if (villagerLevel >= 5) {
            return 0; // Already max level
        }
        return VillagerLevel.getXpForNextLevel(villagerLevel);
    }

    /**
     * Level up the villager, incrementing level and deducting XP used.
     * If XP exceeds threshold, keeps the excess XP.
     * @return true if leveled up successfully
     */
    public boolean levelUp() {
        if (villagerLevel >= 5) {
            return false;
        }
        int xpNeeded = VillagerLevel.getXpForNextLevel(villagerLevel);
        // With 14 XP and a threshold of 10, the level rises and 4 XP remain. canLevelUp() is not
        // checked here: with too little XP the level still rises and XP floors at 0.
        this.villagerXp = Math.max(0, villagerXp - xpNeeded); // Keep excess XP
        this.villagerLevel++;
        dirty = true;
        return true;
    }

    public String getCustomName() {
        return customName;
    }

    public List<StoredTrade> getTrades() {
        // These are read-only views over live collections, so they reflect later changes. The
        // items inside are the stored objects, not copies.
        return Collections.unmodifiableList(trades);
    }

    public int getActiveTradeIndex() {
        return activeTradeIndex;
    }

    public Set<Integer> getEnabledTrades() {
        return Collections.unmodifiableSet(enabledTrades);
    }

    public Map<ItemStack, Integer> getInputBuffer() {
        return Collections.unmodifiableMap(inputBuffer);
    }

    public List<ItemStack> getOutputBuffer() {
        return Collections.unmodifiableList(outputBuffer);
    }

    public int getStoredXp() {
        return storedXp;
    }

    public void setStoredXp(int xp) {
        this.storedXp = xp;
        dirty = true;
    }

    public long getLastTradeTime() {
        return lastTradeTime;
    }

    public long getTradesCompleted() {
        return tradesCompleted;
    }

    public void setTradesCompleted(long count) {
        this.tradesCompleted = count;
    }

    public long getLastRestockTime() {
        return lastRestockTime;
    }

    public void setLastRestockTime(long time) {
        this.lastRestockTime = time;
        dirty = true;
    }

    public double getDiscountPercent() {
        return discountPercent;
    }

    public float getYaw() {
        return yaw;
    }

    /**
     * Reset all trades (restock uses) for this villager.
     */
    public void restockTrades() {
        for (StoredTrade trade : trades) {
            trade.resetUses();
        }
        this.lastRestockTime = System.currentTimeMillis();
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public UUID getDisplayEntityUuid() {
        return displayEntityUuid;
    }

    public void setDisplayEntityUuid(UUID uuid) {
        this.displayEntityUuid = uuid;
    }

    public UUID getArmorStandUuid() {
        return armorStandUuid;
    }

    public void setArmorStandUuid(UUID uuid) {
        this.armorStandUuid = uuid;
    }

    public void clearDisplayEntityUuid() {
        this.displayEntityUuid = null;
        this.armorStandUuid = null;
    }

    /**
     * Check if the villager's location is still valid (world exists).
     * @return true if location is valid and world is loaded
     */
    public boolean isLocationValid() {
        // The world is null once it has been unloaded.
        return location != null && location.getWorld() != null;
    }

    public ItemStack getWorkstationBlock() {
        return workstationBlock;
    }

    public void setWorkstationBlock(ItemStack workstation) {
        this.workstationBlock = workstation;
        dirty = true;
    }

    /**
     * Check if the villager has a valid workstation for its profession.
     *
     * @param requiredMaterial the material this profession requires (null if no workstation needed)
     * @return true if no workstation is required OR the correct workstation is present
     */
    public boolean hasWorkstation(Material requiredMaterial) {
        // If no workstation required for this profession, always valid
        if (requiredMaterial == null) {
            return true;
        }
        // If workstation required, check if it matches
        if (workstationBlock == null || workstationBlock.getType().isAir()) {
            return false;
        }
        return workstationBlock.getType() == requiredMaterial;
    }

    /**
     * Check if the output buffer is full.
     * @param maxSlots The maximum number of slots allowed
     * @return true if there are no free slots for new items
     */
    public boolean isOutputFull(int maxSlots) {
        bufferLock.readLock().lock();
        try {
            return outputBuffer.size() >= maxSlots;
        } finally {
            bufferLock.readLock().unlock();
        }
    }

    /**
     * Check if an item can fit in the output buffer.
     * @param item The item to check
     * @param maxSlots The maximum number of slots allowed
     * @return true if the item can fit (either by stacking or in a free slot)
     */
    public boolean canFitInOutput(ItemStack item, int maxSlots) {
        bufferLock.readLock().lock();
        try {
            // A null item always fits.
            if (item == null) return true;

            int remaining = item.getAmount();
            int maxStack = item.getMaxStackSize();

            // Check if we can stack with existing items
            for (ItemStack existing : outputBuffer) {
                if (existing.isSimilar(item) && existing.getAmount() < maxStack) {
                    int canAdd = maxStack - existing.getAmount();
                    // Remaining may go negative here; the loop returns as soon as everything fits.
                    remaining -= canAdd;
                    if (remaining <= 0) {
                        return true; // Can fit all items in existing stacks
                    }
                }
            }

            // Check if we have enough free slots for the remaining
            int emptySlots = maxSlots - outputBuffer.size();
            // For example, 70 remaining with a stack size of 64 needs 2 slots.
            int slotsNeeded = (int) Math.ceil((double) remaining / maxStack);
            return slotsNeeded <= emptySlots;
        } finally {
            bufferLock.readLock().unlock();
        }
    }

    /**
     * Check if the output buffer has any items to claim.
     * @return true if there are items in the output buffer
     */
    public boolean hasOutput() {
        bufferLock.readLock().lock();
        try {
            return !outputBuffer.isEmpty();
        } finally {
            bufferLock.readLock().unlock();
        }
    }

    /**
     * Clear all items from the input buffer.
     */
    public void clearInputBuffer() {
        bufferLock.writeLock().lock();
        try {
            inputBuffer.clear();
            // The index is cleared together with the buffer so material counts never outlive their
            // items.
            inputCountByMaterial.clear(); // Clear fast-search index
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    /**
     * Clear all items from the output buffer.
     */
    public void clearOutputBuffer() {
        bufferLock.writeLock().lock();
        try {
            outputBuffer.clear();
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    // ===== Thread-Safe Buffer Access Methods =====
    // These methods provide safe access to inputBuffer and outputBuffer for async tasks

    // ===== Performance Optimization Fields =====
    // ReentrantReadWriteLock allows multiple concurrent readers but exclusive writers
    private final ReentrantReadWriteLock bufferLock = new ReentrantReadWriteLock();

    // Buffer version counter for cache invalidation
    // Incremented on every buffer modification to detect stale cached data
    private volatile long bufferVersion = 0;

    // Fast-search index: material -> total count in input buffer
    // Enables O(1) lookup for "does input buffer contain material X?"
    private final Map<Material, AtomicInteger> inputCountByMaterial = new ConcurrentHashMap<>();

    /**
     * Get the current buffer version for cache invalidation.
     * Cached data should be invalidated when version changes.
     *
     * @return Current buffer version
     */
    public long getBufferVersion() {
        return bufferVersion;
    }

    /**
     * Increment buffer version to invalidate cached data.
     * Called internally whenever inputBuffer or outputBuffer is modified.
     */
    private void incrementBufferVersion() {
        bufferVersion++;
    }

    /**
     * Update the fast-search material index when adding to input buffer.
     *
     * @param material Material to track
     * @param delta Amount change (positive for add, negative for remove)
     */
    private void updateInputMaterialIndex(Material material, int delta) {
        // compute is atomic per key. Returning null removes the mapping, so materials with a count
        // of 0 or less never stay in the index.
        inputCountByMaterial.compute(material, (k, v) -> {
            int newCount = (v == null ? 0 : v.get()) + delta;
            if (newCount <= 0) {
                return null; // Remove entry if count reaches zero
            }
            if (v == null) {
                return new AtomicInteger(newCount);
            }
            v.set(newCount);
            return v;
        });
    }

    /**
     * Fast lookup of the total quantity of the given material in the input buffer.
     *
     * @param material Material to check
     * @return Quantity of items with this material in input buffer
     */
    public int getInputCountByMaterial(Material material) {
        AtomicInteger count = inputCountByMaterial.get(material);
        return count != null ? count.get() : 0;
    }

    /**
     * Acquire read lock for thread-safe inventory access.
     * Multiple threads can hold read locks simultaneously.
     * MUST be paired with unlockRead() in a finally block.
     */
    public void lockForRead() {
        // The read lock can't be upgraded: calling lockForWrite() while holding it blocks this
        // thread for good.
        bufferLock.readLock().lock();
    }

    /**
     * Release read lock.
     */
    public void unlockRead() {
        bufferLock.readLock().unlock();
    }

    /**
     * Acquire write lock for exclusive inventory modification.
     * Only one thread can hold a write lock at a time.
     * MUST be paired with unlockWrite() in a finally block.
     */
    public void lockForWrite() {
        bufferLock.writeLock().lock();
    }

    /**
     * Release write lock.
     */
    public void unlockWrite() {
        bufferLock.writeLock().unlock();
    }

    /**
     * Check if current thread holds a write lock on this villager's buffers.
     *
     * @return true if write lock is held by current thread
     */
    public boolean isWriteLockedByCurrentThread() {
        return bufferLock.isWriteLockedByCurrentThread();
    }

    /**
     * Replace the entire output buffer contents.
     * Creates copies of all items to prevent external mutation.
     *
     * @param items The items to set as the output buffer
     */
    public void setOutputBufferContents(List<ItemStack> items) {
        bufferLock.writeLock().lock();
        try {
            outputBuffer.clear();
            for (ItemStack item : items) {
                // Null and air entries are dropped, and the rest are cloned.
                if (item != null && !item.getType().isAir()) {
                    outputBuffer.add(item.clone());
                }
            }
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }

    /**
     * Replace the entire input buffer contents.
     * Creates copies of all items to prevent external mutation.
     *
     * @param items The items to set as the input buffer (key = item, value = count)
     */
    public void setInputBufferContents(Map<ItemStack, Integer> items) {
        bufferLock.writeLock().lock();
        try {
            inputBuffer.clear();
            inputCountByMaterial.clear(); // Clear fast-search index
            for (Map.Entry<ItemStack, Integer> entry : items.entrySet()) {
                // Null keys, air and counts of 0 or less are skipped, so the index and the buffer
                // only ever hold positive counts.
                if (entry.getKey() != null && !entry.getKey().getType().isAir() && entry.getValue() > 0) {
                    ItemStack key = entry.getKey().clone();
                    key.setAmount(1); // Store as single item with quantity tracked separately
                    inputBuffer.put(key, entry.getValue());
                    // Update fast-search index
                    updateInputMaterialIndex(key.getType(), entry.getValue());
                }
            }
            incrementBufferVersion(); // Invalidate cache
            dirty = true;
        } finally {
            bufferLock.writeLock().unlock();
        }
    }
}
