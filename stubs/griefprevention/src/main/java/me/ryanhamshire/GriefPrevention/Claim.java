// Stand-in of a GriefPrevention claim: an owner, an area of columns and the players trusted to build.
package me.ryanhamshire.GriefPrevention;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class Claim {

    private final long id;
    private final String world;
    private final UUID ownerID;
    private final int minX, minZ, maxX, maxZ;
    private final Set<UUID> builders = new HashSet<>();

    Claim(long id, String world, UUID ownerID, int x1, int z1, int x2, int z2) {
        this.id = id;
        this.world = world;
        this.ownerID = ownerID;
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
    }

    public Long getID() {
        return id;
    }

    void trust(UUID player) {
        builders.add(player);
    }

    boolean contains(Location location) {
        return location.getWorld() != null && location.getWorld().getName().equals(world)
                && location.getBlockX() >= minX && location.getBlockX() <= maxX
                && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }

    /**
     * Null when the player may build here, else the reason why not.
     */
    public String allowBuild(Player player, Material material) {
        // Only the owner and players added by trust pass; GriefPrevention also lets players in its
        // ignore-claims mode build, which this stub lacks.
        if (player.getUniqueId().equals(ownerID) || builders.contains(player.getUniqueId())) {
            return null;
        }
        return "You don't have permission to build in this claim.";
    }
}
