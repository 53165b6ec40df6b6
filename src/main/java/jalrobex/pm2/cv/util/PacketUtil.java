/*
 * Encodes angles as one byte of 1/256 turn and moves as the difference of two floored positions in
 * 1/4096 block.
 */
package jalrobex.pm2.cv.util;

/**
 * The protocol's encodings of rotations and relative moves.
 */
public final class PacketUtil {

    private PacketUtil() {}

    /** An angle in 1/256ths of a turn. */
    public static byte serializeRotationAngle(float degrees) {
        // The value is floored to int, then cut to a byte, so 180° gives 128, stored as -128, and
        // 360° gives 256, which wraps to 0.
        return (byte) (int) Math.floor(degrees * 256.0F / 360.0F);
    }

    /** A relative move in 1/4096ths of a block. */
    public static long serializeDeltaLocation(double newPos, double lastSentPos) {
        // Each end is floored on its own. A move from 1.25 to 1.5 gives 6144 - 5120 = 1024.
        return (long) Math.floor(newPos * 4096.0) - (long) Math.floor(lastSentPos * 4096.0);
    }
}
