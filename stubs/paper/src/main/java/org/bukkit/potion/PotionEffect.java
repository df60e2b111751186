// Stand-in for the Paper API class org.bukkit.potion.PotionEffect.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int amplifier;

    /**
     * Duration is dropped; Paper keeps it.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this.type = type; this.amplifier = amplifier; }

    public PotionEffectType getType() { return type; }
    public int getAmplifier() { return amplifier; }
}
