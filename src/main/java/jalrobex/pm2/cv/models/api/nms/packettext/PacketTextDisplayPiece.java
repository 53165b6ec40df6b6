package jalrobex.pm2.cv.models.api.nms.packettext;

import net.kyori.adventure.text.Component;
import org.joml.Matrix4f;

/**
 * One packet-only TextDisplay: its transform relative to the anchor and its text settings.
 */
public record PacketTextDisplayPiece(Matrix4f transform, Component text, int backgroundColor, byte textOpacity,
                                     int lineWidth, float viewRange, int interpolationDuration,
                                     int interpolationDelay) {
}
