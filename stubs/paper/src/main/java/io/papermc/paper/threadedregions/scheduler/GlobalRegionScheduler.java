// Stand-in for the Paper API interface io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler (non-Folia: main thread).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    /** Runs the task on the next tick. */
    void execute(Plugin plugin, Runnable task);
}
