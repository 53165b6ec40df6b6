/*
 * Wraps Paper's region, entity and global schedulers, so callers pick the thread by location, by
 * entity or globally. Repeating tasks come back as a PlatformTask whose cancel goes to the
 * scheduled task.
 */
package jalrobex.pm2.cv.models.api.utils.scheduling;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the thread that owns a location or entity, through Paper's region, entity and
 * global schedulers; on Paper they all run on the main thread, on Folia on the owning region.
 * Those schedulers reject a delay of 0, so delays are raised to at least one tick.
 */
public final class PlatformScheduler {

    /** Runs the task on the region that owns the location, on the next tick. */
    public void execute(Plugin plugin, Location location, Runnable task) {
        Bukkit.getRegionScheduler().execute(plugin, location, task);
    }

    /** Runs the task on the thread that owns the entity; nothing runs once the entity is removed. */
    public void execute(Plugin plugin, Entity entity, Runnable task) {
        // Drops the boolean result, so for a removed entity the task is silently skipped.
        tryExecute(plugin, entity, task);
    }

    /** Like {@link #execute(Plugin, Entity, Runnable)}, and false when the entity is already removed. */
    public boolean tryExecute(Plugin plugin, Entity entity, Runnable task) {
        // Passes no retired callback and a one-tick delay, and returns the scheduler's boolean as
        // is, which is false once the entity is retired.
        return entity.getScheduler().execute(plugin, task, null, 1L);
    }

    /** A repeating task on the global region. */
    public PlatformTask scheduleRepeating(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        var scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        // The method reference holds the scheduled task, so a later cancel reaches it.
        return scheduled::cancel;
    }

    /** A repeating task on the region that owns the location. */
    public PlatformTask scheduleRepeating(Plugin plugin, Location location, Runnable task, long delayTicks, long periodTicks) {
        var scheduled = Bukkit.getRegionScheduler().runAtFixedRate(plugin, location, t -> task.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        return scheduled::cancel;
    }
}
