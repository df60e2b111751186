// Stand-in for the Paper API interface org.bukkit.World: only what SteadfastVillagers and the stand-in call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    List<Player> getPlayers();
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz);
    <T extends Entity> T spawn(Location loc, Class<T> type);
    <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> init);
    Item dropItemNaturally(Location loc, ItemStack item);
    void spawnParticle(Particle p, Location loc, int count, double dx, double dy, double dz);
    void spawnParticle(Particle p, Location loc, int count, double dx, double dy, double dz, double extra);
    void playSound(Location loc, Sound sound, float volume, float pitch);
}
