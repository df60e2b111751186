// Stand-in for the Paper API interface org.bukkit.inventory.meta.SkullMeta: only what SteadfastVillagers calls.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    void setOwnerProfile(PlayerProfile profile);
}
