// Stand-in for the Paper API interface org.bukkit.block.BlockState.
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {
    Block getBlock();
    Location getLocation();
}
