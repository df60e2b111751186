/*
 * Turns a villager into an item when a player right-clicks it with the configured conversion item
 * in the main hand. The handler checks permission, allowed profession, minimum level and that the
 * villager has trades, then cancels the interaction and optionally takes one conversion item. It
 * computes a reputation-based discount and levels the villager up to 5 to record every trade with
 * the level it unlocks at. Profession, name, player id, trades, discount, original level and
 * villager type go into an item built by HeadUtil. The villager is then removed and the item is
 * given to the player or dropped at their feet, with each captured trade logged.
 */
package com.galvitec.villagerblocks.bukkit.listener;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerLevel;
import com.galvitec.villagerblocks.bukkit.util.HeadUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public class ConversionListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public ConversionListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled, an interaction that another listener has already cancelled is never
     * converted.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Villager villager)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack mainHandItem = player.getInventory().getItemInMainHand();
        ItemStack offHandItem = player.getInventory().getItemInOffHand();
        Material conversionItem = plugin.getConfigManager().getConversionItem();

        // The event fires once per hand. The off-hand call is only cancelled, when the main hand
        // holds the conversion item, so conversion runs solely from the main-hand call.
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            if (mainHandItem.getType() == conversionItem) {
                event.setCancelled(true);
            }
            return;
        }

        if (mainHandItem.getType() != conversionItem) {
            return;
        }

        // This cancellation happens before any check, so with a firework rocket in the off hand
        // the click stays cancelled even when a later check rejects the conversion; other off-hand
        // items leave a rejected click uncancelled.
        if (offHandItem.getType() == Material.FIREWORK_ROCKET) {
            event.setCancelled(true);
        }

        if (!player.hasPermission("steadfastvillagers.convert")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        // The reused not-max-level text is changed by plain string replacement; a configured
        // message without that exact phrase is sent unchanged.
        if (!plugin.getConfigManager().getAllowedProfessions().contains(villager.getProfession())) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-max-level")
                .replace("must be fully leveled", "must have an allowed profession"));
            return;
        }

        int minLevel = plugin.getConfigManager().getMinConversionLevel();
        int originalLevel = villager.getVillagerLevel();

        // Example: with a minimum of 3, a level-2 villager is refused and the message names level
        // 3 through VillagerLevel.getName.
        if (originalLevel < minLevel) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-min-level")
                .replace("{level}", VillagerLevel.getName(minLevel)));
            return;
        }

        if (villager.getRecipes().isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-trades"));
            return;
        }

        // The click is cancelled only once every check has passed, so rejected clicks (without a
        // rocket) go on as a normal interaction.
        event.setCancelled(true);

        if (plugin.getConfigManager().isConsumeItem()) {
            mainHandItem.setAmount(mainHandItem.getAmount() - 1);
        }

        double discountPercent = 0.0;
        if (plugin.getConfigManager().isDiscountEnabled()) {
            discountPercent = calculateDiscount(villager, player);
            // The discount is a fraction, already clamped to 0–0.80 by calculateDiscount, so the
            // configured maximum is compared as a fraction too.
            discountPercent = Math.min(discountPercent, plugin.getConfigManager().getMaxDiscountPercent());
        }

        Villager.Type villagerType = villager.getVillagerType();
        // captureAllTrades levels the villager up as a side effect, so the stored level is
        // originalLevel, read before this call.
        List<StoredTrade> allTrades = captureAllTrades(villager, originalLevel);

        plugin.getLogger().info("=== Converting Villager ===");
        plugin.getLogger().info("Profession: " + villager.getProfession().name());
        plugin.getLogger().info("Original Level: " + originalLevel + " (" + getLevelName(originalLevel) + ")");
        plugin.getLogger().info("Total trades captured: " + allTrades.size());
        int tradeNum = 1;
        for (StoredTrade trade : allTrades) {
            String ing1 = trade.getIngredient1().getAmount() + "x " + trade.getIngredient1().getType().name();
            String ing2 = trade.isTwoIngredient()
                ? " + " + trade.getIngredient2().getAmount() + "x " + trade.getIngredient2().getType().name()
                : "";
            String result = trade.getResult().getAmount() + "x " + trade.getResult().getType().name();
            // Trades first seen at a level above the villager's original level are marked as
            // locked in the log.
            String lockStatus = trade.getUnlockLevel() > originalLevel
                ? " [LOCKED until " + getLevelName(trade.getUnlockLevel()) + "]" : "";
            plugin.getLogger().info("  Trade " + tradeNum + " (L" + trade.getUnlockLevel() + ", max:" + trade.getMaxUses() + "): "
                + ing1 + ing2 + " -> " + result + lockStatus);
            tradeNum++;
        }
        plugin.getLogger().info("===========================");

        ItemStack villagerBlockItem = HeadUtil.createVillagerBlockItem(
            villager.getProfession(),
            villager.getCustomName(),
            player.getUniqueId(),
            allTrades,
            discountPercent,
            originalLevel,
            villagerType
        );

        villager.remove();

        // firstEmpty returns -1 when no slot is empty; the item is then dropped even if it could
        // have stacked onto an existing slot.
        if (player.getInventory().firstEmpty() != -1) {
            player.getInventory().addItem(villagerBlockItem);
        } else {
            player.getWorld().dropItemNaturally(player.getLocation(), villagerBlockItem);
        }

        player.sendMessage(plugin.getConfigManager().getMessage("converted"));

        if (discountPercent > 0) {
            // Example: a discount of 0.125 logs as 13%.
            int pct = (int) Math.round(discountPercent * 100);
            plugin.getLogger().info(player.getName() + " converted a villager with " + pct + "% cure discount");
        }
    }

    /**
     * Used only for log text; levels outside 1–5 show as "Unknown".
     */
    private String getLevelName(int level) {
        return switch (level) {
            case 1 -> "Novice";
            case 2 -> "Apprentice";
            case 3 -> "Journeyman";
            case 4 -> "Expert";
            case 5 -> "Master";
            default -> "Unknown";
        };
    }

    /**
     * A discount needs a positive MAJOR_POSITIVE reputation, else it is 0. Example: major positive
     * 20 and minor positive 25, with no trading or negatives, gives 0.16 + 0.05 = 0.21. The result
     * is clamped to 0–0.80, and any exception is logged and yields 0.
     */
    private double calculateDiscount(Villager villager, Player player) {
        try {
            Reputation rep = villager.getReputation(player.getUniqueId());
            if (rep == null) return 0.0;

            int majorPositive = rep.getReputation(ReputationType.MAJOR_POSITIVE);
            if (majorPositive <= 0) return 0.0;

            int minorPositive = rep.getReputation(ReputationType.MINOR_POSITIVE);
            int trading = rep.getReputation(ReputationType.TRADING);
            int majorNegative = rep.getReputation(ReputationType.MAJOR_NEGATIVE);
            int minorNegative = rep.getReputation(ReputationType.MINOR_NEGATIVE);

            double positiveEffect = majorPositive * 0.008 + minorPositive * 0.002 + trading * 0.001;
            double negativeEffect = majorNegative * 0.01 + minorNegative * 0.002;

            double discount = positiveEffect - negativeEffect;
            return Math.min(0.80, Math.max(0.0, discount));

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get villager reputation: " + e.getMessage());
            return 0.0;
        }
    }

    // Levels the villager up to master so trades of every level are recorded, tagged with their unlock level
    private List<StoredTrade> captureAllTrades(Villager villager, int originalLevel) {
        List<StoredTrade> allTrades = new ArrayList<>();
        // A recipe keeps the level of the pass where its key first appears; the same recipe seen
        // again at a higher level is skipped.
        Set<String> seenTradeKeys = new HashSet<>();

        // Example: from level 3 there are passes at 3, 4 and 5 with two increaseLevel calls; a
        // master villager gets one pass and is not levelled.
        for (int level = originalLevel; level <= 5; level++) {
            if (level > originalLevel) {
                // The first pass reads the villager's current recipes without levelling.
                villager.increaseLevel(1);
            }

            for (MerchantRecipe recipe : villager.getRecipes()) {
                String tradeKey = createTradeKey(recipe);
                if (!seenTradeKeys.contains(tradeKey)) {
                    seenTradeKeys.add(tradeKey);
                    StoredTrade trade = new StoredTrade(recipe, level);
                    allTrades.add(trade);
                }
            }
        }

        return allTrades;
    }

    /**
     * Example key: "EMERALD:1->BREAD:6". A missing or air second ingredient is left out, and a
     * result with meta adds its hash so results with different meta stay separate. Recipes with
     * equal items and amounts collapse to one key whatever their uses or prices.
     */
    private String createTradeKey(MerchantRecipe recipe) {
        StringBuilder key = new StringBuilder();
        ItemStack ing1 = recipe.getIngredients().get(0);
        key.append(ing1.getType().name()).append(":").append(ing1.getAmount());

        if (recipe.getIngredients().size() > 1 && !recipe.getIngredients().get(1).getType().isAir()) {
            ItemStack ing2 = recipe.getIngredients().get(1);
            key.append("+").append(ing2.getType().name()).append(":").append(ing2.getAmount());
        }

        ItemStack result = recipe.getResult();
        key.append("->").append(result.getType().name()).append(":").append(result.getAmount());
        if (result.hasItemMeta()) {
            key.append("#").append(result.getItemMeta().hashCode());
        }

        return key.toString();
    }
}
