// Stand-in server: item meta (name, lore, enchantments, flags, damage, data container) and its per-material kinds.
package standin.inventory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

public class ItemMetaImpl implements Damageable, Serializable, Cloneable {
    private String displayName;
    private ArrayList<String> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private int damage;
    private PersistentDataContainerImpl pdc = new PersistentDataContainerImpl();

    /** A blank meta of the kind the material carries; null for air. */
    public static ItemMetaImpl forType(Material type) {
        if (type.isAir()) return null;
        return switch (type) {
            case PLAYER_HEAD -> new Skull();
            case ENCHANTED_BOOK -> new Book();
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new Potion();
            default -> new ItemMetaImpl();
        };
    }

    public ItemMetaImpl copy() {
        try {
            ItemMetaImpl c = (ItemMetaImpl) clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = flags.clone();
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> l) { lore = l == null || l.isEmpty() ? null : new ArrayList<>(l); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        // The lower bound is fixed at 1 here; Paper compares against the enchantment's
        // getStartLevel.
        if (!ignoreLevelRestriction && (level < 1 || level > e.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }
    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    public int getDamage() { return damage; }
    public void setDamage(int d) { damage = d; }
    public PersistentDataContainerImpl getPersistentDataContainer() { return pdc; }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof ItemMetaImpl m && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.flags.equals(flags)
                && m.damage == damage && m.pdc.equals(pdc);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, damage, pdc); }
    @Override public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants
                + ", damage=" + damage + ", data=" + pdc + "}";
    }

    /** Meta of PLAYER_HEAD. */
    public static class Skull extends ItemMetaImpl implements SkullMeta {
        private PlayerProfileImpl owner;

        public void setOwnerProfile(PlayerProfile p) { owner = p == null ? null : ((PlayerProfileImpl) p).copy(); }
        public PlayerProfileImpl getOwnerProfile() { return owner == null ? null : owner.copy(); }

        @Override public Skull copy() { Skull c = (Skull) super.copy(); c.owner = owner == null ? null : owner.copy(); return c; }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((Skull) o).owner, owner); }
        @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(owner); }
    }

    /** Meta of ENCHANTED_BOOK. */
    public static class Book extends ItemMetaImpl implements EnchantmentStorageMeta {
        private LinkedHashMap<Enchantment, Integer> stored = new LinkedHashMap<>();

        public boolean hasStoredEnchants() { return !stored.isEmpty(); }
        public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }

        @Override public Book copy() { Book c = (Book) super.copy(); c.stored = new LinkedHashMap<>(stored); return c; }
        @Override public boolean equals(Object o) { return super.equals(o) && ((Book) o).stored.equals(stored); }
        @Override public int hashCode() { return 31 * super.hashCode() + stored.hashCode(); }
    }

    /** Meta of the potions and tipped arrows. */
    public static class Potion extends ItemMetaImpl implements PotionMeta {
        private PotionType base;

        public PotionType getBasePotionType() { return base; }
        public void setBasePotionType(PotionType t) { base = t; }

        @Override public boolean equals(Object o) { return super.equals(o) && ((Potion) o).base == base; }
        @Override public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(base); }
    }
}
