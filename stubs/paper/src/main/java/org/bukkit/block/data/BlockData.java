// Stand-in for the Paper API interface org.bukkit.block.data.BlockData.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
