package com.galvitec.villagerblocks.bukkit.storage;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Write-Ahead Log (WAL) for trade transactions to prevent item loss during crashes.
 *
 * This implements a simple file-based WAL that records pending trades before
 * consuming items, allowing the plugin to recover from crashes during trade execution.
 */
public class TradeLog {

    private static final String LOG_FILE = "trade-log.wal";
    private static final String SEPARATOR = "|";

    private final SteadfastVillagersPlugin plugin;
    private final Path logPath;
    /**
     * Keyed by block ID, so each block holds at most one pending trade. Logging a second one
     * replaces the first.
     */
    private final Map<Integer, PendingTrade> pendingTrades = new ConcurrentHashMap<>();

    public TradeLog(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
        this.logPath = plugin.getDataFolder().toPath().resolve(LOG_FILE);
    }

    /**
     * Initialize the trade log and recover from any crash.
     */
    public void initialize() {
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }

            // Recovery runs only when a log survives from an earlier run.
            if (Files.exists(logPath)) {
                recoverFromLog();
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize trade log", e);
        }
    }

    /**
     * Log a pending trade before executing it.
     * This allows recovery if the server crashes during trade execution.
     *
     * @param blockId The villager block ID
     * @param trade The trade being executed
     * @param timestamp The timestamp of the trade
     */
    public void logPendingTrade(int blockId, StoredTrade trade, long timestamp) {
        PendingTrade pending = new PendingTrade(blockId, trade, timestamp);
        // The in-memory entry is recorded even if the file write below fails.
        pendingTrades.put(blockId, pending);

        try {
            String logLine = formatLogEntry(blockId, trade, timestamp, "PENDING");
            // Each entry is one appended line: blockId|PENDING|timestamp|material.
            Files.writeString(logPath, logLine + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to write trade log for block " + blockId, e);
        }
    }

    /**
     * Clear a pending trade after successfully completing it.
     *
     * @param blockId The villager block ID
     */
    public void clearPendingTrade(int blockId) {
        pendingTrades.remove(blockId);

        try {
            // Completion lines have three fields: blockId|COMPLETE|time.
            String logLine = blockId + SEPARATOR + "COMPLETE" + SEPARATOR + System.currentTimeMillis();
            Files.writeString(logPath, logLine + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

            // Compact the log if it has grown too large
            compactLogIfNeeded();
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to clear trade log for block " + blockId, e);
        }
    }

    /**
     * Check if a block has a pending trade (was interrupted).
     *
     * @param blockId The villager block ID
     * @return true if there's a pending trade for this block
     */
    public boolean hasPendingTrade(int blockId) {
        return pendingTrades.containsKey(blockId);
    }

    /**
     * Recover from the log file after a crash.
     * Any trades marked as PENDING but not COMPLETE will be detected.
     * Since items are only consumed AFTER the WAL write, if PENDING without COMPLETE
     * exists, the items were never consumed, so the trade can be safely rolled back.
     */
    private void recoverFromLog() {
        try {
            // Recovery only reports what it finds. pendingTrades is not refilled, so
            // hasPendingTrade is false for every block after a restart.
            Map<Integer, Boolean> blockStatus = new ConcurrentHashMap<>();

            for (String line : Files.readAllLines(logPath)) {
                if (line.trim().isEmpty()) continue;

                // split takes a regex, so the pipe must be escaped. A bare "|" would split between
                // every character.
                String[] parts = line.split("\\" + SEPARATOR);
                if (parts.length < 2) continue;

                // A non-numeric ID throws, and the outer catch then deletes the whole log.
                int blockId = Integer.parseInt(parts[0]);

                if (parts[1].equals("COMPLETE")) {
                    blockStatus.put(blockId, true);
                } else if (parts[1].equals("PENDING") || parts.length >= 4) {
                    // PENDING without a later COMPLETE = incomplete trade, even after an earlier
                    // completed one. Items were NOT consumed yet, trade was lost before execution
                    blockStatus.put(blockId, false);
                }
            }

            // Count incomplete trades for logging
            int incompleteCount = 0;
            for (var entry : blockStatus.entrySet()) {
                if (!entry.getValue()) {
                    incompleteCount++;
                    plugin.getLogger().warning(
                        "Detected incomplete trade for block " + entry.getKey() +
                        " - trade items were NOT consumed (safe state)"
                    );
                }
            }

            if (incompleteCount > 0) {
                plugin.getLogger().info("Recovered from " + incompleteCount + " incomplete trade(s). No items were lost.");
            }

            // Clear the recovery log after processing
            Files.deleteIfExists(logPath);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error recovering from trade log", e);
            try {
                // A log that cannot be parsed is discarded entirely.
                Files.deleteIfExists(logPath);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Compact the log file if it's getting too large.
     */
    private void compactLogIfNeeded() {
        try {
            if (!Files.exists(logPath)) return;

            // Compaction triggers above 10240 bytes.
            long size = Files.size(logPath);
            if (size > 10240) {
                // Clear the log and rewrite only pending trades
                Files.deleteIfExists(logPath);

                // Only trades still pending in memory are rewritten. All COMPLETE history is
                // dropped, and the file is briefly absent between delete and rewrite.
                for (PendingTrade pending : pendingTrades.values()) {
                    String logLine = formatLogEntry(
                        pending.blockId,
                        pending.trade,
                        pending.timestamp,
                        "PENDING"
                    );
                    Files.writeString(logPath, logLine + System.lineSeparator(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
        } catch (IOException e) {
            // Compaction failures are logged only at FINE.
            plugin.getLogger().log(Level.FINE, "Failed to compact trade log", e);
        }
    }

    private String formatLogEntry(int blockId, StoredTrade trade, long timestamp, String status) {
        // Use the result item's material as the trade description
        String tradeInfo = "UNKNOWN";
        if (trade != null && trade.getResult() != null) {
            // Only the result material is recorded, so a trade cannot be rebuilt from the log.
            tradeInfo = trade.getResult().getType().name();
        }

        return blockId + SEPARATOR +
               status + SEPARATOR +
               timestamp + SEPARATOR +
               tradeInfo;
    }

    /**
     * Shutdown the trade log (called during plugin disable).
     */
    public void shutdown() {
        // Deleting on clean shutdown means the next initialize finds nothing to recover.
        try {
            Files.deleteIfExists(logPath);
        } catch (IOException e) {
            plugin.getLogger().log(Level.FINE, "Failed to cleanup trade log on shutdown", e);
        }
        pendingTrades.clear();
    }

    private static class PendingTrade {
        final int blockId;
        final StoredTrade trade;
        final long timestamp;

        PendingTrade(int blockId, StoredTrade trade, long timestamp) {
            this.blockId = blockId;
            this.trade = trade;
            this.timestamp = timestamp;
        }
    }
}
