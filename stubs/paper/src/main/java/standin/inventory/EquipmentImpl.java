// Stand-in server: the equipment an entity wears (only setHelmet is called; nothing reads it back).
package standin.inventory;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class EquipmentImpl implements EntityEquipment {
    public void setHelmet(ItemStack item) {}
}
