package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.gui.VillagerBlockGUI;
import com.galvitec.villagerblocks.bukkit.gui.VillagerInventoryHolder;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ChunkListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public ChunkListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs after all other handlers for the load.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();

        // Check if any blocks in this chunk are missing their display entities
        for (VillagerBlock block : plugin.getBlockManager().getBlocksInChunk(chunk)) {
            Location loc = block.getLocation();

            // Check if display entity exists for this block
            UUID existingDisplay = plugin.getDisplayEntityManager().getDisplayEntityAt(loc);

            // An existing display at the location is reused, so reloading a chunk never spawns a
            // second display.
            if (existingDisplay == null) {
                // Respawn the display entity
                UUID displayUuid = plugin.getDisplayEntityManager().spawnDisplayForBlock(block);
                block.setDisplayEntityUuid(displayUuid);
                plugin.getLogger().fine("Respawned display entity for villager block at " + loc);
            } else {
                block.setDisplayEntityUuid(existingDisplay);
            }

            // Update indicator state
            plugin.getBlockManager().updateIndicatorState(block);
        }
    }

    /**
     * When a chunk unloads, force-close any open inventory GUIs for blocks in that chunk.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();

        // Get all blocks in the chunk
        Set<VillagerBlock> blocksInChunk = plugin.getBlockManager().getBlocksInChunk(chunk);

        for (VillagerBlock block : blocksInChunk) {
            // Force close any GUI for this block
            VillagerBlockGUI.forceCloseForBlock(block);
            forceCloseInventoryHoldersForBlock(block);

            // Clear the display entity reference
            block.clearDisplayEntityUuid();
        }
    }

    private void forceCloseInventoryHoldersForBlock(VillagerBlock block) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only the top inventory of online players is checked.
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof VillagerInventoryHolder holder) {
                // Compared by block id, not by object, so a holder on another instance of the same
                // block still matches.
                if (holder.getBlock().getId() == block.getId()) {
                    syncAndClose(holder, player);
                }
            }
        }
    }

    private void syncAndClose(VillagerInventoryHolder holder, Player player) {
        VillagerBlock block = holder.getBlock();

        // The view is synced by the close event below (InventoryListener), which keeps what
        // trades changed while it was open.

        // Unregister
        holder.registerClosed();

        // Close for player
        player.closeInventory();

        // Save to database
        plugin.getDatabaseManager().saveBlock(block);
    }
}
