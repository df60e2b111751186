/*
 * Holds one villager trade: its ingredient and result stacks, use limit, XP reward and price
 * multiplier, plus a mutable use counter and an enabled flag. A trade is built either from a
 * MerchantRecipe, cloning its stacks, or from raw stacks; both paths clamp the unlock level into
 * 1–5 and start with zero uses and the trade disabled. canExecute checks an item-to-count buffer
 * against the discounted first ingredient and the full second ingredient. toMerchantRecipe
 * rebuilds a recipe from the stored values, and the stack getters hand out clones.
 */
package com.galvitec.villagerblocks.bukkit.model;

import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Represents a stored villager trade with its ingredients, result and usage state.
 */
public class StoredTrade {

    private final ItemStack ingredient1;
    private final ItemStack ingredient2; // Can be null for single-ingredient trades
    private final ItemStack result;
    private final int maxUses;
    private final int xpReward;
    private final float priceMultiplier;
    private final int unlockLevel; // 1-5: minimum villager level required for this trade

    // Trading state
    private int currentUses;
    private boolean enabled;

    public StoredTrade(MerchantRecipe recipe) {
        this(recipe, 5); // Default to requiring Master level
    }

    public StoredTrade(MerchantRecipe recipe, int unlockLevel) {
        // The recipe must have at least one ingredient, since get(0) throws on an empty list.
        this.ingredient1 = recipe.getIngredients().get(0).clone();
        this.ingredient2 = recipe.getIngredients().size() > 1 ? recipe.getIngredients().get(1).clone() : null;
        this.result = recipe.getResult().clone();
        this.maxUses = recipe.getMaxUses();
        // A recipe that grants 0 villager experience still gives 1 XP here.
        this.xpReward = Math.max(1, recipe.getVillagerExperience());
        this.priceMultiplier = recipe.getPriceMultiplier();
        // Out-of-range levels are pulled to the nearest bound, so 7 becomes 5 and 0 becomes 1.
        this.unlockLevel = Math.max(1, Math.min(5, unlockLevel));
        this.currentUses = 0;
        this.enabled = false; // Trades disabled by default
    }

    public StoredTrade(ItemStack ingredient1, ItemStack ingredient2, ItemStack result,
                       int maxUses, int xpReward, float priceMultiplier) {
        this(ingredient1, ingredient2, result, maxUses, xpReward, priceMultiplier, 5);
    }

    public StoredTrade(ItemStack ingredient1, ItemStack ingredient2, ItemStack result,
                       int maxUses, int xpReward, float priceMultiplier, int unlockLevel) {
        // Unlike the recipe constructor, these stacks are kept as passed, not cloned.
        this.ingredient1 = ingredient1;
        this.ingredient2 = ingredient2;
        this.result = result;
        this.maxUses = maxUses;
        this.xpReward = xpReward;
        this.priceMultiplier = priceMultiplier;
        this.unlockLevel = Math.max(1, Math.min(5, unlockLevel));
        this.currentUses = 0;
        this.enabled = false; // Trades disabled by default
    }

    /**
     * Get ingredient 1 with the trade discount applied.
     * The discount reduces the quantity required: 25% discount = 4 items become 3 items.
     *
     * @param discount The discount as a fraction
     */
    public ItemStack getAdjustedIngredient1(double discount) {
        if (discount <= 0) {
            return this.ingredient1.clone();
        }

        ItemStack adjusted = this.ingredient1.clone();
        int originalAmount = ingredient1.getAmount();
        // Reduce by discount percent, minimum 1 item
        int discountedAmount = Math.max(1, (int) Math.floor(originalAmount * (1.0 - discount)));
        adjusted.setAmount(discountedAmount);
        return adjusted;
    }

    public boolean canExecute(Map<ItemStack, Integer> inputBuffer, double discount) {
        ItemStack adjustedIng1 = getAdjustedIngredient1(discount);

        // Matching uses the stored ingredient, so amounts in the buffer are summed across every
        // similar key. Only the required quantity is discounted.
        int ing1Count = countMatchingItems(inputBuffer, this.ingredient1);

        if (ing1Count < adjustedIng1.getAmount()) return false;

        // An air stack counts as no second ingredient, and the second ingredient is never
        // discounted.
        if (this.ingredient2 != null && !this.ingredient2.getType().isAir()) {
            int ing2Count = countMatchingItems(inputBuffer, this.ingredient2);

            if (ing2Count < this.ingredient2.getAmount()) return false;
        }

        return true;
    }

    private int countMatchingItems(Map<ItemStack, Integer> buffer, ItemStack target) {
        int count = 0;
        for (Map.Entry<ItemStack, Integer> entry : buffer.entrySet()) {
            // isSimilar compares type and meta but not stack size, so the map values carry the
            // real quantities.
            if (entry.getKey().isSimilar(target)) {
                count += entry.getValue();
            }
        }
        return count;
    }

    public boolean isTwoIngredient() {
        return ingredient2 != null && !ingredient2.getType().isAir();
    }

    public void incrementUses() {
        this.currentUses++;
    }

    public void resetUses() {
        this.currentUses = 0;
    }

    public boolean isLocked() {
        // With maxUses of 0, a trade is locked from the start.
        return currentUses >= maxUses;
    }

    public ItemStack getIngredient1() {
        return ingredient1.clone();
    }

    public ItemStack getIngredient2() {
        return ingredient2 != null ? ingredient2.clone() : null;
    }

    public ItemStack getResult() {
        return result.clone();
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getXpReward() {
        return xpReward;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getUnlockLevel() {
        return unlockLevel;
    }

    public int getCurrentUses() {
        return currentUses;
    }

    public void setCurrentUses(int uses) {
        this.currentUses = uses;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Check if this trade is unlocked at the given villager level.
     */
    public boolean isUnlockedAt(int villagerLevel) {
        // For example, a level 3 villager unlocks trades whose unlock level is 1, 2 or 3.
        return villagerLevel >= this.unlockLevel;
    }

    /**
     * Convert this StoredTrade to a MerchantRecipe.
     */
    public MerchantRecipe toMerchantRecipe() {
        // The new recipe starts at 0 uses, whatever currentUses holds, and rewards experience
        // using the stored XP value.
        MerchantRecipe recipe = new MerchantRecipe(result.clone(), 0, maxUses, true, xpReward, priceMultiplier);
        recipe.addIngredient(ingredient1.clone());
        if (ingredient2 != null && !ingredient2.getType().isAir()) {
            recipe.addIngredient(ingredient2.clone());
        }
        return recipe;
    }
}
