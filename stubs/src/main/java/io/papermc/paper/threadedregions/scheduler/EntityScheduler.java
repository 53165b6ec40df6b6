// Stand-in for the Paper API (not the real server): runs tasks on the thread that owns an entity.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Paper's EntityScheduler also has runDelayed and runAtFixedRate.
 */
public interface EntityScheduler {
    /** False when the entity is already removed; retired runs instead if the entity goes first. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
    /** Null when the entity is already removed. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
