// Stand-in for the Paper server (not the real one): the region, global and entity schedulers all
// run on the one main thread, as they do on Paper. Each tick runs the tasks that are due, in the
// order they were scheduled.
package org.bukkit.craftbukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class CraftScheduler implements RegionScheduler, GlobalRegionScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final BooleanSupplier alive;
        private final Runnable retired;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period,
                     BooleanSupplier alive, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.alive = alive;
            this.retired = retired;
            this.nextTick = currentTick + delay;
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    /**
     * Queues a task. {@code alive} ties it to an entity: once it answers false the task is dropped
     * and {@code retired} runs instead.
     */
    public synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period,
                                      BooleanSupplier alive, Runnable retired) {
        if (plugin == null) throw new IllegalArgumentException("Plugin may not be null");
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        if (period < 0) throw new IllegalArgumentException("Period ticks may not be < 0");
        Task task = new Task(plugin, body, delay, period, alive, retired);
        tasks.add(task);
        return task;
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /** Advances one tick and runs every task that is due. Must run on the main thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled || !t.plugin.isEnabled());
            for (Task t : tasks) {
                if (t.nextTick <= currentTick) due.add(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.alive != null && !t.alive.getAsBoolean()) {
                t.cancel();
                if (t.retired != null) t.retired.run();
                continue;
            }
            try {
                t.body.accept(t);
            } catch (Throwable e) {
                Bukkit.getLogger().log(Level.WARNING, "Task of " + t.plugin.getName() + " threw", e);
            }
            synchronized (this) {
                if (t.period > 0) t.nextTick = currentTick + t.period;
                else t.cancel();
            }
        }
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        // The location is ignored, so every task runs on the one main thread, whereas Folia would
        // run it on the thread that owns that region.
        schedule(plugin, t -> run.run(), 1, 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                        long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, t -> run.run(), 1, 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }
}
