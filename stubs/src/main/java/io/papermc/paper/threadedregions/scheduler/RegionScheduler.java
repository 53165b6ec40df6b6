// Stand-in for the Paper API (not the real server): runs tasks on the region that owns a location.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Paper's also has run and runDelayed, and chunk-coordinate overloads.
 */
public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);
    /** Delays are in ticks and must be at least 1. */
    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                 long initialDelayTicks, long periodTicks);
}
