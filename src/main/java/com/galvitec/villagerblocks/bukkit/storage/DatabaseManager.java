/*
 * Stores villager blocks in one table named tablePrefix + "blocks", using a connection pool that
 * points at either a local SQLite file or a MySQL server. initialize must succeed first: it checks
 * the configured values, opens the pool, and creates or extends the table, and every later method
 * draws connections from that pool. Loads, saves, deletes and ownership transfers run as
 * background futures with a timeout and are counted in pendingOperations. Once beginShutdown sets
 * the shutdown flag, saves and deletes run on the caller's thread instead, loads return nothing
 * and transfers report false. Rows that cannot be decoded are dumped to text files, and their ids
 * are collected for the caller to inspect.
 */
package com.galvitec.villagerblocks.bukkit.storage;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.config.ConfigManager;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;
import com.galvitec.villagerblocks.lib.hikari.HikariConfig;
import com.galvitec.villagerblocks.lib.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Villager;

public class DatabaseManager {

    /**
     * Seconds each background future may take before it completes with its fallback value; the
     * timeout only completes the future and does not interrupt the query still running on its
     * thread.
     */
    private static final int OPERATION_TIMEOUT_SECONDS = 30;

    private final SteadfastVillagersPlugin plugin;
    /**
     * Null until initialize builds it; every query method assumes initialize has already returned
     * true, and close releases it.
     */
    private HikariDataSource dataSource;
    /**
     * Joined directly into every SQL string, so initialize limits it to letters, digits and
     * underscores; a prefix of "sv_" makes the table sv_blocks.
     */
    private String tablePrefix;

    /**
     * Volatile so that a flag set on the shutdown thread is seen at once by threads starting new
     * operations.
     */
    private volatile boolean shuttingDown = false;
    /**
     * Incremented before each background future is created and decremented by its final
     * whenComplete stage, whether the future succeeded, failed or timed out; beginShutdown polls
     * this count.
     */
    private final AtomicInteger pendingOperations = new AtomicInteger(0);

    /**
     * Ids of rows whose owner, profession or trade data could not be decoded, or whose read hit an
     * SQL error; it is a concurrent set because loadAllBlocks fills it from a pool thread.
     */
    private final Set<Integer> failedBlockIds = ConcurrentHashMap.newKeySet();

    public DatabaseManager(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a read-only view rather than a copy, so it shows ids added later and empties when
     * clearFailedBlockIds runs.
     */
    public Set<Integer> getFailedBlockIds() {
        return Collections.unmodifiableSet(failedBlockIds);
    }

    public void clearFailedBlockIds() {
        failedBlockIds.clear();
    }

    /**
     * Writes the raw text of one undecodable column to corrupted-blocks/<id>_<field>_<millis>.txt
     * under the data folder, for example 42_profession_<millis>.txt, after a header of id, field
     * and time. A null value is written as "(null)". An IOException is only logged, so a failed
     * dump never stops the remaining rows from loading.
     */
    private void saveCorruptedData(int blockId, String field, String data) {
        try {
            File corruptedDir = new File(plugin.getDataFolder(), "corrupted-blocks");
            if (!corruptedDir.exists()) {
                corruptedDir.mkdirs();
            }

            // The millisecond stamp in the name keeps repeated dumps of the same field for the
            // same block from overwriting each other, unless two land in the same millisecond.
            String timestamp = String.valueOf(System.currentTimeMillis());
            File file = new File(corruptedDir, blockId + "_" + field + "_" + timestamp + ".txt");
            String content = "Block ID: " + blockId + "\n" +
                           "Field: " + field + "\n" +
                           "Timestamp: " + new Date() + "\n" +
                           "Data:\n" + (data != null ? data : "(null)");

            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            plugin.getLogger().info("Saved corrupted data to: " + file.getName());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save corrupted data for block " + blockId + ": " + e.getMessage());
        }
    }

    /**
     * Deletes on the caller's thread and reports whether a row was removed; false covers both an
     * id with no row and a logged SQL error. It ignores the shutdown flag and is not counted in
     * pendingOperations.
     */
    public boolean deleteBlockByIdSync(int id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + tablePrefix + "blocks WHERE id = ?")) {
            stmt.setInt(1, id);
            int rowsAffected = stmt.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete block " + id + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set by initialize before createTables runs; createTables reads it to choose SQLite or MySQL
     * column syntax.
     */
    private boolean usingSqlite = false;

    /**
     * Returns true only when the settings pass validation, the pool opens and the table exists;
     * every failure is logged and reported as false.
     */
    public boolean initialize() {
        ConfigManager config = plugin.getConfigManager();
        this.tablePrefix = config.getTablePrefix();

        // An empty prefix passes because the pattern allows zero characters, while spaces, quotes,
        // dots and other symbols are rejected before they can reach any SQL string.
        if (tablePrefix != null && !tablePrefix.matches("^[a-zA-Z0-9_]*$")) {
            plugin.getLogger().severe("Invalid table prefix: " + tablePrefix);
            return false;
        }

        String dbType = config.getDbType();
        HikariConfig hikariConfig = new HikariConfig();

        // Any value other than "sqlite", in any letter case, selects MySQL.
        if ("sqlite".equalsIgnoreCase(dbType)) {
            usingSqlite = true;
            File dbFile = new File(plugin.getDataFolder(), "villagerblocks.db");
            hikariConfig.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            hikariConfig.setDriverClassName("com.galvitec.villagerblocks.lib.sqlite.JDBC");
            // With a single pooled connection, all SQLite statements from all threads share one
            // connection, one borrower at a time; other callers wait up to the 10-second
            // connection timeout.
            hikariConfig.setMaximumPoolSize(1);
            hikariConfig.setMinimumIdle(1);
            hikariConfig.setConnectionTimeout(10000);
            plugin.getLogger().info("Using SQLite database at: " + dbFile.getAbsolutePath());
        } else {
            usingSqlite = false;
            String host = config.getDbHost();
            // The host goes into the JDBC URL unescaped, so empty hosts and hosts containing a
            // semicolon or single quote are refused.
            if (host == null || host.isEmpty() || host.contains(";") || host.contains("'")) {
                plugin.getLogger().severe("Invalid database host configuration");
                return false;
            }

            int port = config.getDbPort();
            if (port < 1 || port > 65535) {
                plugin.getLogger().severe("Invalid database port: " + port);
                return false;
            }

            String database = config.getDbDatabase();
            // The name must be one or more letters, digits, underscores or hyphens, so null and
            // empty names are refused as well.
            if (database == null || !database.matches("^[a-zA-Z0-9_-]+$")) {
                plugin.getLogger().severe("Invalid database name: " + database);
                return false;
            }

            hikariConfig.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
            hikariConfig.setUsername(config.getDbUsername());
            hikariConfig.setPassword(config.getDbPassword());
            // Pool timings are in milliseconds: 10 s to obtain a connection, idle connections
            // retired after 10 minutes, and each connection replaced after 30 minutes.
            hikariConfig.setMaximumPoolSize(10);
            hikariConfig.setMinimumIdle(2);
            hikariConfig.setConnectionTimeout(10000);
            hikariConfig.setIdleTimeout(600000);
            hikariConfig.setMaxLifetime(1800000);
            // These are MySQL driver properties that cache prepared statements on each connection,
            // up to 250 statements of at most 2048 characters of SQL each.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        }

        try {
            this.dataSource = new HikariDataSource(hikariConfig);
            // Table creation sits inside the same try, so a pool that opens but cannot create the
            // table still makes initialize return false.
            createTables();
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to connect to database: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the blocks table in the dialect chosen by usingSqlite, then appends the columns the
     * base CREATE statement lacks. CREATE TABLE IF NOT EXISTS leaves an existing table as it is,
     * so schema changes reach existing databases only through the ALTER statements below.
     */
    private void createTables() throws SQLException {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            // SQLite needs INTEGER PRIMARY KEY AUTOINCREMENT for an auto-assigned id, while MySQL
            // uses AUTO_INCREMENT; MEDIUMTEXT lets MySQL trade data exceed the 64 KB limit of
            // TEXT.
            String idColumn = usingSqlite ? "id INTEGER PRIMARY KEY AUTOINCREMENT" : "id INT AUTO_INCREMENT PRIMARY KEY";
            String textType = usingSqlite ? "TEXT" : "MEDIUMTEXT";

            if (usingSqlite) {
                stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + tablePrefix + "blocks (" +
                    "    " + idColumn + "," +
                    "    world VARCHAR(64) NOT NULL," +
                    "    x INT NOT NULL," +
                    "    y INT NOT NULL," +
                    "    z INT NOT NULL," +
                    "    owner_uuid CHAR(36) NOT NULL," +
                    "    profession VARCHAR(32) NOT NULL," +
                    "    custom_name VARCHAR(64)," +
                    "    trades_data " + textType + " NOT NULL," +
                    "    active_trade_index INT DEFAULT 0," +
                    "    enabled_trades VARCHAR(255)," +
                    "    input_buffer TEXT," +
                    "    output_buffer TEXT," +
                    "    stored_xp INT DEFAULT 0," +
                    "    trades_completed BIGINT DEFAULT 0," +
                    "    last_trade_time BIGINT DEFAULT 0," +
                    "    discount_percent DOUBLE DEFAULT 0.0," +
                    "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")"
                );

                // SQLite does not accept KEY or INDEX clauses inside CREATE TABLE, so the two
                // indexes are created as separate statements and any error from them is ignored.
                // The unique location index makes a second row with the same world and coordinates
                // fail to insert.
                try {
                    stmt.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS location ON " + tablePrefix + "blocks (world, x, y, z)");
                    stmt.executeUpdate("CREATE INDEX IF NOT EXISTS owner ON " + tablePrefix + "blocks (owner_uuid)");
                } catch (SQLException ignored) {
                }
            } else {
                // MySQL declares the unique location key and the owner index inside the CREATE
                // statement itself.
                stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + tablePrefix + "blocks (" +
                    "    " + idColumn + "," +
                    "    world VARCHAR(64) NOT NULL," +
                    "    x INT NOT NULL," +
                    "    y INT NOT NULL," +
                    "    z INT NOT NULL," +
                    "    owner_uuid CHAR(36) NOT NULL," +
                    "    profession VARCHAR(32) NOT NULL," +
                    "    custom_name VARCHAR(64)," +
                    "    trades_data " + textType + " NOT NULL," +
                    "    active_trade_index INT DEFAULT 0," +
                    "    enabled_trades VARCHAR(255)," +
                    "    input_buffer TEXT," +
                    "    output_buffer TEXT," +
                    "    stored_xp INT DEFAULT 0," +
                    "    trades_completed BIGINT DEFAULT 0," +
                    "    last_trade_time BIGINT DEFAULT 0," +
                    "    discount_percent DOUBLE DEFAULT 0.0," +
                    "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "    UNIQUE KEY location (world, x, y, z)," +
                    "    INDEX owner (owner_uuid)" +
                    ")"
                );
            }

            // Add columns missing from older tables; fails silently when the column already exists
            try {
                stmt.executeUpdate("ALTER TABLE " + tablePrefix + "blocks ADD COLUMN discount_percent DOUBLE DEFAULT 0.0");
            } catch (SQLException ignored) {
            }

            try {
                // A table just created above lacks workstation_block, villager_level,
                // villager_type, yaw and villager_xp, so these statements add them on fresh
                // databases too; only the discount_percent one fails there, because CREATE already
                // declares that column.
                stmt.executeUpdate("ALTER TABLE " + tablePrefix + "blocks ADD COLUMN workstation_block TEXT");
            } catch (SQLException ignored) {
            }

            try {
                // Rows that existed before this column was added read back as level 5, and
                // deserializeBlock also maps a NULL level to 5.
                stmt.executeUpdate("ALTER TABLE " + tablePrefix + "blocks ADD COLUMN villager_level INT DEFAULT 5");
            } catch (SQLException ignored) {
            }

            try {
                stmt.executeUpdate("ALTER TABLE " + tablePrefix + "blocks ADD COLUMN villager_type VARCHAR(32) DEFAULT 'PLAINS'");
            } catch (SQLException ignored) {
            }

            try {
                stmt.executeUpdate("ALTER TABLE " + tablePrefix + "blocks ADD COLUMN yaw FLOAT DEFAULT 0");
            } catch (SQLException ignored) {
            }

            try {
                stmt.executeUpdate("ALTER TABLE " + tablePrefix + "blocks ADD COLUMN villager_xp INT DEFAULT 0");
            } catch (SQLException ignored) {
            }

            plugin.getLogger().info("Database tables initialized!");
        }
    }

    /**
     * Reads every row on the default async executor and completes with the blocks that decoded.
     * Rows in unloaded worlds or with bad core data are left out, an SQL error mid-scan yields the
     * blocks read so far, and a timeout or unexpected exception yields an empty list. During
     * shutdown it returns an empty list at once without touching the database.
     */
    public CompletableFuture<List<VillagerBlock>> loadAllBlocks() {
        if (shuttingDown) {
            return CompletableFuture.completedFuture(new ArrayList<>());
        }

        pendingOperations.incrementAndGet();

        return CompletableFuture.supplyAsync(() -> {
            List<VillagerBlock> blocks = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + tablePrefix + "blocks")) {
                // The result set is closed along with its statement when the try block exits.
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    VillagerBlock block = deserializeBlock(rs);
                    if (block != null) {
                        blocks.add(block);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load blocks: " + e.getMessage());
                e.printStackTrace();
            }
            return blocks;
        }).orTimeout(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .exceptionally(ex -> {
            plugin.getLogger().severe("Database operation timed out or failed: " + ex.getMessage());
            return new ArrayList<>();
        })
        .whenComplete((result, ex) -> pendingOperations.decrementAndGet());
    }

    /**
     * Inserts a block whose id is zero or negative and completes with the generated id, or updates
     * an existing block and completes with its current id; -1 means failure or timeout. The new id
     * is not written back to the block, so the caller must store it, or a later save takes the
     * insert path again.
     */
    public CompletableFuture<Integer> saveBlock(VillagerBlock block) {
        if (shuttingDown) {

            // During shutdown the save runs on the caller's thread and blocks it, and it is not
            // counted in pendingOperations, so beginShutdown's wait does not cover it.
            return CompletableFuture.completedFuture(saveBlockSync(block));
        }

        pendingOperations.incrementAndGet();

        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection()) {
                if (block.getId() <= 0) {
                    return insertBlock(conn, block);
                } else {
                    updateBlock(conn, block);
                    return block.getId();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save block: " + e.getMessage());
                e.printStackTrace();
                return -1;
            }
        }).orTimeout(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .exceptionally(ex -> {
            plugin.getLogger().severe("Database save operation timed out or failed: " + ex.getMessage());
            return -1;
        })
        .whenComplete((result, ex) -> pendingOperations.decrementAndGet());
    }

    public int saveBlockSync(VillagerBlock block) {
        try (Connection conn = dataSource.getConnection()) {
            if (block.getId() <= 0) {
                return insertBlock(conn, block);
            } else {
                updateBlock(conn, block);
                return block.getId();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save block (sync): " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes all 21 columns, and the parameter positions must follow the order of the column list.
     * Returns the first generated key, or -1 when the driver returns none. The location must have
     * a loaded world, and a duplicate world and coordinates fail on the unique location index with
     * an SQLException.
     */
    private int insertBlock(Connection conn, VillagerBlock block) throws SQLException {
        String sql = "INSERT INTO " + tablePrefix + "blocks (world, x, y, z, owner_uuid, profession, custom_name, trades_data, active_trade_index, enabled_trades, input_buffer, output_buffer, stored_xp, trades_completed, last_trade_time, discount_percent, workstation_block, villager_level, villager_type, yaw, villager_xp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            Location loc = block.getLocation();
            stmt.setString(1, loc.getWorld().getName());
            stmt.setInt(2, loc.getBlockX());
            stmt.setInt(3, loc.getBlockY());
            stmt.setInt(4, loc.getBlockZ());
            stmt.setString(5, block.getOwnerUuid().toString());
            stmt.setString(6, block.getProfession().name());
            stmt.setString(7, block.getCustomName());
            // Trades, enabled indices, buffers and the workstation item are stored as serializer
            // text, which deserializeBlock decodes with the matching serializer calls.
            stmt.setString(8, TradeSerializer.serializeTrades(block.getTrades()));
            stmt.setInt(9, block.getActiveTradeIndex());
            stmt.setString(10, serializeEnabledTrades(block.getEnabledTrades()));
            stmt.setString(11, ItemSerializer.serializeBuffer(block.getInputBuffer()));
            stmt.setString(12, ItemSerializer.serializeList(block.getOutputBuffer()));
            stmt.setInt(13, block.getStoredXp());
            stmt.setLong(14, block.getTradesCompleted());
            stmt.setLong(15, block.getLastTradeTime());
            stmt.setDouble(16, block.getDiscountPercent());
            stmt.setString(17, ItemSerializer.serializeItem(block.getWorkstationBlock()));
            stmt.setInt(18, block.getVillagerLevel());
            stmt.setString(19, block.getVillagerType().name());
            stmt.setFloat(20, block.getYaw());
            stmt.setInt(21, block.getVillagerXp());
            stmt.executeUpdate();

            ResultSet rs = stmt.getGeneratedKeys();
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return -1;
    }

    /**
     * Rewrites only the fields that change while a block is in use. Location, owner, profession,
     * custom name, trades, discount, villager type and yaw are written once by insertBlock, and
     * afterwards the owner changes only through transferBlockOwnership. An id with no row updates
     * nothing and raises no error.
     */
    private void updateBlock(Connection conn, VillagerBlock block) throws SQLException {
        String sql = "UPDATE " + tablePrefix + "blocks SET active_trade_index = ?, enabled_trades = ?, input_buffer = ?, output_buffer = ?, stored_xp = ?, trades_completed = ?, last_trade_time = ?, workstation_block = ?, villager_level = ?, villager_xp = ? WHERE id = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, block.getActiveTradeIndex());
            stmt.setString(2, serializeEnabledTrades(block.getEnabledTrades()));
            stmt.setString(3, ItemSerializer.serializeBuffer(block.getInputBuffer()));
            stmt.setString(4, ItemSerializer.serializeList(block.getOutputBuffer()));
            stmt.setInt(5, block.getStoredXp());
            stmt.setLong(6, block.getTradesCompleted());
            stmt.setLong(7, block.getLastTradeTime());
            stmt.setString(8, ItemSerializer.serializeItem(block.getWorkstationBlock()));
            stmt.setInt(9, block.getVillagerLevel());
            stmt.setInt(10, block.getVillagerXp());
            stmt.setInt(11, block.getId());
            stmt.executeUpdate();
        }
    }

    /**
     * Unlike deleteBlockByIdSync it reports no outcome: SQL errors are logged inside the task, so
     * the future completes normally whether or not a row was deleted.
     */
    public CompletableFuture<Void> deleteBlock(int id) {
        if (shuttingDown) {

            // In shutdown mode the delete runs on the caller's thread and is not counted as
            // pending.
            deleteBlockSync(id);
            return CompletableFuture.completedFuture(null);
        }

        pendingOperations.incrementAndGet();

        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + tablePrefix + "blocks WHERE id = ?")) {
                stmt.setInt(1, id);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to delete block: " + e.getMessage());
                e.printStackTrace();
            }
        }).orTimeout(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .exceptionally(ex -> {
            plugin.getLogger().severe("Database delete operation timed out or failed: " + ex.getMessage());
            return null;
        })
        .whenComplete((result, ex) -> pendingOperations.decrementAndGet());
    }

    private void deleteBlockSync(int id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + tablePrefix + "blocks WHERE id = ?")) {
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete block (sync): " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Completes with true only when a row with that id received the new owner. A non-positive id
     * or a null owner returns false before any database access, and during shutdown it also
     * returns false rather than running synchronously as saves and deletes do.
     */
    public CompletableFuture<Boolean> transferBlockOwnership(int blockId, UUID newOwnerUuid) {
        if (blockId <= 0 || newOwnerUuid == null) {
            return CompletableFuture.completedFuture(false);
        }

        if (shuttingDown) {
            return CompletableFuture.completedFuture(false);
        }

        pendingOperations.incrementAndGet();

        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "UPDATE " + tablePrefix + "blocks SET owner_uuid = ? WHERE id = ?")) {
                stmt.setString(1, newOwnerUuid.toString());
                stmt.setInt(2, blockId);
                int rowsAffected = stmt.executeUpdate();
                return rowsAffected > 0;
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to transfer block ownership: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }).orTimeout(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .exceptionally(ex -> {
            plugin.getLogger().severe("Database transfer operation timed out or failed: " + ex.getMessage());
            return false;
        })
        .whenComplete((result, ex) -> pendingOperations.decrementAndGet());
    }

    /**
     * Saves many blocks in one transaction on the caller's thread. New blocks are inserted one at
     * a time as they are met, while updates are gathered into a single batch sent at the end. Any
     * SQL error rolls everything back and returns 0. The call ignores the shutdown flag and is not
     * counted in pendingOperations.
     */
    public int saveBlocksBatchSync(Collection<VillagerBlock> blocks) {
        if (blocks.isEmpty()) return 0;

        int saved = 0;
        Map<VillagerBlock, Integer> newIds = new HashMap<>();
        // Uses the same parameter order as updateBlock; the two statements must change together.
        String updateSql = "UPDATE " + tablePrefix + "blocks SET active_trade_index = ?, enabled_trades = ?, input_buffer = ?, output_buffer = ?, stored_xp = ?, trades_completed = ?, last_trade_time = ?, workstation_block = ?, villager_level = ?, villager_xp = ? WHERE id = ?";

        try (Connection conn = dataSource.getConnection()) {
            // Auto-commit is off so the inserts and the batched updates commit or roll back as one
            // unit.
            conn.setAutoCommit(false);
            try (PreparedStatement stmt = conn.prepareStatement(updateSql)) {
                for (VillagerBlock block : blocks) {
                    if (block.getId() <= 0) {

                        int id = insertBlock(conn, block);
                        if (id > 0) {
                            // The generated id is stored on the block only once the transaction
                            // commits, so a rolled-back row leaves the block without one.
                            newIds.put(block, id);
                            saved++;
                        }
                    } else {

                        stmt.setInt(1, block.getActiveTradeIndex());
                        stmt.setString(2, serializeEnabledTrades(block.getEnabledTrades()));
                        stmt.setString(3, ItemSerializer.serializeBuffer(block.getInputBuffer()));
                        stmt.setString(4, ItemSerializer.serializeList(block.getOutputBuffer()));
                        stmt.setInt(5, block.getStoredXp());
                        stmt.setLong(6, block.getTradesCompleted());
                        stmt.setLong(7, block.getLastTradeTime());
                        stmt.setString(8, ItemSerializer.serializeItem(block.getWorkstationBlock()));
                        stmt.setInt(9, block.getVillagerLevel());
                        stmt.setInt(10, block.getVillagerXp());
                        stmt.setInt(11, block.getId());
                        stmt.addBatch();
                        saved++;
                    }
                }
                // The batch runs here, after the loop, so within the transaction every insert
                // executes before any update regardless of the order of blocks in the collection.
                stmt.executeBatch();
                conn.commit();
                newIds.forEach(VillagerBlock::setId);
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                // Restores auto-commit on both the commit and rollback paths before the connection
                // goes back to the pool.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to batch save blocks: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }

        // With 3 existing and 2 new blocks that all succeed this returns 5; an insert that yields
        // no key is not counted, while an update is counted even if no row matched its id.
        return saved;
    }

    /**
     * Blocks the calling thread for up to 10 seconds, polling every 100 ms, until the counted
     * background operations reach zero. The flag is set first so that no new background futures
     * start during the wait. It does not close the pool; close has to follow, and closing earlier
     * would leave pending tasks without connections.
     */
    public void beginShutdown() {
        shuttingDown = true;
        plugin.getLogger().info("Database entering shutdown mode, waiting for " + pendingOperations.get() + " pending operations...");

        long deadline = System.currentTimeMillis() + 10000;
        while (pendingOperations.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // An interrupt ends the wait early, and the interrupt status is restored for the
                // caller.
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (pendingOperations.get() > 0) {
            plugin.getLogger().warning("Shutdown timeout reached with " + pendingOperations.get() + " operations still pending");
        } else {
            plugin.getLogger().info("All pending database operations completed");
        }
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public int getPendingOperationCount() {
        return pendingOperations.get();
    }

    /**
     * Builds one block from the current row or returns null. A missing world returns null without
     * adding the id to failedBlockIds. A bad owner UUID, profession or trade data is dumped to a
     * file and the id is marked failed. A bad villager type falls back to PLAINS. Bad buffers or
     * workstation data are dumped, but the block is still returned without them.
     */
    private VillagerBlock deserializeBlock(ResultSet rs) {
        int id = -1;
        try {
            id = rs.getInt("id");

            String worldName = rs.getString("world");
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.getLogger().warning("Block " + id + ": World '" + worldName + "' not found (may load later)");
                return null;
            }

            int x = rs.getInt("x");
            int y = rs.getInt("y");
            int z = rs.getInt("z");
            Location location = new Location(world, x, y, z);

            String ownerUuidStr = rs.getString("owner_uuid");
            UUID ownerUuid;
            try {
                ownerUuid = UUID.fromString(ownerUuidStr);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Block " + id + ": Invalid owner UUID '" + ownerUuidStr + "'");
                saveCorruptedData(id, "owner_uuid", ownerUuidStr);
                failedBlockIds.add(id);
                return null;
            }

            String profStr = rs.getString("profession");
            Villager.Profession profession;
            try {
                // The stored string must match the name insertBlock wrote from profession.name().
                profession = Villager.Profession.valueOf(profStr);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Block " + id + ": Invalid profession '" + profStr + "'");
                saveCorruptedData(id, "profession", profStr);
                failedBlockIds.add(id);
                return null;
            }

            String customName = rs.getString("custom_name");
            String tradesJson = rs.getString("trades_data");
            List<StoredTrade> trades;
            try {
                trades = TradeSerializer.deserializeTrades(tradesJson);
                // A null result from the serializer is treated as a block with no trades rather
                // than as corruption.
                if (trades == null) {
                    trades = new ArrayList<>();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Block " + id + ": Corrupted trade data - " + e.getMessage());
                saveCorruptedData(id, "trades_data", tradesJson);
                failedBlockIds.add(id);
                return null;
            }

            double discountPercent = rs.getDouble("discount_percent");

            int villagerLevel = rs.getInt("villager_level");
            // getInt returns 0 for SQL NULL, so wasNull is what tells a missing level apart from a
            // stored 0.
            if (rs.wasNull()) {
                villagerLevel = 5;
            }

            String villagerTypeStr = rs.getString("villager_type");
            Villager.Type villagerType;
            try {
                villagerType = villagerTypeStr != null ? Villager.Type.valueOf(villagerTypeStr) : Villager.Type.PLAINS;
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Block " + id + ": Invalid villager type '" + villagerTypeStr + "', defaulting to PLAINS");
                villagerType = Villager.Type.PLAINS;
            }

            float yaw = rs.getFloat("yaw");
            if (rs.wasNull()) {
                yaw = 0f;
            }

            VillagerBlock block = new VillagerBlock(id, location, ownerUuid, profession, villagerLevel, villagerType, customName, trades, discountPercent, yaw);
            block.setActiveTradeIndex(rs.getInt("active_trade_index"));
            block.setStoredXp(rs.getInt("stored_xp"));
            block.setTradesCompleted(rs.getLong("trades_completed"));
            block.setLastTradeTime(rs.getLong("last_trade_time"));

            int villagerXp = rs.getInt("villager_xp");
            // A NULL villager_xp leaves the block with whatever XP its constructor set.
            if (!rs.wasNull()) {
                block.setVillagerXp(villagerXp);
            }

            String enabledStr = rs.getString("enabled_trades");
            if (enabledStr != null && !enabledStr.isEmpty()) {
                // Each comma-separated index is trimmed and passed to toggleTradeEnabled once, so
                // "0, 2" toggles 0 and 2; a repeated index toggles twice, and a non-numeric part
                // is skipped.
                for (String idx : enabledStr.split(",")) {
                    try {
                        block.toggleTradeEnabled(Integer.parseInt(idx.trim()));
                    } catch (NumberFormatException ignored) {}
                }
            }

            String inputBufferStr = rs.getString("input_buffer");
            try {
                // A buffer that fails to decode keeps the block but not that buffer's contents;
                // the raw text is dumped, and the id is not added to failedBlockIds.
                ItemSerializer.deserializeBuffer(inputBufferStr).forEach(block::addToInputBuffer);
            } catch (Exception e) {
                plugin.getLogger().warning("Block " + id + ": Corrupted input buffer, skipping - " + e.getMessage());
                saveCorruptedData(id, "input_buffer", inputBufferStr);
            }

            String outputBufferStr = rs.getString("output_buffer");
            try {
                ItemSerializer.deserializeList(outputBufferStr).forEach(item -> block.addToOutputBuffer(item, 1000));
            } catch (Exception e) {
                plugin.getLogger().warning("Block " + id + ": Corrupted output buffer, skipping - " + e.getMessage());
                saveCorruptedData(id, "output_buffer", outputBufferStr);
            }

            String workstationStr = rs.getString("workstation_block");
            if (workstationStr != null && !workstationStr.isEmpty()) {
                try {
                    block.setWorkstationBlock(ItemSerializer.deserializeItem(workstationStr));
                } catch (Exception e) {
                    plugin.getLogger().warning("Block " + id + ": Corrupted workstation data, skipping - " + e.getMessage());
                    saveCorruptedData(id, "workstation_block", workstationStr);
                }
            }

            // Clears the dirty state after the setters above have run, so a freshly loaded block
            // starts out unchanged.
            block.setDirty(false);

            return block;
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to deserialize block " + id + ": " + e.getMessage());
            // id is still -1 when reading the id column itself failed, and that value is not
            // recorded.
            if (id > 0) {
                failedBlockIds.add(id);
            }
            return null;
        }
    }

    /**
     * Joins indices with commas in the set's iteration order, so {0, 2} gives "0,2"; an empty set
     * gives "" rather than null, and deserializeBlock reads both as no enabled trades.
     */
    private String serializeEnabledTrades(Set<Integer> enabled) {
        if (enabled.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Integer idx : enabled) {
            if (sb.length() > 0) sb.append(",");
            sb.append(idx);
        }
        return sb.toString();
    }

    public void close() {
        // Does nothing when initialize never built a pool or when the pool is already closed.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
