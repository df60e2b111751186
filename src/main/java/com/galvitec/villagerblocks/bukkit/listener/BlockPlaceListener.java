/*
 * Turns a placed villager-block item into a registered villager block. onBlockPlace skips other
 * items and refuses players without the place permission by cancelling the event. It reads the
 * villager data stored on the item and captures the player's UUID, name and yaw. One tick later it
 * spawns the display entity and builds the block with the yaw snapped to a cardinal direction and
 * the saved progress restored. It then registers the block with the block manager and updates its
 * indicator.
 */
package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;
import com.galvitec.villagerblocks.bukkit.util.HeadUtil;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class BlockPlaceListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public BlockPlaceListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Snap yaw to nearest cardinal direction (0, 90, 180, 270).
     */
    private static float snapToCardinal(float yaw) {
        // Normalize to 0-360
        yaw = ((yaw % 360) + 360) % 360;
        // Round to nearest 90 degrees
        return Math.round(yaw / 90f) * 90f;
    }

    /**
     * ignoreCancelled means a placement already cancelled by another listener never creates a
     * villager block.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();

        if (!HeadUtil.isVillagerBlockItem(item)) {
            return;
        }

        // Check permission
        if (!event.getPlayer().hasPermission("steadfastvillagers.place")) {
            event.getPlayer().sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            // Cancelling stops the item from being placed at all, not just from becoming a
            // villager block.
            event.setCancelled(true);
            return;
        }

        // Extract data from item
        HeadUtil.VillagerBlockData data = HeadUtil.extractData(item);
        // When no data can be read, the event is left as it is and no villager block is registered
        // for this placement.
        if (data == null) {
            return;
        }

        // These values are read now because the runnable runs a tick later, when the player may
        // have moved, turned or left.
        Location location = event.getBlock().getLocation();
        UUID playerUuid = event.getPlayer().getUniqueId();
        String playerName = event.getPlayer().getName();
        float playerYaw = event.getPlayer().getLocation().getYaw();

        // Spawn the display entity and register the block on the next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // runTask runs this once on the main thread a tick after the event, so the event
                // has finished before the display entity is spawned.
                UUID displayUuid = plugin.getDisplayEntityManager().placeVillagerBlock(
                        location, data.profession, playerYaw);

                // Player's yaw snapped to the nearest cardinal direction
                float snappedYaw = snapToCardinal(playerYaw);
                // The id is passed as 0. For the yaw, -100 becomes (-100 % 360 + 360) % 360 = 260,
                // and 260 / 90 rounds to 3, giving 270. A yaw of 350 rounds to 4 and gives 360
                // rather than 0.
                VillagerBlock block = new VillagerBlock(
                        0,
                        location,
                        playerUuid,
                        data.profession,
                        data.villagerLevel,
                        data.villagerType,
                        data.customName,
                        data.trades,
                        data.discountPercent,
                        snappedYaw
                );
                // The display UUID is kept on the block so that breaking the block can remove this
                // entity.
                block.setDisplayEntityUuid(displayUuid);

                // Restore workstation block if present
                if (data.workstation != null) {
                    block.setWorkstationBlock(data.workstation);
                }

                // Restore trades completed if present
                if (data.tradesCompleted > 0) {
                    block.setTradesCompleted(data.tradesCompleted);
                }

                // Restore XP state if present
                if (data.villagerXp > 0) {
                    block.setVillagerXp(data.villagerXp);
                }

                plugin.getBlockManager().addBlock(block);
                // The indicator is updated only after the block has been registered, with the
                // restored trade and XP state already set.
                plugin.getBlockManager().updateIndicatorState(block);

                plugin.getLogger().info("Villager block placed at " + location + " by " + playerName);
            }
        }.runTask(plugin);
    }
}
