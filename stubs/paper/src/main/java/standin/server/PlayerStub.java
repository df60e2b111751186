// Stand-in server: an online player (harness: setOp, addPermission, removePermission, messages()).
package standin.server;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import standin.inventory.InventoryImpl;
import standin.inventory.PlayerInventoryImpl;

public class PlayerStub extends EntityImpl.Living implements Player {
    final StandInServer server;
    final String name;
    final PlayerInventoryImpl inventory = new PlayerInventoryImpl(this);
    final Inventory crafting = new InventoryImpl(this, 5, "Crafting");
    final Map<String, Boolean> perms = new ConcurrentHashMap<>();
    final List<String> messages = new CopyOnWriteArrayList<>();
    volatile boolean op, online = true, playedBefore;
    volatile GameMode mode = GameMode.SURVIVAL;
    volatile ViewImpl view;
    volatile ItemStack cursor;
    volatile int exp;

    PlayerStub(StandInServer server, String name, UUID id) {
        super(id);
        this.server = server;
        this.name = name;
        persistent = false;
    }

    public void setOp(boolean b) { op = b; }
    public void addPermission(String p) { perms.put(p, true); }
    /** Denies the permission even to an op. */
    public void removePermission(String p) { perms.put(p, false); }
    /** Every message sent to this player, colour codes kept (live list; tests may clear it). */
    public List<String> messages() { return messages; }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String m) {
        messages.add(m);
        System.out.println("[to " + name + "] " + ChatColor.stripColor(m));
    }

    /** Explicit grants/denials, then op, then plugin.yml parents' children and defaults (true / op / not op). */
    @Override public boolean hasPermission(String p) { return has(p, 0); }
    private boolean has(String p, int depth) {
        Boolean b = perms.get(p);
        if (b != null) return b;
        if (op) return true;
        for (Map.Entry<String, Plugins.Perm> e : server.plugins.perms.entrySet()) {
            Boolean c = e.getValue().children().get(p);
            if (c != null && depth < 8 && has(e.getKey(), depth + 1)) return c;
        }
        Plugins.Perm d = server.plugins.perms.get(p);
        return d != null && (d.def().equals("true") || d.def().equals("notop") || d.def().equals("!op"));
    }

    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode m) { mode = m; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public void updateInventory() {}
    @Override public void giveExp(int amount) { exp += amount; }
    @Override public int getTotalExperience() { return exp; }

    /** The stack on the cursor itself, or a new AIR stack when empty. */
    @Override public ItemStack getItemOnCursor() { ItemStack c = cursor; return c != null ? c : new ItemStack(Material.AIR); }
    @Override public void setItemOnCursor(ItemStack i) { cursor = i == null || i.getType().isAir() ? null : i.clone(); }

    /** Closes any open view first (with its close event). */
    @Override public InventoryView openInventory(Inventory inv) {
        closeInventory();
        ViewImpl v = new ViewImpl(inv, this);
        inv.getViewers().add(this);
        view = v;
        return v;
    }

    /** The open view, else the player's own (crafting grid on top). */
    @Override public InventoryView getOpenInventory() { ViewImpl v = view; return v != null ? v : new ViewImpl(crafting, this); }

    /** Fires InventoryCloseEvent, then drops the view; the cursor stack goes back to the inventory (or is dropped). */
    @Override public void closeInventory() {
        ViewImpl v = view;
        if (v == null) return;
        view = null;
        server.plugins.callEvent(new InventoryCloseEvent(v));
        v.top.getViewers().remove(this);
        ItemStack c = cursor;
        cursor = null;
        if (c != null) for (ItemStack left : inventory.addItem(c).values()) world.dropItemNaturally(getLocation(), left);
    }
}
