package jalrobex.pm2.cv.models.core.model.nrpc;

import jalrobex.pm2.cv.models.api.model.nrpc.AbstractModel;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;

import org.bukkit.Location;

/**
 * A model made from a blueprint's name and parsed .bbmodel, placed at an anchor. The renderers
 * read its geometry and anchor.
 */
public class Model extends AbstractModel {

    private final BlockbenchModel blockbenchModel;
    private Location location;

    public Model(String name, BlockbenchModel blockbenchModel) {
        super(name);
        this.blockbenchModel = blockbenchModel;
    }

    public BlockbenchModel getBlockbenchModel() {
        return blockbenchModel;
    }

    /** The anchor: world position and yaw. Null until set. */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
