// Stand-in for the Paper API interface org.bukkit.inventory.InventoryView: an open window, top inventory then the player's.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    /** The inventory a raw slot belongs to (null outside the window). */
    Inventory getInventory(int rawSlot);
    /** The slot index within getInventory(rawSlot). */
    int convertSlot(int rawSlot);
    ItemStack getItem(int rawSlot);
}
