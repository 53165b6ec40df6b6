/*
 * Implementations take one request and return the packet pieces ready to spawn.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.render;

/**
 * Renders a blueprint into packet-only TextDisplay pieces; no entity is spawned.
 */
public interface NoPackTextDisplayRenderCore {

    NoPackRenderResult render(NoPackRenderRequest request);
}
