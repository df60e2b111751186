package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import com.destroystokyo.paper.entity.villager.ReputationType;

import standin.server.PlayerStub;
import standin.server.StandInServer.ClickKind;

class TradingTest extends ServerTestBase {

    private PlayerStub alex;

    /**
     * Sets the trades and Alex's MAJOR_POSITIVE reputation before convert is called, then places
     * the block at 2, 64, 2, the only block, which svadmin inspect 1 reads.
     */
    private Location farmer(int major, MerchantRecipe recipe) {
        Villager v = villager(Villager.Profession.FARMER, 1);
        v.setRecipes(List.of(recipe));
        v.getReputation(alex.getUniqueId()).setReputation(ReputationType.MAJOR_POSITIVE, major);
        return place(alex, convert(alex, v), 2, 2);
    }

    /**
     * One result item for the given emeralds, with no uses yet, experience reward on, 5 villager
     * XP and a price multiplier of 0.05.
     */
    private static MerchantRecipe recipe(int emeralds, Material result, int maxUses) {
        MerchantRecipe r = new MerchantRecipe(new ItemStack(result), 0, maxUses, true, 5, 0.05f);
        r.addIngredient(new ItemStack(Material.EMERALD, emeralds));
        return r;
    }

    /**
     * Opens the block's menu, clicks raw slot 46, puts the emeralds in hotbar slot 0, shift-clicks
     * raw slot 54 and closes the view.
     */
    private void feed(Location at, int emeralds) {
        server.rightClickBlock(alex, at.getBlock());
        server.click(alex, 46, ClickKind.LEFT);
        alex.getInventory().setItem(0, new ItemStack(Material.EMERALD, emeralds));
        server.click(alex, 54, ClickKind.SHIFT_LEFT);
        server.closeView(alex);
    }

    private long trades() {
        // The trailing space stops counts like x50 from matching, and the x30 level-up burst is
        // never counted.
        return server.world().effects.stream().filter(e -> e.startsWith("particle HAPPY_VILLAGER x5 ")).count();
    }

    private void idle(int ticks) {
        server.tickUntil(() -> false, ticks);
    }

    private void startWith(String... fromTo) throws Exception {
        // cooldown-ticks is zeroed first, so a test wanting a cooldown must replace
        // "cooldown-ticks: 0"; config fails when a from text is missing.
        config("cooldown-ticks: 40", "cooldown-ticks: 0");
        for (int i = 0; i < fromTo.length; i += 2) {
            config(fromTo[i], fromTo[i + 1]);
        }
        start();
        alex = player("Alex", false);
    }

    @Test
    void tradesTurnInputIntoOutputWithXpLevelUpAndTradeLog() throws Exception {
        startWith("max-stored: 1000", "max-stored: 12");
        Location at = placedFarmer(alex, 2, 2);
        feed(at, 3);
        waitFor(() -> trades() == 3);

        String inspect = console("svadmin inspect 1");
        assertTrue(inspect.contains("Input Buffer: 0 items"), inspect);
        assertTrue(inspect.contains("Output Buffer: 3 items"), inspect);
        assertTrue(inspect.contains("Stored XP: 12"), inspect);
        assertTrue(inspect.contains("Trades Completed: 3"), inspect);

        assertTrue(logged("leveled up from Novice to Apprentice"));
        assertTrue(alex.messages().stream().map(ChatColor::stripColor)
                .anyMatch(m -> m.equals("Your villager block reached Apprentice!")), alex.messages().toString());
        for (String effect : List.of("particle HAPPY_VILLAGER x30", "particle TOTEM_OF_UNDYING x15",
                "sound ENTITY_VILLAGER_CELEBRATE", "sound ENTITY_PLAYER_LEVELUP")) {
            assertTrue(server.world().effects.stream().anyMatch(e -> e.startsWith(effect)), effect);
        }

        Path wal = dir.resolve("plugins/SteadfastVillagers/trade-log.wal");
        String entries = Files.readString(wal);
        // A PENDING line for block 1 with a count and PAPER, then its COMPLETE line; (?s) lets .*
        // cover later lines.
        assertTrue(entries.matches("(?s)1\\|PENDING\\|\\d+\\|PAPER\\R1\\|COMPLETE\\|\\d+\\R.*"), entries);
        server.stop();
        assertFalse(Files.exists(wal));
    }

    @Test
    void leftoverPendingEntryIsRecoveredAtStart() throws Exception {
        Path wal = Files.createDirectories(dir.resolve("plugins/SteadfastVillagers")).resolve("trade-log.wal");
        // Block 8 has a COMPLETE line after its PENDING one, so only block 7 counts, giving 1
        // recovered trade.
        Files.writeString(wal, "7|PENDING|1|PAPER\n8|PENDING|1|PAPER\n8|COMPLETE|2\n");
        start();
        assertTrue(logged("Detected incomplete trade for block 7"));
        assertFalse(logged("incomplete trade for block 8"));
        assertTrue(logged("Recovered from 1 incomplete trade(s)"));
        assertFalse(Files.exists(wal));
    }

    @Test
    void cooldownSpacesTrades() throws Exception {
        startWith("cooldown-ticks: 0", "cooldown-ticks: 10");
        feed(placedFarmer(alex, 2, 2), 2);
        waitFor(() -> trades() == 1);
        long first = System.currentTimeMillis();
        waitFor(() -> trades() == 2);
        // 10 ticks at 50 ms each are 500 ms; 450 leaves slack.
        assertTrue(System.currentTimeMillis() - first >= 450);
    }

    @Test
    void fullOutputBufferStopsTrading() throws Exception {
        startWith("output-buffer-size: 27", "output-buffer-size: 2");
        // Each trade takes 1 emerald; after 2 trades the output buffer of 2 is full, so 2 of the 4
        // emeralds stay in the input.
        feed(farmer(0, recipe(1, Material.SHEARS, 12)), 4);
        waitFor(() -> trades() == 2);
        idle(60);
        String inspect = console("svadmin inspect 1");
        assertEquals(2, trades());
        assertTrue(inspect.contains("Input Buffer: 2 items") && inspect.contains("Output Buffer: 2 items"), inspect);
    }

    @Test
    void vanillaTradeLocksAfterMaxUsesAndRestocksOnlyWithWorkstation() throws Exception {
        startWith("trade-lock-mode: NONE", "trade-lock-mode: VANILLA",
                "restock-interval-ticks: 24000", "restock-interval-ticks: 10",
                "require-workstation: false", "require-workstation: true");
        // maxUses 1 locks the paper trade after one use, so 3 emeralds give one trade and inspect
        // shows 1/1 uses.
        Location at = farmer(0, recipe(1, Material.PAPER, 1));
        feed(at, 3);
        waitFor(() -> trades() == 1);
        // 150 ticks cover many 10-tick restock intervals, yet without a workstation nothing
        // restocks.
        idle(150);
        assertEquals(1, trades());
        assertFalse(logged("Restocked trades"));
        assertTrue(console("svadmin inspect 1").contains("#0 - PAPER (1/1)"));

        server.rightClickBlock(alex, at.getBlock());
        // A composter, the vanilla farmer workstation, goes into hotbar slot 0 and is moved by
        // clicks on raw slots 81 then 47.
        alex.getInventory().setItem(0, new ItemStack(Material.COMPOSTER));
        server.click(alex, 81, ClickKind.LEFT);
        server.click(alex, 47, ClickKind.LEFT);
        waitFor(() -> trades() == 2);
        assertTrue(logged("Restocked trades for villager block at"));
    }

    @Test
    void cureAndHeroDiscountsAddUpToTheCap() throws Exception {
        startWith("max-discount: 0.5", "max-discount: 0.25");
        // Price 20 with a major positive reputation of 20: the first trade leaves 1 of 17
        // emeralds, so it cost 16.
        Location at = farmer(20, recipe(20, Material.PAPER, 12));
        feed(at, 17);
        waitFor(() -> trades() == 1);
        assertTrue(console("svadmin inspect 1").contains("Input Buffer: 1 items"));

        alex.addPotionEffect(new PotionEffect(PotionEffectType.HERO_OF_THE_VILLAGE, 1000, 1));
        // With Hero of the Village the discount reaches the 0.25 cap: 20 minus 5 is 15, the 1 left
        // plus 14.
        feed(at, 14);
        waitFor(() -> trades() == 2);
        assertTrue(console("svadmin inspect 1").contains("Input Buffer: 0 items"));
    }
}
