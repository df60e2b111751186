// Stand-in server: the equipment an entity wears (only the helmet is used).
package standin.inventory;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class EquipmentImpl implements EntityEquipment {
    private ItemStack helmet;

    public void setHelmet(ItemStack item) { helmet = item == null ? null : item.clone(); }
    public ItemStack getHelmet() { return helmet; }
}
