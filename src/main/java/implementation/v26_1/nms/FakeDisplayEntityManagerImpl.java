/*
 * Spawns, moves and removes BlockDisplays that exist only in one viewer's client, built from the
 * shared helpers in FakeDisplayPackets. A spawn sends an add-entity packet followed by one
 * metadata packet, and returns the fake id the caller needs for later updates and removal. Every
 * method first resolves the viewer's connection and does nothing when there is none.
 */
package implementation.v26_1.nms;

import jalrobex.pm2.cv.models.api.nms.FakeDisplayEntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.joml.Matrix4f;

/**
 * Packet-only BlockDisplays, sent like the packet-only TextDisplays.
 */
final class FakeDisplayEntityManagerImpl implements FakeDisplayEntityManager {

    @Override
    public int spawnBlockDisplay(UUID viewer, Location location, BlockData block, Matrix4f transform) {
        ServerGamePacketListenerImpl connection = FakeDisplayPackets.connection(viewer);
        // -1 tells the caller that nothing was spawned; real fake ids start at 1,000,000,000, so
        // -1 can never be mistaken for one.
        if (connection == null) return -1;
        int id = FakeDisplayPackets.nextEntityId();
        connection.send(FakeDisplayPackets.addEntity(id, EntityType.BLOCK_DISPLAY, location));
        // The capacity of 5 is the four transform slots plus the block state. No interpolation
        // values are sent, so the block appears at its transform at once.
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>(5);
        FakeDisplayPackets.addTransform(values, transform);
        values.add(SynchedEntityData.DataValue.create(FakeDisplayPackets.BLOCK_STATE, block));
        // The metadata must follow the add-entity packet, because the client can only apply data
        // to an entity it already knows.
        connection.send(new ClientboundSetEntityDataPacket(id, values));
        return id;
    }

    @Override
    public void updateTransforms(UUID viewer, Map<Integer, Matrix4f> transforms, int interpolationDuration) {
        ServerGamePacketListenerImpl connection = FakeDisplayPackets.connection(viewer);
        // An empty map returns early, so no empty bundle is ever sent.
        if (connection == null || transforms.isEmpty()) return;
        List<Packet<? super ClientGamePacketListener>> updates = new ArrayList<>(transforms.size());
        // Every entity gets the same duration with a delay of 0, so all of them start moving at
        // once. Ids that were never spawned for this viewer are still sent.
        transforms.forEach((id, matrix) ->
                updates.add(FakeDisplayPackets.transformUpdate(id, matrix, interpolationDuration, 0)));
        // Bundling the updates lets the client handle them together, so the parts of one model
        // don't drift apart for a frame.
        connection.send(new ClientboundBundlePacket(updates));
    }

    @Override
    public void destroy(UUID viewer, List<Integer> entityIds) {
        ServerGamePacketListenerImpl connection = FakeDisplayPackets.connection(viewer);
        if (connection == null || entityIds.isEmpty()) return;
        // A single remove packet carries every id: for example, [1000000003, 1000000004] becomes
        // one int array of length 2.
        connection.send(new ClientboundRemoveEntitiesPacket(entityIds.stream().mapToInt(Integer::intValue).toArray()));
    }
}
