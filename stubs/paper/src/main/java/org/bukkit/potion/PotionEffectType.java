// Stand-in for the Paper API class org.bukkit.potion.PotionEffectType: the effect types SteadfastVillagers reads.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType HERO_OF_THE_VILLAGE = new PotionEffectType("HERO_OF_THE_VILLAGE");
    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
