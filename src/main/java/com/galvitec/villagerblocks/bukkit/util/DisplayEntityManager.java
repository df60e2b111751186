package com.galvitec.villagerblocks.bukkit.util;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.integration.FloodgateHook;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Manages the ItemDisplay (and optional ArmorStand) entities that show villager heads.
 */
public class DisplayEntityManager {

    /**
     * Used only to reach the server for entity lookups by UUID.
     */
    private final SteadfastVillagersPlugin plugin;

    // Head display scale factor
    private static final float HEAD_SCALE = 1.75f;

    // Tags for identifying our display entities
    private static final String TAG_ITEM_DISPLAY = "villagerblock_display";
    /**
     * Removal, isVillagerBlock and getDisplayEntityAt find entities only by these tags, so
     * changing a value orphans entities already saved in worlds.
     */
    private static final String TAG_ARMOR_STAND = "villagerblock_armorstand";

    // Cache indicator states to avoid unnecessary texture updates
    private final Map<Integer, HeadUtil.IndicatorState> indicatorStates = new ConcurrentHashMap<>();

    /**
     * Snap yaw to nearest cardinal direction (0, 90, 180, 270).
     */
    private static float snapToCardinal(float yaw) {
        // Normalize to 0-360
        yaw = ((yaw % 360) + 360) % 360;
        // Round to nearest 90 degrees
        return Math.round(yaw / 90f) * 90f;
    }

    public DisplayEntityManager(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Place a villager block at the given location.
     * Sets the block to BARRIER and spawns ItemDisplay + optional ArmorStand.
     *
     * @return the UUID of the spawned ItemDisplay entity
     */
    public UUID placeVillagerBlock(Location location, Villager.Profession profession, float yaw) {
        // Taking the block and then its location snaps a fractional location to the block corner,
        // so every offset below is measured from the same point.
        Block block = location.getBlock();

        // Set block to barrier (invisible structure)
        block.setType(Material.BARRIER);

        // Spawn display entities
        return spawnDisplayEntities(block.getLocation(), profession, yaw);
    }

    /**
     * Result of spawning display entities.
     */
    public static class SpawnResult {
        /**
         * Never null when produced by spawnDisplayEntitiesWithResult.
         */
        public final UUID itemDisplayUuid;
        /**
         * Callers store this value as is, so a null here overwrites any earlier cached ArmorStand
         * UUID.
         */
        public final UUID armorStandUuid; // null if Floodgate not available

        public SpawnResult(UUID itemDisplayUuid, UUID armorStandUuid) {
            this.itemDisplayUuid = itemDisplayUuid;
            this.armorStandUuid = armorStandUuid;
        }
    }

    /**
     * Spawn the visual display entities for a villager head.
     * For Java players: ItemDisplay
     * For Bedrock players: ArmorStand
     *
     * Position offsets:
     * - ItemDisplay: +0.5, +0.875, +0.5 (matches getDisplayEntityAt lookup)
     * - ArmorStand: +0.5, -1.2, +0.5
     *
     * @return SpawnResult containing entity UUIDs
     */
    private SpawnResult spawnDisplayEntitiesWithResult(Location blockLocation, Villager.Profession profession, float yaw) {
        // Both entities get the same snapped yaw so they face the same way. A yaw of -100 becomes
        // 260 and then 270, and 350 becomes 360 rather than 0, which is the same facing.
        float snappedYaw = snapToCardinal(yaw);

        // Always spawn ItemDisplay for Java players
        UUID itemDisplayUuid = spawnItemDisplay(blockLocation, profession, snappedYaw);

        // Stays null when Floodgate is unavailable.
        UUID armorStandUuid = null;

        // Only spawn ArmorStand if Floodgate is available (for Bedrock players)
        if (FloodgateHook.isAvailable()) {
            armorStandUuid = spawnArmorStand(blockLocation, profession, snappedYaw);
        }

        return new SpawnResult(itemDisplayUuid, armorStandUuid);
    }

    // Backwards compatible wrapper
    @Deprecated
    private UUID spawnDisplayEntities(Location blockLocation, Villager.Profession profession, float yaw) {
        // The ArmorStand UUID is dropped here, so an ArmorStand spawned through placeVillagerBlock
        // can later be found only by the location search.
        return spawnDisplayEntitiesWithResult(blockLocation, profession, yaw).itemDisplayUuid;
    }

    /**
     * Spawn an ItemDisplay entity with the villager head.
     * Position: +0.5, +0.875, +0.5 (raised, matches lookup coordinates)
     */
    private UUID spawnItemDisplay(Location blockLocation, Villager.Profession profession, float yaw) {
        // Position matches what getDisplayEntityAt expects: +0.5, +0.875, +0.5
        Location displayLocation = blockLocation.clone().add(0.5, 0.875, 0.5);

        // Calculate rotation (negative yaw)
        float rotationRadians = (float) Math.toRadians(-yaw);

        // The consumer configures the entity before it is added to the world, so it never appears
        // unconfigured. A yaw of 90 gives a Y rotation of -π/2 radians.
        ItemDisplay display = displayLocation.getWorld().spawn(
            displayLocation,
            ItemDisplay.class,
            entity -> {
                // Create the head item
                ItemStack head = HeadUtil.createDisplayHead(profession);
                // Plain head with no indicator state; setIndicatorState replaces it later.
                entity.setItemStack(head);

                // Set transformation: rotation and scale
                Transformation transform = new Transformation(
                    new Vector3f(0, 0, 0),  // translation
                    new AxisAngle4f(rotationRadians, 0, 1, 0),  // rotation (Y axis)
                    new Vector3f(HEAD_SCALE, HEAD_SCALE, HEAD_SCALE),  // scale
                    new AxisAngle4f(0, 0, 1, 0)  // right rotation (unused)
                );
                // Scales the head 1.75 times about the entity origin, which sits 0.875 above the
                // block corner.
                entity.setTransformation(transform);

                // NONE transform (no auto-scaling constraint)
                entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);

                // Billboard fixed (no rotation facing players)
                entity.setBillboard(Display.Billboard.FIXED);

                // Make persistent and invulnerable
                entity.setPersistent(true);
                // Without gravity the entity stays at the +0.875 offset that every location search
                // expects.
                entity.setInvulnerable(true);
                entity.setGravity(false);

                // Display bounds of one block
                entity.setDisplayWidth(1.0f);
                entity.setDisplayHeight(1.0f);

                // Tag for identification
                entity.addScoreboardTag(TAG_ITEM_DISPLAY);
            }
        );

        return display.getUniqueId();
    }

    /**
     * Spawn an ArmorStand entity for Bedrock player visibility.
     * Position: +0.5, -1.2, +0.5
     */
    private UUID spawnArmorStand(Location blockLocation, Villager.Profession profession, float yaw) {
        // Placed below the block so the helmet lines up with the Java ItemDisplay head
        Location armorStandLocation = blockLocation.clone().add(0.5, -1.2, 0.5);

        // Must stay at -1.2 below the block corner, because removal, isVillagerBlock and
        // setIndicatorState search at that same offset.
        ArmorStand armorStand = armorStandLocation.getWorld().spawn(
            armorStandLocation,
            ArmorStand.class,
            entity -> {
                // Create the head item
                ItemStack head = HeadUtil.createDisplayHead(profession);
                // Plain head; setIndicatorState swaps in the indicator variant.
                entity.getEquipment().setHelmet(head);

                // Configure ArmorStand
                entity.setMarker(true);  // Tiny hitbox
                // With marker set, the stand is also invisible and gravity-free, so only its
                // helmet shows and it stays at the searched offset.
                entity.setInvisible(true);
                entity.setInvulnerable(true);
                entity.setGravity(false);
                entity.setPersistent(true);
                entity.setCanPickupItems(false);
                entity.setCollidable(false);

                // Match yaw
                entity.setRotation(yaw, 0);

                // Tag for identification
                entity.addScoreboardTag(TAG_ARMOR_STAND);
            }
        );

        return armorStand.getUniqueId();
    }

    /**
     * Remove the visual display entities and clear the block.
     * Also removes any orphaned ArmorStand entities.
     */
    public void removeVillagerBlock(UUID displayUuid, Location location) {
        // Remove both ItemDisplay and any orphaned ArmorStand entities
        removeAllDisplayEntities(displayUuid, null, location);

        // Clear the barrier block
        Block block = location.getBlock();
        // Only a barrier is cleared, so a block that was replaced by something else is left alone.
        if (block.getType() == Material.BARRIER) {
            block.setType(Material.AIR);
        }
    }

    /**
     * Remove display entities using cached UUIDs, falling back to a nearby entity search,
     * and clear the barrier block.
     */
    public void removeVillagerBlockCached(VillagerBlock block) {
        // Unlike removeVillagerBlock, this also passes the cached ArmorStand UUID, so the location
        // search is needed only if the lookup misses.
        removeAllDisplayEntities(block.getDisplayEntityUuid(), block.getArmorStandUuid(), block.getLocation());

        // Clear the barrier block
        Block bukkitBlock = block.getLocation().getBlock();
        if (bukkitBlock.getType() == Material.BARRIER) {
            bukkitBlock.setType(Material.AIR);
        }
    }

    /**
     * Remove both ItemDisplay and ArmorStand entities using cached UUIDs and location search.
     * Uses UUID lookup first, falls back to location search for anything not found.
     */
    private void removeAllDisplayEntities(UUID displayUuid, UUID armorStandUuid, Location location) {
        // A null UUID, or an entity that is not loaded or has the wrong type, leaves its flag
        // false and sends that entity to the location search.
        boolean itemDisplayRemoved = false;
        boolean armorStandRemoved = false;

        // Try UUID lookup first
        if (displayUuid != null) {
            // getEntity returns null for an entity that is not loaded, and instanceof is then
            // false.
            Entity entity = plugin.getServer().getEntity(displayUuid);
            if (entity instanceof ItemDisplay) {
                entity.remove();
                itemDisplayRemoved = true;
            }
        }

        if (armorStandUuid != null) {
            Entity entity = plugin.getServer().getEntity(armorStandUuid);
            if (entity instanceof ArmorStand) {
                entity.remove();
                armorStandRemoved = true;
            }
        }

        // Fallback: location search for any missed entities (radius 0.5)
        if (!itemDisplayRemoved || !armorStandRemoved) {
            // Normalises to the block corner so the offsets match those used at spawn.
            Location blockLoc = location.getBlock().getLocation();

            if (!itemDisplayRemoved) {
                // ItemDisplay is at +0.5, +0.875, +0.5
                Location itemDisplaySearch = blockLoc.clone().add(0.5, 0.875, 0.5);
                // The half-extents of 0.5 make a one-block box around the head position. Every
                // tagged entity in it is removed, which also clears stacked duplicates.
                for (Entity entity : itemDisplaySearch.getWorld().getNearbyEntities(itemDisplaySearch, 0.5, 0.5, 0.5)) {
                    if (entity.getScoreboardTags().contains(TAG_ITEM_DISPLAY)) {
                        entity.remove();
                    }
                }
            }

            if (!armorStandRemoved) {
                // ArmorStand is at +0.5, -1.2, +0.5
                Location armorStandSearch = blockLoc.clone().add(0.5, -1.2, 0.5);
                // Runs even without Floodgate; with no tagged stands present it removes nothing.
                for (Entity entity : armorStandSearch.getWorld().getNearbyEntities(armorStandSearch, 0.5, 0.5, 0.5)) {
                    if (entity.getScoreboardTags().contains(TAG_ARMOR_STAND)) {
                        entity.remove();
                    }
                }
            }
        }
    }

    /**
     * Remove display for a block using cached data.
     * Does not remove the barrier block.
     */
    public void removeDisplayForBlock(VillagerBlock block) {
        // Remove using cached UUIDs, with location fallback
        removeAllDisplayEntities(block.getDisplayEntityUuid(), block.getArmorStandUuid(), block.getLocation());

        // Clear cached indicator state
        clearIndicatorState(block.getId());
    }

    /**
     * Spawn a new display for a block.
     * Returns the new display UUID.
     *
     * Also removes any existing display entities at the location first,
     * and re-applies the barrier block if it is missing.
     */
    public UUID spawnDisplayForBlock(VillagerBlock block) {
        // Has the same side effects as the full variant: the barrier is restored, old entities are
        // removed and the cached UUIDs are replaced.
        return spawnDisplayForBlockWithResult(block).itemDisplayUuid;
    }

    /**
     * Spawn a new display for a block with full result info.
     * Also updates the block's cached entity UUIDs.
     */
    public SpawnResult spawnDisplayForBlockWithResult(VillagerBlock block) {
        // The barrier is restored before the entities are removed and respawned, so a broken block
        // is repaired on every respawn.
        Location location = block.getLocation();

        // Ensure barrier block exists (in case someone broke it)
        Block bukkitBlock = location.getBlock();
        if (bukkitBlock.getType() != Material.BARRIER) {
            bukkitBlock.setType(Material.BARRIER);
        }

        // Remove ALL existing display entities at this block (both cached and nearby)
        removeAllDisplayEntities(block.getDisplayEntityUuid(), block.getArmorStandUuid(), location);

        // Spawn new displays
        SpawnResult result = spawnDisplayEntitiesWithResult(location, block.getProfession(), block.getYaw());

        // Update both UUIDs
        block.setDisplayEntityUuid(result.itemDisplayUuid);
        // Set to null when Floodgate is unavailable, which drops any earlier cached stand UUID.
        block.setArmorStandUuid(result.armorStandUuid);
        // The new entities carry the plain head, so no cached indicator state holds for them.
        clearIndicatorState(block.getId());

        return result;
    }

    /**
     * Check if there's a villager block at the given location.
     */
    public boolean isVillagerBlock(Location location) {
        // Check for barrier block structure
        if (location.getBlock().getType() != Material.BARRIER) {
            // A missing barrier counts as no villager block even if tagged entities remain.
            return false;
        }

        // Check for display entity nearby (±0.5 radius)
        Location searchCenter = location.getBlock().getLocation().add(0.5, 0.875, 0.5);
        // Either tagged entity alone is enough to return true.
        for (Entity entity : searchCenter.getWorld().getNearbyEntities(searchCenter, 0.5, 0.5, 0.5)) {
            if (entity.getScoreboardTags().contains(TAG_ITEM_DISPLAY)) {
                return true;
            }
        }

        // Also check for ArmorStand (for Bedrock players)
        Location armorStandSearch = location.getBlock().getLocation().add(0.5, -1.2, 0.5);
        for (Entity entity : armorStandSearch.getWorld().getNearbyEntities(armorStandSearch, 0.5, 0.5, 0.5)) {
            if (entity.getScoreboardTags().contains(TAG_ARMOR_STAND)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the UUID of the display entity at a location.
     * Only returns ItemDisplay entities, not ArmorStand.
     *
     * @param location the block location
     * @return UUID of the display entity, or null if not found
     */
    public UUID getDisplayEntityAt(Location location) {
        // ItemDisplay position: +0.5, +0.875, +0.5
        Location expectedPos = location.getBlock().getLocation().add(0.5, 0.875, 0.5);
        // Requires both the type and the tag. With duplicates, whichever the search yields first
        // is returned.
        for (Entity entity : expectedPos.getWorld().getNearbyEntities(expectedPos, 0.5, 0.5, 0.5)) {
            if (entity instanceof ItemDisplay && entity.getScoreboardTags().contains(TAG_ITEM_DISPLAY)) {
                return entity.getUniqueId();
            }
        }
        return null;
    }

    /**
     * Update the head texture to show indicator state (output full, ready for transform, etc).
     * Changes the ItemStack on both ItemDisplay and ArmorStand if they exist.
     *
     * Re-spawns the display entities if the ItemDisplay can't be found,
     * which also updates the VillagerBlock's cached UUIDs.
     *
     * @param block The villager block to update
     * @param state The indicator state to show
     */
    public void setIndicatorState(VillagerBlock block, HeadUtil.IndicatorState state) {
        // An id with no cached state gives null, so the first call for a block always applies,
        // even for NORMAL. The state is cached only after the entities are updated.
        HeadUtil.IndicatorState currentState = indicatorStates.get(block.getId());
        if (currentState == state) {
            return; // No change needed
        }

        Location loc = block.getLocation();
        // Block coordinates shift right by 4 to give chunk coordinates, for example -17 gives -2.
        // When the chunk is unloaded the method returns before caching, so the next call tries
        // again instead of respawning entities that are merely unloaded.
        if (loc.getWorld() == null || !loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
            return; // Chunk not loaded, skip
        }

        // Create new head with indicator state
        ItemStack newHead = HeadUtil.createDisplayHead(block.getProfession(), state);

        // Find and update ItemDisplay by UUID
        boolean foundItemDisplay = false;
        UUID displayUuid = block.getDisplayEntityUuid();
        if (displayUuid != null) {
            Entity displayEntity = plugin.getServer().getEntity(displayUuid);
            if (displayEntity instanceof ItemDisplay display) {
                display.setItemStack(newHead);
                foundItemDisplay = true;
            }
        }

        // Entity not found - re-spawn the displays and apply the indicator head
        if (!foundItemDisplay) {
            // The respawn also rewrites the cached ArmorStand UUID, which must happen before that
            // UUID is read below. The respawned entities carry the plain head until it is replaced
            // here.
            SpawnResult result = spawnDisplayForBlockWithResult(block);
            Entity respawned = plugin.getServer().getEntity(result.itemDisplayUuid);
            if (respawned instanceof ItemDisplay display) {
                display.setItemStack(newHead);
            }
        }

        // Find and update ArmorStand (for Bedrock) - try UUID first, fallback to nearby search
        boolean foundArmorStand = false;
        UUID armorStandUuid = block.getArmorStandUuid();
        if (armorStandUuid != null) {
            Entity armorStandEntity = plugin.getServer().getEntity(armorStandUuid);
            if (armorStandEntity instanceof ArmorStand armorStand) {
                // Each entity gets its own copy instead of sharing the ItemStack given to the
                // ItemDisplay.
                armorStand.getEquipment().setHelmet(newHead.clone());
                foundArmorStand = true;
            }
        }

        // Fallback: search for ArmorStand if UUID lookup failed
        if (!foundArmorStand && FloodgateHook.isAvailable()) {
            Location armorStandSearch = loc.getBlock().getLocation().add(0.5, -1.2, 0.5);
            for (Entity entity : armorStandSearch.getWorld().getNearbyEntities(armorStandSearch, 0.5, 0.5, 0.5)) {
                if (entity instanceof ArmorStand armorStand && entity.getScoreboardTags().contains(TAG_ARMOR_STAND)) {
                    armorStand.getEquipment().setHelmet(newHead.clone());
                    // Update cached UUID for future lookups
                    block.setArmorStandUuid(entity.getUniqueId());
                    break;
                }
            }
        }

        // Cache the new indicator state
        indicatorStates.put(block.getId(), state);
    }

    /**
     * Update output full indicator (legacy method for backwards compatibility).
     * @deprecated Use {@link #setIndicatorState(VillagerBlock, HeadUtil.IndicatorState)} instead
     */
    @Deprecated
    public void setOutputFullIndicator(VillagerBlock block, boolean isFull) {
        // false maps to NORMAL, not to clearing the cached state.
        setIndicatorState(block, isFull ? HeadUtil.IndicatorState.OUTPUT_FULL : HeadUtil.IndicatorState.NORMAL);
    }

    /**
     * Get the cached indicator state for a block.
     */
    public HeadUtil.IndicatorState getIndicatorState(VillagerBlock block) {
        // Null if the block was never set or has been cleared.
        return indicatorStates.get(block.getId());
    }

    /**
     * Clear indicator state cache for a block.
     * Call this when a block is removed.
     */
    public void clearIndicatorState(int blockId) {
        // Removing an id that is not present does nothing. After a removal, the next
        // setIndicatorState call re-applies even an unchanged state.
        indicatorStates.remove(blockId);
    }
}
