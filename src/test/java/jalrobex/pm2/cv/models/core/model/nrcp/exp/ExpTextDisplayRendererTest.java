/*
 * Checks the experimental text-display renderer on the sample model at two detail levels, and
 * checks that nested outliner groups turn their cubes inner group first. Each test opens a
 * TestServer on a temporary directory, builds a Sample from it, renders a fresh Model, and
 * compares the spawned TextDisplays with what Sample recomputes from the same culled faces and
 * texel grids. At level 5 each texel row becomes runs of near-equal colours. At level 4 each face
 * becomes one display in its average colour. The ordered comparisons require displays to come out
 * face by face in Sample.faces order, with any down-face copy next to its original.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpTextDisplayRendererTest {

    /**
     * JUnit gives each test its own empty directory, and the TestServer is built on it.
     */
    @TempDir
    Path dir;

    /** Largest per-channel difference. */
    private static int diff(int a, int b) {
        // Compares only the blue, green and red bytes (shifts 0, 8 and 16), never alpha. For
        // 0xFF102030 against 0xFF152A30, red differs by 5, green by 10 and blue by 0, so the
        // result is 10.
        int d = 0;
        for (int s = 0; s <= 16; s += 8) d = Math.max(d, Math.abs((a >> s & 0xFF) - (b >> s & 0xFF)));
        return d;
    }

    @Test
    void lod5DrawsEachTexelRowAsRunsOfItsColours() throws Exception {
        // The try-with-resources closes the server at the end of the test, even when an assertion
        // fails first.
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            ExpModel m = new ExpTextDisplayRenderer().renderModel(s.model(), 5);

            // One display per run of texels within 5 of the run's first texel, per row; down faces
            // twice. The sample has no faces to cull, so the faces are the model's.
            int expected = 0;
            for (int i = 0; i < s.faces.size(); i++) {
                int runs = 0;
                // A step of 1 and 0 bits give every texel of the face, unquantized, exactly as the
                // renderer samples it.
                for (int[] row : Sample.grid(s.faces.get(i), 1, 0)) {
                    // x only advances inside the body, so each pass of this loop counts one run. A
                    // run is measured from its first texel, not from its neighbour: red values 0,
                    // 4, 8, 12 give the runs [0,4] and [8,12], so 2.
                    for (int x = 0; x < row.length; runs++) {
                        int start = row[x++];
                        while (x < row.length && diff(start, row[x]) <= 5) x++;
                    }
                }
                // A down face that needs a back copy is drawn twice, so its runs count twice.
                expected += runs * s.copies(i);
            }
            // Three independent counts must agree: the model's own size, its display counter, and
            // the TextDisplays that actually exist in the world.
            assertEquals(expected, m.size());
            assertEquals(expected, m.getCounts().displays());
            assertEquals(expected, ts.world.getEntitiesByClass(TextDisplay.class).size());
            s.assertWithinModel(m.getEntities());

            for (String bone : List.of("body", "head", "legs")) {
                // Each bone's colours are compared as sets, so repeats and order don't matter
                // here; the ordered check is assertBodyRows below.
                Set<Integer> texels = new HashSet<>(), drawn = new HashSet<>();
                s.faces.stream().filter(f -> f.boneName().equals(bone))
                        .forEach(f -> { for (int[] r : Sample.grid(f, 1, 0)) for (int t : r) texels.add(t); });
                for (TextDisplay d : m.getBoneEntities().get(bone)) {
                    // asARGB keeps alpha, so a drawn colour must match a texel's alpha as well as
                    // its RGB.
                    drawn.add(d.getBackgroundColor().asARGB());
                    // Each display is a single space with fully transparent text, so only its
                    // background colour shows.
                    assertEquals(" ", d.getText());
                    assertEquals(0, d.getTextOpacity());
                    assertTrue(d.getScoreboardTags().contains(FoliaTextDisplayAccess.EPHEMERAL_TAG));
                }
                assertEquals(texels, drawn, bone);
            }
            // A bits value of 0 means the expected body rows use the raw, unquantized texels.
            s.assertBodyRows(m.getBoneEntities().get("body"), 0, d -> d.getBackgroundColor().asARGB());
        }
    }

    @Test
    void lod4DrawsEachFaceOnceInItsAverageColour() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            ExpModel m = new ExpTextDisplayRenderer().renderModel(s.model(), 4);

            List<Color> expected = new ArrayList<>();
            for (int i = 0; i < s.faces.size(); i++) {
                FaceGeometry.FaceData f = s.faces.get(i);
                // The average is taken over the face's UV rectangle, given as u0, v0, u1, v1.
                Color avg = f.sampler().average(f.uv()[0], f.uv()[1], f.uv()[2], f.uv()[3]);
                for (int c = 0; c < s.copies(i); c++) expected.add(avg);
            }
            List<Color> drawn = new ArrayList<>();
            m.getEntities().forEach(d -> drawn.add(d.getBackgroundColor()));
            // Comparing lists rather than sets also pins the order: one display per face in
            // Sample.faces order, with copies adjacent.
            assertEquals(expected, drawn);
            s.assertWithinModel(m.getEntities());

            // After destroy, no TextDisplay may remain in the world and the model must report size
            // 0.
            m.destroy();
            assertTrue(ts.world.getEntitiesByClass(TextDisplay.class).isEmpty());
            assertEquals(0, m.size());
        }
    }

    /** The sample with only its head cube, moved along x, under the given outliner. */
    private static Model headIn(TestServer ts, String outliner, float shiftX) {
        // The JSON is re-read on every call, so the edits below never leak into another model.
        JsonObject json = Sample.json();
        JsonArray elements = new JsonArray();
        for (JsonElement e : json.getAsJsonArray("elements")) {
            JsonObject cube = e.getAsJsonObject();
            if (!cube.get("name").getAsString().equals("head")) continue;
            // from, to and origin are moved together, so the cube keeps its pivot and only its
            // position changes.
            for (String key : List.of("from", "to", "origin")) {
                JsonArray v = cube.getAsJsonArray(key);
                v.set(0, new JsonPrimitive(v.get(0).getAsFloat() + shiftX));
            }
            elements.add(cube);
        }
        json.add("elements", elements);
        // The outliner is replaced wholesale, so the head cube sits only under the groups the
        // caller passes in.
        json.add("outliner", JsonParser.parseString(outliner));
        Model model = new Model("head", BlockbenchModel.parse(new StringReader(json.toString())));
        // Placed at the same block point as Sample's anchor.
        model.setLocation(new Location(ts.world, 10, 65, 10));
        return model;
    }

    /**
     * Turning the outer group first would take x to -x and then to 16 + x, landing the cube 16
     * pixels along +x instead. So matching the -16 shift pins the order of the turns.
     */
    @Test
    void nestedGroupsTurnTheirCubesInnermostGroupFirst() throws Exception {
        // Half turns about y, through x 8 for the inner group and through 0 for the outer one,
        // take x to 16 - x and then to x - 16: the cube lands 16 pixels along -x, unturned.
        String head = "\"ebdb11e5-9b38-543d-a764-cc0eb5908504\"";
        // Outer group: pivot at the origin, 180 degrees about y. The inner group inside it pivots
        // at x 8 with the same turn and holds the head cube.
        String nested = "[{\"name\":\"outer\",\"origin\":[0,0,0],\"rotation\":[0,180,0],"
                + "\"uuid\":\"00000000-0000-0000-0000-00000000000a\",\"children\":[{\"name\":\"inner\","
                + "\"origin\":[8,0,0],\"rotation\":[0,180,0],\"uuid\":\"00000000-0000-0000-0000-00000000000b\","
                + "\"children\":[" + head + "]}]}]";
        // The same cube under one unturned group, for the shifted reference model.
        String plain = "[{\"name\":\"plain\",\"origin\":[0,0,0],\"rotation\":[0,0,0],"
                + "\"uuid\":\"00000000-0000-0000-0000-00000000000c\",\"children\":[" + head + "]}]";
        try (TestServer ts = new TestServer(dir)) {
            Model turned = headIn(ts, nested, 0), moved = headIn(ts, plain, -16);
            List<FaceGeometry.FaceData> a = FaceGeometry.computeFaces(turned), b = FaceGeometry.computeFaces(moved);
            // computeFaces is not culled, so a lone cube gives all six faces.
            assertEquals(6, a.size());
            for (int i = 0; i < a.size(); i++) {
                // Corners A, B and D fix each face's parallelogram; the fourth corner is B + D -
                // A, as in Sample.assertWithinModel.
                assertTrue(a.get(i).A().distance(b.get(i).A()) < 1e-4f, "face " + i);
                assertTrue(a.get(i).B().distance(b.get(i).B()) < 1e-4f, "face " + i);
                assertTrue(a.get(i).D().distance(b.get(i).D()) < 1e-4f, "face " + i);
            }

            List<TextDisplay> da = new ExpTextDisplayRenderer().renderModel(turned, 4).getEntities();
            List<TextDisplay> db = new ExpTextDisplayRenderer().renderModel(moved, 4).getEntities();
            assertEquals(db.size(), da.size());
            for (int i = 0; i < da.size(); i++) {
                // Equal transformation matrices mean each display lands in the same place, turned
                // the same way, in both renders.
                assertTrue(Sample.matrix(da.get(i)).equals(Sample.matrix(db.get(i)), 1e-4f), "display " + i);
            }
        }
    }
}
