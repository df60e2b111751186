package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.PlayerStub;
import standin.server.StandInServer;

/**
 * Runs the built plug-in jar in the stand-in server, in a fresh server folder for each test.
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path dir;
    protected StandInServer server;
    /** Every log line of the running server, as "LEVEL: message". */
    protected final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getLevel().getName() + ": " + r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void installPlugin() throws IOException {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("SteadfastVillagers.jar"));
        Logger.getLogger("").addHandler(logHandler);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
        Logger.getLogger("").removeHandler(logHandler);
    }

    /** Adds a stand-in plug-in jar from stubs/, e.g. "griefprevention/target/GriefPrevention.jar". */
    protected void addStubPlugin(String path) throws IOException {
        Path jar = Path.of(System.getProperty("stubs.dir"), path);
        Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()));
    }

    /** Replaces text in config.yml (the shipped one, written first if not there yet). */
    protected void config(String from, String to) throws IOException {
        Path file = dir.resolve("plugins/SteadfastVillagers/config.yml");
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String text = Files.readString(file);
        assertTrue(text.contains(from), "config.yml has no " + from);
        Files.writeString(file, text.replace(from, to));
    }

    /** Starts the server and waits until the stored blocks are loaded. */
    protected StandInServer start() {
        server = StandInServer.start(dir);
        waitFor(() -> logged("Loaded ") || logged("Disabling SteadfastVillagers"));
        return server;
    }

    /** Stops the server and starts a new one on the same folder. */
    protected StandInServer restart() {
        server.stop();
        log.clear();
        return start();
    }

    /** Runs a console command and returns what the console was sent, without colour codes. */
    protected String console(String line) {
        return ChatColor.stripColor(String.join("\n", server.console(line)));
    }

    protected boolean logged(String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    protected void waitFor(BooleanSupplier condition) {
        assertTrue(server.tickUntil(condition, 400), "condition not met in time");
    }

    protected PlayerStub player(String name, boolean admin) {
        PlayerStub player = server.join(name);
        player.setOp(admin);
        return player;
    }

    /** A villager of a working profession at the given level, with one trade per level. */
    protected Villager villager(Villager.Profession profession, int level) {
        Villager villager = server.world().spawn(new Location(server.world(), 3.5, 64, 3.5), Villager.class, v -> {
            v.setProfession(profession);
            v.setVillagerLevel(level);
        });
        return villager;
    }

    /** Converts the villager with the conversion item held (hotbar slot 0 is the main hand) and returns the villager block item given. */
    protected ItemStack convert(PlayerStub player, Villager villager) {
        player.getInventory().setItem(0, new ItemStack(Material.EMERALD_BLOCK));
        server.rightClickEntity(player, villager);
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.PLAYER_HEAD) {
                return item;
            }
        }
        throw new AssertionError("no villager block item given: " + player.messages());
    }

    /** Places the villager block item at x, 64, z and waits until the block has its database id. */
    protected Location place(PlayerStub player, ItemStack item, int x, int z) {
        Location location = new Location(server.world(), x, 64, z);
        long saved = log.stream().filter(line -> line.contains("saved with ID")).count();
        player.getInventory().setItem(0, item);
        server.placeBlock(player, location);
        waitFor(() -> log.stream().filter(line -> line.contains("saved with ID")).count() > saved);
        return location;
    }

    /** A converted and placed level-1 farmer block owned by the player, at x, 64, z. */
    protected Location placedFarmer(PlayerStub player, int x, int z) {
        return place(player, convert(player, villager(Villager.Profession.FARMER, 1)), x, z);
    }

    protected long entities(Class<? extends Entity> type) {
        return server.world().getEntities().stream().filter(type::isInstance).count();
    }
}
