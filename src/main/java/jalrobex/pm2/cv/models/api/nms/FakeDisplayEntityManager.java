package jalrobex.pm2.cv.models.api.nms;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.joml.Matrix4f;

/**
 * Sends packet-only BlockDisplays, which exist for their viewer alone; no server entity is
 * spawned.
 */
public interface FakeDisplayEntityManager {

    /**
     * Spawns one BlockDisplay at the location for the viewer, showing the block with the transform
     * relative to the location. Returns its fake entity id, or -1 when the viewer is not online.
     */
    int spawnBlockDisplay(UUID viewer, Location location, BlockData block, Matrix4f transform);

    /** Sends new transforms, by fake entity id, to the viewer in one batch. */
    void updateTransforms(UUID viewer, Map<Integer, Matrix4f> transforms, int interpolationDuration);

    /** Removes the fake entities for the viewer. */
    void destroy(UUID viewer, List<Integer> entityIds);
}
