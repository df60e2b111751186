// Stand-in for the Paper API class org.bukkit.event.block.BlockPlaceEvent.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final ItemStack item;
    private final Player player;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }

    /**
     * Ignores against; Bukkit keeps it for getBlockAgainst.
     */
    public BlockPlaceEvent(Block placed, Block against, ItemStack item, Player player) {
        super(placed); this.item = item; this.player = player;
    }

    public ItemStack getItemInHand() { return item; }
    public Player getPlayer() { return player; }
}
