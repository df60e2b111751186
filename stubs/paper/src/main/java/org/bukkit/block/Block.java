// Stand-in for the Paper API interface org.bukkit.block.Block: one block position of a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Chunk getChunk();
    Location getLocation();
    Material getType();
    void setType(Material type);
    Block getRelative(BlockFace face);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    BlockState getState();
}
