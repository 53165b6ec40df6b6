/*
 * Pairs a Bukkit entity with a rotation controller made for that same entity at construction, so
 * both always refer to one entity.
 */
package jalrobex.pm2.cv.models.api.model.rpc.entity;

import org.bukkit.entity.Entity;

/**
 * A Bukkit entity used as the base that models stand on.
 */
public class BukkitEntity {

    private final Entity entity;
    private final BodyRotationController bodyRotationController;

    public BukkitEntity(Entity entity) {
        this.entity = entity;
        this.bodyRotationController = new BodyRotationController(entity);
    }

    public Entity getEntity() {
        return entity;
    }

    public BodyRotationController getBodyRotationController() {
        return bodyRotationController;
    }
}
