/*
 * Checks the life of an ExpModel rendered on the test server. It plays, speeds up, stops and
 * destroys the sample model's animation, and lets the LOD manager move an LOD model instance
 * between tiers as a player walks. Display transforms are read back through Sample.matrix and
 * compared with each display's base transform, so motion is measured as what sits on top of rest.
 * The LOD test uses the shared singleton manager and always removes its models and stops the
 * manager in finally.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODModelInstance.Tier;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpModelLifecycleTest {

    @TempDir
    Path dir;

    /** The bone's pivot in blocks, from the model's outliner. */
    private static Vector3f pivot(Iterable<BlockbenchModel.Group> groups, String bone) {
        for (BlockbenchModel.Group g : groups) {
            // This is a depth-first search through child groups, and it returns null when no group
            // has that name. The origin is divided by 16 to convert it to blocks.
            if (g.getName().equals(bone)) return new Vector3f(g.getOrigin()[0], g.getOrigin()[1], g.getOrigin()[2]).div(16f);
            Vector3f inner = pivot(g.getChildGroup().values(), bone);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The motion applied on top of the display's rest transform. */
    private static Matrix4f motion(ExpModel m, TextDisplay d) {
        // If the current matrix is motion times base, multiplying by the inverted base leaves only
        // the motion. The base is copied first so inverting it leaves the model's own transform
        // unchanged.
        return Sample.matrix(d).mul(new Matrix4f(m.getBaseTransform(d)).invert());
    }

    @Test
    void idleTurnsTheBodyAboutItsPivotMovesTheHeadAndLeavesTheLegs() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            ExpModel m = new ExpTextDisplayRenderer().renderModel(s.model(), 4);
            // An unknown name returns false both before and after a real animation is playing.
            assertFalse(m.playAnimation("nope"));
            assertTrue(m.playAnimation("idle"));
            assertFalse(m.playAnimation("nope"));

            ts.server.tick(7);
            Vector3f bodyPivot = pivot(m.getBlockbenchModel().getOutliner().values(), "body");
            for (TextDisplay d : m.getBoneEntities().get("body")) {
                Matrix4f turn = motion(m, d);
                // A turn about the z axis through the body's pivot, by less than the 8 degrees of
                // the keyframe at 1 s.
                assertTrue(turn.transformPosition(new Vector3f(bodyPivot)).distance(bodyPivot) < 1e-4f);
                assertTrue(turn.transformDirection(new Vector3f(0, 0, 1)).distance(0, 0, 1) < 1e-4f);
                // For a turn about z, m00 is the cosine and m01 the sine, so atan2 gives the
                // angle.
                float angle = (float) Math.toDegrees(Math.abs(Math.atan2(turn.m01(), turn.m00())));
                assertTrue(angle > 0.5f && angle < 8f, "angle " + angle);
                assertEquals(2, d.getInterpolationDuration());
            }
            Vector3f headPivot = pivot(m.getBlockbenchModel().getOutliner().values(), "head");
            for (TextDisplay d : m.getBoneEntities().get("head")) {
                assertTrue(motion(m, d).transformPosition(new Vector3f(headPivot)).y > headPivot.y + 1e-3f, "the head rises");
            }
            for (TextDisplay d : m.getBoneEntities().get("legs")) {
                // The legs have no motion, so their matrices still equal the base.
                assertTrue(Sample.matrix(d).equals(m.getBaseTransform(d), 1e-6f));
            }
            Matrix4f later = Sample.matrix(m.getBoneEntities().get("body").get(0));
            // Two ticks later the body's pose must differ, so the animation keeps advancing
            // between ticks.
            ts.server.tick(2);
            assertFalse(Sample.matrix(m.getBoneEntities().get("body").get(0)).equals(later, 1e-6f));
            // The loop's frame at 2 s is its rest keyframe, which puts every display back at rest.
            ts.server.tick(30);
            for (TextDisplay d : m.getEntities()) assertTrue(Sample.matrix(d).equals(m.getBaseTransform(d), 1e-4f));
            ts.server.tick(4);

            // Stopping restores the rest pose; destroying removes every display.
            m.stopAnimation();
            // stopAnimation returns every display to its base exactly, with no interpolation left
            // over.
            for (TextDisplay d : m.getEntities()) assertTrue(Sample.matrix(d).equals(m.getBaseTransform(d), 1e-6f));
            List<TextDisplay> all = m.getEntities();
            m.destroy();
            // Every display captured before destroy reports invalid afterwards.
            assertTrue(all.stream().noneMatch(TextDisplay::isValid));
            assertTrue(ts.world.getEntitiesByClass(TextDisplay.class).isEmpty());
        }
    }

    @Test
    void atTwiceTheSpeedThePoseIsReachedInHalfTheTicks() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            // Two separate renders of the same model let the two speeds run side by side.
            ExpModel normal = new ExpTextDisplayRenderer().renderModel(s.model(), 4);
            ExpModel fast = new ExpTextDisplayRenderer().renderModel(s.model(), 4);
            assertTrue(normal.playAnimation("idle", 1f, false));
            assertTrue(fast.playAnimation("idle", 2f, false));
            // At double speed, 6 ticks reach the pose that normal speed reaches at 12, and the
            // fast model has moved on by then.
            ts.server.tick(6);
            Matrix4f fastPose = Sample.matrix(fast.getBoneEntities().get("body").get(0));
            ts.server.tick(6);
            assertTrue(Sample.matrix(normal.getBoneEntities().get("body").get(0)).equals(fastPose, 1e-5f));
            assertFalse(Sample.matrix(fast.getBoneEntities().get("body").get(0)).equals(fastPose, 1e-5f));
        }
    }

    @Test
    void lodTiersFollowTheNearestPlayerEveryFortyTicks() throws Exception {
        // The manager is a singleton shared by the whole JVM. The finally block clears it so later
        // tests do not inherit models or a running task.
        LODManager lod = LODManager.getInstance();
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            CraftPlayer player = ts.join("walker");
            LODModelInstance instance = new LODModelInstance("pinata", s.anchor, 31, 5, 0.55f, 1);
            lod.start(ts.plugin);
            lod.addModel(instance);
            // No check has run after 39 ticks, so the tier is still NONE. The first check comes on
            // the 40th tick.
            ts.server.tick(39);
            assertEquals(Tier.NONE, instance.getCurrentTier());
            // The player stands about 13.5 blocks away: near enough for full detail.
            ts.server.tick();
            assertEquals(Tier.FULL, instance.getCurrentTier());
            ExpModel full = instance.getCurrentExpModel();
            assertEquals(full.getEntities(), List.copyOf(ts.world.getEntitiesByClass(TextDisplay.class)));
            s.assertWithinModel(full.getEntities());
            List<TextDisplay> fullDisplays = full.getEntities();
            // At FULL, the longest glyph row must equal the width of the first face's texel grid.
            int texels = Sample.grid(s.faces.get(0), 1, 0)[0].length;
            assertEquals(texels, longestGlyphRow(full));

            // 21 blocks: inside the 2-block margin, so it stays; 30 blocks: reduced, drawn at every
            // second texel, so row glyphs halve.
            moveAndCheck(ts, player, s.anchor, 21, Tier.FULL, instance);
            assertEquals(full, instance.getCurrentExpModel());
            moveAndCheck(ts, player, s.anchor, 30, Tier.REDUCED, instance);
            ExpModel reduced = instance.getCurrentExpModel();
            // Switching tiers despawns every display of the old tier.
            assertTrue(fullDisplays.stream().noneMatch(TextDisplay::isValid));
            assertEquals(reduced.getEntities(), List.copyOf(ts.world.getEntitiesByClass(TextDisplay.class)));
            // At step 2, a row of w texels becomes ceil(w/2) glyphs. For example, 7 gives 4 and 8
            // gives 4.
            assertEquals((texels + 1) / 2, longestGlyphRow(reduced));

            moveAndCheck(ts, player, s.anchor, 50, Tier.NONE, instance);
            assertNull(instance.getCurrentExpModel());
            assertTrue(ts.world.getEntitiesByClass(TextDisplay.class).isEmpty());
            moveAndCheck(ts, player, s.anchor, 5, Tier.FULL, instance);
            assertNotNull(instance.getCurrentExpModel());

            // Removing the instance by id despawns its current displays.
            lod.removeModel(instance.getId());
            assertTrue(ts.world.getEntitiesByClass(TextDisplay.class).isEmpty());
        } finally {
            lod.removeAll();
            lod.stop();
        }
    }

    private static int longestGlyphRow(ExpModel m) {
        // Takes the first glyph row of each display and returns the widest. getAsInt throws if the
        // model has no entities.
        return m.getEntities().stream().mapToInt(d -> Sample.glyphRows(d.text()).get(0).size()).max().getAsInt();
    }

    /** Moves the player that far east of the model; the tier changes only at the next check. */
    private static void moveAndCheck(TestServer ts, CraftPlayer player, Location anchor, int blocks, Tier tier,
                                     LODModelInstance instance) {
        // This only works if the clock sits just after a check. Each call spends exactly 40 ticks,
        // keeping later calls aligned: the tier must hold for 39 ticks and change on the 40th.
        Tier before = instance.getCurrentTier();
        player.teleport(anchor.clone().add(blocks, 0, 0));
        ts.server.tick(39);
        assertEquals(before, instance.getCurrentTier());
        ts.server.tick();
        assertEquals(tier, instance.getCurrentTier());
    }
}
