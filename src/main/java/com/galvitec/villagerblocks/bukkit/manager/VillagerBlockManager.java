/*
 * Keeps the in-memory registry of villager blocks and keeps it in step with the database manager.
 * Each block is indexed three ways: by block-aligned location, by database ID and by chunk. Adds
 * and removes update these indexes together, and the ID index is filled only once a block has a
 * positive database ID. New blocks get a negative temporary ID, are indexed at once, and receive
 * their real ID on the main thread when the asynchronous save returns. Dirty blocks are written in
 * batches, by a timer or on demand, and a set of claimed IDs stops a block from being turned back
 * into a villager twice at the same time.
 */
package com.galvitec.villagerblocks.bukkit.manager;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;
import com.galvitec.villagerblocks.bukkit.util.FoliaHelper;
import com.galvitec.villagerblocks.bukkit.util.HeadUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class VillagerBlockManager {

    private final SteadfastVillagersPlugin plugin;
    /**
     * Keys always come from normalizeLocation, so a lookup from any point inside a block finds it.
     * Only one block can be held per location.
     */
    private final Map<Location, VillagerBlock> blocksByLocation;
    /**
     * Holds only blocks with a positive database ID. A block created here joins this map only when
     * its save returns.
     */
    private final Map<Integer, VillagerBlock> blocksById;
    /**
     * Lets chunk lookups skip a scan of every block. The per-chunk sets are concurrent, and a
     * chunk's entry is removed when its last block leaves.
     */
    private final Map<ChunkKey, Set<VillagerBlock>> blocksByChunk;
    
    /**
     * Counts down from -1, so unsaved blocks get -1, -2 and so on and never clash with the
     * positive IDs returned by saves. getBlockById refuses these values.
     */
    private int nextTempId = -1;
    private BukkitTask autoSaveTask;
    /**
     * IDs claimed through tryStartUnconvert. Set.add returns false for an ID already present, so
     * only one caller can hold the claim.
     */
    private final Set<Integer> blocksBeingUnconverted = ConcurrentHashMap.newKeySet();

    /**
     * Value key for a chunk, built either from a block location or from a loaded Chunk, so both
     * kinds of lookup land on the same map entry.
     */
    private static final class ChunkKey {
        final String world;
        final int chunkX;
        final int chunkZ;

        ChunkKey(Location loc) {
            // A location with no world gets an empty world name instead of failing.
            this.world = loc.getWorld() != null ? loc.getWorld().getName() : "";
            // Shifting right by 4 is floor division by 16. So x = 31 gives chunk 1, and x = -1
            // gives chunk -1 rather than 0, which matches the chunk coordinates Bukkit reports.
            this.chunkX = loc.getBlockX() >> 4;
            this.chunkZ = loc.getBlockZ() >> 4;
        }
        
        ChunkKey(Chunk chunk) {
            this.world = chunk.getWorld().getName();
            this.chunkX = chunk.getX();
            this.chunkZ = chunk.getZ();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChunkKey chunkKey = (ChunkKey) o;
            return chunkX == chunkKey.chunkX && chunkZ == chunkKey.chunkZ && world.equals(chunkKey.world);
        }

        @Override
        public int hashCode() {
            // Combines the three fields with the usual multiply-by-31 scheme, so keys that are
            // equal hash alike.
            int result = world.hashCode();
            result = 31 * result + chunkX;
            result = 31 * result + chunkZ;
            return result;
        }
    }

    public VillagerBlockManager(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
        this.blocksByLocation = new ConcurrentHashMap<>();
        this.blocksById = new ConcurrentHashMap<>();
        this.blocksByChunk = new ConcurrentHashMap<>();
    }

    public void loadAllBlocks() {
        // The first loop fills all indexes before any display spawns. If two stored blocks share a
        // location, the later one replaces the earlier in blocksByLocation, but both stay in
        // blocksById and in the chunk index; detectDuplicateLocations reports these cases.
        plugin.getDatabaseManager().loadAllBlocks().thenAccept(blocks -> {
            for (VillagerBlock block : blocks) {
                Location normalizedLoc = normalizeLocation(block.getLocation());
                blocksByLocation.put(normalizedLoc, block);
                blocksById.put(block.getId(), block);
                addToChunkIndex(block);
            }
            
            // Spawn display entities at regions for loaded blocks (runs per-region via Folia scheduler)
            for (VillagerBlock block : blocks) {
                Location loc = block.getLocation();
                // Only blocks in chunks loaded right now get a display from this pass. The display
                // work runs on the scheduler for that location.
                if (loc.getWorld() != null && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                    FoliaHelper.runAtLocation(plugin, loc, () -> {
                        UUID displayUuid = plugin.getDisplayEntityManager().spawnDisplayForBlock(block);
                        block.setDisplayEntityUuid(displayUuid);
                        updateIndicatorState(block);
                    });
                }
            }
            
            // The summary and the integrity checks run as a scheduled task after loading, not
            // inside the database callback.
            FoliaHelper.runTask(plugin, () -> {
                plugin.getLogger().info("Loaded " + blocks.size() + " villager blocks from database.");
                
                reportCorruptedBlocks();
                detectDuplicateLocations();
            });
        });
    }

    private void reportCorruptedBlocks() {
        // IDs that the database manager failed to load are only reported here; nothing is deleted.
        Set<Integer> failed = plugin.getDatabaseManager().getFailedBlockIds();
        if (!failed.isEmpty()) {
            plugin.getLogger().warning("========================================");
            plugin.getLogger().warning("CORRUPTED BLOCKS DETECTED: " + failed.size());
            plugin.getLogger().warning("Block IDs: " + failed);
            plugin.getLogger().warning("Run: /svadmin repair-corrupted to delete them");
            plugin.getLogger().warning("Corrupted data saved to: plugins/SteadfastVillagers/corrupted-blocks/");
            plugin.getLogger().warning("========================================");
        }
    }

    /**
     * Groups blocksById by normalized location. blocksByLocation can hold only one block per key,
     * so the ID map is where duplicates loaded from the database stay visible.
     */
    private void detectDuplicateLocations() {
        Map<Location, List<VillagerBlock>> byLocation = new HashMap<>();
        
        for (VillagerBlock block : blocksById.values()) {
            Location loc = normalizeLocation(block.getLocation());
            byLocation.computeIfAbsent(loc, k -> new ArrayList<>()).add(block);
        }
        
        boolean foundDuplicates = false;
        for (Map.Entry<Location, List<VillagerBlock>> entry : byLocation.entrySet()) {
            if (entry.getValue().size() > 1) {
                Location loc = entry.getKey();
                List<Integer> ids = entry.getValue().stream()
                    .map(VillagerBlock::getId)
                    .collect(Collectors.toList());
                
                plugin.getLogger().severe("DUPLICATE BLOCKS at " + loc.getWorld().getName() + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ() + ": IDs " + ids);
                foundDuplicates = true;
            }
        }
        
        if (foundDuplicates) {
            plugin.getLogger().severe("========================================");
            plugin.getLogger().severe("DUPLICATE BLOCK LOCATIONS DETECTED!");
            plugin.getLogger().severe("This indicates a data integrity issue.");
            plugin.getLogger().severe("Use /svadmin cleanup to remove orphaned blocks.");
            plugin.getLogger().severe("========================================");
        }
    }

    /**
     * Called by the auto-save timer off the main thread. Only blocks flagged dirty are collected,
     * and they are written in a single batch.
     */
    public void saveAllBlocks() {
        List<VillagerBlock> dirtyBlocks = blocksByLocation.values().stream()
                .filter(VillagerBlock::isDirty)
                .collect(Collectors.toList());
        
        if (dirtyBlocks.isEmpty()) {
            return;
        }
        
        plugin.getLogger().info("Saving " + dirtyBlocks.size() + " villager blocks to database (batch).");
        
        // The dirty flags are cleared before the batch reads the blocks, so a change made while it
        // runs marks its block dirty again. When the batch returns zero, the flags are set again
        // so the next run tries those blocks again.
        for (VillagerBlock block : dirtyBlocks) {
            block.setDirty(false);
        }
        // A result of zero is treated as a failure of the whole batch. Any positive count is
        // treated as success for every block in the list.
        int saved = plugin.getDatabaseManager().saveBlocksBatchSync(dirtyBlocks);
        if (saved > 0) {
            plugin.getLogger().info("Batch saved " + saved + " villager blocks successfully.");
        } else {
            dirtyBlocks.forEach(block -> block.setDirty(true));
        }
    }

    /**
     * Here the dirty flags are cleared only after the batch reports a positive count. A zero
     * result leaves every flag set and logs a warning.
     */
    public void saveAllBlocksSync() {
        List<VillagerBlock> dirtyBlocks = blocksByLocation.values().stream()
                .filter(VillagerBlock::isDirty)
                .collect(Collectors.toList());
        
        if (dirtyBlocks.isEmpty()) {
            plugin.getLogger().info("No dirty villager blocks to save.");
            return;
        }
        
        plugin.getLogger().info("Saving " + dirtyBlocks.size() + " dirty villager blocks to database (sync batch).");
        
        int saved = plugin.getDatabaseManager().saveBlocksBatchSync(dirtyBlocks);
        if (saved > 0) {
            for (VillagerBlock block : dirtyBlocks) {
                block.setDirty(false);
            }
            plugin.getLogger().info("Sync batch saved " + saved + " villager blocks successfully.");
        } else {
            plugin.getLogger().warning("Batch save returned 0 - some blocks may not have been saved!");
        }
    }

    /**
     * Copies the villager's trades and profession data into a new block under a temporary ID,
     * starts an asynchronous save, and indexes the block by location and chunk before returning
     * it.
     */
    public VillagerBlock createBlock(Location location, UUID ownerUuid, Villager villager, double discountPercent, float yaw) {
        List<StoredTrade> trades = new ArrayList<>();
        for (MerchantRecipe recipe : villager.getRecipes()) {
            trades.add(new StoredTrade(recipe));
        }

        String customName = null;
        // The custom name is kept only when the config allows it, and it is passed through
        // sanitizeCustomName first.
        if (villager.getCustomName() != null && plugin.getConfigManager().isPreserveCustomName()) {
            customName = VillagerBlock.sanitizeCustomName(villager.getCustomName());
        }

        // The stored location is normalized, so the block's own location equals its map key.
        VillagerBlock block = new VillagerBlock(
                nextTempId--,
                normalizeLocation(location),
                ownerUuid,
                villager.getProfession(),
                villager.getVillagerLevel(),
                villager.getVillagerType(),
                customName,
                trades,
                discountPercent,
                yaw
        );
        
        plugin.getDatabaseManager().saveBlock(block).thenAccept(id -> {
            if (id > 0) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // The ID and the map are updated on the main thread through the Bukkit
                        // scheduler instead of on the database callback thread.
                        // A block broken before this save returned has its new row deleted
                        // instead of coming back.
                        if (blocksByLocation.get(normalizeLocation(block.getLocation())) != block) {
                            // The check compares identity. A different block placed later at the
                            // same spot also counts as a replacement, so this save's row is
                            // deleted as well.
                            plugin.getDatabaseManager().deleteBlock(id);
                            return;
                        }
                        // The ID is set only after the check passes, so a deleted row's ID never
                        // ends up on a live block.
                        block.setId(id);
                        block.setDirty(false);
                        blocksById.put(id, block);
                        plugin.getLogger().info("Villager block saved with ID " + id);
                    }
                }.runTask(plugin);
            }
        });
        
        // The returned block still carries its temporary ID. Callers see the real ID only after
        // the scheduled task has run.
        blocksByLocation.put(normalizeLocation(location), block);
        addToChunkIndex(block);
        return block;
    }

    /**
     * Indexes an already built block before saving it, then follows the same save-and-confirm flow
     * as createBlock. Only the map key is normalized here, not the block's own location.
     */
    public void addBlock(VillagerBlock block) {
        blocksByLocation.put(normalizeLocation(block.getLocation()), block);
        addToChunkIndex(block);
        plugin.getDatabaseManager().saveBlock(block).thenAccept(id -> {
            if (id > 0) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // A block broken before this save returned has its new row deleted
                        // instead of coming back.
                        if (blocksByLocation.get(normalizeLocation(block.getLocation())) != block) {
                            plugin.getDatabaseManager().deleteBlock(id);
                            return;
                        }
                        block.setId(id);
                        block.setDirty(false);
                        blocksById.put(id, block);
                        plugin.getLogger().info("Placed villager block saved with ID " + id);
                    }
                }.runTask(plugin);
            }
        });
    }

    /**
     * Removes the block from all three indexes. The database row is deleted only when the ID is
     * positive; a block still under a temporary ID has no row yet, and its pending save removes
     * its own row through the identity check.
     */
    public void removeBlock(Location location) {
        VillagerBlock block = blocksByLocation.remove(normalizeLocation(location));
        if (block != null) {
            blocksById.remove(block.getId());
            removeFromChunkIndex(block);
            if (block.getId() > 0) {
                plugin.getDatabaseManager().deleteBlock(block.getId());
            }
        }
    }

    public VillagerBlock getBlock(Location location) {
        return blocksByLocation.get(normalizeLocation(location));
    }

    public VillagerBlock getBlockById(int id) {
        // Temporary and zero IDs never appear in blocksById, so they return null at once.
        if (id <= 0) {
            return null;
        }
        return blocksById.get(id);
    }

    public boolean isVillagerBlock(Location location) {
        return blocksByLocation.containsKey(normalizeLocation(location));
    }

    public Collection<VillagerBlock> getAllBlocks() {
        // A read-only live view, so later adds and removes show through it.
        return Collections.unmodifiableCollection(blocksByLocation.values());
    }

    /**
     * Returns a new list, filled by testing each block's chunk with the same shift by 4 used in
     * ChunkKey.
     */
    public Collection<VillagerBlock> getLoadedBlocks() {
        List<VillagerBlock> loaded = new ArrayList<>();
        for (VillagerBlock block : blocksByLocation.values()) {
            Location loc = block.getLocation();
            if (loc.getWorld() != null && loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                loaded.add(block);
            }
        }
        return loaded;
    }

    /**
     * Drops fractions, yaw and pitch, so that Location.equals and hashCode match for any point in
     * a block. For example, (10.7, 64.2, -3.5) becomes (10, 64, -4), because getBlockZ floors.
     */
    private Location normalizeLocation(Location location) {
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
    
    private void addToChunkIndex(VillagerBlock block) {
        ChunkKey key = new ChunkKey(block.getLocation());
        // Creates the chunk's concurrent set on first use.
        blocksByChunk.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(block);
    }
    
    private void removeFromChunkIndex(VillagerBlock block) {
        ChunkKey key = new ChunkKey(block.getLocation());
        Set<VillagerBlock> chunkBlocks = blocksByChunk.get(key);
        if (chunkBlocks != null) {
            chunkBlocks.remove(block);
            // Removes empty sets, so the map holds only chunks that contain blocks.
            if (chunkBlocks.isEmpty()) {
                blocksByChunk.remove(key);
            }
        }
    }
    
    public Set<VillagerBlock> getBlocksInChunk(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        Set<VillagerBlock> blocks = blocksByChunk.get(key);
        // Returns an unmodifiable view of the live set, or an empty set for a chunk with no
        // blocks.
        return blocks != null ? Collections.unmodifiableSet(blocks) : Collections.emptySet();
    }

    public void startAutoSave() {
        // Runs saveAllBlocks off the main thread every 6000 ticks after a first delay of 6000
        // ticks, which is five minutes at the standard 20 ticks per second.
        autoSaveTask = new BukkitRunnable() {
            @Override
            public void run() {
                saveAllBlocks();
            }
        }.runTaskTimerAsynchronously(plugin, 6000L, 6000L);
    }

    public void stopAutoSave() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
    }

    /**
     * Picks one state in priority order: a full output buffer wins over restocking, and restocking
     * wins over missing input. With no active trade, or when none of the checks hit, the state
     * stays NORMAL.
     */
    public void updateIndicatorState(VillagerBlock block) {
        StoredTrade activeTrade = block.getActiveTrade();
        HeadUtil.IndicatorState indicatorState = HeadUtil.IndicatorState.NORMAL;
        
        if (activeTrade != null) {
            if (!block.canFitInOutput(activeTrade.getResult(), plugin.getConfigManager().getOutputBufferSize())) {
                indicatorState = HeadUtil.IndicatorState.OUTPUT_FULL;
            } else if (activeTrade.isLocked() && plugin.getConfigManager().getTradeLockMode().equals("VANILLA")) {
                indicatorState = HeadUtil.IndicatorState.RESTOCKING;
            } else if (!activeTrade.canExecute(block.getInputBuffer(), block.getDiscountPercent())) {
                indicatorState = HeadUtil.IndicatorState.INPUT_EMPTY;
            }
        }
        
        plugin.getDisplayEntityManager().setIndicatorState(block, indicatorState);
    }

    public boolean isBeingUnconverted(int blockId) {
        return blocksBeingUnconverted.contains(blockId);
    }

    public boolean tryStartUnconvert(int blockId) {
        return blocksBeingUnconverted.add(blockId);
    }

    public void finishUnconvert(int blockId) {
        blocksBeingUnconverted.remove(blockId);
    }

    /**
     * Unconverts a villager block to a real villager entity.
     * Spawns a vanilla villager at the block location, drops any buffered items,
     * removes the block from the database, and returns the spawned villager.
     * Must be called on the main thread.
     */
    public Villager unconvertBlock(VillagerBlock block) {
        // A call from another thread returns null without claiming the ID, so nothing needs to be
        // released.
        if (!Bukkit.isPrimaryThread()) {
            plugin.getLogger().warning("unconvertBlock called from non-main thread!");
            return null;
        }
        
        // Fails when another action already holds the claim for this ID.
        if (!tryStartUnconvert(block.getId())) {
            plugin.getLogger().info("Block " + block.getId() + " is already being unconverted by another action");
            return null;
        }
        
        // The finally block releases the claim on every exit, including the null return for a
        // missing world and any exception.
        try {
            Location loc = block.getLocation();
            if (loc.getWorld() == null) {
                return null;
            }
            
            // The display entity is removed before the villager spawns at the block's centre.
            plugin.getDisplayEntityManager().removeVillagerBlock(block.getDisplayEntityUuid(), loc);
            
            Location spawnLoc = loc.clone().add(0.5, 0.0, 0.5);
            Villager villager = loc.getWorld().spawn(spawnLoc, Villager.class);
            
            villager.setProfession(block.getProfession());
            villager.setVillagerLevel(block.getVillagerLevel());
            villager.setVillagerType(block.getVillagerType());
            
            if (block.getCustomName() != null) {
                villager.setCustomName(block.getCustomName());
                villager.setCustomNameVisible(true);
            }
            
            List<MerchantRecipe> recipes = new ArrayList<>();
            for (StoredTrade trade : block.getTrades()) {
                recipes.add(trade.toMerchantRecipe());
            }
            villager.setRecipes(recipes);
            
            for (Map.Entry<ItemStack, Integer> entry : block.getInputBuffer().entrySet()) {
                ItemStack item = entry.getKey();
                int amount = entry.getValue();
                while (amount > 0) {
                    ItemStack drop = item.clone();
                    // Splits the stored count into full stacks. For example, 130 items with a
                    // stack size of 64 drop as 64, 64 and 2.
                    int dropAmount = Math.min(amount, item.getMaxStackSize());
                    drop.setAmount(dropAmount);
                    loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), drop);
                    amount -= dropAmount;
                }
            }
            
            for (ItemStack item : block.getOutputBuffer()) {
                // Null and air slots in the output buffer are skipped.
                if (item != null && !item.getType().isAir()) {
                    loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), item.clone());
                }
            }
            
            ItemStack workstation = block.getWorkstationBlock();
            if (workstation != null && !workstation.getType().isAir()) {
                loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), workstation.clone());
            }
            
            // Runs last, after the villager and the items are in the world. It clears the indexes
            // and deletes the database row when the block has a positive ID.
            removeBlock(loc);
            
            plugin.getLogger().info("Villager block unconverted at " + loc + " - villager restored");
            
            return villager;
        } finally {
            finishUnconvert(block.getId());
        }
    }
}
