// Stand-in for the Paper API interface org.bukkit.inventory.meta.EnchantmentStorageMeta: only what SteadfastVillagers calls.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean hasStoredEnchants();
    Map<Enchantment, Integer> getStoredEnchants();
}
