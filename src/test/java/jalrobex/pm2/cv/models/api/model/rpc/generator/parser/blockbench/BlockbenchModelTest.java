/*
 * Checks the Blockbench parser on the bundled sample and on an inline model. It covers outliner
 * groups and their parent links, cube elements with faces and rotation, textures, and animations
 * whose keyframes are grouped by channel and keyed by time. The second test covers groups given in
 * a separate list, elements that are not cubes, missing or null fields, and keyframes listed out
 * of order.
 */
package jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BlockbenchModelTest {

    /**
     * Reads the sample from the test classpath as UTF-8.
     */
    static BlockbenchModel sample() {
        return BlockbenchModel.parse(new InputStreamReader(
                BlockbenchModelTest.class.getResourceAsStream("/models/pinata.bbmodel"), StandardCharsets.UTF_8));
    }

    @Test
    void parsesTheSampleBonesCubesFacesTextureAndKeyframes() {
        BlockbenchModel bb = sample();
        assertEquals(32, bb.getResolution().getWidth());

        // The outliner has one top-level group, and its children keep file order, body before
        // legs.
        List<BlockbenchModel.Group> top = new ArrayList<>(bb.getOutliner().values());
        assertEquals(1, top.size());
        BlockbenchModel.Group root = top.get(0);
        assertEquals("pinata", root.getName());
        assertNull(root.getParentGroup());
        List<String> children = root.getChildGroup().values().stream().map(BlockbenchModel.Group::getName).toList();
        assertEquals(List.of("body", "legs"), children);
        BlockbenchModel.Group body = root.getChildGroup().values().iterator().next();
        // The first child of body is head, whose parent is stored as body's uuid rather than as a
        // group object.
        BlockbenchModel.Group head = body.getChildGroup().values().iterator().next();
        assertEquals(body.getUuid(), head.getParentGroup());
        assertArrayEquals(new Float[] {0f, 14f, -6f}, head.getOrigin());

        List<BlockbenchModel.Element> elements = new ArrayList<>(bb.getElements().values());
        assertEquals(4, elements.size());
        // Elements keep file order; index 1 is the head cube, the only element listed under head.
        BlockbenchModel.Cube headCube = assertInstanceOf(BlockbenchModel.Cube.class, elements.get(1));
        assertEquals(List.of(headCube.getUuid()), head.getElement());
        assertArrayEquals(new Float[] {-3f, 12f, -10f}, headCube.getFrom());
        BlockbenchModel.Face north = headCube.getFaces().get("north");
        assertEquals(6, headCube.getFaces().size());
        // The texture reference is read as an index, 0 here.
        assertEquals(0, north.getTexture());
        assertArrayEquals(new Float[] {16f, 0f, 32f, 16f}, north.getUv());
        // The uv [16,0,32,16] spans 16 by 16, so the face is not empty; compare the face with uv
        // [2,2,2,4] below, whose width is 0.
        assertFalse(north.isEmpty());
        assertArrayEquals(new Float[] {0f, 0f, 10f}, ((BlockbenchModel.Cube) elements.get(3)).getRotation());

        assertTrue(bb.getTextures().get(0).getSource().startsWith("data:image/png;base64,"));

        BlockbenchModel.Animation idle = bb.getAnimations().get("idle");
        assertEquals("loop", idle.getLoop());
        assertEquals(2f, idle.getLength());
        BlockbenchModel.Animator headAnim = idle.getAnimators().values().stream()
                .filter(a -> a.getName().equals("head")).findFirst().orElseThrow();
        Map<Float, BlockbenchModel.Keyframe> position = headAnim.getChannels().get("position");
        // Keyframes of one channel are keyed by time in ascending order.
        assertEquals(List.of(0f, 1f, 2f), new ArrayList<>(position.keySet()));
        // Data point values stay strings, so "1.5" and expressions such as q.anim_time are kept as
        // written.
        assertEquals("1.5", position.get(1f).getData_points().get(0).get("y"));
        assertEquals("linear", position.get(1f).getInterpolation());
        assertTrue(headAnim.getChannels().containsKey("rotation"));
    }

    @Test
    void readsSeparateGroupsUnsortedKeyframesAndOtherElementKinds() {
        String json = """
                {"elements":[
                  {"type":"locator","uuid":"00000000-0000-0000-0000-000000000001"},
                  {"uuid":"00000000-0000-0000-0000-000000000002","from":[0,0,0],"to":[1,1,1],
                   "faces":{"up":{"uv":[2,2,2,4],"texture":"#1"},"down":{"uv":[0,0,1,1],"texture":null}}}],
                 "groups":[{"uuid":"00000000-0000-0000-0000-00000000000a","name":"bone","origin":[1,2,3]}],
                 "outliner":[{"uuid":"00000000-0000-0000-0000-00000000000a",
                              "children":["00000000-0000-0000-0000-000000000002"]},
                             "00000000-0000-0000-0000-000000000001"],
                 "animations":[{"name":"a","animators":{"x":{"name":"bone","keyframes":[
                   {"channel":"scale","time":0.5,"data_points":[{"x":2,"y":"q.anim_time","z":1}]},
                   {"channel":"scale","time":0.0,"data_points":[{"x":1,"y":1,"z":1}]}]}}}]}
                """;
        BlockbenchModel bb = BlockbenchModel.parse(new StringReader(json));
        List<BlockbenchModel.Element> elements = new ArrayList<>(bb.getElements().values());
        // The locator is parsed as a plain element, not a Cube.
        assertFalse(elements.get(0) instanceof BlockbenchModel.Cube);
        BlockbenchModel.Cube cube = (BlockbenchModel.Cube) elements.get(1);
        // The texture "#1" is read as index 1; the up face's uv runs from x 2 to x 2, so its width
        // is 0 and it counts as empty.
        assertEquals(1, cube.getFaces().get("up").getTexture());
        assertTrue(cube.getFaces().get("up").isEmpty());
        // A null texture stays null, and a cube that gives no origin has a null origin.
        assertNull(cube.getFaces().get("down").getTexture());
        assertNull(cube.getOrigin());

        // The entry in groups supplies the name and origin for the outliner entry that gives only
        // its uuid.
        BlockbenchModel.Group bone = bb.getOutliner().values().iterator().next();
        assertEquals("bone", bone.getName());
        assertArrayEquals(new Float[] {1f, 2f, 3f}, bone.getOrigin());
        assertEquals(1, bone.getElement().size());
        assertTrue(bone.getChildGroup().isEmpty());
        // Missing textures give an empty list, while a missing resolution gives null.
        assertTrue(bb.getTextures().isEmpty());
        assertNull(bb.getResolution());

        BlockbenchModel.Animation a = bb.getAnimations().get("a");
        // Missing length and loop are read as null, not as defaults.
        assertNull(a.getLength());
        assertNull(a.getLoop());
        Map<Float, BlockbenchModel.Keyframe> scale = a.getAnimators().get("x").getChannels().get("scale");
        // Time 0.5 was listed before 0.0, yet the map is ordered 0, 0.5.
        assertEquals(List.of(0f, 0.5f), new ArrayList<>(scale.keySet()));
        assertEquals("2", scale.get(0.5f).getData_points().get(0).get("x"));
        assertEquals("q.anim_time", scale.get(0.5f).getData_points().get(0).get("y"));
    }
}
