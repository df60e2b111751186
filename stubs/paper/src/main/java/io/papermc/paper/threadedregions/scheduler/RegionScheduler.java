// Stand-in for the Paper API interface io.papermc.paper.threadedregions.scheduler.RegionScheduler (non-Folia: main thread).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    /** Runs the task on the next tick. */
    void execute(Plugin plugin, Location location, Runnable task);
}
