/*
 * Moves armor stands for players by sending position packets, and optionally moves the server-side
 * entity too. Each public method unwraps the Bukkit stand to its server entity and hands off to
 * process. process checks a per-entity Entry from getEntry to skip rejected positions, schedules
 * the server move through Run.sync, and sends one packet built by buildLocationPacket to online
 * players in the stand's world. buildLocationPacket picks a relative-move or teleport packet from
 * the Entry's last sent coordinates and then records the new ones, so each packet's delta depends
 * on the previous call.
 */
package implementation.v1_20_R3.locator;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.api.handler.PlayerWrapperHandler;
import jalrobex.pm2.cv.api.util.Run;
import jalrobex.pm2.cv.util.PacketUtil;

import gnu.trove.set.hash.THashSet;

import implementation.v1_20_R3.util.PacketWritingUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftArmorStand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArmorStandLocator extends jalrobex.pm2.cv.locator.ArmorStandLocator {

    @Override
    public void setLocation(@NotNull ArmorStand entity, double x, double y, double z, float yaw, float pitch, int teleportFlags) {
        EntityArmorStand nmsEntity = getHandle(entity);

        process(nmsEntity, false, x, y, z, yaw, pitch, teleportFlags, null);
    }

    @Override
    public void setLocation(@NotNull ArmorStand entity, double x, double y, double z, int teleportFlags) {
        EntityArmorStand nmsEntity = getHandle(entity);

        process(nmsEntity, false, x, y, z, null, null, teleportFlags, null);
    }

    /**
     * Same flow as setLocation, except that the rider named by riderUUID gets the packet written
     * straight to its own pipeline, and the pipelines reached are returned.
     */
    @Override
    @NotNull
    public Set<ChannelPipeline> writeLocation(@NotNull ArmorStand entity, double x, double y, double z, float yaw, float pitch, int teleportFlags, @Nullable UUID riderUUID) {
        EntityArmorStand nmsEntity = getHandle(entity);

        Set<ChannelPipeline> pipelines = process(nmsEntity, true, x, y, z, yaw, pitch, teleportFlags, riderUUID);
        // process returns null when the Entry rejects the position, so callers always get a set,
        // which is empty in that case.
        return pipelines == null ? new THashSet<>() : pipelines;
    }

    @Override
    @NotNull
    public Set<ChannelPipeline> writeLocation(@NotNull ArmorStand entity, double x, double y, double z, int teleportFlags, @Nullable UUID riderUUID) {
        EntityArmorStand nmsEntity = getHandle(entity);

        Set<ChannelPipeline> pipelines = process(nmsEntity, true, x, y, z, null, null, teleportFlags, riderUUID);
        return pipelines == null ? new THashSet<>() : pipelines;
    }

    /**
     * Stores the requested position, updates the server entity when needed, then sends a position
     * packet. When write is true it returns the pipelines it reached; otherwise it returns null.
     */
    @Nullable
    private Set<ChannelPipeline> process(EntityArmorStand entity, boolean write, double x, double y, double z,
                                         @Nullable Float yaw, @Nullable Float pitch, int teleportFlags, @Nullable UUID playerUUID) {
        // The Entry is keyed by aj() and shared with buildLocationPacket, which reads and updates
        // the same record.
        Entry info = getEntry(entity.aj());
        // A position the Entry rejects causes no server move and no packet.
        if (!info.shouldSet(x, y, z))
            return null;

        // Recorded before anything is sent, so the next shouldSet check compares against this
        // position.
        info.setLastXSet(x);
        info.setLastYSet(y);
        info.setLastZSet(z);
        info.setFirstTimeSet(false);

        // Teleport flag 2 bypasses the reducedCalls throttle, so the server entity moves even when
        // shouldUpdateServer would decline.
        boolean forceServerUpdate = isFlagPresent(teleportFlags, 2);
        if (!reducedCalls || forceServerUpdate || info.shouldUpdateServer(x, y, z)) {
            info.setLastServerX(x);
            info.setLastServerY(y);
            info.setLastServerZ(z);
            info.setFirstServerUpdate(false);

            // The last-server values are stored at once, but the entity itself moves only when the
            // Run.sync task runs.
            Run.sync(() -> {
                entity.a_(x, y, z);

                // Rotation is applied only when both yaw and pitch are given; the position-only
                // overloads pass null for both.
                if (yaw != null && pitch != null) {
                    entity.r(yaw);
                    entity.s(pitch);
                }
            });
        }

        if (write) {
            // One packet is built per call and shared by every recipient; building it also
            // advances the Entry's last-sent position.
            Packet<?> positionPacket = buildLocationPacket(entity, x, y, z, yaw, pitch, teleportFlags);

            PlayerWrapperHandler playerWrapperHandler = InfiniteVehicles.getPlayerWrapperHandler();
            Set<ChannelPipeline> pipelines = new THashSet<>();

            UUID worldUUID = entity.getBukkitEntity().getWorld().getUID();
            for (Player loopPlayer : Bukkit.getOnlinePlayers()) {
                // Players in other worlds are skipped, matched by world UID.
                if (!loopPlayer.getWorld().getUID().equals(worldUUID) || !loopPlayer.isOnline())
                    continue;

                ChannelPipeline pipeline = playerWrapperHandler.getWrapper(loopPlayer).getPipeline();
                // The rider's packet skips packetService and goes through PacketWritingUtil onto
                // its pipeline, and it is not sent when that pipeline is null; every other player
                // gets it through packetService.
                if (playerUUID != null && loopPlayer.getUniqueId().equals(playerUUID)) {
                    if (pipeline != null)
                        PacketWritingUtil.compressAndWriteToPipeline(positionPacket, pipeline);
                } else
                    packetService.sendPacket(loopPlayer, positionPacket, true);

                // Every non-null pipeline reached is collected, the rider's included.
                if (pipeline != null)
                    pipelines.add(pipeline);
            }
            return pipelines;
        } else {
            Packet<?> positionPacket = buildLocationPacket(entity, x, y, z, yaw, pitch, teleportFlags);

            UUID worldUUID = entity.getBukkitEntity().getWorld().getUID();
            for (Player loopPlayer : Bukkit.getOnlinePlayers()) {
                if (!loopPlayer.getWorld().getUID().equals(worldUUID) || !loopPlayer.isOnline())
                    continue;

                packetService.sendPacket(loopPlayer, positionPacket, true);
            }

            return null;
        }
    }

    private Packet<?> buildLocationPacket(@NotNull EntityArmorStand entity, double x, double y, double z,
                                                 @Nullable Float yaw, @Nullable Float pitch, int teleportFlags) {
        Packet<?> packet;
        Entry info = getEntry(entity.aj());

        // A relative move is used unless the Entry asks for a teleport or flag 8 is set; its
        // deltas are measured from the last sent coordinates, not from the server entity.
        if (!info.shouldTeleport() && !isFlagPresent(teleportFlags, 8)) {
            if (yaw != null && pitch != null) {
                packet = new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
                        entity.aj(),
                        (short) PacketUtil.serializeDeltaLocation(x, info.getLastXSent()),
                        (short) PacketUtil.serializeDeltaLocation(y, info.getLastYSent()),
                        (short) PacketUtil.serializeDeltaLocation(z, info.getLastZSent()),
                        PacketUtil.serializeRotationAngle(yaw), PacketUtil.serializeRotationAngle(pitch), entity.aJ
                );
            } else {
                packet = new PacketPlayOutEntity.PacketPlayOutRelEntityMove(
                        entity.aj(),
                        (short) PacketUtil.serializeDeltaLocation(x, info.getLastXSent()),
                        (short) PacketUtil.serializeDeltaLocation(y, info.getLastYSent()),
                        (short) PacketUtil.serializeDeltaLocation(z, info.getLastZSent()), entity.aJ
                );
            }
        } else {
            info.teleported();

            // Fields must be written in the order in which the PacketPlayOutEntityTeleport
            // constructor reads the buffer; any other order corrupts the packet.
            PacketDataSerializer dataSerializer = new PacketDataSerializer(Unpooled.buffer());
            dataSerializer.c(entity.aj());
            dataSerializer.a(x);
            dataSerializer.a(y);
            dataSerializer.a(z);
            // The teleport packet takes its rotation from dC() and dE() on the entity, not from
            // the yaw and pitch arguments.
            dataSerializer.k(PacketUtil.serializeRotationAngle(entity.dC()));
            dataSerializer.k(PacketUtil.serializeRotationAngle(entity.dE()));
            dataSerializer.a(entity.aJ);

            packet = new PacketPlayOutEntityTeleport(dataSerializer);
        }

        // Stored for both packet kinds, so the next relative delta is measured from this position.
        info.setLastXSent(x);
        info.setLastYSent(y);
        info.setLastZSent(z);
        info.setFirstTimeSent(false);

        return packet;
    }

    /**
     * The cast throws ClassCastException for an ArmorStand that is not a CraftArmorStand.
     */
    private EntityArmorStand getHandle(ArmorStand entity) {
        return ((CraftArmorStand)entity).getHandle();
    }

}
