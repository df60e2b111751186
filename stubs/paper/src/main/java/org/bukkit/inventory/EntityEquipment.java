// Stand-in for the Paper API interface org.bukkit.inventory.EntityEquipment: only what SteadfastVillagers calls.
package org.bukkit.inventory;

public interface EntityEquipment {
    void setHelmet(ItemStack item);
}
