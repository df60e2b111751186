// Stand-in for the Paper API interface org.bukkit.inventory.meta.Damageable: only what SteadfastVillagers calls.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}
