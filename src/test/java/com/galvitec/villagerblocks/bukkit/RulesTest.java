/*
 * Unit tests of the plugin's model and storage rules that build items and blocks directly, with no
 * server running. They round-trip trades and item buffers through their JSON and Base64 forms and
 * check which broken input is rejected. They also cover trade pricing, use limits and restocking,
 * discount bounds, input and output buffer arithmetic, XP caps and the villager level table. The
 * item helpers add meta (a name, an enchantment and damage on a sword, a skinned player head, a
 * healing potion), so the round trips must keep more than type and amount.
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;

import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;
import com.galvitec.villagerblocks.bukkit.model.VillagerLevel;
import com.galvitec.villagerblocks.bukkit.storage.ItemSerializer;
import com.galvitec.villagerblocks.bukkit.storage.TradeSerializer;

import standin.inventory.ItemMetaImpl;
import standin.inventory.PlayerProfileImpl;

class RulesTest {

    private static ItemStack item(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    private static ItemStack sword() {
        ItemStack sword = item(Material.DIAMOND_SWORD, 1);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("Edge");
        meta.addEnchant(Enchantment.SHARPNESS, 5, false);
        ((Damageable) meta).setDamage(300);
        sword.setItemMeta(meta);
        return sword;
    }

    private static ItemStack head() throws Exception {
        ItemStack head = item(Material.PLAYER_HEAD, 1);
        ItemMetaImpl.Skull meta = (ItemMetaImpl.Skull) head.getItemMeta();
        PlayerProfileImpl profile = new PlayerProfileImpl(new UUID(1, 2), "x");
        profile.getTextures().setSkin(new URL("http://textures.minecraft.net/texture/abc"));
        meta.setOwnerProfile(profile);
        head.setItemMeta(meta);
        return head;
    }

    private static ItemStack potion() {
        ItemStack potion = item(Material.POTION, 1);
        ItemMetaImpl.Potion meta = (ItemMetaImpl.Potion) potion.getItemMeta();
        meta.setBasePotionType(PotionType.HEALING);
        potion.setItemMeta(meta);
        return potion;
    }

    /**
     * The block starts at level 1 in a location with no world at y 64, with a random owner and the
     * given trades and discount.
     */
    private static VillagerBlock block(List<StoredTrade> trades, double discount) {
        return new VillagerBlock(1, new Location(null, 0, 64, 0), UUID.randomUUID(), Villager.Profession.FARMER, 1,
                Villager.Type.PLAINS, null, trades, discount);
    }

    @Test
    void tradesSurviveRoundTripAndBrokenDataIsRefused() {
        // Constructor order: first ingredient, second ingredient, result, max uses, XP reward,
        // price multiplier, unlock level. The getter checks below confirm it: 12, 5, 0.2 and 3.
        StoredTrade two = new StoredTrade(item(Material.EMERALD, 12), item(Material.BOOK, 1), sword(), 12, 5, 0.2f, 3);
        two.setCurrentUses(4);
        two.setEnabled(true);
        // An AIR second ingredient comes back as null, so the trade counts as having a single
        // ingredient.
        StoredTrade one = new StoredTrade(item(Material.WHEAT, 20), item(Material.AIR, 1), item(Material.EMERALD, 1), 16, 2, 0.05f, 1);
        List<StoredTrade> back = TradeSerializer.deserializeTrades(TradeSerializer.serializeTrades(List.of(two, one)));

        assertEquals(2, back.size());
        StoredTrade t = back.get(0);
        assertEquals(12, t.getIngredient1().getAmount());
        assertEquals(Material.BOOK, t.getIngredient2().getType());
        assertTrue(t.getResult().isSimilar(sword()));
        // The list order is kept, and the uses and enabled flag set after construction survive the
        // round trip.
        assertEquals(List.of(12, 5, 3, 4), List.of(t.getMaxUses(), t.getXpReward(), t.getUnlockLevel(), t.getCurrentUses()));
        assertEquals(0.2f, t.getPriceMultiplier());
        assertTrue(t.isEnabled());
        assertNull(back.get(1).getIngredient2());
        assertFalse(back.get(1).isTwoIngredient());
        assertEquals(20, back.get(1).getIngredient1().getAmount());

        // An entry without unlockLevel, currentUses or enabled loads with 5, 0 and false, and its
        // result still loads as EMERALD with the meta value given.
        String entry = "{\"ingredient1\":{\"type\":\"WHEAT\",\"amount\":20},\"result\":{\"type\":\"EMERALD\",\"amount\":1,\"meta\":\"@@\"},"
                + "\"maxUses\":16,\"xpReward\":2,\"priceMultiplier\":0.05}";
        StoredTrade old = TradeSerializer.deserializeTrades("[" + entry + "]").get(0);
        assertEquals(List.of(5, 0), List.of(old.getUnlockLevel(), old.getCurrentUses()));
        assertFalse(old.isEnabled());
        assertEquals(Material.EMERALD, old.getResult().getType());
        String bad = entry.replace("WHEAT", "NO_SUCH_ITEM");
        // One bad entry between two good ones makes the whole list fail instead of being skipped.
        assertThrows(IllegalArgumentException.class, () -> TradeSerializer.deserializeTrades("[" + entry + "," + bad + "," + entry + "]"));
        assertThrows(IllegalArgumentException.class, () -> TradeSerializer.deserializeTrades("[{\"ingredient1\":"));
        // null input yields an empty list, not an exception.
        assertTrue(TradeSerializer.deserializeTrades(null).isEmpty());
    }

    @Test
    void itemBuffersSurviveRoundTripAndCorruptDataIsRefused() throws Exception {
        // LinkedHashMap keeps insertion order, so the result can be checked by index. The head's
        // count of 70 is more than one stack of 64 and still comes back as 70.
        Map<ItemStack, Integer> buffer = new LinkedHashMap<>();
        buffer.put(sword(), 3);
        buffer.put(head(), 70);
        buffer.put(potion(), 2);
        String json = ItemSerializer.serializeBuffer(buffer);
        List<ItemStack> back = ItemSerializer.deserializeBuffer(json);
        assertEquals(3, back.size());
        assertTrue(back.get(0).isSimilar(sword()));
        assertEquals(3, back.get(0).getAmount());
        assertTrue(back.get(1).isSimilar(head()));
        assertEquals(70, back.get(1).getAmount());
        assertEquals(PotionType.HEALING, ((ItemMetaImpl.Potion) back.get(2).getItemMeta()).getBasePotionType());

        List<ItemStack> list = List.of(item(Material.DIRT, 64), potion(), head());
        assertEquals(list, ItemSerializer.deserializeList(ItemSerializer.serializeList(list)));

        // Base64 has no brace character, so the first } closes the first entry. A corrupt entry
        // followed by a copy of that entry still makes the whole buffer fail.
        String first = json.substring(1, json.indexOf('}') + 1);
        assertThrows(RuntimeException.class, () -> ItemSerializer.deserializeBuffer(json.replace("]", ",{\"item\":\"!!\",\"count\":1}," + first + "]")));
        // A valid item followed by an object where a string belongs fails too, and so does
        // unterminated JSON.
        assertThrows(RuntimeException.class, () -> ItemSerializer.deserializeList("[\"" + ItemSerializer.itemStackToBase64(potion()) + "\",{}]"));
        assertThrows(RuntimeException.class, () -> ItemSerializer.deserializeList("[\"abc"));
        // Empty text gives an empty buffer.
        assertTrue(ItemSerializer.deserializeBuffer("").isEmpty());

        // Unlike the list and buffer methods, the single-item methods return null for air and for
        // bad text instead of throwing.
        assertNull(ItemSerializer.serializeItem(item(Material.AIR, 1)));
        assertNull(ItemSerializer.deserializeItem("not base64!"));
        assertEquals(sword(), ItemSerializer.deserializeItem(ItemSerializer.serializeItem(sword())));
        // This is valid Base64 of a Java-serialized String: decoding works, but the object is not
        // an item, so the call still throws.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject("text");
        }
        String notItem = Base64.getEncoder().encodeToString(bytes.toByteArray());
        assertThrows(RuntimeException.class, () -> ItemSerializer.itemStackFromBase64(notItem));
    }
    @Test
    void tradeNeedsDiscountedFirstIngredientAndSecondInFullAndLocksAtMaxUses() {
        // The trade gives an emerald for 20 wheat and 2 books, allows 2 uses and unlocks at level
        // 0.
        StoredTrade trade = new StoredTrade(item(Material.WHEAT, 20), item(Material.BOOK, 2), item(Material.EMERALD, 1), 2, 1, 0f, 0);
        // The first ingredient shrinks with the discount: 20 × 0.75 = 15 and 20 × 0.5 = 10. At
        // 0.99 the 0.2 product ends up as 1, not 0.
        assertEquals(List.of(20, 15, 10, 1), List.of(trade.getAdjustedIngredient1(0).getAmount(),
                trade.getAdjustedIngredient1(0.25).getAmount(), trade.getAdjustedIngredient1(0.5).getAmount(),
                trade.getAdjustedIngredient1(0.99).getAmount()));
        ItemStack namedWheat = item(Material.WHEAT, 1);
        ItemMeta meta = namedWheat.getItemMeta();
        meta.setDisplayName("Gold");
        namedWheat.setItemMeta(meta);
        // Ten plain and ten named wheat: at discount 0.5 the 10 plain ones are enough. At 0.45 the
        // trade needs 11 and the 20 wheat in total still fail, so named wheat does not match.
        Map<ItemStack, Integer> input = new LinkedHashMap<>(Map.of(item(Material.WHEAT, 1), 10, namedWheat, 10, item(Material.BOOK, 1), 2));
        assertTrue(trade.canExecute(input, 0.5));
        assertFalse(trade.canExecute(input, 0.45));
        // ItemStack equality makes this put replace the book count with 1. The second ingredient
        // is not discounted, so 1 of the 2 needed fails even at 0.5.
        input.put(item(Material.BOOK, 1), 1);
        assertFalse(trade.canExecute(input, 0.5));
        // An AIR second ingredient needs nothing beyond the 10 plain wheat. Unlock level 9 means
        // the trade is not yet open at level 4.
        StoredTrade airSecond = new StoredTrade(item(Material.WHEAT, 10), item(Material.AIR, 1), item(Material.EMERALD, 1), 1, 1, 0f, 9);
        assertTrue(airSecond.canExecute(input, 0));
        assertFalse(airSecond.isUnlockedAt(4));
        assertTrue(trade.isUnlockedAt(1));

        // The trade locks after 2 of its 2 uses. airSecond uses its single use below, before the
        // restock clears both.
        trade.incrementUses();
        assertFalse(trade.isLocked());
        trade.incrementUses();
        assertTrue(trade.isLocked());
        VillagerBlock block = block(List.of(trade, airSecond), 1.5);
        airSecond.incrementUses();
        block.restockTrades();
        assertFalse(trade.isLocked() || airSecond.isLocked());
        // The out-of-range discounts 1.5 and -1 read back as 0.8 and 0.0.
        assertEquals(0.8, block.getDiscountPercent());
        assertEquals(0.0, block(List.of(), -1).getDiscountPercent());
    }

    @Test
    void inputBufferMergesSimilarItemsAndRemovesOnlyWhatIsThere() {
        VillagerBlock block = block(List.of(), 0);
        // Similar items merge into one entry, so 20 and 30 wheat make 50. The sword with meta
        // takes its own entry.
        block.addToInputBuffer(item(Material.WHEAT, 20));
        block.addToInputBuffer(item(Material.WHEAT, 30));
        block.addToInputBuffer(sword());
        assertEquals(2, block.getInputBuffer().size());
        assertEquals(50, block.getInputCount(item(Material.WHEAT, 1)));
        // Asking for 51 of 50 fails without removing anything, which is why 45 can still be taken
        // and 5 remain.
        assertFalse(block.removeFromInputBuffer(item(Material.WHEAT, 1), 51));
        assertTrue(block.removeFromInputBuffer(item(Material.WHEAT, 1), 45));
        assertEquals(5, block.getInputCountByMaterial(Material.WHEAT));
        // Taking the last 5 removes the wheat entry, leaving only the sword.
        assertTrue(block.removeFromInputBuffer(item(Material.WHEAT, 1), 5));
        assertEquals(1, block.getInputBuffer().size());
        assertEquals(0, block.getInputCountByMaterial(Material.WHEAT));
        // A plain diamond sword does not match the stored sword with meta, so nothing is removed.
        assertFalse(block.removeFromInputBuffer(item(Material.DIAMOND_SWORD, 1), 1));
    }

    @Test
    void outputBufferStacksThenFillsFreeSlotsUpToMaxSlots() {
        VillagerBlock block = block(List.of(), 0);
        // With 2 slots, 40 + 40 dirt fills one stack of 64 and starts another of 16.
        assertTrue(block.addToOutputBuffer(item(Material.DIRT, 40), 2));
        assertTrue(block.addToOutputBuffer(item(Material.DIRT, 40), 2));
        assertEquals(List.of(64, 16), block.getOutputBuffer().stream().map(ItemStack::getAmount).toList());
        // The room left is 64 − 16 = 48, so 48 fits and 49 does not. The failed add leaves the
        // buffer as it was.
        assertTrue(block.canFitInOutput(item(Material.DIRT, 48), 2));
        assertFalse(block.canFitInOutput(item(Material.DIRT, 49), 2));
        assertFalse(block.addToOutputBuffer(item(Material.DIRT, 49), 2));
        assertEquals(List.of(64, 16), block.getOutputBuffer().stream().map(ItemStack::getAmount).toList());
        // A third slot adds 64 of room: 48 + 64 = 112 fits and 113 does not. Once all three slots
        // are full, even one stone is refused.
        assertTrue(block.canFitInOutput(item(Material.DIRT, 112), 3));
        assertFalse(block.canFitInOutput(item(Material.DIRT, 113), 3));
        assertTrue(block.addToOutputBuffer(item(Material.DIRT, 112), 3));
        assertEquals(List.of(64, 64, 64), block.getOutputBuffer().stream().map(ItemStack::getAmount).toList());
        assertFalse(block.canFitInOutput(item(Material.STONE, 1), 3));

        VillagerBlock swords = block(List.of(), 0);
        // Swords stack to 1, so each takes a slot. After the first sword, only one of the 2 slots
        // is free: two more swords cannot fit, but one can.
        assertTrue(swords.addToOutputBuffer(sword(), 2));
        assertFalse(swords.canFitInOutput(item(Material.DIAMOND_SWORD, 2), 2));
        assertTrue(swords.addToOutputBuffer(item(Material.DIAMOND_SWORD, 1), 2));
        assertEquals(Material.DIAMOND_SWORD, swords.removeFromOutputBuffer().getType());
        assertEquals(1, swords.getOutputBuffer().size());
    }

    @Test
    void xpIsCappedAndLevelsFollowTheThresholds() {
        VillagerBlock block = block(List.of(), 0);
        // 90 + 20 would make 110, but the cap holds it at 100. Mending takes 30, then the 70 left
        // even when asked for 500.
        block.addXp(90, 100);
        block.addXp(20, 100);
        assertEquals(100, block.getStoredXp());
        assertEquals(30, block.collectXpForMending(30));
        assertEquals(70, block.collectXpForMending(500));

        // XP needed to go from each level to the next. Adding the step minus 1 leaves 1 to go;
        // adding 5 more overshoots by 4, and the level-up carries those 4 into the new level.
        int[] steps = {10, 60, 80, 100};
        for (int level = 1; level <= 4; level++) {
            assertEquals(level, block.getVillagerLevel());
            block.addVillagerXp(steps[level - 1] - 1);
            assertFalse(block.canLevelUp());
            assertEquals(1, block.getXpToNextLevel());
            block.addVillagerXp(5);
            assertTrue(block.canLevelUp());
            assertTrue(block.levelUp());
            assertEquals(4, block.getVillagerXp());
            block.setVillagerXp(0);
        }
        // At level 5, added XP is ignored and no further level-up happens.
        block.addVillagerXp(50);
        assertEquals(0, block.getVillagerXp());
        assertFalse(block.canLevelUp() || block.levelUp());
        assertEquals(5, block.getVillagerLevel());
    }

    @Test
    void levelsHaveNamesAndCumulativeThresholds() {
        // getName is called with the level numbers 1 to 5.
        assertEquals(List.of("Novice", "Apprentice", "Journeyman", "Expert", "Master"),
                List.of(1, 2, 3, 4, 5).stream().map(VillagerLevel::getName).toList());
        // The thresholds are cumulative: steps of 10, 60, 80 and 100 XP add up to 10, 70, 150 and
        // 250.
        assertEquals(List.of(0, 10, 70, 150, 250),
                List.of(VillagerLevel.values()).stream().map(VillagerLevel::getCumulativeXpRequired).toList());
        // For each level below master, its threshold plus its step must equal the next level's
        // threshold.
        for (VillagerLevel level : VillagerLevel.values()) {
            if (level.canLevelUp()) {
                assertEquals(level.getCumulativeXpRequired() + level.getXpToNextLevel(),
                        level.getNextLevel().getCumulativeXpRequired());
                assertEquals(level.getLevel() + 1, level.getNextLevel().getLevel());
            }
        }
        // 0 maps to Novice and 9 to Master.
        assertEquals(VillagerLevel.NOVICE, VillagerLevel.fromLevel(0));
        assertEquals(VillagerLevel.MASTER, VillagerLevel.fromLevel(9));
        // Master needs 0 XP for a next level, and getNextLevel returns null for it.
        assertEquals(0, VillagerLevel.getXpForNextLevel(5));
        assertNull(VillagerLevel.MASTER.getNextLevel());
    }
}
