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
    boolean isValid();
    boolean isDead();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean removeScoreboardTag(String tag);
    boolean isPersistent();
    void setPersistent(boolean b);
    boolean isInvulnerable();
    void setInvulnerable(boolean b);
    boolean hasGravity();
    void setGravity(boolean b);
    boolean isSilent();
    void setSilent(boolean b);
    String getCustomName();
    void setCustomName(String name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean b);
}
