// Stand-in for the Paper API class org.bukkit.scheduler.BukkitRunnable: a Runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /** Called by the scheduler when this runnable is scheduled. */
    public final void setTask(BukkitTask t) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = t;
    }

    /**
     * Does nothing when never scheduled; Paper's cancel throws IllegalStateException then.
     */
    public synchronized void cancel() { if (task != null) task.cancel(); }
    /**
     * Gives false when never scheduled; Paper throws IllegalStateException instead.
     */
    public boolean isCancelled() { return task != null && task.isCancelled(); }
    public int getTaskId() { if (task == null) throw new IllegalStateException("Not scheduled yet"); return task.getTaskId(); }

    public BukkitTask runTask(Plugin p) { return Bukkit.getScheduler().runTask(p, this); }
    public BukkitTask runTaskLater(Plugin p, long delay) { return Bukkit.getScheduler().runTaskLater(p, this, delay); }
    public BukkitTask runTaskTimer(Plugin p, long delay, long period) { return Bukkit.getScheduler().runTaskTimer(p, this, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin p) { return Bukkit.getScheduler().runTaskAsynchronously(p, this); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, long delay) { return Bukkit.getScheduler().runTaskLaterAsynchronously(p, this, delay); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, long delay, long period) { return Bukkit.getScheduler().runTaskTimerAsynchronously(p, this, delay, period); }
}
