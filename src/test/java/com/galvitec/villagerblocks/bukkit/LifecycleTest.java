/*
 * Follows the plugin from enable to disable on a test server. On first start it writes its config
 * and SQLite database, and on restart it reloads stored blocks. It disables itself when the
 * database cannot open, and it keeps buffers, XP and trade counts across shutdown. It builds
 * tinted textures in the background, reports rows it cannot read, and autosaves off the main
 * thread. Most tests read state back through console commands or captured log lines. Some open the
 * database file directly with the bundled SQLite driver.
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import com.galvitec.villagerblocks.lib.sqlite.JDBC;

import standin.server.PlayerStub;
import standin.server.StandInServer.ClickKind;

class LifecycleTest extends ServerTestBase {

    @Test
    void enableWritesConfigOpensDatabaseAndRegistersCommands() {
        start();
        assertTrue(logged("SteadfastVillagers enabled!"));
        assertTrue(Files.exists(dir.resolve("plugins/SteadfastVillagers/config.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/SteadfastVillagers/villagerblocks.db")));
        assertTrue(console("sv stats").contains("Total Blocks: 0"));
    }

    @Test
    void enableLoadsStoredBlocksAndSpawnsTheirDisplays() {
        start();
        PlayerStub alex = player("Alex", false);
        Location at = placedFarmer(alex, 5, 5);
        assertEquals(Material.BARRIER, at.getBlock().getType());
        assertEquals(1, entities(ItemDisplay.class));

        restart();
        assertEquals(Material.BARRIER, at.getBlock().getType());
        // The block is checked at once after restart, but its display only by polling.
        waitFor(() -> entities(ItemDisplay.class) >= 1);
        assertTrue(console("sv stats").contains("Total Blocks: 1"));
        assertFalse(logged("SEVERE"));
    }

    @Test
    void databaseThatCannotOpenDisablesThePlugin() throws Exception {
        // A directory at the database file path makes opening the database fail.
        Files.createDirectories(dir.resolve("plugins/SteadfastVillagers/villagerblocks.db"));
        start();
        assertTrue(logged("Failed to initialize database! Disabling plugin."));
        assertFalse(plugin().isEnabled());
        assertFalse(logged("SteadfastVillagers enabled!"));
    }

    @Test
    void disableSyncsOpenViewsAndRestartKeepsBuffersXpAndTrades() throws Exception {
        config("cooldown-ticks: 40", "cooldown-ticks: 0");
        start();
        PlayerStub alex = player("Alex", false);
        Location at = placedFarmer(alex, 5, 5);
        // 1 emerald goes in and closing syncs it. One trade then runs, turning it into one output
        // item and some stored XP.
        openInputWith(alex, at, 1);
        server.closeView(alex);
        waitFor(() -> console("svadmin inspect 1").contains("Trades Completed: 1"));
        // kept reduces the snapshot to the buffer, XP and trade lines, which must survive the
        // restart.
        String before = kept(console("svadmin inspect 1"));
        assertTrue(before.contains("Output Buffer: 1 items"), before);
        assertFalse(before.contains("Stored XP: 0"), before);

        // 5 more emeralds are left in an open input view when the server stops, so shutdown must
        // sync that view. After restart, only the input buffer differs, going from 0 to 5.
        openInputWith(alex, at, 5);
        server.stop();
        assertTrue(logged("Closing 1 open villager block inventories for shutdown..."));
        assertTrue(logged("SteadfastVillagers disabled!"));

        restart();
        assertEquals(before.replace("Input Buffer: 0", "Input Buffer: 5"), kept(console("svadmin inspect 1")));
    }

    @Test
    void tintedTexturesAreMadeInTheBackgroundThenFoundCached() throws Exception {
        // A plain white 64 by 64 image saved to disk becomes the default texture source.
        BufferedImage white = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 64 * 64; i++) {
            white.setRGB(i % 64, i / 64, 0xFFFFFFFF);
        }
        Path skin = dir.resolve("skin.png");
        ImageIO.write(white, "png", skin.toFile());
        config("textures:", "textures:");
        Path cfg = dir.resolve("plugins/SteadfastVillagers/config.yml");
        // Every default: http entry in the config is replaced with the local file's URI.
        Files.writeString(cfg, Files.readString(cfg).replaceAll("default: http\\S+", "default: " + skin.toUri()));

        start();
        // The first start finds no cache and generates the textures. Three files are expected per
        // profession, and one pixel of the farmer's full-output texture must carry the tint
        // 0xFFFF5050 over the white base.
        assertTrue(logged("Tinted textures not fully cached"));
        waitFor(() -> logged("Tinted texture generation completed!"));
        Path textures = dir.resolve("plugins/SteadfastVillagers/textures");
        try (Stream<Path> files = Files.list(textures)) {
            assertEquals(Villager.Profession.values().length * 3, files.count());
        }
        assertEquals(0xFFFF5050, ImageIO.read(textures.resolve("farmer_output_full.png").toFile()).getRGB(7, 9));

        // A second start finds every file cached and logs no warning.
        restart();
        assertFalse(logged("not fully cached"));
    }

    @Test
    void corruptedRowsAreReportedAndWrittenOut() throws Exception {
        start();
        // Rows are inserted while the server is stopped: one with a malformed owner UUID, one with
        // an unknown profession, and one whose trade data names an unknown item. They become
        // blocks 1 to 3.
        server.stop();
        try (Connection db = db()) {
            db.createStatement().executeUpdate("INSERT INTO sv_blocks (world, x, y, z, owner_uuid, profession, trades_data)"
                    + " VALUES ('world', 1, 64, 1, 'not-a-uuid', 'FARMER', '[]'), ('world', 2, 64, 2, '"
                    + UUID.randomUUID() + "', 'WIZARD', '[]'), ('world', 3, 64, 3, '" + UUID.randomUUID() + "', 'FARMER',"
                    + " '[{\"ingredient1\":{\"type\":\"NO_SUCH_ITEM\",\"amount\":1}}]')");
        }
        // Clearing the log means only the second start's messages are matched.
        log.clear();
        start();
        assertTrue(logged("Block 1: Invalid owner UUID 'not-a-uuid'"));
        assertTrue(logged("Block 2: Invalid profession 'WIZARD'"));
        assertTrue(logged("Block 3: Corrupted trade data"));
        assertTrue(logged("CORRUPTED BLOCKS DETECTED: 3"));
        try (Stream<Path> files = Files.list(dir.resolve("plugins/SteadfastVillagers/corrupted-blocks"))) {
            // Sorted by name, the files follow block order. Each is named from the block id, the
            // bad column and a number, and the first file ends with the raw bad value.
            List<String> names = files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
            assertEquals(3, names.size(), names.toString());
            assertTrue(names.get(0).matches("1_owner_uuid_\\d+\\.txt") && names.get(1).matches("2_profession_\\d+\\.txt")
                    && names.get(2).matches("3_trades_data_\\d+\\.txt"), names.toString());
            assertTrue(Files.readString(dir.resolve("plugins/SteadfastVillagers/corrupted-blocks/" + names.get(0)))
                    .endsWith("Data:\nnot-a-uuid"));
        }
    }

    @Test
    void autoSaveWritesDirtyBlocksOffTheMainThread() throws Exception {
        // A root logger handler records the thread id of the log line for a one-block batch save.
        // The list is copy-on-write because that line is logged on another thread.
        List<Long> savers = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) {
                if (String.valueOf(r.getMessage()).contains("Batch saved 1 ")) {
                    savers.add(r.getLongThreadID());
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("").addHandler(handler);
        try {
            start();
            PlayerStub alex = player("Alex", false);
            Location at = place(alex, convert(alex, villager(Villager.Profession.FARMER, 2)), 5, 5);
            server.rightClickBlock(alex, at.getBlock());
            server.click(alex, 11, ClickKind.LEFT);
            server.closeView(alex);
            // Selecting a trade is not written at once, so the database still holds index 0 after
            // closing.
            assertEquals(0, activeTradeIndex());

            // After 6000 ticks the autosave stores the new index 1, and it does so on a thread
            // other than the test thread.
            server.tick(6000);
            waitFor(() -> !savers.isEmpty());
            assertEquals(1, activeTradeIndex());
            assertNotEquals(Thread.currentThread().getId(), savers.get(0));
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
    }

    private Plugin plugin() {
        return server.getPluginManager().getPlugin("SteadfastVillagers");
    }

    /**
     * Puts the emeralds in slot 0, opens the block, and switches to the input view with slot 46.
     * It then shift-clicks slot 54, which the tests rely on to move the stack into the input.
     */
    private void openInputWith(PlayerStub player, Location at, int emeralds) {
        player.getInventory().setItem(0, new ItemStack(Material.EMERALD, emeralds));
        server.rightClickBlock(player, at.getBlock());
        server.click(player, 46, ClickKind.LEFT);
        server.click(player, 54, ClickKind.SHIFT_LEFT);
    }

    /**
     * Filters inspect output down to the input and output buffer, stored XP and trades completed
     * lines, in their printed order.
     */
    private static String kept(String inspect) {
        return inspect.lines().filter(l -> l.matches("(Input|Output) Buffer.*|Stored XP.*|Trades Completed.*"))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Opens a new connection to the plugin's database file through the bundled SQLite driver,
     * which callers must close.
     */
    private Connection db() throws Exception {
        return new JDBC().connect("jdbc:sqlite:" + dir.resolve("plugins/SteadfastVillagers/villagerblocks.db"), new Properties());
    }

    /**
     * Reads active_trade_index from the first row of sv_blocks, failing if the table is empty.
     */
    private int activeTradeIndex() throws Exception {
        try (Connection db = db(); ResultSet rs = db.createStatement().executeQuery("SELECT active_trade_index FROM sv_blocks")) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }
}
