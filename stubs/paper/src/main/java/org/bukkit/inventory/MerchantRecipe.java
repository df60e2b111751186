// Stand-in for the Paper API class org.bukkit.inventory.MerchantRecipe: only what SteadfastVillagers calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private final int maxUses, villagerExperience;
    private final float priceMultiplier;

    /**
     * The uses count and experienceReward flag are dropped here; Paper's MerchantRecipe keeps
     * both, readable through getUses and hasExperienceReward.
     */
    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
                          float priceMultiplier) {
        this.result = result.clone();
        this.maxUses = maxUses;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    public void addIngredient(ItemStack item) { ingredients.add(item.clone()); }
    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack i : ingredients) copy.add(i.clone());
        return copy;
    }
    public ItemStack getResult() { return result.clone(); }
    public int getMaxUses() { return maxUses; }
    public int getVillagerExperience() { return villagerExperience; }
    public float getPriceMultiplier() { return priceMultiplier; }
}
