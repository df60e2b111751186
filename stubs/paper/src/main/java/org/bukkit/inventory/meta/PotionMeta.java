// Stand-in for the Paper API interface org.bukkit.inventory.meta.PotionMeta: only what SteadfastVillagers calls.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();
}
