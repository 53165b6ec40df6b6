/*
 * Answers questions about the running server: whether it is Folia, found once by probing for a
 * class, and whether the current thread owns a location or entity, which is passed straight to
 * Bukkit.
 */
package jalrobex.pm2.cv.models.api;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * What kind of server the plug-in runs on.
 */
public final class ServerInfo {

    /** Folia is detected by its regionised server class. */
    public static final boolean IS_FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private ServerInfo() {}

    private static boolean classExists(String name) {
        try {
            // Class.forName also initialises the class when it is found; only a missing class
            // counts as false.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the current thread owns the location's region; on Paper, whether it is the main thread. */
    public static boolean isOwnedByCurrentRegion(Location location) {
        return Bukkit.isOwnedByCurrentRegion(location);
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return Bukkit.isOwnedByCurrentRegion(entity);
    }
}
