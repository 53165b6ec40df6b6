/*
 * Changes only a base entity's yaw, which turns the models standing on it.
 */
package jalrobex.pm2.cv.models.api.model.rpc.entity;

import org.bukkit.entity.Entity;

/**
 * Turns a base entity's body; the models on it face the way its yaw points.
 */
public final class BodyRotationController {

    private final Entity entity;

    BodyRotationController(Entity entity) {
        this.entity = entity;
    }

    /** Yaw in degrees; the pitch is kept. */
    public void setYBodyRot(float yaw) {
        // Reads the current pitch back so that setRotation leaves it unchanged.
        entity.setRotation(yaw, entity.getLocation().getPitch());
    }
}
