/*
 * Sets up the pinata blueprint at a fixed anchor and recomputes, from the model's own geometry,
 * what the renderer tests expect their displays to show. The constructor computes the culled faces
 * and their back-copy flags once. model() builds a new Model on every call, so each render starts
 * from a fresh instance with the same geometry. grid turns a face's UV rectangle into texel
 * colours. assertWithinModel and assertBodyRows read each display's transformation matrix back
 * through CraftDisplay. glyphRows and rgbRows put coloured text and texel grids into the same
 * list-of-rows shape, so they can be compared directly.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OcclusionCuller;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.ToIntFunction;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The sample model placed in the stand-in world, and what the tests read back from the displays:
 * the faces and texels the renderers work from, computed by the model's own geometry.
 */
public final class Sample {

    public final TestServer ts;
    public final Location anchor;
    /** The sample's visible faces, as the greedy renderers see them. */
    public final List<FaceGeometry.FaceData> faces;
    /**
     * Indexed like faces: entry i says whether face i needs a back copy.
     */
    private final boolean[] backface;

    public Sample(TestServer ts) {
        this.ts = ts;
        // Block-aligned plus 1 in Y, facing south, as the commands place a model.
        this.anchor = new Location(ts.world, 10, 65, 10, 0f, 0f);
        // model() reads this.anchor, so the anchor has to be set before this line.
        this.faces = OcclusionCuller.cull(FaceGeometry.computeFaces(model()));
        this.backface = OcclusionCuller.computeBackfaceNeeded(faces);
    }

    public Model model() {
        // A new Model on each call, built from the blueprint registered under "pinata" in
        // ModelAPI.
        Model model = new Model("pinata", ModelAPI.getBlueprint("pinata").getBlockbenchModel());
        model.setLocation(anchor.clone());
        return model;
    }

    /** The sample's file as JSON, for tests that build variants of it. */
    public static JsonObject json() {
        // The resource is parsed fresh each time, so callers may change the returned object
        // freely.
        return JsonParser.parseReader(new InputStreamReader(
                Sample.class.getResourceAsStream("/models/pinata.bbmodel"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** 2 for a down face that gets a back copy, else 1. */
    public int copies(int face) {
        // Only a down face ever counts twice; a back-copy flag on any other face still gives 1.
        return backface[face] && "down".equals(faces.get(face).faceName()) ? 2 : 1;
    }

    /** The face's texels, one per step, quantized when bits is above 0. */
    public static int[][] grid(FaceGeometry.FaceData f, int step, int bits) {
        // The grid's corner is the floored minimum of the UV rectangle, and its size is the ceiled
        // span. For uv [4,2,0,6] that gives u0 0, v0 2 and a 4 by 4 grid. For uv [0.5,0,3.2,1] it
        // gives u0 0 and a width of 3.
        int u0 = (int) Math.floor(Math.min(f.uv()[0], f.uv()[2]));
        int v0 = (int) Math.floor(Math.min(f.uv()[1], f.uv()[3]));
        int w = (int) Math.ceil(Math.abs(f.uv()[2] - f.uv()[0]));
        int h = (int) Math.ceil(Math.abs(f.uv()[3] - f.uv()[1]));
        // Ceiling division keeps a partial last step: a width of 5 with step 2 gives 3 columns,
        // sampled at 0, 2 and 4.
        int[][] g = new int[(h + step - 1) / step][(w + step - 1) / step];
        for (int y = 0; y < g.length; y++) {
            for (int x = 0; x < g[0].length; x++) {
                // Each cell takes the texel at its top-left corner rather than an average of the
                // cell.
                int argb = f.sampler().argb(u0 + x * step, v0 + y * step);
                g[y][x] = bits > 0 ? TextureSampler.quantizeARGB(argb, bits) : argb;
            }
        }
        return g;
    }

    public static Matrix4f matrix(Display d) {
        // The cast means this works only on CraftBukkit display entities.
        return ((CraftDisplay) d).getTransformationMatrix();
    }

    /** Where the display's transform puts its local origin, relative to the entity. */
    public static Vector3f origin(Display d) {
        return matrix(d).getTranslation(new Vector3f());
    }

    /** The side the display faces: its local +Z. */
    public static Vector3f normal(Display d) {
        // transformDirection ignores translation, so only rotation and scale turn local +Z.
        return matrix(d).transformDirection(new Vector3f(0, 0, 1)).normalize();
    }

    /** Every display stands at the anchor and its transform lands inside the model's box. */
    public void assertWithinModel(Collection<? extends Display> displays) {
        // min and max start inverted, so the first corner sets both.
        Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
        for (FaceGeometry.FaceData f : faces) {
            // The fourth corner B + D - A completes each face's parallelogram, so all four corners
            // bound the box.
            for (Vector3f c : List.of(f.A(), f.B(), f.D(), new Vector3f(f.B()).add(f.D()).sub(f.A()))) {
                min.min(c);
                max.max(c);
            }
        }
        Vector3f at = new Vector3f((float) anchor.getX(), (float) anchor.getY(), (float) anchor.getZ());
        // The box is made relative to the anchor, because a display's transform is relative to its
        // entity. It is widened by 0.02 on each axis for rounding.
        min.sub(at).sub(0.02f, 0.02f, 0.02f);
        max.sub(at).add(0.02f, 0.02f, 0.02f);
        for (Display d : displays) {
            assertTrue(d.isValid());
            // Only x and z are compared with the anchor; the entity's y is not checked.
            assertEquals(anchor.getX(), d.getLocation().getX());
            assertEquals(anchor.getZ(), d.getLocation().getZ());
            Vector3f o = origin(d);
            assertTrue(o.x >= min.x && o.y >= min.y && o.z >= min.z && o.x <= max.x && o.y <= max.y && o.z <= max.z,
                    "display at " + o + " outside " + min + " .. " + max);
        }
    }

    /**
     * The body's side faces show the texture's rows top to bottom: each display on one of them
     * has the colour of the texel row at its top edge.
     */
    public void assertBodyRows(List<TextDisplay> body, int bits, ToIntFunction<TextDisplay> colour) {
        FaceGeometry.FaceData side = faces.stream()
                .filter(f -> f.boneName().equals("body") && Math.abs(f.faceNormal().y) < 0.1f).findFirst().get();
        int[][] texels = grid(side, 1, bits);
        float top = side.A().y - (float) anchor.getY();
        // A texel's height is the face's A-to-D edge length divided by the row count: 0.5 blocks
        // over 8 rows gives 0.0625.
        float texel = new Vector3f(side.D()).sub(side.A()).length() / texels.length;
        int checked = 0;
        for (TextDisplay d : body) {
            // Displays facing up or down belong to other faces and are skipped.
            if (Math.abs(normal(d).y) > 0.1f) continue;
            // The row is found by distance down from the top edge: top 0.5, origin 0.3125 and
            // texel 0.0625 give row 3.
            int row = Math.round((top - origin(d).y) / texel);
            // Only RGB of the row's first texel is compared, so the renderer's alpha doesn't
            // matter.
            assertEquals(texels[row][0] & 0xFFFFFF, colour.applyAsInt(d) & 0xFFFFFF, "row " + row);
            checked++;
        }
        // Requiring at least four checked displays keeps the loop from passing with nothing
        // checked.
        assertTrue(checked >= 4);
    }

    /** The colours of the text's glyphs, line by line. */
    public static List<List<Integer>> glyphRows(Component text) {
        List<List<Integer>> rows = new ArrayList<>();
        // The text starts on one empty row, and each newline opens another.
        rows.add(new ArrayList<>());
        collect(text, rows);
        return rows;
    }

    private static void collect(Component c, List<List<Integer>> rows) {
        // Only TextComponent content adds glyphs; other components count only through their
        // children.
        if (c instanceof TextComponent t) {
            for (char ch : t.content().toCharArray()) {
                if (ch == '\n') rows.add(new ArrayList<>());
                else rows.get(rows.size() - 1).add(t.color() == null ? -1 : t.color().value());
            }
        }
        // Children come after the component's own content, depth first, which keeps glyphs in
        // reading order.
        for (Component child : c.children()) collect(child, rows);
    }

    /** The rows of a texel grid as RGB lists, for comparing with glyph rows. */
    public static List<List<Integer>> rgbRows(int[][] grid) {
        List<List<Integer>> rows = new ArrayList<>();
        for (int[] row : grid) {
            List<Integer> r = new ArrayList<>();
            // Alpha is masked off, matching glyph colours, which carry RGB only.
            for (int argb : row) r.add(argb & 0xFFFFFF);
            rows.add(r);
        }
        return rows;
    }
}
