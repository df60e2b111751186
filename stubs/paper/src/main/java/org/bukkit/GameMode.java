// Stand-in for the Paper API enum org.bukkit.GameMode.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE }
