package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpTextDisplayRendererTest {

    @TempDir
    Path dir;

    /** Largest per-channel difference. */
    private static int diff(int a, int b) {
        int d = 0;
        for (int s = 0; s <= 16; s += 8) d = Math.max(d, Math.abs((a >> s & 0xFF) - (b >> s & 0xFF)));
        return d;
    }

    @Test
    void lod5DrawsEachTexelRowAsRunsOfItsColours() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            Sample s = new Sample(ts);
            ExpModel m = new ExpTextDisplayRenderer().renderModel(s.model(), 5);

            // One display per run of texels within 5 of the run's first texel, per row; down faces
            // twice. The sample has no faces to cull, so the faces are the model's.
            int expected = 0;
            for (int i = 0; i < s.faces.size(); i++) {
                int runs = 0;
                for (int[] row : Sample.grid(s.faces.get(i), 1, 0)) {
                    for (int x = 0; x < row.length; runs++) {
                        int start = row[x++];
                        while (x < row.length && diff(start, row[x]) <= 5) x++;
                    }
                }
                expected += runs * s.copies(i);
            }
            assertEquals(expected, m.size());
            assertEquals(expected, m.getCounts().displays());
            assertEquals(expected, ts.world.getEntitiesByClass(TextDisplay.class).size());
            s.assertWithinModel(m.getEntities());

            for (String bone : List.of("body", "head", "legs")) {
                Set<Integer> texels = new HashSet<>(), drawn = new HashSet<>();
                s.faces.stream().filter(f -> f.boneName().equals(bone))
                        .forEach(f -> { for (int[] r : Sample.grid(f, 1, 0)) for (int t : r) texels.add(t); });
                for (TextDisplay d : m.getBoneEntities().get(bone)) {
                    drawn.add(d.getBackgroundColor().asARGB());
                    assertEquals(" ", d.getText());
                    assertEquals(0, d.getTextOpacity());
                    assertTrue(d.getScoreboardTags().contains(FoliaTextDisplayAccess.EPHEMERAL_TAG));
                }
                assertEquals(texels, drawn, bone);
            }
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
                Color avg = f.sampler().average(f.uv()[0], f.uv()[1], f.uv()[2], f.uv()[3]);
                for (int c = 0; c < s.copies(i); c++) expected.add(avg);
            }
            List<Color> drawn = new ArrayList<>();
            m.getEntities().forEach(d -> drawn.add(d.getBackgroundColor()));
            assertEquals(expected, drawn);
            s.assertWithinModel(m.getEntities());

            m.destroy();
            assertTrue(ts.world.getEntitiesByClass(TextDisplay.class).isEmpty());
            assertEquals(0, m.size());
        }
    }
}
