/*
 * Bundles a blueprint, an anchor location and a render profile into one immutable request. The
 * static factory only calls the canonical constructor and adds no checks.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.render;

import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.render.nopack.NoPackRenderProfile;

import org.bukkit.Location;

/**
 * What to render, where (the anchor, with the yaw the model faces), and how.
 */
public record NoPackRenderRequest(ModelBlueprint blueprint, Location location, NoPackRenderProfile profile) {

    public static NoPackRenderRequest of(ModelBlueprint blueprint, Location location, NoPackRenderProfile profile) {
        return new NoPackRenderRequest(blueprint, location, profile);
    }
}
