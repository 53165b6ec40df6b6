/*
 * Makes sure work runs on the server's main thread, and runs it at once when already there.
 */
package jalrobex.pm2.cv.api.util;

import jalrobex.pm2.cv.api.InfiniteVehicles;

import org.bukkit.Bukkit;

/**
 * Runs work on the server's main thread.
 */
public final class Run {

    private Run() {}

    /** Runs the task now when on the main thread, otherwise on the next tick. */
    public static void sync(Runnable task) {
        // Off the main thread, the task goes to the global region scheduler under the plug-in from
        // InfiniteVehicles, so init must have run.
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getGlobalRegionScheduler().execute(InfiniteVehicles.getPlugin(), task);
    }
}
