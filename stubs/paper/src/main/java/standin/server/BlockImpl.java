// Stand-in server: one block position of a world, its block data (hopper facing) and states (hopper with 5 slots).
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.Inventory;
import standin.inventory.InventoryImpl;

public class BlockImpl implements Block {
    final WorldImpl world;
    final int x, y, z;

    BlockImpl(WorldImpl world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    WorldImpl.Cell cell() { return world.cells.get(new WorldImpl.Pos(x, y, z)); }

    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Block getRelative(BlockFace f) { return new BlockImpl(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }

    @Override public Material getType() { WorldImpl.Cell c = cell(); return c == null ? Material.AIR : c.type; }

    /** A new type drops the old block's state (a hopper's inventory); the same type keeps it. */
    @Override public void setType(Material type) {
        WorldImpl.Pos p = new WorldImpl.Pos(x, y, z);
        // Setting the same type keeps a hopper's facing here; Paper resets the block data to the
        // type's defaults.
        if (type.isAir()) world.cells.remove(p);
        else if (getType() != type) world.cells.put(p, new WorldImpl.Cell(type));
    }

    /** A copy: change it and pass it to setBlockData. */
    @Override public BlockData getBlockData() {
        WorldImpl.Cell c = cell();
        return c != null && c.type == Material.HOPPER ? new HopperData(c.facing) : new Data(getType());
    }

    @Override public void setBlockData(BlockData d) {
        setType(d.getMaterial());
        WorldImpl.Cell c = cell();
        if (c != null && d instanceof Directional dir) c.facing = dir.getFacing();
    }

    /** For a hopper the same Hopper object every time (it holds the inventory); otherwise a plain state. */
    @Override public BlockState getState() {
        // Paper builds a new state snapshot on every call; here a hopper always gets the same
        // shared state object.
        WorldImpl.Cell c = cell();
        if (c == null || c.type != Material.HOPPER) return new State(this);
        synchronized (c) {
            if (c.hopper == null) c.hopper = new HopperState(this);
            return c.hopper;
        }
    }

    @Override public boolean equals(Object o) { return o instanceof BlockImpl b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + world.name + "," + x + "," + y + "," + z + "," + getType() + "}"; }

    static class Data implements BlockData {
        final Material type;

        Data(Material type) { this.type = type; }

        @Override public Material getMaterial() { return type; }
    }

    static final class HopperData extends Data implements org.bukkit.block.data.type.Hopper {
        BlockFace facing;

        HopperData(BlockFace facing) { super(Material.HOPPER); this.facing = facing; }

        @Override public BlockFace getFacing() { return facing; }
        @Override public void setFacing(BlockFace f) { facing = f; }
    }

    static class State implements BlockState {
        final Block block;

        State(Block block) { this.block = block; }

        @Override public Block getBlock() { return block; }
        @Override public Location getLocation() { return block.getLocation(); }
    }

    static final class HopperState extends State implements Hopper {
        final Inventory inventory = new InventoryImpl(this, 5, "Hopper");

        HopperState(Block block) { super(block); }

        @Override public Inventory getInventory() { return inventory; }
    }
}
