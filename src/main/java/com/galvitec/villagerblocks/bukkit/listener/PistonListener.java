/*
 * Cancels a piston extend or retract when any block it would move sits at a location the block
 * manager records as a villager block. Both handlers share a single check, so a push and a pull
 * are refused under the same rule.
 */
package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

/**
 * Pistons never move a villager block.
 */
public class PistonListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public PistonListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled skips events that another plugin has already stopped. The HIGH priority lets
     * this listener cancel after most others have run.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (movesVillagerBlock(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (movesVillagerBlock(event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    /**
     * Stops at the first match. An empty list, from a piston that moves nothing, returns false and
     * the piston proceeds.
     */
    private boolean movesVillagerBlock(List<Block> blocks) {
        for (Block block : blocks) {
            if (plugin.getBlockManager().isVillagerBlock(block.getLocation())) {
                return true;
            }
        }
        return false;
    }
}
