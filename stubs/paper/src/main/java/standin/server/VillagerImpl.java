// Stand-in server: a villager; a working villager gets one plain trade per level (EMERALD x level -> a level item).
package standin.server;

import com.destroystokyo.paper.entity.villager.Reputation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Material;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public class VillagerImpl extends EntityImpl.Living implements Villager {
    private static final Material[] LEVEL_ITEMS = {Material.PAPER, Material.ARROW, Material.CHEST, Material.HOPPER, Material.EXPERIENCE_BOTTLE};
    private volatile Profession profession = Profession.NONE;
    private volatile Type type = Type.PLAINS;
    private volatile int level = 1;
    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private final Map<UUID, Reputation> reputations = new ConcurrentHashMap<>();

    @Override public Profession getProfession() { return profession; }
    @Override public synchronized void setProfession(Profession p) {
        profession = p;
        if (p == Profession.NONE || p == Profession.NITWIT) recipes.clear();
        fill();
    }
    @Override public Type getVillagerType() { return type; }
    @Override public void setVillagerType(Type t) { type = t; }
    @Override public int getVillagerLevel() { return level; }
    /**
     * No range check here, unlike Paper, which throws IllegalArgumentException for a level outside
     * 1 to 5; here fill simply stops adding trades at level 5.
     */
    @Override public synchronized void setVillagerLevel(int l) { level = l; fill(); }
    /**
     * The experience is dropped in this stub, whereas Paper stores it.
     */
    @Override public void setVillagerExperience(int xp) {}

    /** Up to level 5, adding the new levels' trades; true if the level rose. */
    @Override public synchronized boolean increaseLevel(int amount) {
        int old = level;
        level = Math.min(5, level + amount);
        fill();
        return level > old;
    }

    private void fill() {
        if (profession == Profession.NONE || profession == Profession.NITWIT) return;
        for (int l = recipes.size() + 1; l <= Math.min(level, 5); l++) {
            MerchantRecipe r = new MerchantRecipe(new ItemStack(LEVEL_ITEMS[l - 1]), 0, 12, true, 5 * l, 0.05f);
            r.addIngredient(new ItemStack(Material.EMERALD, l));
            recipes.add(r);
        }
    }

    @Override public synchronized List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
    @Override public synchronized void setRecipes(List<MerchantRecipe> r) { recipes.clear(); recipes.addAll(r); }
    /** The live reputation of that player (created empty). */
    @Override public Reputation getReputation(UUID player) { return reputations.computeIfAbsent(player, k -> new Reputation()); }
}
