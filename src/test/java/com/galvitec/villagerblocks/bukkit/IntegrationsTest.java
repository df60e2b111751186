/*
 * Checks the plugin alongside the Floodgate and GriefPrevention plugin jars, each added as a stub
 * before start. With Floodgate, a placed block gets a marker armor stand next to its item display,
 * and both are removed when the block is broken. With GriefPrevention, claim trust decides who may
 * break another player's block, and the dropped item still records the original owner.
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.server.PlayerStub;

class IntegrationsTest extends ServerTestBase {

    @Test
    void floodgatePresentAddsAnArmorStandBesideTheDisplay() throws Exception {
        addStubPlugin("floodgate/target/floodgate.jar");
        start();
        assertTrue(logged("Floodgate found - Bedrock player compatibility enabled"));
        PlayerStub alex = player("Alex", false);
        // The player faces yaw 100 before placing, and the stand is then expected at yaw 90.
        alex.teleport(new Location(server.world(), 0.5, 64, 0.5, 100, 0));
        Location at = placedFarmer(alex, 5, 5);

        assertEquals(1, entities(ItemDisplay.class));
        ArmorStand stand = (ArmorStand) server.world().getEntities().stream()
                .filter(ArmorStand.class::isInstance).findFirst().orElseThrow();
        assertTrue(stand.getScoreboardTags().contains("villagerblock_armorstand"));
        // The stand sits at the block's x and z center, 5.5 and 5.5, at height 62.8.
        assertEquals(0, stand.getLocation().distance(new Location(server.world(), 5.5, 62.8, 5.5)), 1e-9);
        assertEquals(90f, stand.getLocation().getYaw());
        assertTrue(stand.isMarker() && stand.isInvisible());

        // When the owner breaks the block, both the display and the stand are removed.
        server.leftClickBlock(alex, at.getBlock());
        assertEquals(0, entities(ArmorStand.class) + entities(ItemDisplay.class));
    }

    @Test
    void griefPreventionClaimTrustLetsAnotherPlayerBreak() throws Exception {
        addStubPlugin("griefprevention/target/GriefPrevention.jar");
        start();
        PlayerStub alex = player("Alex", false);
        PlayerStub bea = player("Bea", false);
        PlayerStub carl = player("Carl", false);
        Location at = placedFarmer(alex, 5, 5);
        // A claim from 0,0 to 20,20 covers the block at 5,5, and Bea alone is trusted in it.
        console("claim world Alex 0 0 20 20");
        console("trust 1 Bea");

        // Carl has no trust, so his click is handled but only sends the refusal message, and the
        // block stays.
        assertTrue(server.leftClickBlock(carl, at.getBlock()));
        assertEquals(List.of("This villager block is not yours."),
                carl.messages().stream().map(ChatColor::stripColor).toList());
        assertEquals(Material.BARRIER, at.getBlock().getType());

        // Bea's break drops the block as an item whose owner tag still holds Alex's UUID, and the
        // stored block count falls to 0.
        assertTrue(server.leftClickBlock(bea, at.getBlock()));
        assertEquals(Material.AIR, at.getBlock().getType());
        ItemStack item = server.world().getEntities().stream().filter(Item.class::isInstance)
                .map(e -> ((Item) e).getItemStack()).findFirst().orElseThrow();
        assertEquals(alex.getUniqueId().toString(), item.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey("villagerblocks", "owner"), PersistentDataType.STRING));
        assertTrue(console("sv stats").contains("Total Blocks: 0"));
    }
}
