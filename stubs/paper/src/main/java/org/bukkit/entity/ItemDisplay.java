// Stand-in for the Paper API interface org.bukkit.entity.ItemDisplay.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    enum ItemDisplayTransform { NONE }

    ItemStack getItemStack();
    void setItemStack(ItemStack item);
    void setItemDisplayTransform(ItemDisplayTransform t);
}
