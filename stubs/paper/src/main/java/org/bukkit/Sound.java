// Stand-in for the Paper API sounds org.bukkit.Sound: the ones SteadfastVillagers plays.
package org.bukkit;

public enum Sound { ENTITY_VILLAGER_CELEBRATE, ENTITY_PLAYER_LEVELUP }
