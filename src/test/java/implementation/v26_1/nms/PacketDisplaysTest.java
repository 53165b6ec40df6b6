/*
 * Checks the packet-only display path against packets captured on a joined player's connection. It
 * covers three parts: the text-display controller spawning a rendered model's pieces, an animator
 * streaming bundled transform updates each tick, and the fake block-display manager. Each test
 * starts a TestServer in a temporary folder, joins a player and reads that player's sent-packet
 * list directly, so assertions index packets by their position in send order. The static helpers
 * value and transform decode a metadata packet back into field values and the client-side
 * transform matrix. The tests compare these with the pieces or matrices they passed in. The last
 * test shows that offline, unknown and null viewers are sent nothing and raise no exception.
 */
package implementation.v26_1.nms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.model.rpc.render.nopack.NoPackRenderProfile;
import jalrobex.pm2.cv.models.api.nms.FakeDisplayEntityManager;
import jalrobex.pm2.cv.models.api.nms.NMSHandler;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayTransform;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayUpdateResult;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.Sample;
import jalrobex.pm2.cv.models.core.model.nrcp.render.DefaultNoPackTextDisplayRenderCore;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackRenderRequest;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackRenderResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacketDisplaysTest {

    /**
     * JUnit gives each test a new empty temporary directory, which TestServer uses as the server
     * folder.
     */
    @TempDir
    Path dir;

    @Test
    void viewerReceivesTheModelsPiecesItsAnimationFramesAndTheRemoval() throws Exception {
        // try-with-resources calls TestServer.close, so the server shuts down even when an
        // assertion fails.
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            ModelBlueprint bp = ModelAPI.getBlueprint("pinata");
            Location anchor = new Location(ts.world, 10.5, 65, -3.5);
            // Renders the pinata blueprint with the baseline packet profile; the resulting pieces
            // are both the input to spawn and the expected values checked against the packets.
            NoPackRenderResult.Payload payload = new DefaultNoPackTextDisplayRenderCore()
                    .render(NoPackRenderRequest.of(bp, anchor, NoPackRenderProfile.packetTdBaseline(5, 1))).getPayload();
            List<PacketTextDisplayPiece> pieces = payload.getPieces();
            int n = pieces.size();
            PacketTextDisplayController controller = ModelAPI.getNMSHandler().getPacketTextDisplayController();
            // This list keeps growing as packets are sent; later reads such as sent.size() and
            // sent.get(2 * i) rely on that.
            List<Packet<?>> sent = alice.getHandle().connection.getSentPackets();

            PacketTextDisplayHandle handle = controller.spawn(alice.getUniqueId(), anchor, pieces);
            // Each piece costs one spawn and one metadata packet and no destroy packet, so with n
            // = 10 the handle reports 10, 10, 10, 0.
            assertEquals(List.of(n, n, n, 0),
                    List.of(handle.pieces(), handle.spawnPackets(), handle.metadataPackets(), handle.destroyPackets()));
            // Every piece must get its own entity id; a duplicate would shrink the set below n.
            assertEquals(n, new HashSet<>(handle.entityIds()).size());
            // Spawning is not bundled: exactly two packets per piece reach the connection.
            assertEquals(2 * n, sent.size());
            // Packets alternate per piece, add at index 2i and metadata at 2i + 1, so piece 3 sits
            // at indexes 6 and 7, in the same order as entityIds and pieces.
            for (int i = 0; i < n; i++) {
                int id = handle.entityIds().get(i);
                ClientboundAddEntityPacket add = assertInstanceOf(ClientboundAddEntityPacket.class, sent.get(2 * i));
                assertEquals(id, add.getId());
                assertSame(EntityType.TEXT_DISPLAY, add.getType());
                // Every piece spawns at the anchor itself; its offset lives only in the display
                // transform checked below.
                assertEquals(List.of(anchor.getX(), anchor.getY(), anchor.getZ()), List.of(add.getX(), add.getY(), add.getZ()));
                ClientboundSetEntityDataPacket data = assertInstanceOf(ClientboundSetEntityDataPacket.class, sent.get(2 * i + 1));
                PacketTextDisplayPiece piece = pieces.get(i);
                assertEquals(id, data.id());
                // A 1e-4 tolerance is used because the matrix is rebuilt from separately encoded
                // translation, rotations and scale.
                assertTrue(transform(data).equals(piece.transform(), 1e-4f), "piece " + i);
                assertEquals(piece.text(), value(data, FakeDisplayPackets.TEXT));
                assertEquals(piece.backgroundColor(), value(data, FakeDisplayPackets.BACKGROUND_COLOR));
                assertEquals(piece.textOpacity(), value(data, FakeDisplayPackets.TEXT_OPACITY));
                assertEquals(piece.lineWidth(), value(data, FakeDisplayPackets.LINE_WIDTH));
                assertEquals(piece.viewRange(), value(data, FakeDisplayPackets.VIEW_RANGE));
                assertEquals(piece.interpolationDuration(), value(data, FakeDisplayPackets.INTERPOLATION_DURATION));
                assertEquals(piece.interpolationDelay(), value(data, FakeDisplayPackets.INTERPOLATION_DELAY));
            }

            // The idle animation moves the bones it keys; each frame updates their pieces in one batch.
            BlockbenchModel bb = bp.getBlockbenchModel();
            BlockbenchModel.Animation idle = bb.getAnimations().get("idle");
            Set<String> animatedBones = new HashSet<>();
            idle.getAnimators().values().forEach(a -> animatedBones.add(a.getName()));
            Set<Integer> animatedIds = new HashSet<>();
            for (int i = 0; i < n; i++) {
                // A piece counts as animated when its full-pose piece belongs to a bone the idle
                // animation keys; full-pose pieces share indexes with handle.entityIds.
                if (animatedBones.contains(payload.getFullPosePieces().get(i).boneName())) animatedIds.add(handle.entityIds().get(i));
            }
            // Idle must move some pieces but not all, otherwise the per-frame key check below
            // could not tell animated pieces from static ones.
            assertFalse(animatedIds.isEmpty());
            assertTrue(animatedIds.size() < n);
            // The animator gets the already spawned handle under alice's id, so its updates go
            // through the controller to those same entities.
            PacketTextDisplayAnimator animator = new PacketTextDisplayAnimator(UUID.randomUUID(), "pinata", bb, idle,
                    anchor, anchor.getYaw(), FaceGeometry.rootOrigin(bb), payload.getFullPosePieces(),
                    new ConcurrentHashMap<>(Map.of(alice.getUniqueId(), handle)), controller);
            animator.start();
            // Each pass sleeps 120 ms, then ticks the server by the animator's interval; the test
            // expects one bundle per pass, four in all.
            for (int frame = 0; frame < 4; frame++) {
                Thread.sleep(120);
                ts.server.tick(PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL);
            }
            animator.cancel();
            List<Map<Integer, Matrix4f>> frames = new ArrayList<>();
            // Everything after the 2n spawn packets must be animation output: one bundle of
            // metadata packets per frame.
            for (Packet<?> packet : sent.subList(2 * n, sent.size())) {
                Map<Integer, Matrix4f> frame = new LinkedHashMap<>();
                for (Packet<?> update : assertInstanceOf(ClientboundBundlePacket.class, packet).subPackets()) {
                    ClientboundSetEntityDataPacket data = (ClientboundSetEntityDataPacket) update;
                    // Each update carries the interpolation length that autoInterpolationTicks
                    // derives from the tick interval, so the client blends between frames.
                    assertEquals(PacketTextDisplayAnimator.autoInterpolationTicks(PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL),
                            value(data, FakeDisplayPackets.INTERPOLATION_DURATION));
                    frame.put(data.id(), transform(data));
                }
                // A frame holds exactly the animated entities: static pieces are not resent and no
                // animated piece is skipped.
                assertEquals(animatedIds, frame.keySet());
                frames.add(frame);
            }
            assertEquals(4, frames.size());
            // The first and fourth frames must differ, which shows the pose advances over time.
            assertNotEquals(frames.get(0), frames.get(3));

            // A hold animation whose last keyframe is the rest pose sends the pieces that move with
            // the body back to rest.
            JsonObject json = Sample.json();
            // Adds a 0.2 s hold animation for the body bone that rotates from z 8 back to 0, so
            // its final frame should match the rest pose.
            json.getAsJsonArray("animations").add(JsonParser.parseString("{\"name\":\"settle\",\"loop\":\"hold\","
                    + "\"length\":0.2,\"animators\":{\"a114e05a-8d18-5968-b32b-3abdbac8b568\":{\"name\":\"body\","
                    + "\"keyframes\":[{\"channel\":\"rotation\",\"time\":0,\"data_points\":[{\"x\":0,\"y\":0,\"z\":8}]},"
                    + "{\"channel\":\"rotation\",\"time\":0.2,\"data_points\":[{\"x\":0,\"y\":0,\"z\":0}]}]}}}"));
            // The edited JSON is parsed again, so the added animation goes through the same parser
            // as the sample.
            BlockbenchModel held = BlockbenchModel.parse(new StringReader(json.toString()));
            PacketTextDisplayAnimator settle = new PacketTextDisplayAnimator(UUID.randomUUID(), "pinata", held,
                    held.getAnimations().get("settle"), anchor, anchor.getYaw(), FaceGeometry.rootOrigin(held),
                    payload.getFullPosePieces(), new ConcurrentHashMap<>(Map.of(alice.getUniqueId(), handle)), controller);
            // Records the packet count so the check below can show that settle sent at least one
            // frame.
            int beforeSettle = sent.size();
            settle.start();
            for (int frame = 0; frame < 3; frame++) {
                Thread.sleep(120);
                ts.server.tick(PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL);
            }
            settle.cancel();
            assertTrue(sent.size() > beforeSettle);
            // Only the last bundle is checked; each piece in it is matched to its full-pose piece
            // by the index of its entity id and must be back at its base transform.
            for (Packet<?> update : assertInstanceOf(ClientboundBundlePacket.class, sent.get(sent.size() - 1)).subPackets()) {
                ClientboundSetEntityDataPacket data = (ClientboundSetEntityDataPacket) update;
                PacketTextDisplayAnimator.Piece piece = payload.getFullPosePieces().get(handle.entityIds().indexOf(data.id()));
                assertTrue(transform(data).equals(piece.baseTransform(), 1e-4f));
            }

            // destroy reports all n pieces but removes them with a single packet.
            PacketTextDisplayHandle destroyed = controller.destroy(alice.getUniqueId(), handle);
            assertEquals(List.of(n, 1), List.of(destroyed.pieces(), destroyed.destroyPackets()));
            ClientboundRemoveEntitiesPacket remove = assertInstanceOf(ClientboundRemoveEntitiesPacket.class, sent.get(sent.size() - 1));
            // The remove packet lists the ids in the order they were spawned.
            assertEquals(handle.entityIds(), remove.getEntityIds());
        }
    }

    @Test
    void fakeBlockDisplaysAreSentMovedInOneBatchAndRemoved() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            List<Packet<?>> sent = alice.getHandle().connection.getSentPackets();
            FakeDisplayEntityManager manager = ModelAPI.getNMSHandler().getFakeDisplayEntityManager();
            Location at = new Location(ts.world, 1, 70, 2);
            BlockData stone = Material.STONE.createBlockData();
            // Rotation combined with a non-uniform scale, so the matrix check below passes only if
            // scale and rotations are encoded and rebuilt in the right order.
            Matrix4f first = new Matrix4f().translation(0.5f, 1, 0).rotateY(0.7f).scale(0.5f, 1, 0.25f);
            Matrix4f moved = new Matrix4f().translation(0, 2, 1).rotateX(-0.3f).scale(2);

            // Spawning one block display sends its add packet at index 0 and its metadata at index
            // 1.
            int id = manager.spawnBlockDisplay(alice.getUniqueId(), at, stone, first);
            ClientboundAddEntityPacket add = assertInstanceOf(ClientboundAddEntityPacket.class, sent.get(0));
            // The add packet carries the location unchanged, giving 1.0, 70.0, 2.0.
            assertEquals(List.of(id, 1.0, 70.0, 2.0), List.of(add.getId(), add.getX(), add.getY(), add.getZ()));
            assertSame(EntityType.BLOCK_DISPLAY, add.getType());
            ClientboundSetEntityDataPacket data = assertInstanceOf(ClientboundSetEntityDataPacket.class, sent.get(1));
            assertEquals(id, data.id());
            // The block state slot holds the very BlockData object that was passed in.
            assertSame(stone, value(data, FakeDisplayPackets.BLOCK_STATE));
            assertTrue(transform(data).equals(first, 1e-5f));

            // A second display brings the count to four packets, so the batched update must be the
            // fifth, at index 4.
            int other = manager.spawnBlockDisplay(alice.getUniqueId(), at, stone, first);
            // Both displays are updated with interpolation 3; other is given its unchanged
            // transform yet still appears in the batch.
            manager.updateTransforms(alice.getUniqueId(), Map.of(id, moved, other, first), 3);
            assertEquals(5, sent.size());
            Map<Integer, Matrix4f> batch = new LinkedHashMap<>();
            for (Packet<?> update : assertInstanceOf(ClientboundBundlePacket.class, sent.get(4)).subPackets()) {
                ClientboundSetEntityDataPacket u = (ClientboundSetEntityDataPacket) update;
                // Every update in the batch uses duration 3 and delay 0.
                assertEquals(List.of(3, 0), List.of(value(u, FakeDisplayPackets.INTERPOLATION_DURATION),
                        value(u, FakeDisplayPackets.INTERPOLATION_DELAY)));
                batch.put(u.id(), transform(u));
            }
            assertEquals(Set.of(id, other), batch.keySet());
            assertTrue(batch.get(id).equals(moved, 1e-5f));

            // Destroying both sends one remove packet, at index 5, listing the ids in the order
            // given.
            manager.destroy(alice.getUniqueId(), List.of(id, other));
            assertEquals(List.of(id, other), ((ClientboundRemoveEntitiesPacket) sent.get(5)).getEntityIds());
        }
    }

    @Test
    void offlineUnknownAndNullViewersAreSentNothing() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            NMSHandler nms = ModelAPI.getNMSHandler();
            PacketTextDisplayController controller = nms.getPacketTextDisplayController();
            Location anchor = new Location(ts.world, 0, 65, 0);
            CraftPlayer carol = ts.join("carol");
            // A proof spawn to an online player gives one piece, one spawn and one metadata
            // packet; these are the two packets counted at the end.
            PacketTextDisplayHandle proof = controller.spawnProof(carol.getUniqueId(), anchor);
            assertEquals(List.of(1, 1, 1), List.of(proof.pieces(), proof.spawnPackets(), proof.metadataPackets()));
            // Once carol has quit, her id must behave like any unknown viewer.
            ts.server.quit(carol);

            // Arrays.asList is used because List.of rejects a null element.
            for (UUID viewer : Arrays.asList(carol.getUniqueId(), UUID.randomUUID(), null)) {
                PacketTextDisplayHandle handle = controller.spawnProof(viewer, anchor);
                assertEquals(List.of(0, 0, 0), List.of(handle.pieces(), handle.spawnPackets(), handle.metadataPackets()));
                // Update, destroy and block spawn must each do nothing, reporting zero counts and
                // -1 as the block display id.
                assertEquals(new PacketTextDisplayUpdateResult(0, 0), controller.updateTransforms(viewer,
                        List.of(new PacketTextDisplayTransform(proof.entityIds().get(0), new Matrix4f(), 2, 0))));
                assertEquals(0, controller.destroy(viewer, proof).destroyPackets());
                assertEquals(-1, nms.getFakeDisplayEntityManager().spawnBlockDisplay(viewer, anchor,
                        Material.STONE.createBlockData(), new Matrix4f()));
                // The manager's destroy returns nothing, so only the final packet count shows that
                // nothing was sent.
                nms.getFakeDisplayEntityManager().destroy(viewer, List.of(proof.entityIds().get(0)));
            }
            // Only the two proof packets sent before carol quit; the offline, unknown and null
            // calls added none.
            assertEquals(2, carol.getHandle().connection.getSentPackets().size());
        }
    }

    /**
     * Returns the value of the first packed item whose id matches the accessor's slot, or null
     * when the packet omits that slot.
     */
    static Object value(ClientboundSetEntityDataPacket packet, EntityDataAccessor<?> slot) {
        for (SynchedEntityData.DataValue<?> v : packet.packedItems()) {
            if (v.id() == slot.id()) return v.value();
        }
        return null;
    }

    /** The display's transform as the client builds it: translation, left rotation, scale, right rotation. */
    static Matrix4f transform(ClientboundSetEntityDataPacket packet) {
        // JOML post-multiplies, so the result is T * L * S * R: a point gets the right rotation
        // first, then scale, left rotation and translation.
        return new Matrix4f()
                .translation((Vector3f) value(packet, FakeDisplayPackets.TRANSLATION))
                .rotate((Quaternionf) value(packet, FakeDisplayPackets.LEFT_ROTATION))
                .scale((Vector3f) value(packet, FakeDisplayPackets.SCALE))
                .rotate((Quaternionf) value(packet, FakeDisplayPackets.RIGHT_ROTATION));
    }
}
