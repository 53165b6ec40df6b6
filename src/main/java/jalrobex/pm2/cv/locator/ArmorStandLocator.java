/*
 * Base for the version-specific movers of armor stands. It keeps one Entry per entity id that
 * records the last position set, the last applied on the server and the last sent to clients.
 * Subclasses consult the Entry's gates to skip unchanged positions, to touch the server entity
 * only on block changes, and to choose between relative and absolute packets. Flags are bitmasks
 * tested with isFlagPresent, and the writeLocation variants return the pipelines they wrote to so
 * the caller can flush them.
 */
package jalrobex.pm2.cv.locator;

import jalrobex.pm2.cv.api.service.PacketService;
import jalrobex.pm2.cv.util.PacketUtil;

import io.netty.channel.ChannelPipeline;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.ArmorStand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves armor stands on the server and tells the players about it; one subclass per server
 * version. Flag 0x02 forces the server-side update, flag 0x08 an absolute (teleport) packet.
 */
public abstract class ArmorStandLocator {

    /**
     * Keyed by entity id; the concurrent map lets callers on different threads share it.
     */
    private final Map<Integer, Entry> entries = new ConcurrentHashMap<>();

    /** The running version's packet service. */
    protected PacketService packetService;

    /** When true, the server entity is updated only when its entry says so or flag 0x02 is set. */
    protected boolean reducedCalls;

    /** Set by the code that creates the locator. */
    public void setPacketService(PacketService packetService) {
        // Subclasses use this service, so it has to be set before the first move.
        this.packetService = packetService;
    }

    public void setReducedCalls(boolean reducedCalls) {
        // Only the flag is stored here; subclasses decide how it gates the server update.
        this.reducedCalls = reducedCalls;
    }

    public abstract void setLocation(@NotNull ArmorStand armorStand, double x, double y, double z,
                                     float yaw, float pitch, int flags);

    public abstract void setLocation(@NotNull ArmorStand armorStand, double x, double y, double z, int flags);

    /** Like setLocation, but the rider's packet goes straight into its pipeline; returns the pipelines reached. */
    public abstract @NotNull Set<ChannelPipeline> writeLocation(@NotNull ArmorStand armorStand, double x, double y,
                                                                double z, float yaw, float pitch, int flags,
                                                                @Nullable UUID riderUUID);

    public abstract @NotNull Set<ChannelPipeline> writeLocation(@NotNull ArmorStand armorStand, double x, double y,
                                                                double z, int flags, @Nullable UUID riderUUID);

    /** The entity's record, made on first use. */
    protected Entry getEntry(int entityId) {
        // computeIfAbsent makes exactly one Entry per id, even when two threads ask at once.
        return entries.computeIfAbsent(entityId, id -> new Entry());
    }

    protected static boolean isFlagPresent(int flags, int flag) {
        // Every bit of flag must be set: flags 0x0A pass for 0x08 and for 0x02, but fail for 0x04
        // and for 0x0C.
        return (flags & flag) == flag;
    }

    /**
     * What was last set, applied on the server and sent for one entity, and the gates that read it.
     */
    public static class Entry {
        /**
         * All three first flags start true, so a new entity passes every gate once.
         */
        private boolean firstTimeSet = true;
        private boolean firstServerUpdate = true;
        private boolean firstTimeSent = true;
        private double lastXSet, lastYSet, lastZSet;
        private double lastServerX, lastServerY, lastServerZ;
        private double lastXSent, lastYSent, lastZSent;

        /** The first location always passes; after that, only one that differs from the last set. */
        public boolean shouldSet(double x, double y, double z) {
            // The doubles are compared exactly, so even a tiny change counts as a new position.
            return firstTimeSet || x != lastXSet || y != lastYSet || z != lastZSet;
        }

        /** The first update always passes; after that, one that takes the entity into another block. */
        public boolean shouldUpdateServer(double x, double y, double z) {
            // floor picks the block: 10.2 to 10.8 stays in block 10 and is skipped, 10.9 to 11.1
            // passes, and -0.5 to 0.5 passes, since it goes from -1 to 0.
            return firstServerUpdate || Math.floor(x) != Math.floor(lastServerX)
                    || Math.floor(y) != Math.floor(lastServerY) || Math.floor(z) != Math.floor(lastServerZ);
        }

        /**
         * The first packet is absolute, and so is one whose move from the last sent to the last set
         * position does not fit a relative move's short deltas.
         */
        public boolean shouldTeleport() {
            // Set and sent positions are compared, so a subclass must store the new set position
            // before it asks. The first-sent flag stays true until teleported is called.
            return firstTimeSent || !fitsRelativeMove(lastXSet, lastXSent)
                    || !fitsRelativeMove(lastYSet, lastYSent) || !fitsRelativeMove(lastZSet, lastZSent);
        }

        private static boolean fitsRelativeMove(double newPos, double lastSentPos) {
            // The move from the last sent position to the new one is turned into the encoded delta
            // that a relative move would carry.
            long delta = PacketUtil.serializeDeltaLocation(newPos, lastSentPos);
            // The delta fits only between -32768 and 32767; any larger move needs an absolute
            // packet.
            return delta == (short) delta;
        }

        /** After an absolute packet the client knows the position, so relative moves may follow. */
        public void teleported() {
            // Nothing else clears this gate, so a subclass that never calls it sends only absolute
            // packets.
            firstTimeSent = false;
        }

        public void setLastXSet(double x) { lastXSet = x; }
        public void setLastYSet(double y) { lastYSet = y; }
        public void setLastZSet(double z) { lastZSet = z; }
        public void setFirstTimeSet(boolean first) { firstTimeSet = first; }
        public void setLastServerX(double x) { lastServerX = x; }
        public void setLastServerY(double y) { lastServerY = y; }
        public void setLastServerZ(double z) { lastServerZ = z; }
        public void setFirstServerUpdate(boolean first) { firstServerUpdate = first; }
        public double getLastXSent() { return lastXSent; }
        public double getLastYSent() { return lastYSent; }
        public double getLastZSent() { return lastZSent; }
        public void setLastXSent(double x) { lastXSent = x; }
        public void setLastYSent(double y) { lastYSent = y; }
        public void setLastZSent(double z) { lastZSent = z; }
        public void setFirstTimeSent(boolean first) { firstTimeSent = first; }
    }
}
