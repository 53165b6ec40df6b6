/*
 * Checks the greedy mesher and the occlusion culler on tiny hand-built inputs. The merge test
 * passes ARGB grids, a width, a height and a colour threshold to GreedyMesh.merge and asserts the
 * exact rectangles in their exact order. The culling tests build one-pixel textures with sampler
 * and quads with face, then check which faces cull keeps and which ones computeBackfaceNeeded
 * flags. computeBackfaceNeeded returns one flag per input face, in input order.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry.FaceData;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextureSampler;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.GreedyMesh.MergedRect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class GreedyRulesTest {

    /**
     * Opaque blues 4 apart (0x64, 0x68, 0x6C) and an opaque green; CLEAR has A's colour channels
     * with zero alpha, so only its alpha keeps it out of A's runs.
     */
    private static final int A = 0xFF000064, B = 0xFF000068, C = 0xFF00006C, G = 0xFF00FF00, CLEAR = 0x00000064;

    /**
     * Each expected list runs by x and then y, so these asserts also fix the order merge returns.
     * The first mean is 0xFF000066, blue (0x64 + 0x68) / 2; a threshold of 0 joins only equal
     * colours.
     */
    @Test
    void mergeGrowsFromTheSeedKeepsTheFewerPassAndSkipsClearCells() {
        // Cells join while within the threshold of the seed, not of their neighbour: 0x64 and
        // 0x68 merge, 0x6C is 8 from the seed. The merged colour is the cells' mean.
        assertEquals(List.of(new MergedRect(0, 0, 2, 1, 0xFF000066), new MergedRect(2, 0, 1, 1, C)),
                GreedyMesh.merge(new int[][] {{A, B, C}}, 3, 1, 5));
        // By rows this grid takes 5 rectangles, by columns 4: the column result comes back with x
        // and y swapped again, the full bottom row as one rectangle.
        assertEquals(List.of(new MergedRect(0, 0, 1, 1, G), new MergedRect(0, 1, 3, 1, A),
                        new MergedRect(1, 0, 1, 1, A), new MergedRect(2, 0, 1, 1, G)),
                GreedyMesh.merge(new int[][] {{G, A, G}, {A, A, A}}, 3, 2, 0));
        // Transparent cells are never drawn and break runs.
        assertEquals(List.of(new MergedRect(0, 0, 1, 2, A), new MergedRect(2, 0, 1, 2, A)),
                GreedyMesh.merge(new int[][] {{A, CLEAR, A}, {A, CLEAR, A}}, 3, 2, 5));
    }

    /**
     * Encodes one pixel of argb as a PNG data URI, so the sampler reads that colour wherever a
     * face's uv points; each test uses its own key.
     */
    private static TextureSampler sampler(String key, int argb) throws Exception {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, argb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return TextureSampler.from(key, "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    /** A quad from its top-left, top-right and bottom-left corners. */
    private static FaceData face(String bone, String name, TextureSampler s, float[] a, float[] b, float[] d) {
        Vector3f va = new Vector3f(a), vb = new Vector3f(b), vd = new Vector3f(d);
        // The normal is (b - a) × (d - a). For big, (1,0,0) × (0,-1,0) = (0,0,-1); for small,
        // (-0.5,0,0) × (0,-0.5,0) = (0,0,0.25), so the two face opposite ways in the plane z = 0.
        Vector3f n = new Vector3f(vb).sub(va).cross(new Vector3f(vd).sub(va)).normalize();
        return new FaceData(va, vb, vd, n, bone, name, s, new Float[] {0f, 0f, 1f, 1f}, 0, 0);
    }

    private static float[] p(float x, float y, float z) {
        return new float[] {x, y, z};
    }

    @Test
    void cullDropsAFaceCoveredByAnOpaqueOpposingFaceOfItsBoneInTheSamePlane() throws Exception {
        TextureSampler opaque = sampler("rules-opaque", 0xFF336699), clear = sampler("rules-clear", 0);
        FaceData big = face("b", "north", opaque, p(0, 1, 0), p(1, 1, 0), p(0, 0, 0));
        FaceData small = face("b", "south", opaque, p(0.75f, 0.75f, 0), p(0.25f, 0.75f, 0), p(0.75f, 0.25f, 0));
        // big is opaque, shares small's bone and plane, faces the other way and contains it, so
        // only small is dropped.
        assertEquals(List.of(big), OcclusionCuller.cull(List.of(big, small)));
        // The two sides of a flat element contain each other; one of them stays.
        FaceData back = face("b", "south", opaque, p(1, 1, 0), p(0, 1, 0), p(1, 0, 0));
        // When each face contains the other, the later one in the list, back, is kept.
        assertEquals(List.of(back), OcclusionCuller.cull(List.of(big, back)));

        FaceData otherBone = face("c", "south", opaque, p(0.75f, 0.75f, 0), p(0.25f, 0.75f, 0), p(0.75f, 0.25f, 0));
        FaceData offPlane = face("b", "south", opaque, p(0.75f, 0.75f, 0.01f), p(0.25f, 0.75f, 0.01f), p(0.75f, 0.25f, 0.01f));
        FaceData sameWay = face("b", "north", opaque, p(0.25f, 0.75f, 0), p(0.75f, 0.75f, 0), p(0.25f, 0.25f, 0));
        FaceData clearBig = face("b", "north", clear, p(0, 1, 0), p(1, 1, 0), p(0, 0, 0));
        // Each pair breaks one condition and must come back whole: otherBone is in bone c,
        // offPlane sits 0.01 off the plane, sameWay faces -z like big, and clearBig is
        // transparent.
        for (List<FaceData> kept : List.of(List.of(big, otherBone), List.of(big, offPlane), List.of(big, sameWay),
                List.of(clearBig, small))) {
            assertEquals(kept, OcclusionCuller.cull(kept));
        }
    }

    @Test
    void aDownFaceNeedsABackfaceUnlessAnOpaqueFaceOfItsBoneLiesUnderIt() throws Exception {
        TextureSampler opaque = sampler("rules-lid", 0xFF996633);
        // down's normal is (0.5,0,0) × (0,0,0.5) = (0,-0.25,0), facing -y in the plane y = 1;
        // lidBelow and otherBone face +y over the whole square in that plane, above at y = 2.
        FaceData down = face("b", "down", opaque, p(0.25f, 1, 0.25f), p(0.75f, 1, 0.25f), p(0.25f, 1, 0.75f));
        FaceData lidBelow = face("b", "up", opaque, p(0, 1, 1), p(1, 1, 1), p(0, 1, 0));
        FaceData otherBone = face("c", "up", opaque, p(0, 1, 1), p(1, 1, 1), p(0, 1, 0));
        FaceData above = face("b", "up", opaque, p(0, 2, 1), p(1, 2, 1), p(0, 2, 0));

        assertArrayEquals(new boolean[] {true}, OcclusionCuller.computeBackfaceNeeded(List.of(down)));
        // Only an opaque up face of the same bone in down's plane clears its flag; the up faces
        // themselves are never flagged here.
        assertArrayEquals(new boolean[] {false, false}, OcclusionCuller.computeBackfaceNeeded(List.of(down, lidBelow)));
        assertArrayEquals(new boolean[] {true, false}, OcclusionCuller.computeBackfaceNeeded(List.of(down, otherBone)));
        assertArrayEquals(new boolean[] {true, false}, OcclusionCuller.computeBackfaceNeeded(List.of(down, above)));
    }
}
