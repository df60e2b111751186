package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.gui.VillagerBlockGUI;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * A right-click on a villager block (a barrier block) opens its GUI. The left-click half is in
 * BlockBreakListener.
 */
public class BlockInteractListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public BlockInteractListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // Only main hand to avoid duplicate calls
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null || clickedBlock.getType() != Material.BARRIER) {
            return;
        }

        VillagerBlock block = plugin.getBlockManager().getBlock(clickedBlock.getLocation());
        if (block == null) {
            return;
        }

        // Cancelled so nothing is placed against the block
        event.setCancelled(true);
        VillagerBlockGUI.open(plugin, event.getPlayer(), block);
    }
}
