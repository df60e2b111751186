// Stand-in server: an open window; raw slots are the top inventory first, then the player's 9-35, then hotbar 0-8.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import standin.inventory.InventoryImpl;

final class ViewImpl implements InventoryView {
    final Inventory top;
    final PlayerStub player;

    ViewImpl(Inventory top, PlayerStub player) { this.top = top; this.player = player; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    /**
     * A top inventory not made by this stub's createInventory gives an empty title, whereas Paper
     * gives the window's title.
     */
    @Override public String getTitle() { return top instanceof InventoryImpl i ? i.getTitle() : ""; }
    @Override public Inventory getInventory(int raw) { return raw < 0 ? null : raw < top.getSize() ? top : raw < top.getSize() + 36 ? getBottomInventory() : null; }
    @Override public int convertSlot(int raw) {
        int r = raw - top.getSize();
        return r < 0 ? raw : r < 27 ? r + 9 : r - 27;
    }
    @Override public ItemStack getItem(int raw) { Inventory i = getInventory(raw); return i == null ? null : i.getItem(convertSlot(raw)); }
    void setItem(int raw, ItemStack item) { getInventory(raw).setItem(convertSlot(raw), item); }
}
