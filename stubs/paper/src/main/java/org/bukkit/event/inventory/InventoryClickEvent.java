// Stand-in for the Paper API class org.bukkit.event.inventory.InventoryClickEvent (kinds: left, right, shift-left).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean right, shift;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean right, boolean shift) {
        super(view); this.rawSlot = rawSlot; this.right = right; this.shift = shift;
    }

    public int getRawSlot() { return rawSlot; }
    /** The slot index within the clicked inventory. */
    public int getSlot() { return view.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    /** The stack on the cursor itself (an AIR stack when empty). */
    public ItemStack getCursor() { return view.getPlayer().getItemOnCursor(); }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }
}
