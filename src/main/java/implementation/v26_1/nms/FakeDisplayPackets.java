/*
 * Shared pieces for the packet-only displays: an atomic counter for fake entity ids, a lookup from
 * viewer UUID to connection, and builders for the add-entity packet and the transform and
 * interpolation metadata. The data slots are fixed protocol indices, not read from the entity
 * classes, so a client whose slot layout differs gets values in the wrong slots. Both display
 * managers call these in the same order: connection, id, add-entity, then metadata.
 */
package implementation.v26_1.nms;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.MatrixUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * What the packet-only displays share: fake entity ids, the viewer's connection, and the display
 * data slots, by their protocol index.
 */
final class FakeDisplayPackets {

    // Display
    static final EntityDataAccessor<Integer> INTERPOLATION_DELAY = new EntityDataAccessor<>(8, EntityDataSerializers.INT);
    /**
     * Index 10 is skipped and 15 to 16 lie between SCALE's neighbours and VIEW_RANGE; those slots
     * are never written, so the client keeps its defaults for them.
     */
    static final EntityDataAccessor<Integer> INTERPOLATION_DURATION = new EntityDataAccessor<>(9, EntityDataSerializers.INT);
    static final EntityDataAccessor<Vector3f> TRANSLATION = new EntityDataAccessor<>(11, EntityDataSerializers.VECTOR3);
    static final EntityDataAccessor<Vector3f> SCALE = new EntityDataAccessor<>(12, EntityDataSerializers.VECTOR3);
    static final EntityDataAccessor<Quaternionf> LEFT_ROTATION = new EntityDataAccessor<>(13, EntityDataSerializers.QUATERNION);
    static final EntityDataAccessor<Quaternionf> RIGHT_ROTATION = new EntityDataAccessor<>(14, EntityDataSerializers.QUATERNION);
    static final EntityDataAccessor<Float> VIEW_RANGE = new EntityDataAccessor<>(17, EntityDataSerializers.FLOAT);
    // TextDisplay
    static final EntityDataAccessor<Component> TEXT = new EntityDataAccessor<>(23, EntityDataSerializers.COMPONENT);
    /**
     * TEXT above and BLOCK_STATE below share index 23. This only works because each fake entity is
     * spawned as exactly one display type.
     */
    static final EntityDataAccessor<Integer> LINE_WIDTH = new EntityDataAccessor<>(24, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> BACKGROUND_COLOR = new EntityDataAccessor<>(25, EntityDataSerializers.INT);
    static final EntityDataAccessor<Byte> TEXT_OPACITY = new EntityDataAccessor<>(26, EntityDataSerializers.BYTE);
    // BlockDisplay
    static final EntityDataAccessor<BlockData> BLOCK_STATE = new EntityDataAccessor<>(23, EntityDataSerializers.BLOCK_STATE);

    /** Fake ids count up from far above the server's own entity ids, so the two never meet. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1_000_000_000);

    private FakeDisplayPackets() {}

    static int nextEntityId() {
        // getAndIncrement hands distinct ids even to concurrent callers: the first is
        // 1,000,000,000, the next 1,000,000,001.
        return NEXT_ID.getAndIncrement();
    }

    /** The viewer's connection, or null when the viewer is null, unknown or offline. */
    static ServerGamePacketListenerImpl connection(UUID viewer) {
        // A null viewer short-circuits before the Bukkit lookup.
        Player player = viewer == null ? null : Bukkit.getPlayer(viewer);
        // A Player object can outlive its session, so isOnline is checked as well as non-null.
        if (player == null || !player.isOnline()) return null;
        return ((CraftPlayer) player).getHandle().connection;
    }

    /** The entity faces no way of its own: the transform carries all of its rotation. */
    static ClientboundAddEntityPacket addEntity(int id, EntityType<?> type, Location at) {
        // A fresh random UUID on every call keeps two fakes with the same position from ever
        // sharing one.
        return new ClientboundAddEntityPacket(id, UUID.randomUUID(), at.getX(), at.getY(), at.getZ(), 0f, 0f, type, 0,
                Vec3.ZERO, 0d);
    }

    /** The matrix as MatrixUtil splits it for a display: any shear is lost. */
    static void addTransform(List<SynchedEntityData.DataValue<?>> values, Matrix4f matrix) {
        // The matrix is reduced to translation, scale and two rotations; those four values are all
        // the client receives.
        Transformation t = MatrixUtil.decomposeMatrix(matrix);
        // The four slots are always added together, so a transform update replaces the whole
        // transform and never a part of it.
        values.add(SynchedEntityData.DataValue.create(TRANSLATION, t.getTranslation()));
        values.add(SynchedEntityData.DataValue.create(SCALE, t.getScale()));
        values.add(SynchedEntityData.DataValue.create(LEFT_ROTATION, t.getLeftRotation()));
        values.add(SynchedEntityData.DataValue.create(RIGHT_ROTATION, t.getRightRotation()));
    }

    /**
     * The delay and the duration tell the client when, and over how long, to blend towards the
     * transform sent in the same packet.
     */
    static void addInterpolation(List<SynchedEntityData.DataValue<?>> values, int duration, int delay) {
        values.add(SynchedEntityData.DataValue.create(INTERPOLATION_DELAY, delay));
        values.add(SynchedEntityData.DataValue.create(INTERPOLATION_DURATION, duration));
    }

    /** A new transform for one entity, interpolated over the duration after the delay. */
    static ClientboundSetEntityDataPacket transformUpdate(int id, Matrix4f matrix, int duration, int delay) {
        // The capacity of 6 is the two interpolation slots plus the four transform slots.
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(6);
        // Interpolation goes into the same packet as the transform, so the client uses these
        // timings for this very change.
        addInterpolation(values, duration, delay);
        addTransform(values, matrix);
        return new ClientboundSetEntityDataPacket(id, values);
    }
}
