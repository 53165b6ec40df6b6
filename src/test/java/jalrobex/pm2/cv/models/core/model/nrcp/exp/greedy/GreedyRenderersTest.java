/*
 * Runs each greedy text renderer, plus the map face renderer, on the sample model and rebuilds the
 * expected output from Sample's culled faces every time. Expected colours come from
 * GreedyMesh.merge over Sample.grid texel grids, from runs of equal rows, or from each row's most
 * frequent colour. They are compared in order with ExpModel.getEntities, so each renderer must
 * emit displays face by face in Sample.faces order, with down-face copies adjacent. The helpers
 * rgb, backgrounds, mergedColours, rowRuns and mode hold those recomputations, and every test runs
 * inside a TestServer closed at its end.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.Sample;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.Hybrid2Renderer.Hybrid2Config;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer.RenderConfig;

import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GreedyRenderersTest {

    @TempDir
    Path dir;

    private static int rgb(TextDisplay d) {
        // Alpha is dropped, so background comparisons are on RGB only.
        return d.getBackgroundColor().asARGB() & 0xFFFFFF;
    }

    private static List<Integer> backgrounds(ExpModel m) {
        List<Integer> out = new ArrayList<>();
        m.getEntities().forEach(d -> out.add(rgb(d)));
        return out;
    }

    /**
     * The merged rectangles' colours for one face, as its displays must show them. With adapt,
     * larger faces merge more loosely: +3 above 100 texels, +5 above 400.
     */
    private static List<Integer> mergedColours(Sample s, int i, int bits, int threshold, boolean adapt) {
        int[][] g = Sample.grid(s.faces.get(i), 1, bits);
        // The area counts grid cells of the face, which at step 1 are its texels.
        int area = g.length * g[0].length;
        // With adapt, a 12 by 12 face (area 144) merges at threshold + 3, and a 24 by 20 face
        // (area 480) at threshold + 5. Without adapt the threshold is unchanged.
        int t = threshold + (!adapt ? 0 : area > 400 ? 5 : area > 100 ? 3 : 0);
        List<Integer> out = new ArrayList<>();
        for (GreedyMesh.MergedRect r : GreedyMesh.merge(g, g[0].length, g.length, t)) {
            // Each rectangle's colour is repeated copies(i) times in a row, matching a down face's
            // back copy drawn right after its original.
            out.addAll(Collections.nCopies(s.copies(i), r.argb() & 0xFFFFFF));
        }
        return out;
    }

    @Test
    void greedyExpDrawsEachMergedRectangleInItsColour() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            ExpModel m = new GreedyExpRenderer().renderModel(s.model(), 5, 1);
            List<Integer> expected = new ArrayList<>();
            // Plain greedy merging: raw texels, threshold 5, and no size adaptation.
            for (int i = 0; i < s.faces.size(); i++) expected.addAll(mergedColours(s, i, 0, 5, false));
            assertEquals(expected, backgrounds(m));
            s.assertWithinModel(m.getEntities());
            s.assertBodyRows(m.getBoneEntities().get("body"), 0, GreedyRenderersTest::rgb);
        }
    }

    @Test
    void optimizedGreedyMergesByThresholdAndQuantizeAndCombinedPicksRowsWhereFewer() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            for (RenderConfig config : List.of(RenderConfig.threshold(5), RenderConfig.quantize(3), RenderConfig.cull())) {
                ExpModel m = new OptimizedGreedyRenderer(config).renderModel(s.model(), 5, 1);
                List<Integer> expected = new ArrayList<>();
                for (int i = 0; i < s.faces.size(); i++) {
                    // Each config's expectation uses its own quantize bits and threshold, always
                    // with the size adaptation.
                    expected.addAll(mergedColours(s, i, config.quantizeBits(), config.mergeThreshold(), true));
                }
                // The config's label names the failing config in the assertion message.
                assertEquals(expected, backgrounds(m), config.label());
                s.assertWithinModel(m.getEntities());
                s.assertBodyRows(m.getBoneEntities().get("body"), config.quantizeBits(), GreedyRenderersTest::rgb);
                // Destroying each render keeps its displays out of the next config's render.
                m.destroy();
            }

            // combined, as the LOD tiers use it: each face is the merged rectangles or one display
            // per run of equal rows, whichever is fewer (ties to rectangles).
            ExpModel m = new OptimizedGreedyRenderer(RenderConfig.combined(31, 5), true, 0.55f).renderModel(s.model(), 5, 1);
            List<TextDisplay> displays = m.getEntities();
            // A cursor through the displays: each face consumes exactly as many as its chosen form
            // needs.
            int at = 0;
            for (int i = 0; i < s.faces.size(); i++) {
                int[][] g = Sample.grid(s.faces.get(i), 1, 5);
                // The combined config is expected to quantize to 5 bits and merge at threshold 31.
                List<Integer> rects = mergedColours(s, i, 5, 31, true);
                List<List<Integer>> rows = rowRuns(g);
                // The rectangle count is per copy, so it is compared fairly with the row runs. A
                // tie, such as 3 rectangles against 3 row runs, goes to rectangles.
                if (rects.size() / s.copies(i) <= rows.size()) {
                    for (int c : rects) assertEquals(c, rgb(displays.get(at++)));
                } else {
                    for (List<Integer> row : rows) {
                        for (int c = 0; c < s.copies(i); c++) {
                            TextDisplay d = displays.get(at++);
                            // A row display holds exactly one text line, whose glyph colours are
                            // the row's texels.
                            assertEquals(List.of(row), Sample.glyphRows(d.text()));
                            // Its background is the row's most frequent colour.
                            assertEquals(mode(row), rgb(d));
                        }
                    }
                }
            }
            // Every display must have been consumed, so none were drawn beyond the expected ones.
            assertEquals(displays.size(), at);
            // Ensures the row branch really ran for at least one face, rather than all faces going
            // to rectangles.
            assertTrue(displays.stream().anyMatch(d -> Sample.glyphRows(d.text()).get(0).size() > 1), "some faces as rows");
            s.assertWithinModel(displays);
        }
    }

    @Test
    void onlyCullingConfigsDropTheFacesHiddenBetweenTouchingCubes() throws Exception {
        String cube = "{\"uuid\":\"%s\",\"from\":[%d,0,0],\"to\":[%d,4,4],\"faces\":{"
                + "\"north\":%s,\"south\":%s,\"east\":%s,\"west\":%s,\"up\":%s,\"down\":%s}}";
        String face = "{\"uv\":[0,0,4,4],\"texture\":0}";
        String a = "00000000-0000-0000-0000-000000000001", b = "00000000-0000-0000-0000-000000000002";
        // Two 4-pixel cubes side by side along x, touching at x 4, with every face using the same
        // UV on texture 0.
        String json = "{\"resolution\":{\"width\":16,\"height\":16},\"textures\":[{\"name\":\"white\"}],"
                + "\"elements\":[" + String.format(cube, a, 0, 4, face, face, face, face, face, face) + ","
                + String.format(cube, b, 4, 8, face, face, face, face, face, face) + "],"
                + "\"outliner\":[{\"name\":\"bone\",\"uuid\":\"00000000-0000-0000-0000-00000000000a\","
                + "\"children\":[\"" + a + "\",\"" + b + "\"]}]}";
        try (TestServer ts = new TestServer(dir)) {
            Model model = new Model("two", BlockbenchModel.parse(new StringReader(json)));
            model.setLocation(new Location(ts.world, 0, 65, 0));
            int kept = new OptimizedGreedyRenderer(RenderConfig.threshold(5)).renderModel(model, 5, 1).size();
            int culled = new OptimizedGreedyRenderer(RenderConfig.cull()).renderModel(model, 5, 1).size();
            // Culling must drop exactly 2 displays: the two faces pressed together at x 4, each
            // drawn as one display here. Neither is a down face, so neither has a copy.
            assertEquals(kept - 2, culled);
        }
    }

    /** The first row of each run of equal rows, as RGB. */
    private static List<List<Integer>> rowRuns(int[][] g) {
        List<List<Integer>> rows = Sample.rgbRows(g), out = new ArrayList<>();
        // Each row is compared only with the one before it: rows A, A, B, A give A, B, A.
        for (int y = 0; y < rows.size(); y++) if (y == 0 || !rows.get(y).equals(rows.get(y - 1))) out.add(rows.get(y));
        return out;
    }

    private static int mode(List<Integer> row) {
        int best = row.get(0);
        // Only a strictly higher count replaces best, so ties keep the earlier colour: [1, 2, 2,
        // 1] gives 1.
        for (int c : row) if (Collections.frequency(row, c) > Collections.frequency(row, best)) best = c;
        return best;
    }

    @Test
    void multiCharDrawsEachRunOfEqualRowsAsOneLineOfColouredBlocks() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            ExpModel m = new MultiCharRenderer().renderModel(s.model(), 1, 0.55f, 5, false);
            List<List<List<Integer>>> expected = new ArrayList<>(), drawn = new ArrayList<>();
            for (int i = 0; i < s.faces.size(); i++) {
                for (List<Integer> row : rowRuns(Sample.grid(s.faces.get(i), 1, 5))) {
                    // Each run of equal rows is one display of a single line, repeated for a down
                    // face's copy.
                    expected.addAll(Collections.nCopies(s.copies(i), List.of(row)));
                }
            }
            for (TextDisplay d : m.getEntities()) {
                drawn.add(Sample.glyphRows(d.text()));
                assertEquals(mode(Sample.glyphRows(d.text()).get(0)), rgb(d));
            }
            assertEquals(expected, drawn);
            s.assertWithinModel(m.getEntities());
            // Rows are quantized to 5 bits, as the renderer draws them.
            s.assertBodyRows(m.getBoneEntities().get("body"), 5, GreedyRenderersTest::rgb);
        }
    }

    @Test
    void multiLineDrawsEachFaceAsOneGridOfColouredBlocks() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            ExpModel m = new MultiLineRenderer(5, 0.55f, 1f).renderModel(s.model(), 2);
            List<List<List<Integer>>> expected = new ArrayList<>(), drawn = new ArrayList<>();
            for (int i = 0; i < s.faces.size(); i++) {
                // One display per face holding the whole grid as lines. The grid is sampled every
                // 2 texels, matching the 2 passed to renderModel.
                expected.addAll(Collections.nCopies(s.copies(i), Sample.rgbRows(Sample.grid(s.faces.get(i), 2, 5))));
            }
            m.getEntities().forEach(d -> drawn.add(Sample.glyphRows(d.text())));
            assertEquals(expected, drawn);
            for (TextDisplay d : m.getEntities()) {
                // The background only has to be one of the grid's colours.
                assertTrue(Sample.glyphRows(d.text()).stream().anyMatch(r -> r.contains(rgb(d))));
            }
            s.assertWithinModel(m.getEntities());
        }
    }

    @Test
    void hybrid2PicksBandsRowsOrRectanglesPerFaceAndCubesAsBlocks() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            Hybrid2Renderer h2 = new Hybrid2Renderer(Hybrid2Config.defaults());
            ExpModel m = h2.renderModel(s.model(), 5, 1);
            List<TextDisplay> displays = m.getEntities();
            int at = 0, bandFaces = 0;
            for (int i = 0; i < s.faces.size(); i++) {
                int[][] g = Sample.grid(s.faces.get(i), 1, 5);
                List<Integer> rects = mergedColours(s, i, 5, 31, true);
                List<List<Integer>> rows = Sample.rgbRows(g);
                // Bands: runs of rows with the same most frequent colour.
                List<Integer> bandStarts = new ArrayList<>();
                for (int y = 0; y < rows.size(); y++) {
                    // A new band starts when a row's most frequent colour differs from that of the
                    // band's first row: modes R, R, G, G, R give starts 0, 2 and 4.
                    if (y == 0 || mode(rows.get(y)) != mode(rows.get(bandStarts.get(bandStarts.size() - 1)))) bandStarts.add(y);
                }
                // The count the band form has to beat: the fewer of rectangles per copy and row
                // runs.
                int best = Math.min(rects.size() / s.copies(i), rowRuns(g).size());
                // Bands win only when strictly fewer.
                if (bandStarts.size() < best) {
                    assertEquals(1, bandStarts.size(), "the sample's banded faces are single bands");
                    List<List<Integer>> flipped = new ArrayList<>(rows);
                    // The band's lines appear in reverse row order: the face's last texel row is
                    // the first line.
                    Collections.reverse(flipped);
                    for (int c = 0; c < s.copies(i); c++) {
                        TextDisplay d = displays.get(at++);
                        assertEquals(flipped, Sample.glyphRows(d.text()));
                        assertEquals(mode(rows.get(0)), rgb(d));
                    }
                    bandFaces++;
                } else {
                    // This branch checks only rectangles, so the assertion makes sure the row form
                    // never wins on this sample.
                    assertTrue(rects.size() / s.copies(i) <= rowRuns(g).size(), "rows never win on the sample");
                    for (int c : rects) assertEquals(c, rgb(displays.get(at++)));
                }
            }
            assertEquals(displays.size(), at);
            assertTrue(bandFaces > 0);
            // The renderer's own statistics must count the same band faces as this test.
            assertEquals(bandFaces, h2.lastStats().multilineFaces());
            s.assertWithinModel(displays);
            m.destroy();

            // At LOD 4 with cube blocks on, each cube becomes one BlockDisplay of the palette block
            // nearest its faces' average colour.
            Hybrid2Config d = Hybrid2Config.defaults();
            // Copies the defaults with one change: the argument between faceMerge and mlColorTol
            // is set to true.
            Hybrid2Renderer cubes = new Hybrid2Renderer(new Hybrid2Config(d.mergeThreshold(), d.quantizeBits(),
                    d.smallFacePixels(), d.charScale(), d.lineScale(), d.glyphOffsetY(), d.mlCharBudget(), d.mlMode(),
                    d.glyphMode(), d.mlBands(), d.mlSandwich(), d.mlShiftU(), d.mlShiftV(), d.mlAnchor(), d.mlFlip(),
                    d.mlUnderBg(), d.mlUnderFirst(), d.bold(), d.ulFill(), d.shadowFill(), d.faceMerge(), true,
                    d.mlColorTol(), d.strike(), d.italic(), d.mlNudgeU(), d.mlNudgeV(), d.cornerFill(), d.cornerShift(),
                    d.bgMode(), d.bgDarken(), d.smartShadow(), d.edgeSuppress()));
            // At level 4 with this setting, no text displays are spawned at all.
            assertEquals(0, cubes.renderModel(s.model(), 4, 1).size());
            List<Material> expected = new ArrayList<>();
            for (int cube = 0; cube < 4; cube++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (FaceGeometry.FaceData f : s.faces) {
                    if (f.cubeOrder() != cube) continue;
                    // Each cube's colour is the integer mean of its faces' averages, with every
                    // face weighted equally, whatever its size.
                    Color avg = f.sampler().average(f.uv()[0], f.uv()[1], f.uv()[2], f.uv()[3]);
                    r += avg.getRed();
                    g += avg.getGreen();
                    b += avg.getBlue();
                    n++;
                }
                expected.add(Hybrid2Renderer.nearestCubeBlock(r / n, g / n, b / n));
            }
            List<Material> blocks = new ArrayList<>();
            cubes.cubeDisplays().forEach(bd -> blocks.add(bd.getBlock().getMaterial()));
            assertEquals(expected, blocks);
            // The renderer's block displays must be exactly the world's BlockDisplays, in the same
            // order.
            assertEquals(ts.world.getEntitiesByClass(BlockDisplay.class), cubes.cubeDisplays());
            s.assertWithinModel(cubes.cubeDisplays());
        }
    }

    @Test
    void mapFaceShowsEachFaceOnAMapAndSendsTheMapsToPlayers() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            // The joined player records every map canvas sent to it, which is what the checks
            // below read.
            CraftPlayer viewer = ts.join("viewer");
            MapFaceRenderer.MapFaceResult r = new MapFaceRenderer().renderModel(s.model(), MapFaceRenderer.MapFaceConfig.defaults());

            // One ItemDisplay per face; the map renderer makes no down-face copies.
            assertEquals(s.faces.size(), r.spawned());
            assertEquals(ts.world.getEntitiesByClass(ItemDisplay.class), r.displays());
            List<List<List<Integer>>> grids = new ArrayList<>();
            for (int i = 0; i < s.faces.size(); i++) {
                FaceGeometry.FaceData f = s.faces.get(i);
                List<List<Integer>> texels = Sample.rgbRows(Sample.grid(f, 1, 0));
                if (!grids.contains(texels)) grids.add(texels);
                ItemDisplay d = r.displays().get(i);
                assertSame(Material.FILLED_MAP, d.getItemStack().getType());
                // The canvas for this display is the received one with the same MapView as the
                // display's map item.
                MapCanvas canvas = viewer.getReceivedMaps().stream()
                        .filter(c -> c.getMapView() == ((MapMeta) d.getItemStack().getItemMeta()).getMapView())
                        .findFirst().get();
                for (int y = 0; y < texels.size(); y++) {
                    for (int x = 0; x < texels.get(0).size(); x++) {
                        // Texel coordinates are scaled onto the 128-pixel map: on an 8-wide face,
                        // x 3 reads pixel 48.
                        java.awt.Color px = canvas.getPixelColor(x * 128 / texels.get(0).size(), y * 128 / texels.size());
                        assertEquals((int) texels.get(y).get(x), px.getRGB() & 0xFFFFFF);
                    }
                }
                // Centred on the face, sized to it, facing out of it.
                Transformation t = d.getTransformation();
                Vector3f u = new Vector3f(f.B()).sub(f.A()), v = new Vector3f(f.D()).sub(f.A());
                Vector3f centre = new Vector3f(f.A()).add(u.x / 2, u.y / 2, u.z / 2).add(v.x / 2, v.y / 2, v.z / 2)
                        .sub((float) s.anchor.getX(), (float) s.anchor.getY(), (float) s.anchor.getZ());
                // The translation must be the parallelogram's centre relative to the anchor. The
                // scale's x and y must be the face's A-to-B and A-to-D edge lengths.
                assertTrue(t.getTranslation().distance(centre) < 0.001f);
                assertEquals(u.length(), t.getScale().x, 1e-4);
                assertEquals(v.length(), t.getScale().y, 1e-4);
                // Local +Z must point along the face normal, to within about 2.5 degrees.
                assertTrue(Sample.normal(d).dot(f.faceNormal()) > 0.999f);
            }
            // Faces with the same texels share one map, and each map is sent once.
            assertEquals(grids.size(), r.uniqueMaps());
            assertEquals(grids.size(), viewer.getReceivedMaps().size());
            s.assertWithinModel(r.displays());
        }
    }
}
