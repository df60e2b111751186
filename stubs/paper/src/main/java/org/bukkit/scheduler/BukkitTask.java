// Stand-in for the Paper API interface org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
