// Stand-in for the Paper API interface org.bukkit.Server: only what SteadfastVillagers and the stand-in call.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    Inventory createInventory(InventoryHolder holder, int size, String title);
    BukkitScheduler getScheduler();
    RegionScheduler getRegionScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    World getWorld(String name);
    List<World> getWorlds();
    Entity getEntity(UUID id);
    Logger getLogger();
    boolean isPrimaryThread();
    PlayerProfile createPlayerProfile(UUID id);
    boolean dispatchCommand(CommandSender sender, String line);
}
