// Stand-in for the Paper API class org.bukkit.event.inventory.InventoryMoveItemEvent: a hopper moving an item.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private final Inventory source, destination;
    private ItemStack item;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination) {
        this.source = source; this.item = item; this.destination = destination;
    }

    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    /**
     * Returns the stored stack itself, where Bukkit returns a clone.
     */
    public ItemStack getItem() { return item; }
}
