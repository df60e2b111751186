// Stand-in for the Paper API interface org.bukkit.block.data.type.Hopper: a hopper's block data (facing).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Hopper extends Directional {}
