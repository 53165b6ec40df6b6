/*
 * Drives an nrpc Model directly rather than through a command. It spawns the pinata blueprint at a
 * fixed anchor and checks alice's recorded packets for one block display per Blockbench cube. Each
 * display's block state must match the cube's average texture color, and its transform must carry
 * the unit block onto the cube's corners. It then plays idle and checks that each bundled frame
 * touches only cubes under keyed bones. Destroy must send one remove packet and nothing on a
 * repeat call. boneOf, texture and mean derive the expected bones and colors from the Blockbench
 * data.
 */
package implementation.v26_1.nms;

import static implementation.v26_1.nms.PacketDisplaysTest.transform;
import static implementation.v26_1.nms.PacketDisplaysTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.Hybrid2Renderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import jalrobex.pm2.cv.models.core.model.nrpc.ModelAnimation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.world.entity.EntityType;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dev nrpc job: a Model's block-display parts, sent through the fake display entity manager. */
class NrpcModelTest {

    @TempDir
    Path dir;

    @Test
    void modelSendsOneBlockPerCubeMovesTheIdleBonesAndIsRemoved() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            CraftPlayer bob = ts.join("bob");
            // Bob is moved to another world, so he must receive none of the model's packets.
            bob.teleport(ts.server.createWorld("other").getSpawnLocation());
            List<Packet<?>> sent = alice.getHandle().connection.getSentPackets();
            ModelBlueprint bp = ModelAPI.getBlueprint("pinata");
            BlockbenchModel bb = bp.getBlockbenchModel();
            // spawn without a location set throws IllegalStateException.
            assertThrows(IllegalStateException.class, new Model(bp.getName(), bb)::spawn);

            Location anchor = new Location(ts.world, 10.5, 65, -3.5);
            Model model = new Model(bp.getName(), bb);
            model.setLocation(anchor);
            model.spawn();

            // One add-entity and one data packet per cube, in element order.
            List<BlockbenchModel.Cube> cubes = new ArrayList<>();
            bb.getElements().values().forEach(e -> { if (e instanceof BlockbenchModel.Cube c) cubes.add(c); });
            assertEquals(cubes.size(), model.getParts().size());
            // The list holds exactly the add/data pairs, so packet 2i is cube i's add and packet
            // 2i + 1 its data.
            assertEquals(2 * cubes.size(), sent.size());
            BufferedImage texture = texture(bb);
            // Insertion order follows spawn order, which is later compared with destroy's id list.
            Map<Integer, String> boneById = new LinkedHashMap<>();
            for (int i = 0; i < cubes.size(); i++) {
                BlockbenchModel.Cube cube = cubes.get(i);
                ClientboundAddEntityPacket add = assertInstanceOf(ClientboundAddEntityPacket.class, sent.get(2 * i));
                assertSame(EntityType.BLOCK_DISPLAY, add.getType());
                assertEquals(List.of(anchor.getX(), anchor.getY(), anchor.getZ()), List.of(add.getX(), add.getY(), add.getZ()));
                ClientboundSetEntityDataPacket data = assertInstanceOf(ClientboundSetEntityDataPacket.class, sent.get(2 * i + 1));
                assertEquals(add.getId(), data.id());
                boneById.put(data.id(), boneOf(bb.getOutliner().values(), cube.getUuid()));
                // All six faces of a sample cube share one uv rectangle, in pixels of the 32x32 texture.
                Float[] uv = cube.getFaces().get("north").getUv();
                // The expected block is the nearest match to the mean RGB of the cube's uv
                // rectangle.
                int[] mean = mean(texture, uv);
                assertEquals(Hybrid2Renderer.nearestCubeBlock(mean[0], mean[1], mean[2]),
                        ((BlockData) value(data, FakeDisplayPackets.BLOCK_STATE)).getMaterial(), String.valueOf(cube.getUuid()));
                assertCoversCube(cube, transform(data));
            }
            assertEquals(0, bob.getHandle().connection.getSentPackets().size());

            // An unknown name starts nothing.
            assertEquals(bb.getAnimations().keySet(),
                    new HashSet<>(model.getAnimations().stream().map(ModelAnimation::getAnimationName).toList()));
            assertFalse(model.playAnimation("nope"));
            Thread.sleep(120);
            ts.server.tick(4);
            // A failed playAnimation sends nothing even after time passes and 4 ticks run.
            assertEquals(2 * cubes.size(), sent.size());

            // idle keys body and head: each frame moves just their parts.
            Set<String> keyed = new HashSet<>();
            bb.getAnimations().get("idle").getAnimators().values().forEach(a -> keyed.add(a.getName()));
            Set<Integer> keyedIds = new HashSet<>();
            boneById.forEach((id, bone) -> { if (keyed.contains(bone)) keyedIds.add(id); });
            assertFalse(keyedIds.isEmpty());
            // Some cubes sit under keyed bones and some do not, so a frame that moved every part
            // would fail.
            assertTrue(keyedIds.size() < cubes.size());
            assertTrue(model.playAnimation("idle"));
            for (int frame = 0; frame < 4; frame++) {
                Thread.sleep(120);
                // Each frame waits 120 ms of wall time, then runs the animator's default tick
                // interval.
                ts.server.tick(PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL);
            }
            List<Map<Integer, Matrix4f>> frames = new ArrayList<>();
            // Everything after the spawn packets must be a bundle of data updates, one bundle per
            // frame.
            for (Packet<?> packet : sent.subList(2 * cubes.size(), sent.size())) {
                Map<Integer, Matrix4f> frame = new LinkedHashMap<>();
                for (Packet<?> update : assertInstanceOf(ClientboundBundlePacket.class, packet).subPackets()) {
                    frame.put(((ClientboundSetEntityDataPacket) update).id(), transform((ClientboundSetEntityDataPacket) update));
                }
                assertEquals(keyedIds, frame.keySet());
                frames.add(frame);
            }
            assertEquals(4, frames.size());
            // The first and last frames differ, so the parts actually move.
            assertNotEquals(frames.get(0), frames.get(3));

            // destroy removes every part and stops the animation; a second destroy sends nothing.
            model.destroy();
            ClientboundRemoveEntitiesPacket remove = assertInstanceOf(ClientboundRemoveEntitiesPacket.class, sent.get(sent.size() - 1));
            // The single remove packet lists every part's id in spawn order.
            assertEquals(new ArrayList<>(boneById.keySet()), remove.getEntityIds());
            int after = sent.size();
            Thread.sleep(120);
            ts.server.tick(4);
            model.destroy();
            // The second destroy and the ticks in between add no packets.
            assertEquals(after, sent.size());
        }
    }

    /** The box is the unit block under the transform; its corners must be the cube's, relative to the anchor. */
    private static void assertCoversCube(BlockbenchModel.Cube cube, Matrix4f box) {
        // The sample's groups are unrotated and the anchor faces south, so only the cube's own rotation applies.
        Float[] r = cube.getRotation() == null ? new Float[]{0f, 0f, 0f} : cube.getRotation();
        // The Z, Y, X argument order takes the cube's degree angles in reverse index order,
        // converted to radians.
        Quaternionf rot = new Quaternionf().rotationZYX((float) Math.toRadians(r[2]),
                (float) Math.toRadians(r[1]), (float) Math.toRadians(r[0]));
        // Blockbench coordinates are in sixteenths of a block, so origin and corners are divided
        // by 16.
        Vector3f origin = new Vector3f(cube.getOrigin()[0], cube.getOrigin()[1], cube.getOrigin()[2]).div(16);
        List<Vector3f> expected = new ArrayList<>(), actual = new ArrayList<>();
        for (int c = 0; c < 8; c++) {
            // Bits 1, 2 and 4 of c choose to over from for x, y and z. For example, c = 5 gives
            // (to x, from y, to z).
            Vector3f p = new Vector3f(((c & 1) == 0 ? cube.getFrom() : cube.getTo())[0],
                    ((c & 2) == 0 ? cube.getFrom() : cube.getTo())[1], ((c & 4) == 0 ? cube.getFrom() : cube.getTo())[2]).div(16);
            // Rotates each corner about the cube's origin, not about the model's zero.
            expected.add(p.sub(origin).rotate(rot).add(origin));
            // The same bits pick the unit block's corner, which the display matrix maps into model
            // space.
            actual.add(box.transformPosition(new Vector3f(c & 1, (c >> 1) & 1, (c >> 2) & 1)));
        }
        // Matching runs both ways with a 1e-4 distance, so the corner sets must agree while their
        // order may differ.
        for (Vector3f e : expected) assertTrue(actual.stream().anyMatch(a -> a.distance(e) < 1e-4f), String.valueOf(cube.getUuid()) + " " + e + " " + actual);
        for (Vector3f a : actual) assertTrue(expected.stream().anyMatch(e -> e.distance(a) < 1e-4f), String.valueOf(cube.getUuid()) + " " + a);
    }

    /**
     * Searches depth-first: the first group listing the cube directly wins, otherwise its child
     * groups are searched. Returns null when no group holds the cube.
     */
    private static String boneOf(Iterable<BlockbenchModel.Group> groups, UUID cube) {
        for (BlockbenchModel.Group g : groups) {
            if (g.getElement() != null && g.getElement().contains(cube)) return g.getName();
            String below = g.getChildGroup() == null ? null : boneOf(g.getChildGroup().values(), cube);
            if (below != null) return below;
        }
        return null;
    }

    private static BufferedImage texture(BlockbenchModel bb) throws Exception {
        // Uses the first texture only; everything after the first comma of its source is
        // Base64-decoded and read as an image.
        String source = bb.getTextures().values().iterator().next().getSource();
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(source.substring(source.indexOf(',') + 1))));
    }

    private static int[] mean(BufferedImage image, Float[] uv) {
        long[] sum = new long[3];
        int n = 0;
        // uv bounds are rounded to whole pixels, and the ranges are half-open. For example, uv (0,
        // 0, 4, 4) averages 16 pixels.
        for (int y = Math.round(uv[1]); y < Math.round(uv[3]); y++) {
            for (int x = Math.round(uv[0]); x < Math.round(uv[2]); x++, n++) {
                int rgb = image.getRGB(x, y);
                // Shift binds tighter than &, so this isolates the red byte; alpha is never
                // summed.
                sum[0] += rgb >> 16 & 0xFF;
                sum[1] += rgb >> 8 & 0xFF;
                sum[2] += rgb & 0xFF;
            }
        }
        // Long division truncates each mean; a rectangle that rounds to no pixels leaves n at 0
        // and throws ArithmeticException.
        return new int[]{(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
    }
}
