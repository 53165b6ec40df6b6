package jalrobex.pm2.cv.models.api.nms.packettext;

import org.joml.Matrix4f;

/**
 * A new transform for one fake entity. The matrix may be shared and must not be changed.
 */
public record PacketTextDisplayTransform(int entityId, Matrix4f transform, int interpolationDuration,
                                         int interpolationDelay) {
}
