// Stand-in server: the scheduler; sync tasks run in tick(), async ones on a thread pool when due; region schedulers = next tick.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler, RegionScheduler, GlobalRegionScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn async " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    Scheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable run;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable run, boolean sync, long delay, long period) {
            this.owner = owner; this.run = run; this.sync = sync; this.period = period; next = tick + Math.max(1, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) { tasks.remove(this); }
        }

        void exec() {
            try {
                run.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    /** Delays under 1 tick mean the next tick; a period under 1 means every tick, -1 means once. */
    private Task add(Plugin p, Runnable r, boolean sync, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException
        // instead.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // Any period under 1 except -1 is raised to 1 here, so -5 repeats every tick. Bukkit turns
        // a period below -1 into a single run.
        Task t = new Task(p, r, sync, delay, period == -1 ? -1 : Math.max(1, period));
        if (r instanceof BukkitRunnable br) br.setTask(t);
        synchronized (this) { tasks.add(t); }
        return t;
    }

    /** One tick: every due task in order of due tick then creation. */
    void tick() {
        long now = ++tick;
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task t : tasks) if (t.next <= now) due.add(t);
        }
        due.sort(Comparator.<Task>comparingLong(t -> t.next).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.next = now + t.period;
            else synchronized (this) { tasks.remove(t); }
            if (t.sync) t.exec();
            else pool.execute(t::exec);
        }
    }

    void shutdown() {
        pool.shutdown();
        try { pool.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, period); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, false, 0, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, period); }
    @Override public void execute(Plugin p, Location l, Runnable r) { runTask(p, r); }
    @Override public void execute(Plugin p, Runnable r) { runTask(p, r); }

    @Override public synchronized void cancelTasks(Plugin p) { for (Task t : new ArrayList<>(tasks)) if (t.owner == p) t.cancel(); }
}
