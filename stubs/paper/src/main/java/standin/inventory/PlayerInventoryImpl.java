// Stand-in server: a player's inventory, 36 storage slots (0-8 hotbar), 36-39 armour (boots..helmet), 40 off-hand.
package standin.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {
    public static final int OFF_HAND = 40;
    private int held;

    public PlayerInventoryImpl(HumanEntity owner) {
        super((InventoryHolder) (owner instanceof InventoryHolder ? owner : null), 41, "Inventory");
    }

    @Override protected int storageSize() { return 36; }

    /** The held stack itself, or a fresh AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    private static ItemStack orAir(ItemStack s) { return s != null ? s : new ItemStack(Material.AIR); }
}
