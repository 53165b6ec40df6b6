/*
 * Drives the dev subcommand of the imodel command through the test server, typed as a player, and
 * checks each job's chat reply against what it leaves in the world. The checks cover the displays
 * it counts, colours taken from the model's texture, the bones it counts, and animation that moves
 * some displays but not all. Before each server starts, the second model is copied into a
 * temporary plugin folder, and every test closes its server afterwards. The helpers compute the
 * faces at the same anchor the jobs use, so expected counts and palettes come from the same
 * geometry. The summary matcher reads the spawned and bone counts out of a reply.
 */
package jalrobex.pm2.cv.models.core.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.Sample;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.GreedyMesh;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OcclusionCuller;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The render jobs of /imodel dev, typed by a player in the stand-in server, on the sample and on
 * a second model (newer layout with a groups array, a rotated bone, UV rotation and mirroring, two
 * textures of which one is larger than the declared resolution, and a mesh element).
 */
class DevRenderJobsTest {

    /**
     * JUnit gives each test a fresh directory, which serves as the server root, so model files and
     * plugin data never carry over between tests.
     */
    @TempDir
    Path dir;
    TestServer ts;
    CraftPlayer alice;

    @BeforeEach
    void start() throws Exception {
        // The model is written before the server is created at the next step, so it is already in
        // place when the server is built.
        Path models = Files.createDirectories(dir.resolve("plugins/InfiniteModel/models"));
        // getResourceAsStream gives null for a missing resource, and Files.copy then fails, so a
        // missing test resource stops the test here.
        try (InputStream in = getClass().getResourceAsStream("/models/second.bbmodel")) {
            Files.copy(in, models.resolve("second.bbmodel"));
        }
        ts = new TestServer(dir);
        alice = ts.join("alice");
        // The jobs anchor one block above the block the player stands in: the Sample's anchor.
        alice.teleport(new Location(ts.world, 10.5, 64, 10.5, 0f, 0f));
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    List<String> run(String line) {
        return run(alice, line);
    }

    /**
     * Every line is sent as a dev subcommand for the given player, and each chat reply is stripped
     * of colour codes, so assertions compare plain text in the order the messages arrived.
     */
    List<String> run(CraftPlayer player, String line) {
        List<String> out = new ArrayList<>();
        ts.run(player, "imodel dev " + line).forEach(m -> out.add(ChatColor.stripColor(m)));
        return out;
    }

    List<TextDisplay> texts() {
        // The entities are copied into a list so callers can index and size them.
        return new ArrayList<>(ts.world.getEntitiesByClass(TextDisplay.class));
    }

    /** The model's faces where the jobs place it. */
    List<FaceGeometry.FaceData> faces(String id) {
        // A new Model is built at block (10, 65, 10), the block above the one the player stands in
        // at (10.5, 64, 10.5). That is where the jobs anchor, so these faces match the jobs'
        // geometry.
        Model model = new Model(id, ModelAPI.getBlueprint(id).getBlockbenchModel());
        model.setLocation(new Location(ts.world, 10, 65, 10, 0f, 0f));
        return FaceGeometry.computeFaces(model);
    }

    /** Every texel colour of the faces quantized to bits, and each face's average colour. */
    static Set<Integer> textureColours(List<FaceGeometry.FaceData> faces, int bits) {
        // The palette a job may draw from: every texel of every face after quantizing to the given
        // bits, plus each face's average over its UV rectangle. The mask keeps only RGB, so alpha
        // never affects a comparison.
        Set<Integer> out = new HashSet<>();
        for (FaceGeometry.FaceData f : faces) {
            for (int[] row : Sample.grid(f, 1, bits)) for (int c : row) out.add(c & 0xFFFFFF);
            Color avg = f.sampler().average(f.uv()[0], f.uv()[1], f.uv()[2], f.uv()[3]);
            out.add(avg.asARGB() & 0xFFFFFF);
        }
        return out;
    }

    /** The display's background colour when visible, and its glyphs' colours. */
    static Set<Integer> colours(TextDisplay d) {
        Set<Integer> out = new HashSet<>();
        // A null background, or one with zero alpha, is not visible and adds no colour.
        if (d.getBackgroundColor() != null && d.getBackgroundColor().getAlpha() > 0) {
            out.add(d.getBackgroundColor().asARGB() & 0xFFFFFF);
        }
        // Glyph entries below zero are dropped, so only real colours are kept.
        Sample.glyphRows(d.text()).forEach(r -> r.stream().filter(c -> c >= 0).forEach(out::add));
        return out;
    }

    static Matcher summary(List<String> reply, String label) {
        // The pattern must match a whole line. Group 1 is the display count and group 2 is the
        // bone count, which comes after the last ", " before "bones". For example, "EXP: spawned
        // 12 displays (LOD 4, 3 bones)" gives 12 and 3. If no line matches, the test fails with
        // the full reply.
        Pattern p = Pattern.compile(label + ": spawned (\\d+) displays \\(.*, (\\d+) bones\\)");
        for (String line : reply) {
            Matcher m = p.matcher(line);
            if (m.matches()) return m;
        }
        throw new AssertionError("no " + label + " summary in " + reply);
    }

    /**
     * Each render job, and each quality tier, spawns the displays it reports, in the texture's
     * colours, on the model's bones, and plays the animation it is given: the animated bones move,
     * the others stay.
     */
    @ParameterizedTest
    @CsvSource({
            "pinata, exp, EXP, 0, LOD 4", "second, exp lod=5 step=2, EXP, 0, 'LOD 5, step=2'",
            "pinata, greedy, GREEDY, 0, LOD 5", "second, greedy step=3, GREEDY, 0, step=3",
            "pinata, threshold, THRESHOLD, 0, threshold=31", "second, threshold threshold=8, THRESHOLD, 0, threshold=8",
            "pinata, quantize bits=4, QUANTIZE, 4, bits=4", "second, quantize, QUANTIZE, 5, bits=5",
            "pinata, cull, CULL, 0, cull=on", "second, cull lod=4, CULL, 0, LOD 4",
            "pinata, combined, COMBINED, 5, cull=on", "second, combined bits=6, COMBINED, 6, bits=6",
            "pinata, hybrid, HYBRID, 5, charscale=0.55", "second, hybrid charscale=0.7, HYBRID, 5, charscale=0.7",
            "pinata, hybrid2, HYBRID2, 5, ml=on", "second, hybrid2 ml=only, HYBRID2, 5, ml=only",
            "pinata, multichar, MULTICHAR, 5, bits=5", "second, multichar bits=3, MULTICHAR, 3, bits=3",
            "pinata, multiline, MULTILINE, 5, linescale=1.0", "second, multiline step=2, MULTILINE, 5, step=2",
            "pinata, performance, HYBRID2, 5, 'bold=on, ulfill=on, shadowfill=on'",
            "second, balanced, HYBRID2, 5, cornerfill=on", "pinata, quality, HYBRID, 5, charscale=0.55",
            "second, hd step=2, COMBINED, 5, 'step=2, threshold=31, bits=5, cull=on'", "second, lossless, GREEDY, 0, LOD 5",
    })
    void renderJobSpawnsWhatItReportsInTheTexturesColours(String id, String mode, String label, int bits, String flags) {
        // The sample model is played with idle and the second model with wave, its only animation
        // according to the last test.
        String anim = id.equals("pinata") ? "idle" : "wave";
        List<String> reply = run(id + " " + mode + " anim " + anim);

        Matcher m = summary(reply, label);
        // The CSV's flags text must appear somewhere in the matched summary line, which checks
        // that the job echoes the options it used.
        assertTrue(m.group().contains(flags), m.group());
        List<TextDisplay> drawn = texts();
        assertEquals(Integer.parseInt(m.group(1)), drawn.size());
        assertTrue(drawn.size() > 0);
        List<FaceGeometry.FaceData> faces = faces(id);
        // The reported bone count must equal the number of distinct bone names among the
        // recomputed faces.
        assertEquals(faces.stream().map(FaceGeometry.FaceData::boneName).distinct().count(), Integer.parseInt(m.group(2)));
        // The allowed palette is quantized with the CSV's bits column, the same depth the row's
        // job uses, so every drawn colour must appear in it exactly.
        Set<Integer> allowed = textureColours(faces, bits), used = new TreeSet<>();
        for (TextDisplay d : drawn) {
            assertTrue(allowed.containsAll(colours(d)), id + " " + mode + ": " + colours(d) + " not in " + allowed);
            used.addAll(colours(d));
        }
        // More than one distinct colour must be used, so a model drawn in one flat colour fails
        // even if that colour is allowed.
        assertTrue(used.size() > 1);
        if (label.equals("HYBRID2")) {
            // Its per-strategy split adds up to the faces and the displays.
            int[] sums = new int[2];
            // The line after the summary holds one "<faces>f/<displays>e" pair per strategy. For
            // example, "10f/14e 4f/4e" sums to 14 faces and 18 displays.
            Matcher split = Pattern.compile("(\\d+)f/(\\d+)e").matcher(reply.get(reply.indexOf(m.group()) + 1));
            while (split.find()) for (int k = 0; k < 2; k++) sums[k] += Integer.parseInt(split.group(k + 1));
            assertEquals(faces.size(), sums[0]);
            assertEquals(drawn.size(), sums[1]);
        }
        assertTrue(reply.contains("Use '/imodel dev destroy " + id + "' or '/imodel dev destroy all' to remove."));
        assertEquals(label + ": playing animation '" + anim + "'", reply.get(reply.size() - 1));

        // Each rest matrix is copied, so the snapshot does not depend on the matrix object that
        // Sample.matrix returns.
        Map<TextDisplay, Matrix4f> rest = new HashMap<>();
        drawn.forEach(d -> rest.put(d, new Matrix4f(Sample.matrix(d))));
        // After ten ticks the animation has advanced.
        ts.server.tick(10);
        long moved = drawn.stream().filter(d -> !Sample.matrix(d).equals(rest.get(d), 1e-5f)).count();
        // At least one display must move, but not all of them, because only the animated bones'
        // displays change.
        assertTrue(moved > 0 && moved < drawn.size(), moved + " of " + drawn.size() + " moved");
    }

    /**
     * exp draws each face once in its average colour (down faces twice), and greedy each merged
     * rectangle of each face's texels (down faces that need a back twice).
     */
    @ParameterizedTest
    @CsvSource({"pinata", "second"})
    void expAndGreedyCountsComeFromTheModelsFaces(String id) {
        // For exp, one display is expected per face in that face's average colour, and two for
        // each down face.
        List<FaceGeometry.FaceData> faces = faces(id);
        List<Integer> averages = new ArrayList<>();
        for (FaceGeometry.FaceData f : faces) {
            int avg = f.sampler().average(f.uv()[0], f.uv()[1], f.uv()[2], f.uv()[3]).asARGB() & 0xFFFFFF;
            averages.add(avg);
            if (f.faceName().equals("down")) averages.add(avg);
        }
        assertEquals(averages.size(), Integer.parseInt(summary(run(id + " exp"), "EXP").group(1)));
        List<Integer> drawn = new ArrayList<>();
        // Both lists are sorted, so equality compares the background colours as a multiset,
        // independent of spawn order.
        texts().forEach(d -> drawn.add(d.getBackgroundColor().asARGB() & 0xFFFFFF));
        Collections.sort(averages);
        Collections.sort(drawn);
        assertEquals(averages, drawn);
        // Clearing the world here means the greedy run below is counted on its own.
        assertEquals(List.of("Destroyed 1 dev model(s)."), run("destroy all"));
        assertEquals(0, texts().size());

        // Expected greedy count: occluded faces are dropped first, then back-face flags are
        // computed for the faces that remain. Each remaining face's unquantized texel grid is
        // merged with the argument 5, and a down face whose flag is set counts its rectangles
        // twice.
        List<FaceGeometry.FaceData> kept = OcclusionCuller.cull(faces);
        boolean[] back = OcclusionCuller.computeBackfaceNeeded(kept);
        int rects = 0;
        for (int i = 0; i < kept.size(); i++) {
            int[][] g = Sample.grid(kept.get(i), 1, 0);
            int n = GreedyMesh.merge(g, g[0].length, g.length, 5).size();
            rects += back[i] && kept.get(i).faceName().equals("down") ? 2 * n : n;
        }
        Matcher m = summary(run(id + " greedy"), "GREEDY");
        assertEquals(rects, Integer.parseInt(m.group(1)));
        assertEquals(rects, texts().size());
    }

    /**
     * mapface2 puts one map per face on an item display, one map per distinct texel grid, sent to
     * the player and painted from the texture; destroy by the model's id removes them.
     */
    @ParameterizedTest
    @CsvSource({"pinata", "second"})
    void mapface2ShowsEachFaceOnAMapFromTheTexture(String id) {
        // The expected map count is the number of culled faces whose RGB rows differ. Identical
        // grids compare equal as lists and collapse in the set.
        List<FaceGeometry.FaceData> faces = OcclusionCuller.cull(faces(id));
        Set<List<List<Integer>>> grids = new HashSet<>();
        faces.forEach(f -> grids.add(Sample.rgbRows(Sample.grid(f, 1, 0))));
        List<String> reply = run(id + " mapface2");

        assertEquals("MAPFACE2: spawned " + faces.size() + " item displays for " + faces.size() + " faces ("
                + grids.size() + " unique maps, step=1, mapscale=1.0)", reply.get(0));
        List<ItemDisplay> displays = new ArrayList<>(ts.world.getEntitiesByClass(ItemDisplay.class));
        assertEquals(faces.size(), displays.size());
        // One map is sent per unique grid, not per face, so faces with equal texels share a map.
        assertEquals(grids.size(), alice.getReceivedMaps().size());
        Set<Integer> texels = textureColours(faces, 0);
        for (ItemDisplay d : displays) {
            MapView view = ((MapMeta) d.getItemStack().getItemMeta()).getMapView();
            // Each display's map is matched to a canvas the player received by identity of its
            // MapView.
            MapCanvas canvas = alice.getReceivedMaps().stream().filter(c -> c.getMapView() == view).findFirst().get();
            // Every eighth pixel of the 128 by 128 canvas is sampled, 256 per map, and each
            // sampled colour must be an unquantized texel.
            for (int y = 0; y < 128; y += 8) {
                for (int x = 0; x < 128; x += 8) {
                    assertTrue(texels.contains(canvas.getPixelColor(x, y).getRGB() & 0xFFFFFF));
                }
            }
        }
        // Destroying by id removes that model's item displays.
        assertEquals(List.of("Destroyed dev model: " + id), run("destroy " + id));
        assertEquals(0, ts.world.getEntitiesByClass(ItemDisplay.class).size());
    }

    /** The two display tests spawn the entities they list; destroy all removes them with the rest. */
    @Test
    void multichartestAndBlockchartestSpawnWhatTheyReport() {
        List<String> reply = run("pinata multichartest");
        // The second reply line carries the count of gap-test entities.
        Matcher m = Pattern.compile("Spawned (\\d+) gap-test entities above you:").matcher(reply.get(1));
        assertTrue(m.matches(), reply.get(1));
        int gap = Integer.parseInt(m.group(1));
        assertEquals(gap, texts().size());
        // One listed line is expected per entity, each a single digit, a closing parenthesis and
        // text.
        assertEquals(gap, reply.stream().filter(l -> l.matches(" \\d\\) .*")).count());

        reply = run("blockchartest");
        m = Pattern.compile("BLOCKCHAR TEST: spawned (\\d+) entities at your location").matcher(reply.get(0));
        assertTrue(m.matches(), reply.get(0));
        int block = Integer.parseInt(m.group(1));
        // The block test adds to the gap test's text displays, and every display must show at
        // least one visible colour.
        assertEquals(gap + block, texts().size());
        assertTrue(texts().stream().allMatch(d -> !colours(d).isEmpty()));

        // Here destroy all reports the total number of entities, not the number of models.
        assertEquals(List.of("Destroyed " + (gap + block) + " dev model(s)."), run("destroy all"));
        assertEquals(0, texts().size());
    }

    /**
     * lod registers the model at FULL as the hybrid job draws it, steps down to the reduced
     * (step 2) drawing and to nothing as the player walks away; removelod removes it.
     */
    @Test
    void lodFollowsThePlayersDistanceAndRemovelodRemovesIt() {
        // The reduced (step 2) and full counts come from the plain hybrid job. Both are destroyed
        // so the lod run starts from an empty world.
        int reduced = Integer.parseInt(summary(run("second hybrid step=2"), "HYBRID").group(1));
        run("destroy all");
        int full = Integer.parseInt(summary(run("second hybrid"), "HYBRID").group(1));
        run("destroy all");

        List<String> reply = run("second lod");
        assertEquals("[LOD] Registered second at FULL tier (" + full + " entities).", reply.get(0));
        assertEquals(full, texts().size());
        // This moves the player to 30 blocks east of the spawn point, and 40 ticks cover one tier
        // check.
        alice.teleport(new Location(ts.world, 40.5, 64, 10.5));
        ts.server.tick(40);
        assertEquals(reduced, texts().size());
        alice.teleport(new Location(ts.world, 60.5, 64, 10.5));
        ts.server.tick(40);
        assertEquals(0, texts().size());

        // Displays managed by LOD are not dev models, so destroy all finds none.
        assertEquals(List.of("No active dev models to destroy."), run("destroy all"));
        assertEquals(List.of("[LOD] Removed 1 model(s). All LOD entities despawned."), run("removelod"));
        assertEquals(List.of("No LOD models active."), run("removelod"));
        // Once removelod has run, walking back within range spawns nothing again.
        alice.teleport(new Location(ts.world, 10.5, 64, 10.5));
        ts.server.tick(40);
        assertEquals(0, texts().size());
    }

    /**
     * destroy with an id removes that model of the player's, with its cube block displays; all
     * removes the rest; neither touches another player's models.
     */
    @Test
    void destroyRemovesTheNamedModelOrAllOfThePlayers() {
        // A second player's model is used to show that destroy only acts on the caller's models.
        CraftPlayer bob = ts.join("bob");
        int bobs = Integer.parseInt(summary(run(bob, "pinata greedy"), "GREEDY").group(1));
        int pinata = Integer.parseInt(summary(run("pinata exp"), "EXP").group(1));
        List<String> reply = run("second hybrid2 lod=4 cubedisplay=on");
        // One block display is expected per distinct cube index among the second model's faces.
        long cubes = faces("second").stream().mapToInt(FaceGeometry.FaceData::cubeOrder).distinct().count();
        assertEquals("cubedisplay: " + cubes + " block displays (note: these don't animate yet)", reply.get(0));
        assertEquals(cubes, ts.world.getEntitiesByClass(BlockDisplay.class).size());

        assertEquals(List.of("No active dev model named: nosuch"), run("destroy nosuch"));
        assertEquals(List.of("Destroyed dev model: second"), run("destroy second"));
        assertEquals(0, ts.world.getEntitiesByClass(BlockDisplay.class).size());
        // Destroying the second model leaves the other player's greedy displays and this player's
        // exp displays.
        assertEquals(bobs + pinata, texts().size());
        assertEquals(List.of("Destroyed 1 dev model(s)."), run("destroy all"));
        // Destroy all removes only the caller's models, so the other player's displays remain.
        assertEquals(bobs, texts().size());
        assertEquals(List.of("No active dev models to destroy."), run("destroy"));
    }

    /** An unknown model is named back and nothing spawns; an unknown animation lists the model's. */
    @Test
    void unknownModelOrAnimationIsReported() {
        // Every job rejects an unknown model with the same single line and spawns nothing.
        for (String mode : List.of("exp", "greedy", "threshold", "quantize", "cull", "combined", "hybrid", "hybrid2",
                "mapface2", "multichar", "multiline", "lod", "performance", "balanced", "quality", "hd", "lossless")) {
            assertEquals(List.of("Unknown model: nosuch"), run("nosuch " + mode), mode);
        }
        // Only the player entity is left in the world, which proves that no job spawned anything.
        assertEquals(List.of(alice), ts.world.getEntities());

        // An unknown animation does not stop the job: the model still spawns, and the last two
        // lines report the name and list the model's animations.
        List<String> reply = run("second multiline anim nope");
        assertEquals(List.of("MULTILINE: animation 'nope' not found", "Available: [wave]"),
                reply.subList(reply.size() - 2, reply.size()));
        assertEquals(Integer.parseInt(summary(reply, "MULTILINE").group(1)), texts().size());
    }
}
