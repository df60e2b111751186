// Stand-in for the Paper API class org.bukkit.event.block.BlockPistonEvent: a piston about to move blocks.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean c) { cancelled = c; }

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston); this.blocks = blocks;
    }

    /** The blocks that move, nearest the piston first. */
    public List<Block> getBlocks() { return blocks; }
}
