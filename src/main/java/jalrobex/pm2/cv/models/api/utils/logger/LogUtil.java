/*
 * Sends errors to the server's global logger at SEVERE level, passing the throwable so that its
 * stack trace is printed.
 */
package jalrobex.pm2.cv.models.api.utils.logger;

import java.util.logging.Level;

import org.bukkit.Bukkit;

public final class LogUtil {

    private LogUtil() {}

    /** Logs the error with its stack trace, whatever the debug settings. */
    public static void errorAlways(String message, Throwable error) {
        Bukkit.getLogger().log(Level.SEVERE, message, error);
    }
}
