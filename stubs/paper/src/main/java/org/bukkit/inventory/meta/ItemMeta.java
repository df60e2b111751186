// Stand-in for the Paper API interface org.bukkit.inventory.meta.ItemMeta: only what SteadfastVillagers calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasEnchants();
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
}
