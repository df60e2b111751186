// Stand-in of the Floodgate plug-in's main class: its presence is what SteadfastVillagers looks for.
package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;

public class FloodgatePlugin extends JavaPlugin {
}
