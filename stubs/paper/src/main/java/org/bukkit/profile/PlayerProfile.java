// Stand-in for the Paper API interface org.bukkit.profile.PlayerProfile: only what SteadfastVillagers calls.
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();
    void setTextures(PlayerTextures textures);
}
