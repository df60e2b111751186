// Stand-in for the Paper API interface org.bukkit.entity.Entity: only what SteadfastVillagers and the stand-in call.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    boolean teleport(Location loc);
    void setRotation(float yaw, float pitch);
    void remove();
    boolean isDead();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    void setPersistent(boolean b);
    void setInvulnerable(boolean b);
    void setGravity(boolean b);
    void setSilent(boolean b);
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean b);
}
