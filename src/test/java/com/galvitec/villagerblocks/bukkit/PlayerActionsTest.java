/*
 * Drives the plugin through simulated player actions on a running server and checks the results in
 * chat, inventories, dropped entities, console commands and the SQLite file. A villager is
 * converted into a head item by using a conversion block on it. The head is placed as a barrier
 * block with an item display and later broken again. Each of these steps is tested under
 * permission, ownership, silk-touch, creative, piston and config-reload rules. waitFor polls where
 * a result can arrive later, and tick advances the server where a fixed delay is enough.
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import com.destroystokyo.paper.entity.villager.ReputationType;

import standin.server.PlayerStub;
import standin.server.StandInServer.ClickKind;

class PlayerActionsTest extends ServerTestBase {

    /**
     * Reads a value the plugin stored on the item under the villagerblocks namespace. The type
     * maps a stored type to itself, which covers the STRING, DOUBLE and LONG keys read here.
     */
    private static <T> T data(ItemStack item, String key, PersistentDataType<T, T> type) {
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("villagerblocks", key), type);
    }

    /**
     * Strips colour codes, so messages compare as plain text.
     */
    private List<String> said(PlayerStub player) {
        return player.messages().stream().map(ChatColor::stripColor).toList();
    }

    /**
     * Lists every dropped item entity currently in the world, as stacks.
     */
    private List<ItemStack> drops() {
        return server.world().getEntities().stream().filter(Item.class::isInstance)
                .map(e -> ((Item) e).getItemStack()).toList();
    }

    /**
     * Throws when no dropped item has that type, so a call also asserts that such a drop exists.
     */
    private ItemStack drop(Material type) {
        return drops().stream().filter(i -> i.getType() == type).findFirst().orElseThrow();
    }

    /**
     * Null slots are skipped, and any stack of the type counts, whatever its amount.
     */
    private boolean holds(PlayerStub player, Material type) {
        return Arrays.stream(player.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == type);
    }

    /** A placed farmer block that traded 1 emerald for 1 paper (5 XP stored) and still holds 20 dirt. */
    private Location traded(PlayerStub player, int x, int z) {
        Location at = placedFarmer(player, x, z);
        server.rightClickBlock(player, at.getBlock());
        server.click(player, 46, ClickKind.LEFT);
        player.setItemOnCursor(new ItemStack(Material.EMERALD));
        server.click(player, 0, ClickKind.LEFT);
        player.setItemOnCursor(new ItemStack(Material.DIRT, 20));
        server.click(player, 1, ClickKind.LEFT);
        server.closeView(player);
        // The list line reads x,64,z, so the returned block sits at y 64. Polling is needed
        // because the trade count can lag behind the clicks.
        waitFor(() -> console("sv list").contains(x + ",64," + z + " (trades: 1)"));
        return at;
    }

    @Test
    void convertCapturesTheVillagerIntoAnItemGivenOrDropped() {
        start();
        PlayerStub alex = player("Alex", false);
        Villager bob = villager(Villager.Profession.FARMER, 1);
        bob.setCustomName("Bob");
        bob.setVillagerType(Villager.Type.SAVANNA);
        // A reputation of 20 leads to the 0.16 discount on the item and the 16% cure discount
        // checked in the placing test.
        bob.getReputation(alex.getUniqueId()).setReputation(ReputationType.MAJOR_POSITIVE, 20);
        alex.getInventory().setItem(0, new ItemStack(Material.EMERALD_BLOCK, 2));

        // Slot 0 holds two emerald blocks: the conversion uses one, and the head goes to slot 1,
        // the first free slot.
        assertTrue(server.rightClickEntity(alex, bob));
        assertEquals(1, alex.getInventory().getItem(0).getAmount());
        assertTrue(bob.isDead());
        ItemStack item = alex.getInventory().getItem(1);
        assertEquals("Bob (Farmer)", ChatColor.stripColor(item.getItemMeta().getDisplayName()));
        String trades = data(item, "trades", PersistentDataType.STRING);
        String[] results = {"PAPER", "ARROW", "CHEST", "HOPPER", "EXPERIENCE_BOTTLE"};
        for (int level = 1; level <= 5; level++) {
            // Looks for the result type's quoted name, then the brace closing its object, then
            // that trade's unlockLevel before any other object starts. For level 3 it needs CHEST
            // followed by "unlockLevel":3.
            assertTrue(Pattern.compile("\"" + results[level - 1] + "\"[^}]*}[^{}]*\"unlockLevel\":" + level)
                    .matcher(trades).find(), trades);
        }
        assertEquals(0.16, data(item, "discount", PersistentDataType.DOUBLE), 1e-9);
        assertEquals("Bob", data(item, "custom_name", PersistentDataType.STRING));
        assertEquals("SAVANNA", data(item, "villager_type", PersistentDataType.STRING));
        assertEquals(alex.getUniqueId().toString(), data(item, "owner", PersistentDataType.STRING));
        assertTrue(said(alex).contains("The villager was turned into a villager block!"));

        // Dirt in slots 1 to 35 plus the emerald blocks in slot 0 leave none of the 36 slots free,
        // so the next head has to drop into the world.
        for (int slot = 1; slot < 36; slot++) {
            alex.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        }
        alex.getInventory().setItem(0, new ItemStack(Material.EMERALD_BLOCK, 2));
        assertTrue(server.rightClickEntity(alex, villager(Villager.Profession.FARMER, 1)));
        assertEquals("FARMER", data(drop(Material.PLAYER_HEAD), "profession", PersistentDataType.STRING));
    }

    @Test
    void convertRefusalsEachSayWhyAndKeepItemAndVillager() throws Exception {
        // Raises the minimum to level 3, the level the first refusal message calls Journeyman.
        config("min-level: 1", "min-level: 3");
        start();
        PlayerStub alex = player("Alex", false);
        Villager empty = villager(Villager.Profession.FARMER, 3);
        empty.setRecipes(List.of());
        // Each villager fails one rule in turn: the level is too low, the profession is not
        // allowed, there are no recipes, or, at index 3, a valid villager is met after the convert
        // permission is removed.
        Villager[] villagers = {villager(Villager.Profession.FARMER, 1), villager(Villager.Profession.NITWIT, 3),
            empty, villager(Villager.Profession.FARMER, 3)};
        String[] reasons = {"This villager must be at least Journeyman to be converted.",
            "This villager must have an allowed profession to be converted.",
            "This villager has no trades.", "You don't have permission to do that."};
        for (int i = 0; i < villagers.length; i++) {
            if (i == 3) {
                alex.removePermission("steadfastvillagers.convert");
            }
            alex.getInventory().setItem(0, new ItemStack(Material.EMERALD_BLOCK));
            server.rightClickEntity(alex, villagers[i]);
            // Only the latest message is checked. After each refusal the item count, the villager
            // and the inventory must all be unchanged.
            assertEquals(reasons[i], said(alex).get(said(alex).size() - 1));
            assertEquals(1, alex.getInventory().getItem(0).getAmount());
            assertFalse(villagers[i].isDead());
            assertFalse(holds(alex, Material.PLAYER_HEAD));
        }

        // Another plug-in (say, one that protects the area) already cancelled the interaction
        alex.addPermission("steadfastvillagers.convert");
        server.getPluginManager().registerEvents(new Listener() {
            // LOW runs early in Bukkit's handler order, so the event is already cancelled for
            // handlers at normal or later priority.
            @EventHandler(priority = EventPriority.LOW)
            public void protect(PlayerInteractEntityEvent event) {
                event.setCancelled(true);
            }
        }, server.getPluginManager().getPlugin("SteadfastVillagers"));
        alex.getInventory().setItem(0, new ItemStack(Material.EMERALD_BLOCK));
        server.rightClickEntity(alex, villagers[3]);
        assertFalse(villagers[3].isDead());
        assertFalse(holds(alex, Material.PLAYER_HEAD));
    }

    @Test
    void reloadedConfigChangesTheConversionItem() throws Exception {
        start();
        // The config file is edited after start, so only the reload command makes the plugin see
        // the diamond block.
        config("item: EMERALD_BLOCK", "item: DIAMOND_BLOCK");
        assertTrue(console("sv reload").contains("configuration reloaded"));
        PlayerStub alex = player("Alex", false);
        Villager villager = villager(Villager.Profession.FARMER, 1);

        alex.getInventory().setItem(0, new ItemStack(Material.EMERALD_BLOCK));
        // The old emerald block no longer converts: rightClickEntity reports false and nothing
        // changes.
        assertFalse(server.rightClickEntity(alex, villager));
        assertFalse(villager.isDead());
        assertFalse(holds(alex, Material.PLAYER_HEAD));

        alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND_BLOCK));
        assertTrue(server.rightClickEntity(alex, villager));
        assertTrue(villager.isDead());
        assertTrue(holds(alex, Material.PLAYER_HEAD));
        // The conversion uses up the single diamond block.
        assertFalse(holds(alex, Material.DIAMOND_BLOCK));
    }

    @Test
    void placeMakesASavedBlockFromTheItemOnlyWithPermission() throws Exception {
        start();
        PlayerStub alex = player("Alex", false);
        Villager bob = villager(Villager.Profession.FARMER, 1);
        bob.setCustomName("Bob");
        bob.setVillagerType(Villager.Type.SAVANNA);
        bob.getReputation(alex.getUniqueId()).setReputation(ReputationType.MAJOR_POSITIVE, 20);
        ItemStack item = convert(alex, bob);
        // The stored yaw of 90 and the display rotation of 270 degrees, both checked below, are
        // compared against the yaw of 100 set here.
        alex.teleport(new Location(server.world(), 0.5, 64, 0.5, 100, 0));

        alex.removePermission("steadfastvillagers.place");
        alex.getInventory().setItem(0, item);
        Location denied = new Location(server.world(), 12, 64, 12);
        // placeBlock still returns true, so the refusal shows only after a few ticks: the block is
        // air, there is no display, and a message was sent.
        assertTrue(server.placeBlock(alex, denied));
        server.tick(3);
        assertEquals(Material.AIR, denied.getBlock().getType());
        assertEquals(0, entities(ItemDisplay.class));
        assertTrue(said(alex).contains("You don't have permission to do that."));

        alex.addPermission("steadfastvillagers.place");
        Location at = place(alex, item, 10, 10);
        assertEquals(Material.BARRIER, at.getBlock().getType());
        ItemDisplay display = (ItemDisplay) server.world().getEntities().stream()
                .filter(ItemDisplay.class::isInstance).findFirst().orElseThrow();
        assertTrue(display.getScoreboardTags().contains("villagerblock_display"));
        // The display is centred on the block, 0.875 above its base.
        assertEquals(0, display.getLocation().distance(new Location(server.world(), 10.5, 64.875, 10.5)), 1e-9);
        assertEquals(Math.toRadians(270), display.getTransformation().getLeftRotation().angle, 1e-5);
        assertTrue(logged("Placed villager block saved with ID 1"));
        String inspect = console("svadmin inspect 1");
        assertTrue(inspect.contains("Custom Name: Bob") && inspect.contains("Cure Discount: 16%")
                && inspect.contains("Trades: 5 total"), inspect);
        // Reads the plugin's SQLite file directly; with the default prefix the table is named
        // sv_blocks.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SteadfastVillagers/villagerblocks.db"));
             ResultSet row = db.createStatement().executeQuery("SELECT * FROM sv_blocks WHERE id = 1")) {
            assertTrue(row.next());
            assertEquals(alex.getUniqueId().toString(), row.getString("owner_uuid"));
            assertEquals(90f, row.getFloat("yaw"));
            assertEquals("SAVANNA", row.getString("villager_type"));
            assertEquals(10, row.getInt("x"));
        }
    }

    @Test
    void ownerBreakDropsItemBuffersAndXpAndTheItemRestoresTheBlock() {
        start();
        PlayerStub alex = player("Alex", false);
        Location at = traded(alex, 5, 5);

        // The owner's left click breaks the block at once. It drops the head, the 20 dirt left in
        // the input buffer, the paper from the output buffer and the 5 stored XP as a single orb.
        assertTrue(server.leftClickBlock(alex, at.getBlock()));
        assertEquals(Material.AIR, at.getBlock().getType());
        assertEquals(0, entities(ItemDisplay.class));
        ItemStack head = drop(Material.PLAYER_HEAD);
        assertEquals(1L, data(head, "trades_completed", PersistentDataType.LONG));
        assertEquals(20, drop(Material.DIRT).getAmount());
        assertEquals(1, drop(Material.PAPER).getAmount());
        assertEquals(List.of(5), server.world().getEntities().stream().filter(ExperienceOrb.class::isInstance)
                .map(e -> ((ExperienceOrb) e).getExperience()).toList());
        assertTrue(console("sv stats").contains("Total Blocks: 0"));

        // Placing the dropped head restores the block together with its trade count of 1.
        place(alex, head, 5, 5);
        assertTrue(console("sv list").contains("5,64,5 (trades: 1)"));

        // Broken before its first save returned an id: the row that save makes is deleted again
        Location early = new Location(server.world(), 7, 64, 5);
        alex.getInventory().setItem(0, convert(alex, villager(Villager.Profession.FARMER, 1)));
        server.placeBlock(alex, early);
        server.tick();
        assertTrue(server.leftClickBlock(alex, early.getBlock()));
        // Two rows means the late save has arrived next to the restored block at 5,5; one row
        // again means that row was deleted.
        waitFor(() -> rows() == 2);
        waitFor(() -> rows() == 1);
    }

    /**
     * Opens a fresh connection on each call, so polling sees rows the plugin wrote since the last
     * check. A SQLException becomes an AssertionError so the method can be used inside a waitFor
     * lambda.
     */
    private int rows() {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SteadfastVillagers/villagerblocks.db"));
             ResultSet count = db.createStatement().executeQuery("SELECT COUNT(*) FROM sv_blocks")) {
            return count.getInt(1);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void onlyOwnerOrAdminMayBreak() {
        start();
        PlayerStub alex = player("Alex", false);
        PlayerStub bea = player("Bea", false);
        PlayerStub admin = player("Admin", true);
        Location at = placedFarmer(alex, 5, 5);

        // A non-owner's left click and break are both handled. Each sends the not-yours message,
        // hence the count of 2, and the block stays with nothing dropped.
        assertTrue(server.leftClickBlock(bea, at.getBlock()));
        assertTrue(server.breakBlock(bea, at.getBlock()));
        assertEquals(2, said(bea).stream().filter("This villager block is not yours."::equals).count());
        assertEquals(Material.BARRIER, at.getBlock().getType());
        assertTrue(drops().isEmpty());

        // The player created with the true flag may break the block, and the dropped head keeps
        // the original owner.
        assertTrue(server.breakBlock(admin, at.getBlock()));
        assertEquals(Material.AIR, at.getBlock().getType());
        assertEquals(alex.getUniqueId().toString(), data(drop(Material.PLAYER_HEAD), "owner", PersistentDataType.STRING));
    }

    @Test
    void silkTouchRequiredOutsideCreativeAndCreativeDropsNoItemNorXp() throws Exception {
        config("require-silk-touch: false", "require-silk-touch: true");
        start();
        PlayerStub alex = player("Alex", false);
        Location plain = placedFarmer(alex, 5, 5);
        // A plain diamond pickaxe has no Silk Touch, so with the rule turned on the block stays.
        alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND_PICKAXE));
        server.leftClickBlock(alex, plain.getBlock());
        assertTrue(said(alex).contains("You need a Silk Touch tool to pick up a villager block."));
        assertEquals(Material.BARRIER, plain.getBlock().getType());

        ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta meta = pick.getItemMeta();
        meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
        pick.setItemMeta(meta);
        alex.getInventory().setItem(0, pick);
        server.leftClickBlock(alex, plain.getBlock());
        assertEquals(Material.AIR, plain.getBlock().getType());
        drop(Material.PLAYER_HEAD);
        // Clears the drops, so the creative check below sees only what the next break drops.
        server.world().getEntities().stream().filter(Item.class::isInstance).forEach(Entity::remove);

        Location creative = traded(alex, 8, 8);
        alex.getInventory().setItem(0, null);
        alex.setGameMode(GameMode.CREATIVE);
        // In creative the buffers still drop, but the head and the XP do not. With both blocks
        // gone, stats shows zero.
        server.leftClickBlock(alex, creative.getBlock());
        assertEquals(Material.AIR, creative.getBlock().getType());
        // sorted() uses Material's enum order, so the comparison does not depend on the order of
        // the drops.
        assertEquals(List.of(Material.DIRT, Material.PAPER), drops().stream().map(ItemStack::getType).sorted().toList());
        assertEquals(0, entities(ExperienceOrb.class));
        assertTrue(console("sv stats").contains("Total Blocks: 0"));
    }

    @Test
    void pistonsMovePlainBlocksButNotAVillagerBlock() {
        start();
        Location at = placedFarmer(player("Alex", false), 5, 5);
        World world = server.world();
        // A true result means the move was refused and the villager block at x 5 stays. In the
        // stone row below, the same calls return false and the stone moves.
        assertTrue(server.pistonExtend(world.getBlockAt(4, 64, 5), BlockFace.EAST));
        assertTrue(server.pistonRetract(world.getBlockAt(3, 64, 5), BlockFace.EAST));
        assertEquals(Material.BARRIER, at.getBlock().getType());

        // Control row at z 8: the stone is pushed from x 5 to 6 and pulled back to 5.
        world.getBlockAt(5, 64, 8).setType(Material.STONE);
        assertFalse(server.pistonExtend(world.getBlockAt(4, 64, 8), BlockFace.EAST));
        assertEquals(Material.STONE, world.getBlockAt(6, 64, 8).getType());
        assertFalse(server.pistonRetract(world.getBlockAt(4, 64, 8), BlockFace.EAST));
        assertEquals(Material.STONE, world.getBlockAt(5, 64, 8).getType());
    }

    @Test
    void quittingPlayersGuiIsNoLongerTracked() {
        start();
        PlayerStub alex = player("Alex", false);
        Location at = placedFarmer(alex, 5, 5);
        assertTrue(server.rightClickBlock(alex, at.getBlock()));
        Inventory gui = alex.getOpenInventory().getTopInventory();
        // Clearing slot 8 and waiting for it to refill shows that the open GUI is refreshed while
        // the player is online.
        gui.setItem(8, null);
        waitFor(() -> gui.getItem(8) != null);

        // After the quit, the slot stays empty through 40 ticks, so the GUI is no longer refreshed
        // for that player.
        server.quit(alex);
        gui.setItem(8, null);
        server.tick(40);
        assertNull(gui.getItem(8));
    }
}
