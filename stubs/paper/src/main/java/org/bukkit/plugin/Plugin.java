// Stand-in for the Paper API interface org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    File getDataFolder();
    Server getServer();
}
