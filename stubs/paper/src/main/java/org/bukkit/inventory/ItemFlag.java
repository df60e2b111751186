// Stand-in for the Paper API enum org.bukkit.inventory.ItemFlag: only what SteadfastVillagers uses.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS }
