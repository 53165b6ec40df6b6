/*
 * Mounting goes straight through the Bukkit API, while id lookups go through the CraftWorld
 * handle.
 */
package implementation.v1_20_R2.service;

import java.util.Objects;

import net.minecraft.server.level.WorldServer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.entity.Entity;

public class EntityService
        implements jalrobex.pm2.cv.api.service.EntityService {
    @Override
    public void addPassenger(Entity vehicle, Entity passenger) {
        vehicle.addPassenger(passenger);
    }

    @Override
    public Entity getEntityById(int id, World world) {
        WorldServer worldHandle = ((CraftWorld)world).getHandle();
        // The lookup chain runs twice: a null first result gives null, and requireNonNull throws
        // if only the second call returns null.
        return worldHandle.M.d().a(id) != null ?
                Objects.requireNonNull(worldHandle.M.d().a(id)).getBukkitEntity() : null;
    }
}
