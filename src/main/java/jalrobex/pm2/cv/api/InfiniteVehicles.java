/*
 * Static holder for the plug-in instance and the player wrapper handler, which the version
 * adapters read. Until init runs, both getters return null, so everything that schedules tasks,
 * registers listeners or wraps players depends on init having run first.
 */
package jalrobex.pm2.cv.api;

import jalrobex.pm2.cv.api.handler.PlayerWrapperHandler;

import org.bukkit.plugin.Plugin;

/**
 * Static entry points for the version adapters: the owning plug-in and the player wrappers. Both
 * are set by the plug-in's start.
 */
public final class InfiniteVehicles {

    private static Plugin plugin;
    private static PlayerWrapperHandler playerWrapperHandler;

    private InfiniteVehicles() {}

    /** Called once the plug-in is enabled. */
    public static void init(Plugin owner) {
        // Each call to init builds a fresh wrapper handler, so a packet service set on the
        // previous one has to be set again.
        plugin = owner;
        playerWrapperHandler = new PlayerWrapperHandler();
    }

    public static Plugin getPlugin() {
        return plugin;
    }

    public static PlayerWrapperHandler getPlayerWrapperHandler() {
        return playerWrapperHandler;
    }
}
