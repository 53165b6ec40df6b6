// Stand-in for the Paper API (not the real server): runs tasks on the global region.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Paper's also has run, runDelayed and cancelTasks.
 */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
    /** Delays are in ticks and must be at least 1. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
