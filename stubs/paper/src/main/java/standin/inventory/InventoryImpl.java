// Stand-in server: an inventory of slots holding item stacks, with its holder, title and viewers.
package standin.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class InventoryImpl implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public InventoryImpl(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        slots = new ItemStack[size];
    }

    public String getTitle() { return title; }
    public InventoryHolder getHolder() { return holder; }
    /** Live list: the server adds and removes players as they open and close views of this inventory. */
    public List<HumanEntity> getViewers() { return viewers; }
    public int getSize() { return slots.length; }
    /** Slots that addItem and firstEmpty use. */
    protected int storageSize() { return slots.length; }

    /** The stack in the slot itself (changing it changes the inventory), or null when empty. */
    public ItemStack getItem(int slot) {
        ItemStack s = slots[slot];
        return s == null || s.getType().isAir() || s.getAmount() <= 0 ? null : s;
    }
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null ? null : item.clone(); }

    public ItemStack[] getContents() {
        ItemStack[] c = new ItemStack[slots.length];
        for (int i = 0; i < c.length; i++) c[i] = getItem(i);
        return c;
    }
    public void clear() { java.util.Arrays.fill(slots, null); }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, keyed by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack it = items[n];
            int rest = it.getAmount(), max = it.getMaxStackSize();
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(it) && s.getAmount() < max) {
                    int m = Math.min(rest, max - s.getAmount());
                    s.setAmount(s.getAmount() + m);
                    rest -= m;
                }
            }
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack c = it.clone();
                    c.setAmount(Math.min(rest, max));
                    slots[i] = c;
                    rest -= c.getAmount();
                }
            }
            if (rest > 0) {
                ItemStack c = it.clone();
                c.setAmount(rest);
                left.put(n, c);
            }
        }
        return left;
    }
}
