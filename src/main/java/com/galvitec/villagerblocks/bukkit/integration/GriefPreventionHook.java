package com.galvitec.villagerblocks.bukkit.integration;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * GriefPrevention is reached only through reflection, like Floodgate, so this class loads when
 * GriefPrevention is absent. Built only when the GriefPrevention plugin is present.
 */
public class GriefPreventionHook {

    private final SteadfastVillagersPlugin plugin;
    private Object dataStore;
    private Method getClaimAtMethod;
    private Method allowBuildMethod;

    public GriefPreventionHook(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
        try {
            Class<?> gpClass = Class.forName("me.ryanhamshire.GriefPrevention.GriefPrevention");
            Class<?> claimClass = Class.forName("me.ryanhamshire.GriefPrevention.Claim");
            Object instance = gpClass.getField("instance").get(null);
            Field dataStoreField = gpClass.getField("dataStore");
            dataStore = dataStoreField.get(instance);
            getClaimAtMethod = dataStore.getClass().getMethod("getClaimAt", Location.class, boolean.class, claimClass);
            allowBuildMethod = claimClass.getMethod("allowBuild", Player.class, Material.class);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to hook into GriefPrevention - claim access disabled", e);
            dataStore = null;
        }
    }

    /**
     * True when the claim at the location lets the player build there. No claim, or no working
     * hook, means no access.
     */
    public boolean canAccess(Player player, Location location) {
        if (dataStore == null) {
            return false;
        }
        try {
            Object claim = getClaimAtMethod.invoke(dataStore, location, true, null);
            if (claim == null) {
                return false;
            }
            // allowBuild returns null when building is allowed, else the reason it is not
            return allowBuildMethod.invoke(claim, player, location.getBlock().getType()) == null;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "GriefPrevention claim check failed", e);
            return false;
        }
    }
}
