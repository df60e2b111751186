// Stand-in for the Paper API enum org.bukkit.inventory.EquipmentSlot: only what SteadfastVillagers uses.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
