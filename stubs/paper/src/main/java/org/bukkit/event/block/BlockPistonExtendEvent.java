// Stand-in for the Paper API class org.bukkit.event.block.BlockPistonExtendEvent.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockPistonExtendEvent extends BlockPistonEvent {
    /**
     * Direction is discarded; Bukkit exposes getDirection.
     */
    public BlockPistonExtendEvent(Block piston, List<Block> blocks, BlockFace direction) { super(piston, blocks, direction); }
}
