// Stand-in for the Paper API class org.bukkit.event.player.PlayerInteractEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private final EquipmentSlot hand;
    /**
     * Bukkit maps cancellation onto useInteractedBlock and useItemInHand.
     */
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }

    /**
     * Unlike Bukkit, item and face are dropped.
     */
    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, BlockFace face, EquipmentSlot hand) {
        super(player); this.action = action; this.clicked = clicked; this.hand = hand;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
}
