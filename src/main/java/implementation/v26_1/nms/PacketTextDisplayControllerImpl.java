/*
 * Spawns, moves and removes TextDisplays that exist only in one viewer's client. Each piece gets
 * its own fake id and one add-entity packet plus one metadata packet. The returned handle records
 * the ids and packet counts, and later updates and destroy go through it. Every method resolves
 * the viewer's connection first; without one, it sends nothing and reports zero counts.
 */
package implementation.v26_1.nms;

import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayTransform;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayUpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import org.bukkit.Location;
import org.joml.Matrix4f;

/**
 * Packet-only TextDisplays: each is a fake entity id known only to its viewer's client. A viewer
 * that is null, unknown or offline gets nothing and an empty handle back.
 */
final class PacketTextDisplayControllerImpl implements PacketTextDisplayController {

    /**
     * A fixed one-piece sample whose transform only lifts it 1 block above the anchor.
     */
    private static final PacketTextDisplayPiece PROOF = new PacketTextDisplayPiece(
            new Matrix4f().translation(0f, 1f, 0f), Component.text("packettd proof"), 0x40000000, (byte) -1,
            200, 1.0f, 0, 0);

    @Override
    public PacketTextDisplayHandle spawn(UUID viewer, Location anchor, List<PacketTextDisplayPiece> pieces) {
        ServerGamePacketListenerImpl connection = FakeDisplayPackets.connection(viewer);
        // With no connection, the handle has no ids and all counts are 0, so a later destroy on it
        // sends nothing.
        if (connection == null) return new PacketTextDisplayHandle(List.of(), 0, 0, 0);
        List<Integer> ids = new ArrayList<>(pieces.size());
        for (PacketTextDisplayPiece piece : pieces) {
            int id = FakeDisplayPackets.nextEntityId();
            // Every piece spawns at the same anchor; where it sits relative to the others comes
            // only from its transform.
            connection.send(FakeDisplayPackets.addEntity(id, EntityType.TEXT_DISPLAY, anchor));
            // The capacity of 11 is 2 interpolation, 4 transform and 5 text slots.
            List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(11);
            FakeDisplayPackets.addInterpolation(values, piece.interpolationDuration(), piece.interpolationDelay());
            FakeDisplayPackets.addTransform(values, piece.transform());
            values.add(SynchedEntityData.DataValue.create(FakeDisplayPackets.VIEW_RANGE, piece.viewRange()));
            values.add(SynchedEntityData.DataValue.create(FakeDisplayPackets.TEXT, piece.text()));
            values.add(SynchedEntityData.DataValue.create(FakeDisplayPackets.LINE_WIDTH, piece.lineWidth()));
            values.add(SynchedEntityData.DataValue.create(FakeDisplayPackets.BACKGROUND_COLOR, piece.backgroundColor()));
            values.add(SynchedEntityData.DataValue.create(FakeDisplayPackets.TEXT_OPACITY, piece.textOpacity()));
            // Each piece's metadata follows its own add-entity packet, so the client always knows
            // the entity before its data arrives.
            connection.send(new ClientboundSetEntityDataPacket(id, values));
            ids.add(id);
        }
        // The spawn and metadata counts both equal the piece count: 3 pieces give (ids, 3, 3, 0),
        // and an empty piece list gives (empty, 0, 0, 0).
        return new PacketTextDisplayHandle(ids, ids.size(), ids.size(), 0);
    }

    @Override
    public PacketTextDisplayHandle spawnProof(UUID viewer, Location anchor) {
        // Goes through the normal spawn path, so it also reports failure as an empty handle.
        return spawn(viewer, anchor, List.of(PROOF));
    }

    @Override
    public PacketTextDisplayUpdateResult updateTransforms(UUID viewer, List<PacketTextDisplayTransform> transforms) {
        ServerGamePacketListenerImpl connection = FakeDisplayPackets.connection(viewer);
        // Both values are 0 when nothing was sent, either for lack of a connection or of
        // transforms.
        if (connection == null || transforms.isEmpty()) return new PacketTextDisplayUpdateResult(0, 0);
        List<Packet<? super ClientGamePacketListener>> updates = new ArrayList<>(transforms.size());
        for (PacketTextDisplayTransform t : transforms) {
            // Each entry keeps its own duration and delay, unlike the block display update, which
            // shares one duration for all.
            updates.add(FakeDisplayPackets.transformUpdate(t.entityId(), t.transform(), t.interpolationDuration(),
                    t.interpolationDelay()));
        }
        connection.send(new ClientboundBundlePacket(updates));
        // The 1 counts the single bundle packet and the second value the updates inside it: 4
        // transforms give (1, 4).
        return new PacketTextDisplayUpdateResult(1, updates.size());
    }

    @Override
    public PacketTextDisplayHandle destroy(UUID viewer, PacketTextDisplayHandle handle) {
        ServerGamePacketListenerImpl connection = FakeDisplayPackets.connection(viewer);
        int destroyPackets = 0;
        // Pieces of 0, as on a handle from a failed spawn, or no connection, means no packet is
        // sent.
        if (connection != null && handle.pieces() > 0) {
            // One remove packet covers every id in the handle.
            connection.send(new ClientboundRemoveEntitiesPacket(
                    handle.entityIds().stream().mapToInt(Integer::intValue).toArray()));
            destroyPackets = 1;
        }
        // The ids and spawn counts are copied into a new handle, and only the destroy count is
        // set, to 1 or 0.
        return new PacketTextDisplayHandle(handle.entityIds(), handle.spawnPackets(), handle.metadataPackets(),
                destroyPackets);
    }
}
