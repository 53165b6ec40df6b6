/*
 * Runs the text-display renderer end to end on a TestServer with the pinata sample. create wires a
 * hidden pig, a container and a TextDisplayRendererImpl visual; the tests then read the spawned
 * TextDisplay entities back from the world. One test checks placement and cleanup for every
 * RenderStrategy. A second checks that idle moves displays and that stopping returns them to rest.
 * A third checks TextDisplayFaceComputer's tiles against counts, areas, bounds and colours worked
 * out from the blueprint itself.
 */
package jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.model.rpc.AnimationHandler;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.model.rpc.IVisualModel;
import jalrobex.pm2.cv.models.api.model.rpc.entity.BukkitEntity;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftTextDisplay;
import org.bukkit.entity.Pig;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextDisplayPipelineTest {

    /** Room for glyph offsets, edge padding and depth pushes around the cubes, in blocks. */
    private static final float TOLERANCE = 0.1f;

    @TempDir
    Path dir;

    /**
     * Keeps the container, for destroying everything, and the visual, for its animations.
     */
    private record Pipeline(IModelContainer container, IVisualModel visual) {}

    /** The calls DevCommand's pipeline-td makes, with the model at the world origin. */
    private static Pipeline create(World world, ModelBlueprint blueprint, Location anchor, RenderStrategy strategy) {
        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        // The model stands at the world origin; the first test shows that the displays still stand
        // at the anchor, with the model only in their transforms.
        model.setLocation(new Location(world, 0, 0, 0));
        BukkitEntity entity = new BukkitEntity(world.spawn(anchor, Pig.class));
        // The renderers turn the model by this body yaw; the first test works out the quarter turn
        // it gives.
        entity.getBodyRotationController().setYBodyRot(anchor.getYaw());
        IModelContainer container = ModelAPI.create(entity);
        // This is why the first test finds the pig invisible.
        container.setBaseEntityVisible(false);
        IVisualModel visual = ModelAPI.create(blueprint,
                created -> new TextDisplayRendererImpl(created, model, strategy, 4), null);
        // Automatic initialization is off, so the renderer starts only after addModel has attached
        // the visual; the displays exist once initializeRenderer returns.
        visual.setAutoRendererInitialization(false);
        // Any model that addModel hands back is destroyed at once.
        container.addModel(visual, true).ifPresent(IVisualModel::destroy);
        visual.initializeRenderer();
        return new Pipeline(container, visual);
    }

    @Test
    void eachStrategyDrawsTheSampleOnTheHiddenBaseTurnedToItsYawAndDestroyRemovesAll() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            ModelBlueprint blueprint = ModelAPI.getBlueprint("pinata");
            // The renderers snap a yaw of 90 to a model turn of -90 degrees about the root origin.
            Location anchor = new Location(ts.world, 10, 64, -3, 90f, 0f);
            // The bounds start inverted, so the first corner sets both ends.
            Vector3f min = new Vector3f(Float.MAX_VALUE);
            Vector3f max = new Vector3f(-Float.MAX_VALUE);
            for (BlockbenchModel.Element element : blueprint.getBlockbenchModel().getElements().values()) {
                // Every element of the sample is taken to be a cube; any other kind fails this
                // cast.
                BlockbenchModel.Cube cube = (BlockbenchModel.Cube) element;
                for (Float[] corner : List.of(cube.getFrom(), cube.getTo())) {
                    // Dividing by 16 turns pixels into blocks. rotateY(-90°) sends (1,0,0) to
                    // (0,0,1) and (0,0,1) to (-1,0,0); a quarter turn keeps a box axis-aligned, so
                    // its two turned corners still span it.
                    Vector3f turned = new Vector3f(corner[0], corner[1], corner[2]).div(16f).rotateY((float) Math.toRadians(-90));
                    min.min(turned);
                    max.max(turned);
                }
            }

            // Every strategy reuses the same world; the empty-world check closing each pass lets
            // the next pass find only its own pig and displays.
            for (RenderStrategy strategy : RenderStrategy.values()) {
                Pipeline pipeline = create(ts.world, blueprint, anchor, strategy);
                Pig pig = ts.world.getEntitiesByClass(Pig.class).iterator().next();
                assertTrue(pig.isInvisible(), strategy.name());

                List<TextDisplay> displays = new ArrayList<>(ts.world.getEntitiesByClass(TextDisplay.class));
                assertFalse(displays.isEmpty(), strategy.name());
                for (TextDisplay display : displays) {
                    Location at = display.getLocation();
                    // Each display stands exactly on the anchor, so all of a piece's placement,
                    // turn included, lies in its transformation.
                    assertEquals(anchor.getX(), at.getX(), strategy.name());
                    assertEquals(anchor.getY(), at.getY(), strategy.name());
                    assertEquals(anchor.getZ(), at.getZ(), strategy.name());
                    // Only the translation is checked, against the turned bounds widened by
                    // TOLERANCE on each side.
                    Vector3f offset = ((CraftTextDisplay) display).getTransformationMatrix().getTranslation(new Vector3f());
                    assertTrue(offset.x > min.x - TOLERANCE && offset.x < max.x + TOLERANCE
                            && offset.y > min.y - TOLERANCE && offset.y < max.y + TOLERANCE
                            && offset.z > min.z - TOLERANCE && offset.z < max.z + TOLERANCE,
                            strategy + " display at " + offset + " outside " + min + " .. " + max);
                }

                pipeline.container().destroy();
                // Destroying the container removes the pig as well as every display.
                assertEquals(List.of(), ts.world.getEntities(), strategy.name());
            }
        }
    }

    @Test
    void idleMovesTheDisplaysOverTicksUnknownNamesGiveNullAndStoppingRestoresThem() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            ModelBlueprint blueprint = ModelAPI.getBlueprint("pinata");
            Pipeline pipeline = create(ts.world, blueprint, new Location(ts.world, 0, 64, 0), RenderStrategy.HYBRID);
            AnimationHandler animations = pipeline.visual().getAnimationHandler();
            // Each display's matrix at rest, before any animation, to compare with after ticking.
            Map<CraftTextDisplay, Matrix4f> rest = new HashMap<>();
            for (TextDisplay display : ts.world.getEntitiesByClass(TextDisplay.class)) {
                rest.put((CraftTextDisplay) display, ((CraftTextDisplay) display).getTransformationMatrix());
            }

            assertEquals(blueprint.getBlockbenchModel().getAnimations().keySet(), animations.getAnimations().keySet());
            // An unknown name gives null rather than throwing.
            assertNull(animations.playAnimation("nosuch", 0.0, 0.0, 1.0, false));
            // Stops anything already playing, so only idle acts over the ten ticks.
            animations.forceStopAllAnimations();
            assertNotNull(animations.playAnimation("idle", 0.0, 0.0, 1.0, true));
            ts.server.tick(10);
            long moved = rest.entrySet().stream()
                    .filter(e -> !e.getKey().getTransformationMatrix().equals(e.getValue(), 1e-4f)).count();
            assertTrue(moved > 0);

            animations.forceStopAllAnimations();
            // Four ticks after stopping, every display must be back on its rest matrix within
            // 1e-6.
            ts.server.tick(4);
            rest.forEach((display, matrix) -> assertTrue(display.getTransformationMatrix().equals(matrix, 1e-6f)));

            // idle is started and the container destroyed while it plays; after four ticks no
            // entity may remain.
            animations.playAnimation("idle", 0.0, 0.0, 1.0, true);
            pipeline.container().destroy();
            ts.server.tick(4);
            assertEquals(List.of(), ts.world.getEntities());
        }
    }

    @Test
    void tilesCoverEachBonesCubesInTheTextureColours() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            BlockbenchModel bb = ModelAPI.getBlueprint("pinata").getBlockbenchModel();
            Model model = new Model("pinata", bb);
            model.setLocation(new Location(ts.world, 0, 0, 0));
            // Each face's uv rectangle is cut into blocks of step by step texture pixels, one tile
            // each.
            int step = 4;
            // Keyed by bone name, compared with the group names from the outliner.
            Map<String, List<FaceTileData>> tiles = TextDisplayFaceComputer.computeAllTiles(model, step);

            Map<String, List<BlockbenchModel.Cube>> cubesByBone = new HashMap<>();
            collectCubes(bb, bb.getOutliner().values(), cubesByBone);
            assertEquals(cubesByBone.keySet(), tiles.keySet());
            for (Map.Entry<String, List<BlockbenchModel.Cube>> bone : cubesByBone.entrySet()) {
                List<FaceTileData> boneTiles = tiles.get(bone.getKey());
                int count = 0;
                float area = 0f;
                Vector3f min = new Vector3f(Float.MAX_VALUE);
                Vector3f max = new Vector3f(-Float.MAX_VALUE);
                for (BlockbenchModel.Cube cube : bone.getValue()) {
                    // Every face of the sample is textured and opaque.
                    for (BlockbenchModel.Face face : cube.getFaces().values()) {
                        Float[] uv = face.getUv();
                        // A face with uv 0,16..16,32 gives ceil(16 / 4) * ceil(16 / 4) = 16 tiles;
                        // a face 6 pixels wide and 4 high gives 2 * 1 = 2.
                        count += ceilDiv(Math.abs(uv[2] - uv[0]), step) * ceilDiv(Math.abs(uv[3] - uv[1]), step);
                    }
                    Vector3f size = new Vector3f(cube.getTo()[0], cube.getTo()[1], cube.getTo()[2])
                            .sub(cube.getFrom()[0], cube.getFrom()[1], cube.getFrom()[2]).div(16f).absolute();
                    // The cube's surface in square blocks; a 16-pixel cube is 1 block a side and
                    // gives 6.
                    area += 2 * (size.x * size.y + size.y * size.z + size.x * size.z);
                    // from is taken as the low corner and to as the high one; these bounds are not
                    // turned, since this model has no entity.
                    min.min(new Vector3f(cube.getFrom()[0], cube.getFrom()[1], cube.getFrom()[2]).div(16f));
                    max.max(new Vector3f(cube.getTo()[0], cube.getTo()[1], cube.getTo()[2]).div(16f));
                }
                assertEquals(count, boneTiles.size(), bone.getKey());

                float tileArea = 0f;
                for (FaceTileData tile : boneTiles) {
                    Matrix4f m = tile.baseLocalTransform();
                    // TextDisplayGeom stretches the glyph cell 8 wide and 4 high over the tile.
                    tileArea += m.getColumn(0, new Vector3f()).length() / 8f * m.getColumn(1, new Vector3f()).length() / 4f;
                    Vector3f at = m.getTranslation(new Vector3f());
                    assertTrue(at.x > min.x - TOLERANCE && at.x < max.x + TOLERANCE
                            && at.y > min.y - TOLERANCE && at.y < max.y + TOLERANCE
                            && at.z > min.z - TOLERANCE && at.z < max.z + TOLERANCE, bone.getKey() + " tile at " + at);
                    // Every tile has text opacity 0; its colour is read from backgroundColor.
                    assertEquals(0, tile.textOpacity());
                }
                assertEquals(area, tileArea, 1e-4f, bone.getKey());
            }

            // The body's texture is four horizontal 4-pixel bands and the legs' one colour, so each
            // tile of step 4 takes exactly one of those pixels' colours.
            String source = bb.getTextures().get(0).getSource();
            BufferedImage texture = ImageIO.read(new ByteArrayInputStream(
                    Base64.getDecoder().decode(source.substring(source.indexOf("base64,") + 7))));
            Set<Integer> bands = new HashSet<>();
            // One sample per band, at x = 0 in rows 0, 4, 8 and 12; the body's tiles must use
            // exactly these colours and the legs' only the pixel at 0,16.
            for (int y = 0; y < 16; y += 4) bands.add(texture.getRGB(0, y));
            assertEquals(bands, colours(tiles.get("body")));
            assertEquals(Set.of(texture.getRGB(0, 16)), colours(tiles.get("legs")));
        }
    }

    private static void collectCubes(BlockbenchModel bb, Iterable<BlockbenchModel.Group> groups,
                                     Map<String, List<BlockbenchModel.Cube>> out) {
        // Walks the outliner depth first; groups with the same name share one list, and each
        // element id is looked up and cast to a cube.
        for (BlockbenchModel.Group group : groups) {
            for (UUID id : group.getElement()) {
                out.computeIfAbsent(group.getName(), k -> new ArrayList<>()).add((BlockbenchModel.Cube) bb.getElements().get(id));
            }
            collectCubes(bb, group.getChildGroup().values(), out);
        }
    }

    private static int ceilDiv(float pixels, int step) {
        // Divides as floats before rounding up, so 6 pixels at step 4 give 2 and 0 give 0.
        return (int) Math.ceil(pixels / step);
    }

    private static Set<Integer> colours(List<FaceTileData> tiles) {
        // Keeps only the distinct background colours, not how often each occurs.
        Set<Integer> out = new HashSet<>();
        for (FaceTileData tile : tiles) out.add(tile.backgroundColor());
        return out;
    }
}
