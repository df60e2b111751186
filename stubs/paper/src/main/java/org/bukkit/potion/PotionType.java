// Stand-in for the Paper API enum org.bukkit.potion.PotionType: common base potion types.
package org.bukkit.potion;

public enum PotionType {
    WATER, AWKWARD, HEALING, STRONG_HEALING, REGENERATION, SWIFTNESS, STRENGTH, FIRE_RESISTANCE, NIGHT_VISION,
    INVISIBILITY, WATER_BREATHING, LEAPING, SLOWNESS, POISON, HARMING, WEAKNESS
}
