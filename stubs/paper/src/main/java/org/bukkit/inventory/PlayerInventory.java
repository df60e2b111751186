// Stand-in for the Paper API interface org.bukkit.inventory.PlayerInventory: only what SteadfastVillagers calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
}
