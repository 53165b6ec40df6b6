/*
 * Holds a viewer's fake entity ids in an unmodifiable copy, so later changes to the caller's list
 * never reach the handle.
 */
package jalrobex.pm2.cv.models.api.nms.packettext;

import java.util.List;

/**
 * The fake entity ids sent to one viewer, indexed like the pieces, and the packets counted.
 */
public record PacketTextDisplayHandle(List<Integer> entityIds, int spawnPackets, int metadataPackets, int destroyPackets) {

    public PacketTextDisplayHandle {
        entityIds = List.copyOf(entityIds);
    }

    public int pieces() {
        return entityIds.size();
    }
}
