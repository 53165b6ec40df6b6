/*
 * Carries the rider and the entity it left as two fixed references, read through plain getters.
 */
package jalrobex.pm2.cv.api.event.wrapper;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * An entity left the one it rode, re-fired from the server's dismount event.
 */
public class WrapperEntityDismountEvent extends Event {

    private final Entity entity;
    private final Entity dismounted;

    public WrapperEntityDismountEvent(Entity entity, Entity dismounted) {
        this.entity = entity;
        this.dismounted = dismounted;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getDismounted() {
        return dismounted;
    }
}
