// Stand-in for the Paper API interface org.bukkit.inventory.Inventory: only what SteadfastVillagers calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    ItemStack[] getContents();
    void clear();
    int firstEmpty();
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    List<HumanEntity> getViewers();
    InventoryHolder getHolder();
}
