/*
 * getEntityById looks the id up through the world handle's M.d().a(id) and returns that entity's
 * Bukkit view, or null when the lookup gives null; addPassenger simply delegates to Bukkit.
 */
package implementation.v1_20_R3.service;

import java.util.Objects;

import net.minecraft.server.level.WorldServer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.entity.Entity;

public class EntityService implements jalrobex.pm2.cv.api.service.EntityService {

    @Override
    public void addPassenger(Entity entity, Entity passenger) {
        entity.addPassenger(passenger);
    }

    @Override
    public Entity getEntityById(int id, World where) {
        WorldServer worldServer = ((CraftWorld)where).getHandle();
        return ((worldServer.M.d().a(id) != null)
                ? Objects.requireNonNull(worldServer.M.d().a(id)).getBukkitEntity()
                : null);
    }

}
