/*
 * Tests the plugin against a MySQL database on the local host. One test saves a traded block,
 * restarts the server and checks that the block's buffers, stored XP and trade count load back
 * unchanged. The other test points the config at a port with no database and expects the plugin to
 * disable itself. useMySql rewrites the default config lines before start().
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.server.PlayerStub;
import standin.server.StandInServer.ClickKind;

class MySqlStorageTest extends ServerTestBase {

    /**
     * Random number from 0 to 999,999,999, so this instance's table name, for example
     * sv_t42_blocks, is unlikely to match a table that another run left behind.
     */
    private final String prefix = "sv_t" + ThreadLocalRandom.current().nextInt(1_000_000_000) + "_";

    private void useMySql(int port) throws Exception {
        config("type: sqlite", "type: mysql");
        config("host: localhost", "host: 127.0.0.1");
        config("port: 3306", "port: " + port);
        config("database: steadfastvillagers", "database: test");
        config("table-prefix: sv_", "table-prefix: " + prefix);
    }

    /**
     * Always uses port 3306, whatever port useMySql was given, so only the test that runs against
     * a live server calls it.
     */
    private static Connection mysql() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
    }

    @Test
    void blockIsSavedAndLoadedAgainWithItsBuffersAndTrades() throws Exception {
        useMySql(3306);
        try {
            start();
            assertTrue(logged("Database tables initialized!"));
            assertFalse(logged("Using SQLite"));
            PlayerStub alex = player("Alex", false);
            Location at = placedFarmer(alex, 5, 5);
            alex.getInventory().setItem(0, new ItemStack(Material.EMERALD, 5));
            server.rightClickBlock(alex, at.getBlock());
            server.click(alex, 46, ClickKind.LEFT);
            server.click(alex, 54, ClickKind.SHIFT_LEFT);
            server.closeView(alex);
            // Polls until inspect reports the trade. Of the 5 emeralds put in, one pays for the
            // trade, which leaves the 4 input items and the 1 output item checked below.
            waitFor(() -> console("svadmin inspect 1").contains("Trades Completed: 1"));
            alex.teleport(new Location(server.world(), 0.5, 64, 500));
            String before = kept(console("svadmin inspect 1"));
            assertTrue(before.contains("Input Buffer: 4 items") && before.contains("Output Buffer: 1 items"), before);
            try (Connection db = mysql(); ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + prefix + "blocks")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }

            restart();
            assertTrue(logged("Loaded 1 villager blocks from database."));
            assertEquals(before, kept(console("svadmin inspect 1")));
        } finally {
            // The server stops first, and the table drop runs even when an assertion fails, so the
            // randomly prefixed table does not outlive the test.
            server.stop();
            try (Connection db = mysql()) {
                db.createStatement().executeUpdate("DROP TABLE IF EXISTS " + prefix + "blocks");
            }
        }
    }

    @Test
    void unreachableServerDisablesThePlugin() throws Exception {
        useMySql(1);
        start();
        assertTrue(logged("Failed to connect to database"));
        assertTrue(logged("Failed to initialize database! Disabling plugin."));
        assertFalse(server.getPluginManager().getPlugin("SteadfastVillagers").isEnabled());
    }

    /**
     * Keeps only the buffer, stored XP and trades-completed lines, so no other inspect line enters
     * the before/after comparison.
     */
    private static String kept(String inspect) {
        return inspect.lines().filter(l -> l.matches("(Input|Output) Buffer.*|Stored XP.*|Trades Completed.*"))
                .collect(Collectors.joining("\n"));
    }
}
