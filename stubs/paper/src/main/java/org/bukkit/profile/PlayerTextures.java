// Stand-in for the Paper API interface org.bukkit.profile.PlayerTextures: only what SteadfastVillagers calls.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    void setSkin(URL skin);
}
