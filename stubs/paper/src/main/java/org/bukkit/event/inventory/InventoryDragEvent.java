// Stand-in for the Paper API class org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view); this.oldCursor = oldCursor; this.newItems = newItems;
    }

    public ItemStack getOldCursor() { return oldCursor; }
    /**
     * Bukkit also offers getNewItems; only these keys show here.
     */
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}
