/*
 * Drives the villager block menu end to end through a test server. Each test starts the plugin
 * with a farmer that has been converted into a block and placed for player Alex, then right-clicks
 * that block to open its menu. It clicks slots and checks chat replies, slot items, the player's
 * inventory, and counters read back from the svadmin inspect console command. The helpers share
 * the alex and at fields, so startWithFarmer must run before open or any click helper. Trade
 * results are polled with waitFor because trades finish after the click that feeds them, not
 * during it.
 */
package com.galvitec.villagerblocks.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Villager;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.server.PlayerStub;
import standin.server.StandInServer.ClickKind;

class GuiTest extends ServerTestBase {

    private PlayerStub alex;
    private Location at;

    /**
     * Sets cooldown-ticks to 0 in place of 40 before start, so queued trades complete back to
     * back. The level argument sets the farmer's level, which decides which trades are unlocked.
     */
    private void startWithFarmer(int level) throws Exception {
        config("cooldown-ticks: 40", "cooldown-ticks: 0");
        start();
        alex = player("Alex", false);
        // The converted block is placed at 5, 5, and its location is kept in at for every later
        // right-click.
        at = place(alex, convert(alex, villager(Villager.Profession.FARMER, level)), 5, 5);
    }

    /**
     * Fails the test unless the right-click is handled, then returns the top inventory of whatever
     * view is now open.
     */
    private Inventory open(PlayerStub p) {
        assertTrue(server.rightClickBlock(p, at.getBlock()));
        return p.getOpenInventory().getTopInventory();
    }

    private String title(PlayerStub p) {
        return p.getOpenInventory().getTitle();
    }

    private void shiftRight(PlayerStub p, int slot) {
        server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), slot, true, true));
    }

    /**
     * Returns the most recent chat message with color codes removed. It throws an index error if
     * the player has received no messages.
     */
    private String last(PlayerStub p) {
        return ChatColor.stripColor(p.messages().get(p.messages().size() - 1));
    }

    /**
     * Runs svadmin inspect 1, keeps the first line that starts with the key and a colon, and
     * removes every non-digit. For example, Output Buffer: 1 items reads as 1 and Stored XP: 20
     * reads as 20. Throws if no line matches.
     */
    private int stat(String key) {
        String line = console("svadmin inspect 1").lines().filter(l -> l.startsWith(key + ": ")).findFirst().orElseThrow();
        return Integer.parseInt(line.replaceAll("\\D", ""));
    }

    /**
     * Sums the stack amounts of one material over all inventory slots, skipping null ones, so
     * stacks of 3 and 2 emeralds count as 5.
     */
    private int count(PlayerStub p, Material type) {
        int n = 0;
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null && item.getType() == type) {
                n += item.getAmount();
            }
        }
        return n;
    }

    @Test
    void mainPageSelectsTradeFeedsTakesAndCollectsXpWithMending() throws Exception {
        startWithFarmer(2);
        Inventory gui = open(alex);
        assertEquals("Steadfast Villager", title(alex));

        // On a level 2 farmer, slot 11 holds an unlocked trade and slot 12 a trade that needs a
        // higher level, so only the first becomes active.
        server.click(alex, 11, ClickKind.LEFT);
        assertEquals("Trade selected: 2 Emerald -> 1 Arrow", last(alex));
        assertTrue(gui.getItem(11).getItemMeta().getLore().contains(ChatColor.GREEN + "✔ ACTIVE"));
        server.click(alex, 12, ClickKind.LEFT);
        assertEquals("This trade is locked! Unlocks at Journeyman.", last(alex));

        alex.getInventory().setItem(0, new ItemStack(Material.EMERALD, 3));
        alex.getInventory().setItem(5, new ItemStack(Material.EMERALD, 2));
        // Both emerald stacks, 3 and 2, go into the input buffer in one action, leaving none on
        // the player.
        shiftRight(alex, 46);
        assertEquals("Added 5 emerald.", last(alex));
        assertEquals(0, count(alex, Material.EMERALD));

        // Each trade costs 2 emeralds, so two trades use 4 of the 5. That leaves 1 emerald in
        // input and 2 arrows in output, and the two trades give 20 stored XP.
        waitFor(() -> stat("Trades Completed") == 2);
        assertEquals(20, stat("Stored XP"));
        // Shift-left on the input and output buttons moves each buffer into the player's
        // inventory, emptying both.
        server.click(alex, 46, ClickKind.SHIFT_LEFT);
        assertEquals("Collected 1 items.", last(alex));
        assertEquals(1, count(alex, Material.EMERALD));
        server.click(alex, 52, ClickKind.SHIFT_LEFT);
        assertEquals("Collected 2 items.", last(alex));
        assertEquals(2, count(alex, Material.ARROW));
        assertEquals(0, stat("Input Buffer") + stat("Output Buffer"));

        // A mending pickaxe with 10 damage goes into slot 0, which is the main hand here.
        // Collecting the 20 stored XP spends 5 on the repair, at 2 durability per point, and gives
        // the remaining 15 to the player.
        ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta meta = pick.getItemMeta();
        meta.addEnchant(Enchantment.MENDING, 1, true);
        ((Damageable) meta).setDamage(10);
        pick.setItemMeta(meta);
        alex.getInventory().setItem(0, pick);
        server.click(alex, 7, ClickKind.LEFT);
        assertEquals(0, ((Damageable) alex.getInventory().getItemInMainHand().getItemMeta()).getDamage());
        assertTrue(alex.messages().stream().map(ChatColor::stripColor).anyMatch("Collected 5 XP (Mending)"::equals));
        assertEquals("Collected 15 XP", last(alex));
        assertEquals(15, alex.getTotalExperience());
        assertEquals(0, stat("Stored XP"));

        // Slot 8 closes the menu, after which the view reports the default Crafting title.
        server.click(alex, 8, ClickKind.LEFT);
        assertEquals("Crafting", title(alex));
    }

    @Test
    void workstationGoesInAndOutAndOnlyTheOwnerUnconverts() throws Exception {
        // Vanilla lock mode with a required workstation turns slot 47 into a workstation slot,
        // which starts empty and shows a red pane.
        config("trade-lock-mode: NONE", "trade-lock-mode: VANILLA");
        config("require-workstation: false", "require-workstation: true");
        startWithFarmer(1);
        PlayerStub bob = player("Bob", false);

        Inventory gui = open(alex);
        assertEquals(Material.RED_STAINED_GLASS_PANE, gui.getItem(47).getType());
        // An item other than the farmer's composter is refused with a message naming the block
        // that is needed.
        alex.setItemOnCursor(new ItemStack(Material.DIRT));
        server.click(alex, 47, ClickKind.LEFT);
        assertEquals("This profession requires: Composter", last(alex));
        alex.setItemOnCursor(new ItemStack(Material.COMPOSTER));
        server.click(alex, 47, ClickKind.LEFT);
        assertEquals("Workstation placed! Trades can now restock.", last(alex));
        assertEquals(Material.COMPOSTER, gui.getItem(47).getType());
        // One tick passes before the cursor is checked, so the placed composter is only expected
        // to be gone from the cursor after that tick.
        server.tick();
        assertTrue(alex.getItemOnCursor().getType().isAir());
        // Clicking the filled slot again returns the composter to the inventory and restores the
        // red pane.
        server.click(alex, 47, ClickKind.LEFT);
        assertEquals("Workstation removed.", last(alex));
        assertEquals(1, count(alex, Material.COMPOSTER));
        assertEquals(Material.RED_STAINED_GLASS_PANE, gui.getItem(47).getType());

        // Bob is not the owner, so his click on slot 45 only gives a permission message.
        open(bob);
        server.click(bob, 45, ClickKind.LEFT);
        assertEquals("You don't have permission to do that.", last(bob));

        // The owner's first click on slot 45 only turns it into red concrete. The second click
        // converts the block back: the menu closes, the barrier becomes air, one villager entity
        // remains, and record 1 no longer exists.
        server.click(alex, 45, ClickKind.LEFT);
        assertEquals(Material.RED_CONCRETE, gui.getItem(45).getType());
        server.click(alex, 45, ClickKind.LEFT);
        assertEquals("The villager block was turned back into a villager.", last(alex));
        assertEquals("Crafting", title(alex));
        assertEquals(Material.AIR, at.getBlock().getType());
        assertEquals(1, entities(Villager.class));
        assertTrue(console("svadmin inspect 1").contains("No villager block found"));
    }

    @Test
    void inputViewIsSyncedOnCloseWithoutUndoingTradesMadeWhileOpen() throws Exception {
        startWithFarmer(1);
        open(alex);
        // Slot 46 opens the input view. An item dropped into it reaches the input buffer only when
        // the view closes.
        server.click(alex, 46, ClickKind.LEFT);
        assertEquals("Input Inventory", title(alex));
        alex.setItemOnCursor(new ItemStack(Material.EMERALD, 3));
        server.click(alex, 0, ClickKind.LEFT);
        server.closeView(alex);
        assertEquals(3, stat("Input Buffer"));

        // Reopening shows the 3 buffered emeralds, and trades then use them up while the view is
        // still open.
        open(alex);
        server.click(alex, 46, ClickKind.LEFT);
        assertEquals(3, alex.getOpenInventory().getTopInventory().getItem(0).getAmount());
        waitFor(() -> stat("Trades Completed") >= 1);
        alex.setItemOnCursor(new ItemStack(Material.EMERALD, 2));
        server.click(alex, 1, ClickKind.LEFT);
        server.closeView(alex);
        // Each level 1 trade here takes one emerald, so the 5 emeralds put in must equal those
        // still buffered plus the trades done. Closing the view must not write back the view's
        // older count.
        assertEquals(5, stat("Input Buffer") + stat("Trades Completed"));
    }

    @Test
    void outputViewShowsNewOutputWhileOpenAndSyncsWhatIsTaken() throws Exception {
        startWithFarmer(1);
        open(alex);
        alex.getInventory().setItem(0, new ItemStack(Material.EMERALD, 2));
        // Two emeralds go into input before slot 52 opens the output view, which is still empty.
        shiftRight(alex, 46);
        server.click(alex, 52, ClickKind.LEFT);
        assertEquals("Output Inventory", title(alex));
        Inventory view = alex.getOpenInventory().getTopInventory();
        assertNull(view.getItem(0));

        // New paper appears in the open view without reopening it. After both trades and 10 more
        // ticks, the stack shows 2.
        waitFor(() -> view.getItem(0) != null);
        assertEquals(Material.PAPER, view.getItem(0).getType());
        waitFor(() -> stat("Trades Completed") == 2);
        server.tick(10);
        assertEquals(2, view.getItem(0).getAmount());

        // Picking the stack up and syncing on the next tick empties the output buffer, and putting
        // the stack back restores 2.
        server.click(alex, 0, ClickKind.LEFT);
        server.tick();
        assertEquals(0, stat("Output Buffer"));
        server.click(alex, 0, ClickKind.LEFT);
        server.tick();
        assertEquals(2, stat("Output Buffer"));

        // The block changes (here its input) before what is taken is synced
        console("svadmin clearbuffers 1 input");
        server.click(alex, 0, ClickKind.LEFT);
        server.tick();
        assertEquals(0, stat("Output Buffer"));
        // The take is still synced after the input change, and the view stays empty.
        assertNull(view.getItem(0));
        server.closeView(alex);
        // After closing, the 2 paper that were picked up are in the player's inventory.
        assertEquals(2, count(alex, Material.PAPER));
    }
}
