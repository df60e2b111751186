package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;
import com.galvitec.villagerblocks.bukkit.util.HeadUtil;

import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Villager blocks are barrier blocks. Both a left-click and a break event lead to the same
 * breakVillagerBlock.
 */
public class BlockBreakListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public BlockBreakListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Handle left-clicks on villager blocks (barrier blocks) directly,
     * cancelling the interaction and running the break logic.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only left-click on block
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        // Only main hand to avoid duplicate calls
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        // The barrier check comes before the manager lookup, so other blocks cost no lookup.
        if (clickedBlock == null || clickedBlock.getType() != Material.BARRIER) {
            return;
        }

        VillagerBlock block = plugin.getBlockManager().getBlock(clickedBlock.getLocation());
        if (block == null) {
            return;
        }

        Player player = event.getPlayer();

        // Cancel the interaction; the break is handled below
        event.setCancelled(true);

        // Now handle the actual breaking logic (same as onBlockBreak)
        breakVillagerBlock(player, clickedBlock, block);
    }

    /**
     * Backup: Handle BlockBreakEvent on villager blocks.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (event.getBlock().getType() != Material.BARRIER) {
            return;
        }

        VillagerBlock block = plugin.getBlockManager().getBlock(event.getBlock().getLocation());
        if (block == null) {
            return;
        }

        // Always cancel this event - we handle dropping via breakVillagerBlock()
        event.setCancelled(true);
        breakVillagerBlock(event.getPlayer(), event.getBlock(), block);
    }

    /**
     * Main breaking logic shared by both event handlers.
     */
    private void breakVillagerBlock(Player player, Block bukkitBlock, VillagerBlock block) {
        // Check if breaking is allowed for non-owners
        if (!canAccess(player.getUniqueId(), block, player)) {
            player.sendMessage(plugin.getConfigManager().getMessage("not-owner"));
            return;
        }

        // Check silk touch requirement
        if (plugin.getConfigManager().isRequireSilkTouch()) {
            ItemStack tool = player.getInventory().getItemInMainHand();
            boolean hasSilkTouch = tool.containsEnchantment(Enchantment.SILK_TOUCH);
            // Creative mode bypasses the silk-touch requirement.
            if (!hasSilkTouch && player.getGameMode() != GameMode.CREATIVE) {
                player.sendMessage(plugin.getConfigManager().getMessage("silk-touch-required"));
                return;
            }
        }

        Location location = bukkitBlock.getLocation();

        // Remove display entity
        plugin.getDisplayEntityManager().removeVillagerBlock(
                block.getDisplayEntityUuid(), location);

        // Drop the Villager Block item (skip in creative mode)
        if (player.getGameMode() != GameMode.CREATIVE) {
            ItemStack item = HeadUtil.createVillagerBlockItem(block);
            location.getWorld().dropItemNaturally(location, item);
        }

        // Drop input buffer contents (split into stacks of 64)
        int inputDropped = 0;
        // The input buffer maps a prototype stack to a total count, and each entry is dropped in
        // stacks of up to 64. A count of 150 drops 64, 64 and 22.
        for (Map.Entry<ItemStack, Integer> entry : block.getInputBuffer().entrySet()) {
            // Cloned once and reused; each drop is cloned again because setAmount mutates this
            // copy.
            ItemStack drop = entry.getKey().clone();
            int amount = entry.getValue();
            while (amount > 0) {
                int dropAmount = Math.min(amount, 64);
                drop.setAmount(dropAmount);
                location.getWorld().dropItemNaturally(location, drop.clone());
                amount -= dropAmount;
                inputDropped += dropAmount;
            }
        }

        // Drop output buffer contents
        int outputDropped = 0;
        for (ItemStack output : block.getOutputBuffer()) {
            // Output entries are dropped as they are, one drop per entry, with no splitting.
            location.getWorld().dropItemNaturally(location, output.clone());
            outputDropped += output.getAmount();
        }

        // Drop stored XP as experience orbs (skip in creative mode)
        int storedXp = block.getStoredXp();
        // In creative mode the stored XP is discarded, not dropped.
        if (storedXp > 0 && player.getGameMode() != GameMode.CREATIVE) {
            // The 0.5 offsets spawn the orb at the block's center rather than at its corner.
            location.getWorld().spawn(location.clone().add(0.5, 0.5, 0.5),
                    ExperienceOrb.class, orb -> orb.setExperience(storedXp));
        }

        // Remove the stored block
        plugin.getBlockManager().removeBlock(location);

        plugin.getLogger().info("Villager block broken at " + location + " by " + player.getName() +
                " - dropped " + inputDropped + " input items, " + outputDropped + " output items, " +
                storedXp + " XP" +
                " (block ID: " + block.getId() + ")");
    }

    /**
     * Checks run in this order: admin permission, owner, then claim. With no GriefPrevention hook,
     * non-owners are always refused.
     */
    private boolean canAccess(UUID playerUuid, VillagerBlock block, Player player) {
        // Admins can always access
        if (player.hasPermission("steadfastvillagers.admin")) {
            return true;
        }

        // Check if player is the owner
        if (block.getOwnerUuid().equals(playerUuid)) {
            return true;
        }

        // Check GriefPrevention claims
        if (plugin.getGriefPreventionHook() != null) {
            return plugin.getGriefPreventionHook().canAccess(player, block.getLocation());
        }

        return false;
    }
}
