/*
 * Entity work done through the server's internals: mounting a passenger, and finding an entity by
 * its numeric id in one world.
 */
package jalrobex.pm2.cv.api.service;

import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Entity operations that need the server's internals.
 */
public interface EntityService {

    void addPassenger(Entity vehicle, Entity passenger);

    /** The entity with this id in the world, or null. */
    Entity getEntityById(int id, World world);
}
