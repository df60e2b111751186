package com.galvitec.villagerblocks.bukkit.service;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.VillagerLevel;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Service for managing villager level-up visual and audio effects.
 */
public class LevelUpEffectService {

    private final SteadfastVillagersPlugin plugin;

    public LevelUpEffectService(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Play level-up effects at the villager block location.
     */
    public void playLevelUpEffect(Location location, int newLevel) {
        // Without a world there is nothing to spawn into, so nothing plays and nobody is notified.
        if (location == null || location.getWorld() == null) {
            return;
        }

        World world = location.getWorld();
        // Block locations sit on the block corner, so adding 0.5 centres the effect in the block.
        Location effectLocation = location.clone().add(0.5, 0.5, 0.5);

        // Spawn happy villager particles
        world.spawnParticle(Particle.HAPPY_VILLAGER, effectLocation, 30, 0.3, 0.5, 0.3);

        // Spawn totem particles for extra flair
        world.spawnParticle(Particle.TOTEM_OF_UNDYING, effectLocation, 15, 0.2, 0.3, 0.2);

        // Play villager celebration sound
        world.playSound(effectLocation, Sound.ENTITY_VILLAGER_CELEBRATE, 1.0f, 1.0f);

        // Play level up sound
        world.playSound(effectLocation, Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);

        // Notify nearby players
        String levelName = VillagerLevel.getName(newLevel);
        for (Player player : world.getPlayers()) {
            // 256 is 16 squared, so squared distances avoid a square root. Only players from this
            // world are checked, so distanceSquared never compares across worlds.
            if (player.getLocation().distanceSquared(location) <= 256) { // 16 block radius
                player.sendMessage(plugin.getConfigManager().getMessage("villager-leveled-up")
                        .replace("{level}", levelName));
            }
        }
    }

    /**
     * Play a smaller effect for XP gain (periodic).
     */
    public void playXpGainEffect(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }

        World world = location.getWorld();
        // The effect is raised to 0.8 so it shows near the top of the block instead of the centre.
        Location effectLocation = location.clone().add(0.5, 0.8, 0.5);

        // Spawn few happy villager particles
        world.spawnParticle(Particle.HAPPY_VILLAGER, effectLocation, 3, 0.2, 0.2, 0.2, 0);
    }
}
