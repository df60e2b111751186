// Stand-in server: a world holding blocks (AIR until set), 16x16 chunks (loaded until unloaded) and entities.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

public class WorldImpl implements World {
    record Pos(int x, int y, int z) {}

    /** What a non-air block position holds. */
    static final class Cell {
        final Material type;
        volatile BlockFace facing = BlockFace.DOWN;
        BlockImpl.HopperState hopper;

        Cell(Material type) { this.type = type; }
    }

    final class ChunkImpl implements Chunk {
        final int x, z;
        volatile boolean loaded = true;

        ChunkImpl(int x, int z) { this.x = x; this.z = z; }

        @Override public World getWorld() { return WorldImpl.this; }
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public String toString() { return "Chunk{" + name + "," + x + "," + z + "}"; }
    }

    final String name;
    final Map<Pos, Cell> cells = new ConcurrentHashMap<>();
    final Map<Long, ChunkImpl> chunks = new ConcurrentHashMap<>();
    final List<EntityImpl> entities = new CopyOnWriteArrayList<>();
    /** Particles and sounds played, e.g. "particle HAPPY_VILLAGER x5 at 1,65,2" or "sound ENTITY_PLAYER_LEVELUP at 1,65,2". */
    public final List<String> effects = new CopyOnWriteArrayList<>();

    WorldImpl(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public Block getBlockAt(int x, int y, int z) { return new BlockImpl(this, x, y, z); }
    /**
     * Nothing is loaded by this call, unlike Paper; a chunk unloaded through the harness stays
     * unloaded until its loadChunk.
     */
    @Override public ChunkImpl getChunkAt(int x, int z) { return chunks.computeIfAbsent(((long) x << 32) | (z & 0xffffffffL), k -> new ChunkImpl(x, z)); }
    /**
     * A chunk never unloaded reports true, while Paper reports false for a chunk not yet loaded.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return getChunkAt(x, z).loaded; }

    EntityImpl entity(UUID id) {
        for (EntityImpl e : entities) if (e.id.equals(id) && e.chunk().loaded) return e;
        return null;
    }

    /** Entities in loaded chunks. */
    @Override public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (EntityImpl e : entities) if (e.chunk().loaded) out.add(e);
        return out;
    }

    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (EntityImpl e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location o = e.getLocation();
            // Only the entity's location point is tested, unlike Paper, which counts any entity
            // whose bounding box overlaps the box.
            if (Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy && Math.abs(o.getZ() - l.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    @Override public <T extends Entity> T spawn(Location loc, Class<T> type) { return spawn(loc, type, null); }

    /** Villager, ArmorStand, ItemDisplay or ExperienceOrb; init runs before the entity joins the world. */
    @Override public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> init) {
        EntityImpl e = type == Villager.class ? new VillagerImpl() : type == ArmorStand.class ? new EntityImpl.Stand()
            : type == ItemDisplay.class ? new EntityImpl.Shown() : type == ExperienceOrb.class ? new EntityImpl.Orb() : null;
        if (e == null) throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
        return add(e, loc, type, init);
    }

    <T extends Entity> T add(EntityImpl e, Location loc, Class<T> type, Consumer<? super T> init) {
        e.world = this;
        e.loc = loc.clone();
        e.loc.setWorld(this);
        T t = type.cast(e);
        if (init != null) init.accept(t);
        // No spawn event is fired, unlike Paper, where a plug-in can cancel the spawn.
        entities.add(e);
        return t;
    }

    /**
     * The item lands exactly at loc, without the random offset Paper adds.
     */
    @Override public Item dropItemNaturally(Location loc, ItemStack item) { return add(new EntityImpl.Dropped(item.clone()), loc, Item.class, null); }

    @Override public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz) { spawnParticle(p, l, count, dx, dy, dz, 0); }
    @Override public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra) {
        effects.add("particle " + p.name() + " x" + count + " at " + at(l));
    }
    @Override public void playSound(Location l, Sound s, float volume, float pitch) { effects.add("sound " + s.name() + " at " + at(l)); }

    private static String at(Location l) { return l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ(); }

    @Override public String toString() { return "World{" + name + "}"; }
}
