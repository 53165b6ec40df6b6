/*
 * Merges a grid of ARGB colours into non-overlapping axis-aligned rectangles of similar colour, so
 * fewer quads are needed. merge() runs one row-first pass over the grid and one over its
 * transpose, maps the second back by swapping x/y and w/h, and keeps the shorter list, preferring
 * the row-first one on ties. Cells are addressed grid[y][x]. A rectangle's colour is the plain
 * mean of its cells with alpha forced opaque.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import java.util.ArrayList;
import java.util.List;

public final class GreedyMesh {
    private GreedyMesh() {}

    /**
     * x, y, w and h are in grid cells; rectangles from mergePass always carry full alpha.
     */
    public record MergedRect(int x, int y, int w, int h, int argb) {}

    public static List<MergedRect> merge(int[][] grid, int w, int h,
            int threshold) {
        List<MergedRect> h_merge = mergePass(grid, w, h, threshold);

        int[][] transposed = transpose(grid, w, h);
        List<MergedRect> v_merge = mergePass(transposed, h, w, threshold);
        List<MergedRect> v_mapped = new ArrayList<>(v_merge.size());
        for (MergedRect r : v_merge) {
            v_mapped.add(new MergedRect(r.y(), r.x(), r.h(), r.w(), r.argb()));
        }

        return h_merge.size() <= v_mapped.size() ? h_merge : v_mapped;
    }

    private static List<MergedRect> mergePass(int[][] grid, int w, int h,
            int threshold) {
        // done marks cells already covered or transparent, so no cell joins two rectangles.
        boolean[][] done = new boolean[h][w];
        List<MergedRect> out = new ArrayList<>();

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (done[y][x]) continue;
                int seed = grid[y][x];
                // Fully transparent cells never start or join a rectangle.
                if ((seed >>> 24) == 0) { done[y][x] = true; continue; }

                int rw = 1;
                // Each candidate is compared with the seed, not the running average, so every
                // covered cell lies within threshold of the seed per channel. With threshold 5 and
                // seed (100,100,100), (104,96,105) joins but (106,100,100) ends the run.
                while (x + rw < w
                        && !done[y][x + rw]
                        && isOpaque(grid[y][x + rw])
                        && similar(seed, grid[y][x + rw], threshold)) {
                    rw++;
                }

                int rh = 1;
                // Height grows only by whole rows, so one failing cell under the run stops it. The
                // done check matters because rectangles from earlier rows may already reach down
                // here.
                outer:
                while (y + rh < h) {
                    for (int xx = x; xx < x + rw; xx++) {
                        if (done[y + rh][xx]
                                || !isOpaque(grid[y + rh][xx])
                                || !similar(seed, grid[y + rh][xx], threshold)) {
                            break outer;
                        }
                    }
                    rh++;
                }

                long rs = 0, gs = 0, bs = 0;
                int samples = 0;
                for (int yy = y; yy < y + rh; yy++) {
                    for (int xx = x; xx < x + rw; xx++) {
                        done[yy][xx] = true;
                        int p = grid[yy][xx];
                        rs += (p >> 16) & 0xFF;
                        gs += (p >>  8) & 0xFF;
                        bs += (p      ) & 0xFF;
                        samples++;
                    }
                }
                // samples is at least 1, since the seed cell is always included.
                int mr = (int) (rs / samples);
                int mg = (int) (gs / samples);
                int mb = (int) (bs / samples);
                int avgColor = 0xFF000000 | (mr << 16) | (mg << 8) | mb;

                out.add(new MergedRect(x, y, rw, rh, avgColor));
            }
        }
        return out;
    }

    private static int[][] transpose(int[][] grid, int w, int h) {
        int[][] t = new int[w][h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                t[x][y] = grid[y][x];
        return t;
    }

    private static boolean isOpaque(int argb) {
        return ((argb >>> 24) & 0xFF) != 0;
    }

    /**
     * Two colours match only if each of R, G and B differs by at most th; alpha is not compared.
     */
    private static boolean similar(int a, int b, int th) {
        int ar = (a >> 16) & 0xFF, br = (b >> 16) & 0xFF;
        int ag = (a >>  8) & 0xFF, bg = (b >>  8) & 0xFF;
        int ab = a & 0xFF,        bb = b & 0xFF;
        return Math.abs(ar - br) <= th
            && Math.abs(ag - bg) <= th
            && Math.abs(ab - bb) <= th;
    }
}
