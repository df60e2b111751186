// Stand-in for the Paper API interface org.bukkit.block.Hopper: a hopper's state, holder of its 5-slot inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Hopper extends BlockState, InventoryHolder {}
