/*
 * Runs the /sv (alias /steadfastvillagers) and /svadmin commands against a test server as console,
 * admin and non-admin, and compares the plain reply text with exact expected output. Helpers place
 * blocks, fill buffers through the GUI and inspect block #1, which is the first block placed in
 * each fresh start. Some tests stop the server, change the SQLite file or config, and restart to
 * check that data persists.
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.destroystokyo.paper.entity.villager.ReputationType;

import standin.server.PlayerStub;
import standin.server.StandInServer.ClickKind;

class CommandsTest extends ServerTestBase {

    /**
     * Reply that every player without permission gets, for both commands and with or without a
     * subcommand.
     */
    private static final String NO_PERM = "You don't have permission to use this command.";
    /**
     * Last line of every clearbuffers reply.
     */
    private static final String WARN = "Warning: Items are permanently lost!";

    /**
     * Joins the reply lines with newlines and strips colour codes, so expected strings hold plain
     * text only.
     */
    private String run(PlayerStub p, String line) {
        return ChatColor.stripColor(String.join("\n", server.command(p, line)));
    }

    /** Starts the server; an admin Alex at 0.5,63,0.5 faces his farmer block #1 at 0,64,3. */
    private PlayerStub adminFacingBlock() {
        start();
        PlayerStub alex = player("Alex", true);
        placedFarmer(alex, 0, 3);
        // Yaw 0 faces +z, so from z 0.5 and an eye height of about 64.6 Alex looks straight at the
        // block at 0,64,3 that "svadmin inspect" resolves with no ID.
        alex.teleport(new Location(server.world(), 0.5, 63, 0.5, 0, 0));
        return alex;
    }

    /** Shift-clicks the items into the block's input (slot 46) or output (slot 52) view, then closes it. */
    private void fill(PlayerStub p, Location at, int button, Material type, int amount) {
        server.rightClickBlock(p, at.getBlock());
        // Opens the chosen buffer view from the main GUI before the stack is shift-clicked into
        // it.
        server.click(p, button, ClickKind.LEFT);
        p.getInventory().setItem(0, new ItemStack(type, amount));
        server.click(p, 54, ClickKind.SHIFT_LEFT);
        server.closeView(p);
    }

    /**
     * Always block 1, the first block placed after start.
     */
    private String inspect() {
        return console("svadmin inspect 1");
    }

    @Test
    void svRefusesNonAdminsAndCompletesSubcommands() {
        start();
        PlayerStub bob = player("Bob", false);
        assertEquals(NO_PERM, run(bob, "sv"));
        assertEquals(NO_PERM, run(bob, "steadfastvillagers reload"));
        assertEquals(List.of(), server.tabComplete(bob, "sv "));
        PlayerStub alex = player("Alex", true);
        assertEquals(List.of("reload", "stats", "list", "save", "help"), server.tabComplete(alex, "sv "));
        assertEquals(List.of("stats", "save"), server.tabComplete(alex, "steadfastvillagers S"));
        assertEquals(List.of(), server.tabComplete(alex, "sv list "));
    }

    @Test
    void svHelpListStatsAndSave() {
        start();
        String help = console("sv");
        assertEquals("=== SteadfastVillagers Commands ===\n/sv reload - Reload configuration\n/sv stats - Show plugin statistics\n"
            + "/sv list - List all Steadfast villagers\n/sv save - Force save all blocks", help);
        assertEquals(help, console("steadfastvillagers help"));
        assertEquals(help, console("sv foo"));
        assertEquals("No villager blocks placed.", console("sv list"));

        PlayerStub alex = player("Alex", false);
        Location at = placedFarmer(alex, 5, 5);
        assertEquals("=== Steadfast Villagers (1) ===\n- FARMER at world 5,64,5 (trades: 0)", console("sv list"));
        assertEquals("=== SteadfastVillagers Statistics ===\nTotal Blocks: 1\nLoaded Blocks: 1\nTotal Trades Completed: 0\n"
            + "Total Stored XP: 0", console("sv stats"));
        server.rightClickBlock(alex, at.getBlock());
        // The test expects this GUI click to leave the block with unsaved changes, which "sv save"
        // then clears.
        server.click(alex, 10, ClickKind.LEFT);
        server.closeView(alex);
        assertTrue(inspect().contains("Status: Unsaved changes pending"));
        assertEquals("All villager blocks saved to database!", console("sv save"));
        assertTrue(logged("Batch saved 1 villager blocks successfully."));
        assertFalse(inspect().contains("Status:"));
        server.unloadChunk(server.world().getChunkAt(0, 0));
        assertTrue(console("sv stats").contains("Total Blocks: 1\nLoaded Blocks: 0"));
    }

    @Test
    void svReloadRereadsTheConfig() throws Exception {
        start();
        placedFarmer(player("Alex", false), 5, 5);
        assertTrue(inspect().contains("Workstation: MISSING (needs COMPOSTER)"));
        config("FARMER: COMPOSTER", "FARMER: BARREL");
        assertEquals("SteadfastVillagers configuration reloaded!", console("sv reload"));
        assertTrue(inspect().contains("Workstation: MISSING (needs BARREL)"));
    }

    @Test
    void svadminRefusesNonAdminsShowsHelpAndCompletes() {
        start();
        PlayerStub bob = player("Bob", false);
        assertEquals(NO_PERM, run(bob, "svadmin inspect 1"));
        assertEquals(NO_PERM, run(bob, "svadmin"));
        assertEquals(List.of(), server.tabComplete(bob, "svadmin "));
        String help = console("svadmin");
        assertEquals(14, help.lines().count());
        assertTrue(help.startsWith("=== SteadfastVillagers Admin Commands ===\n/svadmin inspect - Inspect block you're looking at\n"));
        assertTrue(help.endsWith("/svadmin testvillager <profession> - Spawn test villager"));
        assertEquals(help, console("svadmin help"));
        assertEquals(help, console("svadmin nope"));

        PlayerStub alex = player("Alex", true);
        placedFarmer(alex, 5, 5);
        assertEquals(List.of("inspect", "list", "repair", "repair-corrupted", "restock", "clearbuffers", "export", "transfer",
            "delete", "cleanup", "stats", "testvillager", "help"), server.tabComplete(alex, "svadmin "));
        assertEquals(List.of("repair", "repair-corrupted", "restock"), server.tabComplete(alex, "svadmin re"));
        assertEquals(List.of("farmer", "fisherman", "fletcher"), server.tabComplete(alex, "svadmin testvillager f"));
        assertEquals(13, server.tabComplete(alex, "svadmin testvillager ").size());
        assertEquals(List.of("world", "Bob", "Alex"), server.tabComplete(alex, "svadmin list "));
        assertEquals(List.of("Alex"), server.tabComplete(alex, "svadmin transfer a"));
        assertEquals(List.of("input", "output", "all"), server.tabComplete(alex, "svadmin clearbuffers "));
        assertEquals(List.of("output"), server.tabComplete(alex, "svadmin clearbuffers 1 o"));
        assertEquals(List.of("1"), server.tabComplete(alex, "svadmin restock "));
        assertEquals(List.of("confirm"), server.tabComplete(alex, "svadmin delete 1 "));
    }

    @Test
    void inspectTheLookedAtBlockOrById() {
        PlayerStub alex = adminFacingBlock();
        String info = run(alex, "svadmin inspect");
        assertTrue(info.startsWith("=== Villager Block #1 ===\nLocation: world 0, 64, 3\nOwner: Alex\nProfession: FARMER\n"
            + "Trades: 5 total, 0 enabled, 0 locked\nActive Trade: #0 - PAPER (0/12)\nInput Buffer: 0 items\n"
            + "Output Buffer: 0 items\nWorkstation: MISSING (needs COMPOSTER)\nStored XP: 0\nTrades Completed: 0\n"), info);
        assertTrue(info.contains("\nDisplay Entity: OK"), info);
        assertEquals(info, inspect());
        assertEquals("No villager block found with ID: 99", console("svadmin inspect 99"));
        assertEquals("Invalid ID: abc", run(alex, "svadmin inspect abc"));
        assertEquals("Console must specify block ID: /svadmin inspect <id>", console("svadmin inspect"));
        alex.teleport(new Location(server.world(), 0.5, 63, -3, 0, 0));
        assertEquals("You must be looking at a villager block, or specify an ID.", run(alex, "svadmin inspect"));
    }

    @Test
    void listFiltersByWorldOrOwnerAndPages() {
        start();
        assertEquals("No villager blocks found.", console("svadmin list"));
        PlayerStub alex = player("Alex", false);
        for (int i = 0; i < 11; i++) {
            placedFarmer(alex, 2 * i, 10);
        }
        player("Bob", false);
        server.addWorld("other");
        String all = console("svadmin list");
        assertTrue(all.startsWith("=== All Villager Blocks (11) ===\n#1 FARMER @ 0,64,10 (Alex) [5 trades]\n#2 FARMER @ 2,64,10"), all);
        assertTrue(all.endsWith("\n#10 FARMER @ 18,64,10 (Alex) [5 trades]\nPage 1/2 - Use /svadmin list [filter] <page>"), all);
        assertEquals(12, all.lines().count());
        assertEquals("=== Villager Blocks in world ===\n#11 FARMER @ 20,64,10 (Alex) [5 trades]\n"
            + "Page 2/2 - Use /svadmin list [filter] <page>", console("svadmin list world 2"));
        assertEquals("=== Villager Blocks in other ===\nNo blocks match the filter.", console("svadmin list other"));
        assertTrue(console("svadmin list alex 2").startsWith("=== Villager Blocks owned by Alex ===\n#11 FARMER"));
        assertEquals("=== Villager Blocks owned by Bob ===\nNo blocks match the filter.", console("svadmin list Bob"));
        assertEquals("Unknown world or player: Nobody", console("svadmin list Nobody"));
    }

    @Test
    void repairRespawnsTheDisplayAndBarrier() {
        PlayerStub alex = adminFacingBlock();
        Location at = new Location(server.world(), 0, 64, 3);
        server.world().getEntities().stream().filter(ItemDisplay.class::isInstance).forEach(Entity::remove);
        assertTrue(inspect().contains("Display Entity: MISSING"));
        assertEquals("Repairing villager block #1...\nBlock repaired!\n- Display entities respawned\n- Data saved to database",
            run(alex, "svadmin repair"));
        assertEquals(1, entities(ItemDisplay.class));
        assertTrue(inspect().contains("Display Entity: OK"));
        assertEquals(Material.BARRIER, at.getBlock().getType());
        assertEquals("Console must specify block ID.", console("svadmin repair"));
    }

    @Test
    void repairCorruptedDeletesRowsThatFailedToLoad() throws Exception {
        start();
        placedFarmer(player("Alex", false), 5, 5);
        String none = "No corrupted blocks found!\nAll blocks loaded successfully on startup.";
        assertEquals(none, console("svadmin repair-corrupted"));
        server.stop();
        Class.forName("com.galvitec.villagerblocks.lib.sqlite.JDBC");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SteadfastVillagers/villagerblocks.db"))) {
            c.createStatement().executeUpdate("UPDATE sv_blocks SET profession = 'BOGUS'");
        }
        log.clear();
        start();
        assertEquals("Deleting 1 corrupted block(s) from database...\nCorrupted data was saved to: plugins/SteadfastVillagers/corrupted-blocks/\n"
            + "Deleted 1 corrupted block(s).\nThe plugin will attempt to reload the remaining blocks next restart.",
            console("svadmin repair-corrupted"));
        assertTrue(logged("Deleted corrupted block #1"));
        assertEquals(none, console("svadmin repair-corrupted"));
        restart();
        assertTrue(logged("Loaded 0 villager blocks"));
    }

    @Test
    void restockResetsUsedUpTrades() throws Exception {
        // Both config changes must come before adminFacingBlock, because that helper starts the
        // server.
        config("trade-lock-mode: NONE", "trade-lock-mode: VANILLA");
        config("cooldown-ticks: 40", "cooldown-ticks: 0");
        PlayerStub alex = adminFacingBlock();
        fill(alex, new Location(server.world(), 0, 64, 3), 46, Material.EMERALD, 20);
        // Twenty emeralds are more than the 12 uses, so the trade fills up to 12/12. Restock
        // resets that one locked trade back to 0/12.
        waitFor(() -> inspect().contains("PAPER (12/12)"));
        assertEquals("Restocked villager block #1\nReset 1 locked trades.", run(alex, "svadmin restock"));
        assertTrue(inspect().contains("PAPER (0/12)"));
    }

    @Test
    void clearbuffersClearsTheNamedBufferOrBoth() {
        PlayerStub alex = adminFacingBlock();
        Location at = new Location(server.world(), 0, 64, 3);
        fill(alex, at, 46, Material.WHEAT, 5);
        fill(alex, at, 52, Material.DIRT, 3);
        assertEquals("Cleared buffers for block #1\n- Input: 5 items removed\n" + WARN, run(alex, "svadmin clearbuffers input"));
        assertTrue(inspect().contains("Input Buffer: 0 items\nOutput Buffer: 3 items"));
        fill(alex, at, 46, Material.WHEAT, 5);
        assertEquals("Cleared buffers for block #1\n- Input: 5 items removed\n- Output: 3 items removed\n" + WARN,
            console("svadmin clearbuffers 1"));
        assertTrue(inspect().contains("Input Buffer: 0 items\nOutput Buffer: 0 items"));
    }

    @Test
    void exportWritesTheBlockToAFile() throws Exception {
        start();
        placedFarmer(player("Alex", false), 5, 5);
        String[] out = console("svadmin export 1").split("\n");
        assertEquals("Exported block #1 to:", out[0]);
        Path file = Path.of(out[1]);
        assertEquals(dir.resolve("plugins/SteadfastVillagers/exports").toRealPath(), file.getParent().toRealPath());
        assertTrue(file.getFileName().toString().startsWith("villagerblock_1_"));
        String text = Files.readString(file);
        assertTrue(text.startsWith("=== VillagerBlock Export ==="), text);
        assertTrue(text.contains("[Location]\nWorld: world\nX: 5\nY: 64\nZ: 5\n"), text);
        assertTrue(text.contains("Name: Alex\n\n[Villager]\nProfession: FARMER\n"), text);
        assertTrue(text.contains("Trade 0:\n  Ingredient 1: EMERALD\n  Result: PAPER\n  Max Uses: 12\n"), text);
    }

    @Test
    void transferChangesTheStoredOwner() {
        start();
        placedFarmer(player("Alex", false), 5, 5);
        assertEquals("Usage: /svadmin transfer <newowner> [block_id]", console("svadmin transfer"));
        assertEquals("Player not found: Nobody", console("svadmin transfer Nobody 1"));
        assertEquals("No villager block found with ID: 7", console("svadmin transfer Alex 7"));
        player("Bob", false);
        assertEquals("Transferring ownership of block #1 to Bob...", console("svadmin transfer Bob 1"));
        waitFor(() -> server.consoleMessages().stream().anyMatch(m -> m.contains("Successfully transferred ownership to Bob")));
        restart();
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        assertTrue(inspect().contains("Owner: " + bob), inspect());
    }

    @Test
    void deleteAsksForConfirmThenRemovesTheBlock() {
        PlayerStub alex = adminFacingBlock();
        Location at = new Location(server.world(), 0, 64, 3);
        String ask = "This will permanently delete block #1!\nAll trades and buffers will be lost.\nRun again with 'confirm' to proceed:\n";
        assertEquals(ask + "/svadmin delete confirm (while looking at block)", run(alex, "svadmin delete"));
        assertEquals(ask + "/svadmin delete 1 confirm", console("svadmin delete 1"));
        assertEquals(Material.BARRIER, at.getBlock().getType());
        assertEquals("Deleted villager block #1", run(alex, "svadmin delete confirm"));
        assertEquals(Material.AIR, at.getBlock().getType());
        assertEquals(0, entities(ItemDisplay.class));
        restart();
        assertTrue(logged("Loaded 0 villager blocks"));
    }

    @Test
    void cleanupForgetsBlocksWhoseBarrierIsGone() {
        start();
        PlayerStub alex = player("Alex", false);
        placedFarmer(alex, 5, 5);
        Location second = placedFarmer(alex, 7, 5);
        assertEquals("Scanning 2 blocks for orphans...\nNo orphaned blocks found.", console("svadmin cleanup"));
        second.getBlock().setType(Material.STONE);
        assertEquals("Scanning 2 blocks for orphans...\nCleaned up 1 orphaned block(s).", console("svadmin cleanup"));
        assertTrue(logged("Cleaning up orphaned block #2"));
        assertEquals(1, entities(ItemDisplay.class));
        assertTrue(console("sv stats").contains("Total Blocks: 1"));
    }

    @Test
    void statsCountsProfessionsTradesDiscountsAndOwners() {
        start();
        PlayerStub alex = player("Alex", false);
        Location at = placedFarmer(alex, 5, 5);
        placedFarmer(player("Bob", false), 7, 5);
        Villager librarian = villager(Villager.Profession.LIBRARIAN, 1);
        librarian.getReputation(alex.getUniqueId()).setReputation(ReputationType.MAJOR_POSITIVE, 20);
        place(alex, convert(alex, librarian), 9, 5);
        fill(alex, at, 46, Material.EMERALD, 1);
        waitFor(() -> console("svadmin stats").contains("Total Trades Completed: 1"));
        assertEquals("=== SteadfastVillagers Statistics ===\nTotal Blocks: 3\nBy Profession:\n  FARMER: 2\n  LIBRARIAN: 1\n"
            + "Total Trades Completed: 1\nTotal Stored XP: 5\nBlocks with Cure Discount: 1\nUnique Owners: 2", console("svadmin stats"));
    }

    @Test
    void testvillagerSpawnsAVillagerWithEveryLevelsTrades() {
        start();
        PlayerStub alex = player("Alex", true);
        assertEquals("Usage: /svadmin testvillager <profession>", console("svadmin testvillager"));
        assertEquals("This command can only be used by players.", console("svadmin testvillager farmer"));
        assertTrue(run(alex, "svadmin testvillager baker").startsWith("Unknown profession: baker\nAvailable: librarian, armorer,"));
        assertEquals("Cannot spawn test villager with profession: NITWIT", run(alex, "svadmin testvillager nitwit"));
        assertEquals("Spawned test Farmer with 5 vanilla trades!\nUse an Emerald Block to convert it.",
            run(alex, "svadmin testvillager Farmer"));
        List<Villager> spawned = server.world().getEntities().stream().filter(Villager.class::isInstance).map(Villager.class::cast).toList();
        assertEquals(1, spawned.size());
        Villager v = spawned.get(0);
        assertEquals(Villager.Profession.FARMER, v.getProfession());
        assertEquals(5, v.getVillagerLevel());
        assertEquals(ChatColor.GOLD + "Test Farmer", v.getCustomName());
        assertEquals(5, v.getRecipes().size());
        convert(alex, v);
    }
}
