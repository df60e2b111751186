// Stand-in for the Paper API interface org.bukkit.entity.ArmorStand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    boolean isMarker();
    void setMarker(boolean b);
}
