// Stand-in server: entities (base, living, armour stand, item display, experience orb, dropped item).
package standin.server;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;
import standin.inventory.EquipmentImpl;

public class EntityImpl implements Entity {
    final UUID id;
    volatile WorldImpl world;
    volatile Location loc;
    volatile boolean removed;
    final Set<String> tags = ConcurrentHashMap.newKeySet();
    volatile String customName;
    volatile boolean persistent = true;

    EntityImpl() { this(UUID.randomUUID()); }
    EntityImpl(UUID id) { this.id = id; }

    WorldImpl.ChunkImpl chunk() { return world.getChunkAt(loc.getBlockX() >> 4, loc.getBlockZ() >> 4); }

    @Override public UUID getUniqueId() { return id; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return loc.clone(); }

    /**
     * This always moves the entity and returns true, even when it has been removed, while Paper's
     * teleport reports failure with false.
     */
    @Override public boolean teleport(Location l) {
        WorldImpl w = (WorldImpl) l.getWorld();
        if (w != world) { world.entities.remove(this); w.entities.add(this); world = w; }
        loc = l.clone();
        return true;
    }

    @Override public void setRotation(float yaw, float pitch) { loc.setYaw(yaw); loc.setPitch(pitch); }
    @Override public void remove() { removed = true; world.entities.remove(this); }
    @Override public boolean isDead() { return removed; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String t) { return tags.add(t); }
    @Override public void setPersistent(boolean b) { persistent = b; }
    /**
     * Invulnerability, gravity and silence are dropped here, unlike Paper, where these setters
     * change the entity's state.
     */
    @Override public void setInvulnerable(boolean b) {}
    @Override public void setGravity(boolean b) {}
    @Override public void setSilent(boolean b) {}
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String n) { customName = n; }
    /**
     * Name visibility is ignored in this stub, while Paper stores it.
     */
    @Override public void setCustomNameVisible(boolean b) {}
    @Override public String toString() { return getClass().getSimpleName() + "{" + id + " at " + loc + "}"; }

    public static class Living extends EntityImpl implements LivingEntity {
        final EntityEquipment equipment = new EquipmentImpl();
        final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
        volatile boolean invisible;

        Living() {}
        Living(UUID id) { super(id); }

        @Override public EntityEquipment getEquipment() { return equipment; }
        @Override public boolean isInvisible() { return invisible; }
        @Override public void setInvisible(boolean b) { invisible = b; }
        /**
         * Item pickup and collision settings are dropped here, unlike Paper, which applies them to
         * the entity.
         */
        @Override public void setCanPickupItems(boolean b) {}
        @Override public void setCollidable(boolean b) {}
        /** Effects never wear off in the stand-in. */
        @Override public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
        @Override public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
        @Override public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }

        /** The first non-air block along the facing from eye height (1.62), or null within range. */
        @Override public Block getTargetBlockExact(int range) {
            // This samples points every 0.05 blocks and stops at any non-air block, liquids
            // included, while Paper ray-traces block shapes and skips fluids. It uses eye height
            // 1.62 for every living entity, where Paper's eye height depends on the entity.
            double yaw = Math.toRadians(loc.getYaw()), pitch = Math.toRadians(loc.getPitch());
            double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
            for (double t = 0; t <= range; t += 0.05) {
                Block b = world.getBlockAt((int) Math.floor(loc.getX() + dx * t), (int) Math.floor(loc.getY() + 1.62 + dy * t),
                    (int) Math.floor(loc.getZ() + dz * t));
                if (!b.getType().isAir()) return b;
            }
            return null;
        }
    }

    public static final class Stand extends Living implements ArmorStand {
        volatile boolean marker;

        @Override public boolean isMarker() { return marker; }
        @Override public void setMarker(boolean b) { marker = b; }
    }

    public static final class Shown extends EntityImpl implements ItemDisplay {
        volatile ItemStack item;
        volatile Transformation transformation = new Transformation(new Vector3f(), new AxisAngle4f(), new Vector3f(1, 1, 1), new AxisAngle4f());

        @Override public ItemStack getItemStack() { return item == null ? null : item.clone(); }
        @Override public void setItemStack(ItemStack i) { item = i == null ? null : i.clone(); }
        /**
         * The display transform, billboard and display size are ignored here, while Paper stores
         * them on the display entity.
         */
        @Override public void setItemDisplayTransform(ItemDisplayTransform t) {}
        @Override public Transformation getTransformation() { return transformation; }
        @Override public void setTransformation(Transformation t) { transformation = t; }
        @Override public void setBillboard(Billboard b) {}
        @Override public void setDisplayWidth(float w) {}
        @Override public void setDisplayHeight(float h) {}
    }

    public static final class Orb extends EntityImpl implements ExperienceOrb {
        volatile int xp;

        @Override public int getExperience() { return xp; }
        @Override public void setExperience(int v) { xp = v; }
    }

    public static final class Dropped extends EntityImpl implements Item {
        final ItemStack stack;

        Dropped(ItemStack stack) { this.stack = stack; }

        @Override public ItemStack getItemStack() { return stack; }
    }
}
