/*
 * On quit, the plugin's GUI tracking drops the leaving player so no open view stays recorded for
 * someone who is no longer online.
 */
package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.gui.VillagerBlockGUI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Drops a player who quits from GUI tracking.
 */
public class PlayerListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public PlayerListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after every other handler, which suits a step that only cleans up and never
     * changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        VillagerBlockGUI.forceCloseForPlayer(event.getPlayer());
    }
}
