package jalrobex.pm2.cv.models.api.nms.packettext;

/**
 * What one batched transform update sent.
 */
public record PacketTextDisplayUpdateResult(int metadataPackets, int updatedPieces) {
}
