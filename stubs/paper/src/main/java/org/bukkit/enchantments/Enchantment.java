// Stand-in for the Paper API type org.bukkit.enchantments.Enchantment: the constants SteadfastVillagers and trades use.
package org.bukkit.enchantments;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public enum Enchantment {
    SHARPNESS(5), BANE_OF_ARTHROPODS(5), SILK_TOUCH(1), UNBREAKING(3), MENDING(1);

    private final int maxLevel;
    private final NamespacedKey key = new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));

    Enchantment(int maxLevel) { this.maxLevel = maxLevel; }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
}
