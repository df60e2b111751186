/*
 * Detects Bedrock players through the Floodgate plugin, reaching its API only by reflection so the
 * code runs whether or not Floodgate is installed. init must run first: it looks up the plugin,
 * resolves FloodgateApi.getInstance and isFloodgatePlayer(UUID), caches both in static fields and
 * sets the available flag. If init has not run or failed, every query returns false.
 * isBedrockPlayer calls the cached method on the cached instance, and hasBedrockPlayersOnline
 * applies it to each online player.
 */
package com.galvitec.villagerblocks.bukkit.integration;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public class FloodgateHook {

    private static boolean available = false;
    private static boolean initialized = false;
    private static Object floodgateApiInstance;
    private static Method isFloodgatePlayerMethod;

    public static void init(Logger logger) {
        // The lookup runs once; later calls return at once, even when the first attempt left the
        // hook disabled.
        if (initialized) {
            return;
        }
        initialized = true;

        if (Bukkit.getPluginManager().getPlugin("floodgate") == null) {
            logger.info("Floodgate not found - Bedrock player detection disabled (Java-only mode)");
            available = false;
            return;
        }

        try {
            Class<?> floodgateApiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Method getInstanceMethod = floodgateApiClass.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null target.
            floodgateApiInstance = getInstanceMethod.invoke(null);
            isFloodgatePlayerMethod = floodgateApiClass.getMethod("isFloodgatePlayer", UUID.class);

            available = true;
            logger.info("Floodgate found - Bedrock player compatibility enabled (ArmorStand fallback for Bedrock clients)");
        } catch (ClassNotFoundException e) {
            logger.warning("Floodgate plugin found but API class not accessible - Bedrock detection disabled");
            available = false;
        } catch (Exception e) {
            logger.warning("Failed to initialize Floodgate hook: " + e.getMessage());
            available = false;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean isBedrockPlayer(UUID playerUuid) {
        // Any missing piece, or a null UUID, makes the player count as a Java player.
        if (!available || playerUuid == null || isFloodgatePlayerMethod == null) {
            return false;
        }
        try {
            Object result = isFloodgatePlayerMethod.invoke(floodgateApiInstance, playerUuid);
            // A null or non-Boolean result counts as false, and so does any exception thrown by
            // the reflective call.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if any currently online player is a Bedrock (Floodgate) player.
     */
    public static boolean hasBedrockPlayersOnline() {
        if (!available) {
            return false;
        }
        try {
            // anyMatch stops at the first Bedrock player found.
            return Bukkit.getOnlinePlayers().stream()
                    .anyMatch(player -> isBedrockPlayer(player.getUniqueId()));
        } catch (Exception e) {
            return false;
        }
    }
}
