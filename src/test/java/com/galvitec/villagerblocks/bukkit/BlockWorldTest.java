/*
 * Integration tests that start the plugin on a test server and check hopper feeding, the head
 * texture that shows a block's state, and the chunk unload and load cycle. Each test rewrites
 * config keys, places a converted farmer block and then ticks or polls until the expected world or
 * database state appears. Small helpers build recipes and hoppers, count items, and read the
 * display's skin URL and the stored input_buffer column.
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.junit.jupiter.api.Test;

import standin.inventory.ItemMetaImpl;
import standin.server.PlayerStub;
import standin.server.StandInServer.ClickKind;

class BlockWorldTest extends ServerTestBase {

    /**
     * Owner of every block placed in these tests; assigned by startWith.
     */
    private PlayerStub alex;

    /**
     * Arguments come in (old text, new text) pairs that are applied to the config before start,
     * for example "cooldown-ticks: 40" and "cooldown-ticks: 0". An odd count would read past the
     * end of the array.
     */
    private void startWith(String... fromTo) throws Exception {
        for (int i = 0; i < fromTo.length; i += 2) {
            config(fromTo[i], fromTo[i + 1]);
        }
        start();
        alex = player("Alex", false);
    }

    /**
     * Replaces the level-1 farmer's trades with this one recipe before conversion, so the block
     * stores exactly that trade.
     */
    private Location farmer(MerchantRecipe recipe) {
        Villager v = villager(Villager.Profession.FARMER, 1);
        v.setRecipes(List.of(recipe));
        return place(alex, convert(alex, v), 2, 2);
    }

    /**
     * One result item, starting at 0 uses, with an experience reward, 1 villager XP and a 0.05
     * price multiplier; ingredients are added in order as first and second cost.
     */
    private static MerchantRecipe recipe(Material result, int maxUses, ItemStack... ingredients) {
        MerchantRecipe r = new MerchantRecipe(new ItemStack(result), 0, maxUses, true, 1, 0.05f);
        for (ItemStack ingredient : ingredients) {
            r.addIngredient(ingredient);
        }
        return r;
    }

    /**
     * Facing is set on the BlockData and then written back, because a change to the BlockData does
     * not reach the block until setBlockData is called.
     */
    private Inventory hopper(Location at, int dx, int dy, int dz, BlockFace facing, ItemStack... items) {
        Block b = at.clone().add(dx, dy, dz).getBlock();
        b.setType(Material.HOPPER);
        org.bukkit.block.data.type.Hopper data = (org.bukkit.block.data.type.Hopper) b.getBlockData();
        data.setFacing(facing);
        b.setBlockData(data);
        Inventory inv = ((Hopper) b.getState()).getInventory();
        inv.addItem(items);
        return inv;
    }

    /**
     * Sums amounts over all stacks of the type and skips empty slots, so stacks of 3 and 2 count
     * as 5.
     */
    private static int count(Inventory inv, Material type) {
        return Arrays.stream(inv.getContents()).filter(i -> i != null && i.getType() == type)
                .mapToInt(ItemStack::getAmount).sum();
    }

    private static ItemStack items(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    /**
     * Takes the first ItemDisplay in the world and throws if there is none; the tests expect
     * exactly one.
     */
    private ItemDisplay display() {
        return (ItemDisplay) server.world().getEntities().stream().filter(ItemDisplay.class::isInstance)
                .findFirst().orElseThrow();
    }

    /**
     * The skull profile's skin URL; the tests compare only its ending against the per-state URLs
     * set in the config.
     */
    private String skin() {
        ItemMetaImpl.Skull meta = (ItemMetaImpl.Skull) display().getItemStack().getItemMeta();
        return meta.getOwnerProfile().getTextures().getSkin().toExternalForm();
    }

    /**
     * Opens the plugin's SQLite file directly to read what was persisted for block 1.
     * Objects.toString turns a SQL null into "null" so the comparison still works.
     */
    private String inputBufferRow() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("plugins/SteadfastVillagers/villagerblocks.db");
        try (Connection c = DriverManager.getConnection(url);
                ResultSet rs = c.createStatement().executeQuery("SELECT input_buffer FROM sv_blocks WHERE id = 1")) {
            assertTrue(rs.next());
            return Objects.toString(rs.getString(1));
        }
    }

    @Test
    void hoppersFeedOnlyTheActiveTradesInputAndTakeTheOutput() throws Exception {
        startWith("cooldown-ticks: 40", "cooldown-ticks: 0");
        Location at = placedFarmer(alex, 2, 2);
        Inventory above = hopper(at, 0, 1, 0, BlockFace.DOWN, items(Material.EMERALD, 2), items(Material.DIRT, 2));
        Inventory side = hopper(at, 1, 0, 0, BlockFace.WEST, items(Material.EMERALD, 1));
        Inventory away = hopper(at, 0, 0, 1, BlockFace.SOUTH, items(Material.EMERALD, 1));
        Inventory below = hopper(at, 0, -1, 0, BlockFace.DOWN);

        waitFor(() -> count(below, Material.PAPER) == 3);
        assertEquals(List.of(0, 2, 0, 1), List.of(count(above, Material.EMERALD), count(above, Material.DIRT),
                count(side, Material.EMERALD), count(away, Material.EMERALD)));
    }

    @Test
    void disabledHoppersFeedNothing() throws Exception {
        // The hopper switch comes from hoppers.enabled; after 60 ticks both emeralds are still in
        // the hopper above.
        startWith("hoppers:\n  enabled: true", "hoppers:\n  enabled: false");
        Inventory above = hopper(placedFarmer(alex, 2, 2), 0, 1, 0, BlockFace.DOWN, items(Material.EMERALD, 2));
        server.tick(60);
        assertEquals(2, count(above, Material.EMERALD));
    }

    @Test
    void hoppersFeedBothIngredientsOfATwoIngredientTrade() throws Exception {
        startWith("cooldown-ticks: 40", "cooldown-ticks: 0");
        // Two emeralds and one book per trade, fed from two different hoppers; at least one paper
        // below shows that both ingredients arrived.
        Location at = farmer(recipe(Material.PAPER, 12, items(Material.EMERALD, 2), items(Material.BOOK, 1)));
        hopper(at, 0, 1, 0, BlockFace.DOWN, items(Material.EMERALD, 64));
        hopper(at, 1, 0, 0, BlockFace.WEST, items(Material.BOOK, 64));
        Inventory below = hopper(at, 0, -1, 0, BlockFace.DOWN);
        waitFor(() -> count(below, Material.PAPER) >= 1);
    }

    @Test
    void indicatorShowsInputEmptyNormalOutputFullAndRestocking() throws Exception {
        // Cooldown 10, a 2-slot output, VANILLA lock mode and a distinct skin URL per state, so
        // the ending of skin() names the state. The block starts with an empty input and so shows
        // /E.
        startWith("cooldown-ticks: 40", "cooldown-ticks: 10",
                "output-buffer-size: 27", "output-buffer-size: 2",
                "trade-lock-mode: NONE", "trade-lock-mode: VANILLA",
                "\ntextures:\n", "\ntextures:\n  FARMER:\n    normal: http://t/N\n    output_full: http://t/F\n"
                        + "    restocking: http://t/R\n    input_empty: http://t/E\n");
        Location at = farmer(recipe(Material.SHEARS, 2, items(Material.EMERALD, 1)));
        waitFor(() -> skin().endsWith("/E"));

        server.rightClickBlock(alex, at.getBlock());
        server.click(alex, 46, ClickKind.LEFT);
        // Three emeralds and a shears recipe with 2 uses: two trades fill the 2-slot output, so
        // the skin goes from /N to /F.
        alex.getInventory().setItem(0, items(Material.EMERALD, 3));
        server.click(alex, 54, ClickKind.SHIFT_LEFT);
        server.closeView(alex);
        waitFor(() -> skin().endsWith("/N"));
        waitFor(() -> skin().endsWith("/F"));

        server.rightClickBlock(alex, at.getBlock());
        // After this click the test expects the restocking skin, because both uses of the only
        // trade are spent under VANILLA lock mode.
        server.click(alex, 52, ClickKind.SHIFT_LEFT);
        waitFor(() -> skin().endsWith("/R"));
    }

    @Test
    void chunkUnloadClosesAndSyncsViewsAndLoadBringsTheDisplayBack() throws Exception {
        startWith();
        PlayerStub bo = player("Bo", false);
        Location at = placedFarmer(alex, 2, 2);
        String savedInput = inputBufferRow();
        server.rightClickBlock(bo, at.getBlock());
        server.rightClickBlock(alex, at.getBlock());
        server.click(alex, 46, ClickKind.LEFT);
        alex.getInventory().setItem(0, items(Material.WHEAT, 5));
        server.click(alex, 54, ClickKind.SHIFT_LEFT);
        assertEquals("Input Inventory", alex.getOpenInventory().getTitle());
        display().remove();

        Chunk chunk = at.getBlock().getChunk();
        server.unloadChunk(chunk);
        assertNotEquals("Input Inventory", alex.getOpenInventory().getTitle());
        assertNotEquals("Steadfast Villager", bo.getOpenInventory().getTitle());
        assertTrue(console("svadmin inspect 1").contains("Input Buffer: 5 items"));
        assertNotEquals(savedInput, inputBufferRow());

        server.loadChunk(chunk);
        // A second unload and load must still leave one display, so reloading respawns it without
        // duplicating it.
        assertEquals(1, entities(ItemDisplay.class));
        server.unloadChunk(chunk);
        server.loadChunk(chunk);
        assertEquals(1, entities(ItemDisplay.class));
    }
}
