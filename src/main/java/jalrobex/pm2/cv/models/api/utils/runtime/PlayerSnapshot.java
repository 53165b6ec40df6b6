package jalrobex.pm2.cv.models.api.utils.runtime;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A copy of one online player's position, safe to read from any thread.
 */
public record PlayerSnapshot(UUID uuid, World world, Location location) {
}
