// Stand-in for the Paper API class org.bukkit.inventory.ItemStack: a type, an amount and an optional meta.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.inventory.ItemMetaImpl;

public class ItemStack implements Serializable, Cloneable {
    private final Material type;
    private int amount;
    private ItemMetaImpl meta; // null while the meta is blank

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null; }
    /** A copy of the meta (a blank one if none is set); null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.copy() : ItemMetaImpl.forType(type); }
    /** Stores a copy; a blank meta clears it. */
    public boolean setItemMeta(ItemMeta m) {
        meta = m == null || m.equals(ItemMetaImpl.forType(type)) ? null : ((ItemMetaImpl) m).copy();
        return true;
    }
    public boolean containsEnchantment(Enchantment e) { return meta != null && meta.getEnchants().containsKey(e); }

    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && Objects.equals(o.meta, meta); }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.copy();
        return c;
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
