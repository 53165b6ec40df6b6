/*
 * Runs /imodel dev through TestServer as a player and as the console, then checks the world
 * entities each job leaves. These are an invisible pig carrying animated text displays, raw tiles,
 * hybrid2 displays, mapface2 item displays and the named tier presets, plus what destroy removes.
 * Expected counts come from calling the renderers and face computers directly on a pinata Model
 * built by pinata, and the numbers in replies are read with count. It also checks tab completion
 * under dev, and that the report and periodic log of ExpMetrics match what the jobs spawned.
 */
package jalrobex.pm2.cv.models.core.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OcclusionCuller;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.TextDisplayFaceComputer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftDisplay;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Pig;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world-entity jobs of /imodel dev (pipeline-td, the console's spawners), its tab completion and ExpMetrics' report. */
class DevCommandTest {

    @TempDir
    Path dir;

    /**
     * Colour prefixes that start the expected reply lines.
     */
    static final String GRAY = ChatColor.GRAY.toString(), GREEN = ChatColor.GREEN.toString(), RED = ChatColor.RED.toString();

    /**
     * Builds a new Model of the loaded pinata at a location, used to recompute what a job should
     * have spawned.
     */
    static Model pinata(Location at) {
        Model model = new Model("pinata", ModelAPI.getBlueprint("pinata").getBlockbenchModel());
        model.setLocation(at);
        return model;
    }

    /** The count a reply states, e.g. "spawned 49 displays". */
    static int count(String reply, String regex) {
        // Fails, showing the whole reply, when the pattern does not match; group 1 of the pattern
        // must capture the digits.
        Matcher m = Pattern.compile(regex).matcher(reply);
        assertTrue(m.find(), reply);
        return Integer.parseInt(m.group(1));
    }

    /**
     * Compares coordinates only, so yaw and pitch are ignored.
     */
    static void assertAllAt(Collection<? extends Entity> entities, Location at) {
        for (Entity d : entities) {
            assertEquals(List.of(at.getX(), at.getY(), at.getZ()), List.of(d.getLocation().getX(), d.getLocation().getY(), d.getLocation().getZ()));
        }
    }

    @Test
    void pipelineTdDrawsTheModelOnAHiddenPigAndAnimatesItRawSpawnsEveryTile() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            Location at = new Location(ts.world, 0, 65, 0);
            // The four reply lines the pipeline-td job sends for step=5, speed=2, loop and the
            // idle animation.
            assertEquals(List.of(GRAY + "[PIPELINE-TD] Computing LOD tile sets...", GREEN + "[PIPELINE-TD] Playing animation: idle (speed=2.0)",
                    GREEN + "[PIPELINE-TD] Full pipeline created with LOD (strategy=HYBRID, see console for per-tier tile counts)",
                    GRAY + "Use '/imodel dev destroy all' to remove."), ts.run(alice, "imodel dev pinata pipeline-td step=5 speed=2 loop anim idle"));
            List<Pig> pigs = new ArrayList<>(ts.world.getEntitiesByClass(Pig.class));
            assertEquals(1, pigs.size());
            assertTrue(pigs.get(0).isInvisible());
            assertAllAt(pigs, at);
            Collection<TextDisplay> drawn = ts.world.getEntitiesByClass(TextDisplay.class);
            // The expected display count comes from running the greedy renderer directly on a
            // pinata at the same spot with step 5.
            assertEquals(new OptimizedGreedyRenderer(OptimizedGreedyRenderer.RenderConfig.combined(31, 5), true, 0.55f)
                    .renderPieces(pinata(at), 5, 5).size(), drawn.size());
            assertAllAt(drawn, at);
            // Each matrix is copied so the saved value cannot change along with the display.
            Map<TextDisplay, Matrix4f> before = new HashMap<>();
            drawn.forEach(d -> before.put(d, new Matrix4f(((CraftDisplay) d).getTransformationMatrix())));
            // Four rounds of a 120 ms sleep and two ticks each, eight ticks in all.
            for (int i = 0; i < 4; i++) {
                Thread.sleep(120);
                ts.server.tick(2);
            }
            long moved = drawn.stream().filter(d -> !before.get(d).equals(((CraftDisplay) d).getTransformationMatrix(), 1e-5f)).count();
            // Some displays must move and some must not, since idle keys only some bones.
            assertTrue(moved > 0 && moved < drawn.size(), moved + " of " + drawn.size());

            // The bad mode is rejected with the list of valid modes, yet the raw tiles are still
            // spawned, as the count below shows.
            assertEquals(RED + "Unknown mode: bogus (valid: hybrid, greedy, multichar, multiline)",
                    ts.run(alice, "imodel dev pinata pipeline-td mode=bogus raw step=3").get(0));
            // Raw spawns one display per tile; computeAllTiles at step 3 returns lists of tiles,
            // which are summed here.
            int tiles = TextDisplayFaceComputer.computeAllTiles(pinata(new Location(ts.world, 0, 0, 0)), 3).values().stream().mapToInt(List::size).sum();
            assertEquals(drawn.size() + tiles, ts.world.getEntitiesByClass(TextDisplay.class).size());
            assertAllAt(ts.world.getEntitiesByClass(TextDisplay.class), at);

            // destroy all counts each raw tile plus one for the pipeline model, so 40 tiles would
            // give "Destroyed 41"; afterwards only alice remains in the world.
            assertEquals(List.of(GREEN + "Destroyed " + (tiles + 1) + " dev model(s)."), ts.run(alice, "imodel dev destroy all"));
            assertEquals(List.of(alice), ts.world.getEntities());
        }
    }

    @Test
    void consoleSpawnsHybrid2Mapface2AndTheTiersAtItsAnchorAndDestroysOnlyItsOwn() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            // at=10.7,64.2,-3.4 places every display at 10, 65, -4, as asserted below.
            List<String> reply = ts.console("imodel dev pinata hybrid2 at=10.7,64.2,-3.4 anim idle");
            int n = count(reply.get(0), "HYBRID2: spawned (\\d+) displays");
            assertEquals(GRAY + "HYBRID2: playing animation 'idle'", reply.get(reply.size() - 1));
            assertEquals(n, ts.world.getEntitiesByClass(TextDisplay.class).size());
            assertAllAt(ts.world.getEntitiesByClass(TextDisplay.class), new Location(ts.world, 10, 65, -4));

            // A second world shows that a world name given last in at= is honoured.
            World other = ts.server.createWorld("other");
            Location spawn = new Location(other, 0, 65, 0);
            reply = ts.console("imodel dev pinata mapface2 at=0.5,64,0.5,other");
            // One item display is expected per face left after occlusion culling of the pinata's
            // computed faces.
            int faces = OcclusionCuller.cull(FaceGeometry.computeFaces(pinata(spawn))).size();
            assertEquals(faces, count(reply.get(0), "MAPFACE2: spawned (\\d+) item displays for " + faces + " faces"));
            assertEquals(faces, other.getEntitiesByClass(ItemDisplay.class).size());
            assertAllAt(other.getEntitiesByClass(ItemDisplay.class), spawn);

            // The tiers are hybrid2 with their presets.
            for (String tier : List.of("performance", "balanced")) {
                // balanced adds cornerfill=on to the flags both tiers share.
                String preset = "mlbands=off ulfill=on shadowfill=on bold=on" + (tier.equals("balanced") ? " cornerfill=on" : "");
                // Spawning hybrid2 with the preset flags by hand gives the count the tier must
                // match.
                int expected = count(ts.console("imodel dev pinata hybrid2 " + preset + " lod=4 at=spawn").get(0), "spawned (\\d+) displays");
                int before = ts.world.getEntitiesByClass(TextDisplay.class).size();
                assertEquals(expected, count(ts.console("imodel dev pinata " + tier + " lod=4 at=spawn").get(0), "HYBRID2: spawned (\\d+) displays \\(LOD 4,"));
                // Each tier's displays are added to those already in the world.
                assertEquals(before + expected, ts.world.getEntitiesByClass(TextDisplay.class).size());
            }

            // alice owns none of the console's models, so her destroy all finds nothing.
            assertEquals(List.of(ChatColor.YELLOW + "No active dev models to destroy."), ts.run(alice, "imodel dev destroy all"));
            // The console removes its models by name, which empties both worlds.
            assertEquals(List.of(GREEN + "Destroyed dev model: pinata"), ts.console("imodel dev destroy pinata"));
            assertEquals(List.of(alice), ts.world.getEntities());
            assertTrue(other.getEntities().isEmpty());
            // With nothing left, bare destroy from the console reports no models.
            assertEquals(List.of(ChatColor.YELLOW + "No active dev models to destroy."), ts.console("imodel dev destroy"));
        }
    }

    @Test
    void tabCompletionReachesTheDevCommand() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            assertEquals(List.of("dev"), ts.server.tabComplete(alice, "imodel d"));
            // Exactly these fixed subcommands, in this order; model names such as pinata are not
            // offered here.
            assertEquals(List.of("destroy", "blockchartest", "removelod", "packettdproof", "packettd"), ts.server.tabComplete(alice, "imodel dev "));
            assertEquals(List.of("packettdproof", "packettd"), ts.server.tabComplete(alice, "imodel dev pack"));
            assertEquals(List.of("stress"), ts.server.tabComplete(alice, "imodel dev packettd s"));
            assertEquals(List.of("hybrid", "hybrid2"), ts.server.tabComplete(alice, "imodel dev pinata hy"));
            assertEquals(List.of("anim"), ts.server.tabComplete(alice, "imodel dev pinata nrpc "));
            assertEquals(List.of("raw", "loop", "anim", "step=1", "step=2"), ts.server.tabComplete(alice, "imodel dev pinata pipeline-td loop "));
            List<String> packettd = ts.server.tabComplete(alice, "imodel dev pinata packettd ");
            assertTrue(packettd.containsAll(List.of("lodprobe", "facecosts", "axisprobe", "sparseprobe", "dirtyprobe", "sparsevisual", "viewers", "track")));
            assertTrue(ts.server.tabComplete(alice, "imodel dev packettd stress ").containsAll(List.of("static", "animated", "simulate", "count")));

            // Destroy suggestions differ by sender: after alice's nrpc run she is offered pinata,
            // while the console, whose mapface2 model is also live, is offered only all and
            // packettd.
            assertEquals(List.of("all", "packettd"), ts.server.tabComplete(alice, "imodel dev destroy "));
            ts.run(alice, "imodel dev pinata nrpc");
            ts.console("imodel dev pinata mapface2 at=spawn");
            assertEquals(List.of("all", "packettd", "pinata"), ts.server.tabComplete(alice, "imodel dev destroy "));
            assertEquals(List.of("all", "packettd"), ts.server.tabComplete(ts.server.getConsoleSender(), "imodel dev destroy "));
        }
    }

    @Test
    void expMetricsReportCountsWhatTheJobsSpawned() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            // Zeroes the totals so the report reflects only the jobs below.
            ExpMetrics.reset();
            int n = count(ts.console("imodel dev pinata hybrid2 at=spawn").get(0), "spawned (\\d+) displays");
            // packettd reports m logical pieces; with the two stress models added below, three
            // packet models hold 3 * m pieces for alice, so m = 20 gives 60.
            int m = count(ts.run(alice, "imodel dev pinata packettd").get(0), "Spawned (\\d+) logical");
            ts.run(alice, "imodel dev packettd stress static count 2");
            List<String> report = ExpMetrics.reportLines();
            assertEquals("NRCP PERF REPORT (dev renderer experiments)", report.get(0));
            assertTrue(report.get(3).endsWith(" activeModels=1 staticModels=1 animatedModels=0 activePieces=" + n + " activeBones=3"), report.get(3));
            assertTrue(report.get(4).startsWith("render passes=1 ") && report.get(4).endsWith("spawnOps=" + n + " removeOps=0"), report.get(4));
            assertTrue(report.contains("currentFakePiecesPerViewer: " + alice.getUniqueId() + "=" + 3 * m));
            assertTrue(report.stream().anyMatch(l -> l.startsWith("activePacketModels=3 activePacketStaticModels=3 activePacketAnimatedModels=0"
                    + " packettdStressModels=2 packettdTrackedModels=0 currentLogicalFakePieces=" + 3 * m + " ")));
            // Simulating 10 static models scales the measured cost per model, so pieces and
            // spawnOps come to about 10 * n.
            List<String> sim = ExpMetrics.simulationLines("static", 10);
            assertEquals(1, sim.size());
            assertTrue(sim.get(0).matches("SIM static +count=10 source=\\S+ pieces≈" + 10 * n + " spawnOps≈" + 10 * n + " .*"), sim.get(0));

            // reset zeroes the totals but keeps what is live.
            ExpMetrics.reset();
            report = ExpMetrics.reportLines();
            assertTrue(report.get(3).contains(" activeModels=1 ") && report.get(4).startsWith("render passes=0 "), report.get(4));

            List<String> log = new ArrayList<>();
            // Collects server log messages so the periodic report can be detected.
            Handler h = new Handler() {
                @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
                @Override public void flush() {}
                @Override public void close() {}
            };
            ts.server.getLogger().addHandler(h);
            try {
                // After startWatch(1), nothing is logged after 19 ticks and the report appears on
                // the 20th.
                ExpMetrics.startWatch(1);
                assertTrue(ExpMetrics.isWatching());
                ts.server.tick(19);
                assertFalse(log.contains("[InfiniteModel] NRCP PERF REPORT (dev renderer experiments)"));
                ts.server.tick(1);
                assertTrue(log.contains("[InfiniteModel] NRCP PERF REPORT (dev renderer experiments)"));
                assertTrue(log.contains("[InfiniteModel] currentFakePiecesPerViewer: " + alice.getUniqueId() + "=" + 3 * m));
                // After stopWatch, 40 more ticks log nothing.
                ExpMetrics.stopWatch();
                assertFalse(ExpMetrics.isWatching());
                log.clear();
                ts.server.tick(40);
                assertTrue(log.isEmpty(), log.toString());
            } finally {
                // Removed in finally, so the handler is detached even when an assertion fails.
                ts.server.getLogger().removeHandler(h);
            }
        }
    }
}
