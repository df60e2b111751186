// Stand-in for the Paper API interface org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
    boolean isInvisible();
    void setInvisible(boolean b);
    void setCanPickupItems(boolean b);
    void setCollidable(boolean b);
    boolean addPotionEffect(PotionEffect effect);
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    Block getTargetBlockExact(int range);
}
