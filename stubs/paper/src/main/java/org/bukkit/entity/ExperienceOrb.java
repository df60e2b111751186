// Stand-in for the Paper API interface org.bukkit.entity.ExperienceOrb.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();
    void setExperience(int xp);
}
