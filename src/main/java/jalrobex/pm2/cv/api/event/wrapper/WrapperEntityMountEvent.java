/*
 * Carries the rider and the entity it now rides as two fixed references, read through plain
 * getters.
 */
package jalrobex.pm2.cv.api.event.wrapper;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * An entity mounted another, re-fired from the server's mount event.
 */
public class WrapperEntityMountEvent extends Event {

    private final Entity entity;
    private final Entity mount;

    public WrapperEntityMountEvent(Entity entity, Entity mount) {
        this.entity = entity;
        this.mount = mount;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getMount() {
        return mount;
    }
}
