/*
 * Moves armor stands on the server and on clients through four public overloads that all funnel
 * into process. process asks the per-entity Entry (from the inherited getEntry, keyed by
 * entity.ah()) whether the position is accepted. It may then apply the move to the server entity,
 * and it builds one movement packet with buildLocationPacket for every player in the stand's
 * world. The setLocation overloads send that packet through packetService alone, while
 * writeLocation writes the rider's copy into its pipeline and returns the pipelines involved. The
 * Entry holds the last set, server and sent coordinates, so every move must pass through process
 * to keep later deltas right.
 */
package implementation.v1_20_R2.locator;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.api.handler.PlayerWrapperHandler;
import jalrobex.pm2.cv.api.util.Run;
import jalrobex.pm2.cv.util.PacketUtil;

import gnu.trove.set.hash.THashSet;

import implementation.v1_20_R2.util.PacketWritingUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftArmorStand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArmorStandLocator extends jalrobex.pm2.cv.locator.ArmorStandLocator {
    @Override
    public void setLocation(
            @NotNull ArmorStand armorStand,
            double x, double y, double z, float yaw, float pitch,
            int moveFlags
    ) {
        // Even with sendPacket false the packet still goes to every player in the world through
        // packetService; false only skips the rider's direct pipeline write and the returned set.
        process(getHandle(armorStand), false, x, y, z, yaw, pitch, moveFlags, null);
    }

    @Override
    public void setLocation(
            @NotNull ArmorStand armorStand,
            double x, double y, double z,
            int moveFlags
    ) {
        // Null yaw and pitch leave the server entity's rotation untouched, and buildLocationPacket
        // then picks a move-only packet unless a teleport is due.
        process(getHandle(armorStand), false, x, y, z, null, null, moveFlags, null);
    }

    @Override
    public @NotNull Set<ChannelPipeline> writeLocation(
            @NotNull ArmorStand armorStand,
            double x, double y, double z, float yaw, float pitch,
            int moveFlags,
            @Nullable UUID riderUUID
    ) {
        Set<ChannelPipeline> pipelines =
                process(getHandle(armorStand), true, x, y, z, yaw, pitch, moveFlags, riderUUID);
        // process returns null when the Entry rejects the position, so callers get an empty set
        // then instead of null.
        return pipelines != null ? pipelines : new THashSet<>();
    }

    @Override
    public @NotNull Set<ChannelPipeline> writeLocation(
            @NotNull ArmorStand armorStand,
            double x, double y, double z,
            int moveFlags,
            @Nullable UUID riderUUID
    ) {
        Set<ChannelPipeline> pipelines =
                process(getHandle(armorStand), true, x, y, z, null, null, moveFlags, riderUUID);
        return pipelines != null ? pipelines : new THashSet<>();
    }

    @Nullable
    private Set<ChannelPipeline> process(
            EntityArmorStand entity,
            boolean sendPacket,
            double newX, double newY, double newZ,
            @Nullable Float newYaw, @Nullable Float newPitch,
            int moveFlags,
            @Nullable UUID riderUUID
    ) {
        // The same Entry is fetched again in buildLocationPacket, so both methods read and write
        // one shared record per armor stand.
        Entry entry = getEntry(entity.ah());

        // Skips locations the entry does not accept
        if (!entry.shouldSet(newX, newY, newZ)) {
            return null;
        }

        // The last-set coordinates are stored before the server-update decision, so the next
        // shouldSet check compares against this call even when the server update below is skipped.
        entry.setLastXSet(newX);
        entry.setLastYSet(newY);
        entry.setLastZSet(newZ);
        entry.setFirstTimeSet(false);

        // Bit 0x02 of moveFlags bypasses the inherited reducedCalls throttling; moveFlags 0x0A,
        // for example, sets both this bit and the 0x08 teleport bit.
        boolean forceServerUpdate = isFlagPresent(moveFlags, 0x02);

        // Checks server hint about whether this event should be considered
        if (!reducedCalls || forceServerUpdate || entry.shouldUpdateServer(newX, newY, newZ)) {
            // The server coordinates are recorded here at once, while the entity itself is moved
            // inside the task handed to Run.sync.
            entry.setLastServerX(newX);
            entry.setLastServerY(newY);
            entry.setLastServerZ(newZ);
            entry.setFirstServerUpdate(false);

            // Applies the movement to the server-side entity
            Run.sync(() -> {
                entity.e(newX, newY, newZ);

                // Rotation is applied only when both values are present, which happens only
                // through the overloads that take yaw and pitch.
                if (newYaw != null && newPitch != null) {
                    entity.r(newYaw);
                    entity.s(newPitch);
                }
            });
        }

        if (sendPacket) {
            // Building the packet also overwrites the Entry's last-sent coordinates, so it must
            // happen once per move; a second build for the same move would encode deltas of zero.
            Packet<?> packet = buildLocationPacket(
                    entity,
                    newX, newY, newZ, newYaw, newPitch,
                    moveFlags
            );
            PlayerWrapperHandler wrapperHandler = InfiniteVehicles.getPlayerWrapperHandler();
            Set<ChannelPipeline> pipelines = new THashSet<>();

            // Sends movement packet to client(s)
            UUID worldUUID = entity.getBukkitEntity().getWorld().getUID();
            // Recipients are matched by world UUID, so players in other worlds never receive the
            // packet.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.getWorld().getUID().equals(worldUUID)) continue;
                if (!player.isOnline()) continue;

                ChannelPipeline pipeline = wrapperHandler.getWrapper(player).getPipeline();

                // The rider's copy bypasses packetService and goes straight into its pipeline; a
                // rider with a null pipeline gets nothing on this path.
                if (riderUUID != null && player.getUniqueId().equals(riderUUID)) {
                    if (pipeline != null) {
                        // Writes the client bound packet straight into the
                        // rider's pipeline
                        PacketWritingUtil.compressAndWriteToPipeline(packet, pipeline);
                    }
                }
                else {
                    // Sends the packet
                    packetService.sendPacket(player, packet, true);
                }

                // Every recipient with a non-null pipeline, rider or not, is added to the returned
                // set.
                if (pipeline != null) {
                    pipelines.add(pipeline);
                }
            }

            return pipelines;
        }
        else {
            // Without sendPacket the same packet reaches every player in the world, rider
            // included, through packetService, and no pipelines are reported.
            Packet<?> packet = buildLocationPacket(
                    entity,
                    newX, newY, newZ, newYaw, newPitch,
                    moveFlags
            );
            UUID worldUUID = entity.getBukkitEntity().getWorld().getUID();

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!player.getWorld().getUID().equals(worldUUID)) continue;
                if (!player.isOnline()) continue;

                packetService.sendPacket(player, packet, true);
            }

            return null;
        }
    }

    /**
     * Chooses a full teleport, a relative move with rotation, or a relative move, then records the
     * new coordinates as last sent, so each relative packet encodes the offset from the previous
     * packet rather than from the server entity.
     */
    private Packet<?> buildLocationPacket(
            @NotNull EntityArmorStand entity,
            double newX, double newY, double newZ, @Nullable Float newYaw, @Nullable Float newPitch,
            int moveFlags
    ) {
        Packet<?> packet;

        Entry entry = getEntry(entity.ah());

        // A teleport is sent when the Entry asks for one or bit 0x08 of moveFlags is set, and
        // entry.teleported() lets the Entry record that one went out.
        if (entry.shouldTeleport() || isFlagPresent(moveFlags, 0x08)) {
            entry.teleported();

            // The fields are written into a fresh buffer in the order the
            // PacketPlayOutEntityTeleport buffer constructor reads them: ah(), three absolute
            // doubles, two rotation bytes from the entity's dB() and dD() rather than newYaw and
            // newPitch, then aJ.
            PacketDataSerializer buffer =
                    new PacketDataSerializer(Unpooled.buffer());
            buffer.c(entity.ah());
            buffer.a(newX);
            buffer.a(newY);
            buffer.a(newZ);
            buffer.k(PacketUtil.serializeRotationAngle(entity.dB()));
            buffer.k(PacketUtil.serializeRotationAngle(entity.dD()));
            buffer.a(entity.aJ);

            packet = new PacketPlayOutEntityTeleport(buffer);
        }
        else if (newYaw != null && newPitch != null) {
            // Each delta is measured from the last sent position, and the cast to short keeps only
            // the low 16 bits of what serializeDeltaLocation returns.
            packet =
                    new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
                            entity.ah(),
                            (short)PacketUtil.serializeDeltaLocation(newX, entry.getLastXSent()),
                            (short)PacketUtil.serializeDeltaLocation(newY, entry.getLastYSent()),
                            (short)PacketUtil.serializeDeltaLocation(newZ, entry.getLastZSent()),
                            PacketUtil.serializeRotationAngle(newYaw),
                            PacketUtil.serializeRotationAngle(newPitch),
                            entity.aJ
                    );
        }
        else {
            packet =
                    new PacketPlayOutEntity.PacketPlayOutRelEntityMove(
                            entity.ah(),
                            (short)PacketUtil.serializeDeltaLocation(newX, entry.getLastXSent()),
                            (short)PacketUtil.serializeDeltaLocation(newY, entry.getLastYSent()),
                            (short)PacketUtil.serializeDeltaLocation(newZ, entry.getLastZSent()),
                            entity.aJ
                    );
        }

        // These are updated only after the packet exists, because the deltas above must read the
        // previous values.
        entry.setLastXSent(newX);
        entry.setLastYSent(newY);
        entry.setLastZSent(newZ);
        entry.setFirstTimeSent(false);

        return packet;
    }

    private EntityArmorStand getHandle(ArmorStand armorStand) {
        // The cast throws ClassCastException for any ArmorStand that is not a CraftArmorStand.
        return ((CraftArmorStand)armorStand).getHandle();
    }
}
