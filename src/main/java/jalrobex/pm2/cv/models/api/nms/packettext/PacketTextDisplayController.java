package jalrobex.pm2.cv.models.api.nms.packettext;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Sends packet-only TextDisplays to one viewer at a time; no server entity is spawned.
 */
public interface PacketTextDisplayController {

    /** Spawns one display per piece at the anchor for the viewer. */
    PacketTextDisplayHandle spawn(UUID viewer, Location anchor, List<PacketTextDisplayPiece> pieces);

    /** Spawns a single fixed display at the anchor for the viewer. */
    PacketTextDisplayHandle spawnProof(UUID viewer, Location anchor);

    /** Sends the new transforms to the viewer in one batched update. */
    PacketTextDisplayUpdateResult updateTransforms(UUID viewer, List<PacketTextDisplayTransform> transforms);

    /** Removes the handle's displays for the viewer; the result counts the destroy packets. */
    PacketTextDisplayHandle destroy(UUID viewer, PacketTextDisplayHandle handle);
}
