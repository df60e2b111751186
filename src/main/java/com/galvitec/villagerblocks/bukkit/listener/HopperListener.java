/*
 * Connects villager blocks, kept at barrier locations and found through the plugin's block
 * manager, with neighbouring hoppers. The event handler cancels vanilla moves from a hopper facing
 * such a barrier and moves into the hopper right below one. As a result, items reach and leave a
 * villager block only through processHopperInput and processHopperOutput. Input takes one accepted
 * ingredient per feeding hopper per call into the input buffer, and output moves one item from the
 * output buffer into the hopper below. Both methods change the buffers only while holding the
 * block's write lock.
 */
package com.galvitec.villagerblocks.bukkit.listener;

import com.galvitec.villagerblocks.bukkit.SteadfastVillagersPlugin;
import com.galvitec.villagerblocks.bukkit.model.StoredTrade;
import com.galvitec.villagerblocks.bukkit.model.VillagerBlock;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class HopperListener implements Listener {

    private final SteadfastVillagersPlugin plugin;

    public HopperListener(SteadfastVillagersPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        if (event.getSource().getHolder() instanceof Hopper) {
            Hopper hopper = (Hopper) event.getSource().getHolder();
            Block hopperBlock = hopper.getBlock();
            if (hopperBlock.getBlockData() instanceof org.bukkit.block.data.type.Hopper) {
                org.bukkit.block.data.type.Hopper hopperData =
                    (org.bukkit.block.data.type.Hopper) hopperBlock.getBlockData();
                BlockFace facing = hopperData.getFacing();
                Block targetBlock = hopperBlock.getRelative(facing);
                // Checking for a barrier first keeps the block-manager lookup off most hopper
                // moves.
                if (targetBlock.getType() == Material.BARRIER) {
                    VillagerBlock vb = plugin.getBlockManager().getBlock(targetBlock.getLocation());
                    if (vb != null) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }
        }

        // Any move into a hopper under a villager block is cancelled, whatever its source, so that
        // hopper is filled only by processHopperOutput's direct addItem.
        if (event.getDestination().getHolder() instanceof Hopper) {
            Hopper hopper = (Hopper) event.getDestination().getHolder();
            Location hopperLoc = hopper.getLocation();
            if (hopperLoc == null || hopperLoc.getWorld() == null) return;
            Block hopperBlock = hopperLoc.getBlock();
            if (hopperBlock == null) return;
            Block above = hopperBlock.getRelative(BlockFace.UP);
            if (above.getType() == Material.BARRIER) {
                VillagerBlock vb = plugin.getBlockManager().getBlock(above.getLocation());
                if (vb != null) {
                    event.setCancelled(true);
                }
            }
        }
    }

    public void processHopperInput(VillagerBlock block) {
        // Does nothing when hoppers are disabled in config. Each feeding hopper can give one item
        // per call, so up to five items arrive: four from the sides and one from above.
        if (!plugin.getConfigManager().isHopperEnabled()) {
            return;
        }

        Location loc = block.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        Block blockAt = loc.getBlock();
        if (blockAt == null) return;

        BlockFace[] horizontalFaces = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

        for (BlockFace face : horizontalFaces) {
            Block adjacent = blockAt.getRelative(face);
            if (adjacent.getType() == Material.HOPPER) {
                if (adjacent.getBlockData() instanceof org.bukkit.block.data.type.Hopper) {
                    org.bukkit.block.data.type.Hopper hopperData =
                        (org.bukkit.block.data.type.Hopper) adjacent.getBlockData();
                    BlockFace hopperFacing = hopperData.getFacing();
                    // A side hopper counts only if it points into this block; for example, a
                    // hopper to the NORTH must face SOUTH.
                    if (adjacent.getRelative(hopperFacing).equals(blockAt)) {
                        if (adjacent.getState() instanceof Hopper) {
                            pullFromHopper(block, (Hopper) adjacent.getState());
                        }
                    }
                }
            }
        }

        Block above = blockAt.getRelative(BlockFace.UP);
        if (above.getType() == Material.HOPPER) {
            if (above.getBlockData() instanceof org.bukkit.block.data.type.Hopper) {
                org.bukkit.block.data.type.Hopper hopperData =
                    (org.bukkit.block.data.type.Hopper) above.getBlockData();
                // A hopper above counts only when it faces DOWN into the block.
                if (hopperData.getFacing() == BlockFace.DOWN) {
                    if (above.getState() instanceof Hopper) {
                        pullFromHopper(block, (Hopper) above.getState());
                    }
                }
            }
        }
    }

    // Moves a single item per call from the hopper into the block's input buffer
    private void pullFromHopper(VillagerBlock block, Hopper hopper) {
        Inventory hopperInv = hopper.getInventory();

        // The lock is taken before scanning, so the buffer counts read by shouldAcceptItem match
        // the buffer that addToInputBuffer changes.
        block.lockForWrite();
        try {
            // Slots are scanned in order, and slots whose item is not accepted are skipped. A
            // hopper whose first slots hold other items still feeds an ingredient from a later
            // slot.
            for (int i = 0; i < hopperInv.getSize(); i++) {
                ItemStack item = hopperInv.getItem(i);
                if (item == null || item.getType() == Material.AIR) continue;

                ItemStack toAdd = item.clone();
                toAdd.setAmount(1);
                if (shouldAcceptItem(block, toAdd)) {
                    block.addToInputBuffer(toAdd);

                    if (item.getAmount() > 1) {
                        item.setAmount(item.getAmount() - 1);
                    } else {
                        hopperInv.setItem(i, null);
                    }
                    return;
                }
            }
        } finally {
            block.unlockWrite();
        }
    }

    public void processHopperOutput(VillagerBlock block) {
        // This check is a cheap exit before any world access; it is repeated under the lock
        // because the buffer may empty in between.
        if (!block.hasOutput()) {
            return;
        }

        Location loc = block.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        Block blockAt = loc.getBlock();
        if (blockAt == null) return;

        Block below = blockAt.getRelative(BlockFace.DOWN);
        // Output goes only to a hopper directly below the block.
        if (below.getType() != Material.HOPPER) return;
        if (!(below.getState() instanceof Hopper)) return;
        Hopper hopper = (Hopper) below.getState();

        block.lockForWrite();
        try {
            if (!block.hasOutput()) return;

            ItemStack output = block.removeFromOutputBuffer();
            if (output == null) return;

            Inventory hopperInv = hopper.getInventory();
            if (canHopperAccept(hopperInv, output)) {
                hopperInv.addItem(output);
            } else {
                // When the hopper has no room, the removed item goes back into the output buffer
                // within the configured buffer size.
                block.addToOutputBuffer(output, plugin.getConfigManager().getOutputBufferSize());
            }
        } finally {
            block.unlockWrite();
        }
    }

    /**
     * Accepts when any slot is empty or a similar stack has room. Example: a stack of 63 with max
     * 64 takes 1 more, but a full stack of 64 does not.
     */
    private boolean canHopperAccept(Inventory inventory, ItemStack item) {
        for (ItemStack slot : inventory.getContents()) {
            if (slot == null || slot.getType() == Material.AIR) {
                return true;
            }
            if (slot.isSimilar(item) && (slot.getAmount() + item.getAmount()) <= slot.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldAcceptItem(VillagerBlock vb, ItemStack item) {
        StoredTrade trade = vb.getActiveTrade();
        // Without an active trade, nothing is accepted; items matching neither ingredient are
        // refused too.
        if (trade == null) return false;

        ItemStack ing1 = trade.getIngredient1();
        ItemStack ing2 = trade.getIngredient2();

        boolean isIng1 = ing1 != null && ing1.isSimilar(item);
        boolean isIng2 = ing2 != null && ing2.isSimilar(item);

        if (!isIng1 && !isIng2) return false;

        if (!trade.isTwoIngredient()) {
            int current = getInputCountFast(vb, ing1);
            int bufferMax = 1728;
            // Example: with 1727 of the ingredient buffered, one more is accepted and the next is
            // refused.
            return current + item.getAmount() <= bufferMax;
        }

        // Keep both ingredients balanced so one can't run too far ahead of the other
        int count1 = getInputCountFast(vb, ing1);
        int count2 = getInputCountFast(vb, ing2);
        int need1 = ing1.getAmount();
        int need2 = ing2.getAmount();
        int tradesFromIng1 = count1 / need1;
        int tradesFromIng2 = count2 / need2;
        final int maxExcessTrades = 5;

        // When both ingredients are similar to the item, it is counted as ingredient 1.
        if (isIng1) {
            int newTradesFromIng1 = (count1 + item.getAmount()) / need1;
            return newTradesFromIng1 <= tradesFromIng2 + maxExcessTrades;
        } else {
            int newTradesFromIng2 = (count2 + item.getAmount()) / need2;
            return newTradesFromIng2 <= tradesFromIng1 + maxExcessTrades;
        }
    }

    private int getInputCountFast(VillagerBlock vb, ItemStack item) {
        if (item == null) return 0;
        // Enchanted items are counted by exact match through getInputCount; all others are counted
        // by material alone, so differences in other meta are ignored.
        if (item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            return vb.getInputCount(item);
        }
        return vb.getInputCountByMaterial(item.getType());
    }
}
