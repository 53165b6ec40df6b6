/*
 * Turns each textured face of a model into a floating item display that shows a generated map
 * image lying flat on that face. For each face, the renderer builds a texel basis from the face
 * corners and UVs, samples the texture into an ARGB grid, and skips the face if every sample has
 * zero alpha. It then rotates or flips the grid, caps it at map size, and reuses one map view for
 * every face whose final grid is identical. Each display is spawned at the anchor location and
 * offset, rotated and scaled onto its face. All map views are sent once to the players in the
 * world at the end.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextureSampler;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each face is spawned as an {@link ItemDisplay} rendering a FILLED_MAP at
 * {@link Display.Billboard#FIXED} billboard, scaled and rotated onto the face.
 *
 * Faces whose sampled pixels are all fully transparent are skipped.
 */
public final class MapFaceRenderer {

    /**
     * Upper bound on displays spawned by one render call; the face loop stops once it is reached.
     */
    private static final int MAX_SPAWNS = 20_000;
    /**
     * Side length in pixels of a map canvas, used both to cap grids and to upscale them when
     * drawing.
     */
    private static final int MAP_SIZE = 128;
    /**
     * Base offset along the face normal that every display gets, on top of any coplanar push.
     */
    private static final float LOD4_Z_PUSH = 0.0001f;
    // Z push per cube order for coplanar faces
    private static final float CUBE_Z_STEP = 0.0004f;

    /**
     * Options for one render: texel sampling stride, extra size factor for the quad, whether
     * occluded faces are removed, grid rotation in degrees, flip mode ("x", "y", "xy", anything
     * else for none), and per-face logging.
     */
    public record MapFaceConfig(
            int step,
            float mapScale,
            boolean cull,
            int mapRot,
            String mapFlip,
            boolean faceStats
    ) {
        public static MapFaceConfig defaults() {
            return new MapFaceConfig(1, 1.0f, true, 0, "off", false);
        }
    }

    /**
     * Counts describe the faces left after culling, the displays actually spawned, the distinct
     * map views made, and the faces dropped as fully transparent.
     */
    public record MapFaceResult(
            List<ItemDisplay> displays,
            int faces,
            int spawned,
            int uniqueMaps,
            int skippedTransparent
    ) {
    }

    public MapFaceResult renderModel(Model model, MapFaceConfig config) {
        // Sampler cache is cleared first so textures are read fresh for this model.
        TextureSampler.clearCache();
        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(model);
        if (ctx == null || ctx.anchorLoc() == null) {
            return new MapFaceResult(List.of(), 0, 0, 0, 0);
        }
        if (!FoliaTextDisplayAccess.canTouch(ctx.anchorLoc(), "MAPFACE2 render")) {
            return new MapFaceResult(List.of(), 0, 0, 0, 0);
        }
        World world = ctx.anchorLoc().getWorld();

        // A step below 1 is raised to 1. With step 3 and a face 16 texels wide, the grid gets (16
        // + 2) / 3 = 6 columns.
        int step = Math.max(1, config.step());
        info("[MAPFACE2] " + config);

        List<FaceGeometry.FaceData> faces = FaceGeometry.computeFaces(model);
        if (config.cull()) faces = OcclusionCuller.cull(faces);
        // Coplanar flags are indexed like the face list, so they are computed after culling.
        boolean[] coplanar = FaceGeometry.computeCoplanarMask(faces);
        List<ItemDisplay> displays = new ArrayList<>();
        Map<GridKey, MapView> viewsByGrid = new HashMap<>();
        int spawned = 0;
        int skippedTransparent = 0;

        for (int fi = 0; fi < faces.size() && spawned < MAX_SPAWNS; fi++) {
            FaceGeometry.FaceData face = faces.get(fi);
            FaceBasis basis = computeBasis(face);
            if (basis == null) continue;

            // Ceiling division keeps the last partial stride of texels.
            int gw = (basis.pw + step - 1) / step;
            int gh = (basis.ph + step - 1) / step;
            if (gw <= 0 || gh <= 0) continue;

            int[][] argb = new int[gh][gw];
            boolean any = false;
            for (int r = 0; r < gh; r++) {
                for (int q = 0; q < gw; q++) {
                    int px = basis.uMin + q * step;
                    int py = basis.vMin + r * step;
                    // Samples start at the lowest UV corner and move by step, so a step above 1
                    // drops texels rather than averaging them.
                    int c = face.sampler().argb(px, py);
                    argb[r][q] = c;
                    if (((c >>> 24) & 0xFF) != 0) any = true;
                }
            }
            if (!any) {
                skippedTransparent++;
                continue;
            }

            FaceQuad quad = computeQuad(face, basis);
            if (quad == null) continue;

            int[][] rendered = orient(argb, gw, gh, config.mapRot(), config.mapFlip());
            int[][] canvasGrid = downsampleToCanvas(rendered);
            GridKey key = new GridKey(canvasGrid);
            // Faces with the same final pixels share one map view, which keeps uniqueMaps lower
            // than spawned.
            MapView view = viewsByGrid.computeIfAbsent(key, k -> createView(world, k.grid()));

            // Push coplanar faces along their normal so they don't Z-fight.
            float zPush = coplanar[fi] ? face.cubeOrder() * CUBE_Z_STEP : 0.0f;
            ItemDisplay display = spawnFaceDisplay(face, quad, view, ctx.anchor(), ctx.anchorLoc(), zPush, config.mapScale());
            if (display != null) {
                displays.add(display);
                spawned++;
                if (config.faceStats()) {
                    info("[MAPFACE2] face[" + fi + "] " + face.boneName() + "/" + face.faceName()
                            + " " + gw + "x" + gh + " -> map#" + view.getId());
                }
            }
        }

        if (!viewsByGrid.isEmpty()) {
            // Only players in the world at this moment receive the map data.
            List<Player> players = world.getPlayers();
            for (Player player : players) {
                for (MapView view : viewsByGrid.values()) {
                    player.sendMap(view);
                }
            }
            info("[MAPFACE2] pushed " + viewsByGrid.size() + " map payload(s) to "
                    + players.size() + " player(s); players joining later see blank maps (dev experiment)");
        }

        info("[MAPFACE2] spawned " + spawned + " item displays for " + faces.size()
                + " faces (" + viewsByGrid.size() + " unique maps, step=" + step
                + ", mapscale=" + config.mapScale()
                + ", skippedTransparent=" + skippedTransparent + ")");
        return new MapFaceResult(displays, faces.size(), spawned, viewsByGrid.size(), skippedTransparent);
    }

    private record FaceQuad(Vector3f centerBase, Quaternionf rot, float w, float h) {
    }

    /**
     * Finds the quad centre, its edge lengths and a rotation that maps the display's local x, y
     * and z axes onto the texel u direction, the v direction and their cross product. A
     * zero-length edge or parallel edges return null, and the caller then skips the face.
     */
    private FaceQuad computeQuad(FaceGeometry.FaceData face, FaceBasis basis) {
        Vector3f cornerBase = new Vector3f(basis.O);
        Vector3f endU = new Vector3f(basis.O).add(new Vector3f(basis.Ustep).mul(basis.pw));
        Vector3f endV = new Vector3f(basis.O).add(new Vector3f(basis.Vstep).mul(basis.ph));
        Vector3f eu = new Vector3f(endU).sub(cornerBase);
        Vector3f ev = new Vector3f(endV).sub(cornerBase);
        float lenU = eu.length();
        float lenV = ev.length();
        if (lenU < 1e-6f || lenV < 1e-6f) return null;

        Vector3f center = new Vector3f(cornerBase).add(new Vector3f(eu).mul(0.5f)).add(new Vector3f(ev).mul(0.5f));

        Vector3f u = eu.normalize();
        Vector3f v = ev.normalize();
        Vector3f N = new Vector3f(u).cross(v);
        if (N.lengthSquared() < 1e-12f) return null;
        N.normalize();

        // lookAlong on the reversed normal with v as up yields a rotation that takes the normal to
        // +z. Its conjugate does the reverse, sending +z to the normal, +y to v, and +x to v cross
        // N, which equals u when the edges are perpendicular.
        Quaternionf Q = new Quaternionf().lookAlong(new Vector3f(N).mul(-1f), v).conjugate();
        return new FaceQuad(center, Q, lenU, lenV);
    }

    private ItemDisplay spawnFaceDisplay(FaceGeometry.FaceData face, FaceQuad q, MapView view, Vector3f anchor, Location anchorLoc, float cubeZPush, float mapScale) {
        // The translation is relative to the anchor because the entity spawns at the anchor
        // location. It is pushed out along the face normal so the image sits just above the
        // surface.
        Vector3f worldTrans = new Vector3f(q.centerBase())
                .add(new Vector3f(face.faceNormal()).mul(LOD4_Z_PUSH + cubeZPush))
                .sub(anchor);

        float scaleX = q.w();
        float scaleY = q.h();
        // Depth scale stays thin and is not multiplied by mapScale, which only widens and
        // heightens the quad.
        float scaleZ = 0.01f;
        Quaternionf rot = q.rot();

        ItemStack stack = new ItemStack(Material.FILLED_MAP);
        MapMeta mm = (MapMeta) stack.getItemMeta();
        mm.setMapView(view);
        stack.setItemMeta(mm);

        ItemDisplay display = FoliaTextDisplayAccess.spawnItemDisplay(anchorLoc);
        display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
        display.setItemStack(stack);
        display.setBillboard(Display.Billboard.FIXED);
        // Full block and sky light make the map colours show the same regardless of surroundings.
        display.setBrightness(new Display.Brightness(15, 15));
        display.setViewRange(0.5f);
        display.setInterpolationDuration(0);
        display.setInterpolationDelay(0);
        display.setTransformation(new Transformation(
                worldTrans,
                new Quaternionf(rot),
                new Vector3f(scaleX * mapScale, scaleY * mapScale, scaleZ),
                new Quaternionf()
        ));
        return display;
    }

    /**
     * Creates a map that shows only the given grid. The renderer list is copied before removing
     * the existing renderers so the list is not changed while it is being iterated.
     */
    private static MapView createView(World world, int[][] gridPixels) {
        MapView view = Bukkit.createMap(world);
        view.setScale(MapView.Scale.CLOSEST);
        view.setTrackingPosition(false);
        view.setUnlimitedTracking(false);
        for (MapRenderer r : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(r);
        }
        view.addRenderer(new GridMapRenderer(gridPixels));
        return view;
    }

    private static final class GridMapRenderer extends MapRenderer {
        private final int[][] grid;
        private boolean drawn;

        GridMapRenderer(int[][] grid) {
            // Non-contextual renderer: one canvas is shared by all players, so drawing once is
            // enough.
            super(false);
            this.grid = grid;
        }

        @Override
        public void render(MapView view, MapCanvas canvas, Player player) {
            // Pixels are written on the first render call only; the canvas keeps them afterwards.
            if (drawn) return;
            drawn = true;
            int gh = grid.length;
            int gw = grid[0].length;

            for (int y = 0; y < MAP_SIZE; y++) {
                // Nearest-neighbour upscale to the full canvas. For a grid 16 wide, x 127 reads
                // column 127 * 16 / 128 = 15.
                int sy = y * gh / MAP_SIZE;
                for (int x = 0; x < MAP_SIZE; x++) {
                    int sx = x * gw / MAP_SIZE;
                    int c = grid[sy][sx];
                    int a = (c >>> 24) & 0xFF;
                    // Only zero alpha is treated as transparent, and that pixel gets null instead
                    // of a colour. Any other alpha is drawn from its RGB bytes alone.
                    if (a == 0) {
                        canvas.setPixelColor(x, y, null);
                    } else {
                        canvas.setPixelColor(x, y, new Color(
                                (c >> 16) & 0xFF,
                                (c >> 8) & 0xFF,
                                c & 0xFF));
                    }
                }
            }
        }
    }

    /**
     * Caps each dimension at MAP_SIZE by nearest-neighbour picking. A grid already within bounds
     * is returned as the same array. A width of 300 gives 128 columns, where x 127 reads source
     * column 127 * 300 / 128 = 297.
     */
    static int[][] downsampleToCanvas(int[][] grid) {
        int gh = grid.length;
        int gw = grid[0].length;
        int outW = Math.min(MAP_SIZE, gw);
        int outH = Math.min(MAP_SIZE, gh);
        if (outW == gw && outH == gh) {
            return grid;
        }
        int[][] out = new int[outH][outW];
        for (int y = 0; y < outH; y++) {
            int sy = y * gh / outH;
            for (int x = 0; x < outW; x++) {
                int sx = x * gw / outW;
                out[y][x] = grid[sy][sx];
            }
        }
        return out;
    }

    /**
     * w0 and h0 must match src. The angle is normalised into 0 to 359 first, so -90 becomes 270,
     * which is three quarter turns. Angles that are not multiples of 90 round down, so 45 gives no
     * turn. With no turn and no flip, src itself is returned.
     */
    static int[][] orient(int[][] src, int w0, int h0, int mapRot, String mapFlip) {
        int[][] cur = src;
        int w = w0;
        int h = h0;
        int rot = (mapRot % 360 + 360) % 360;
        int turns = rot / 90;
        for (int t = 0; t < turns; t++) {
            int[][] nxt = new int[w][h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Source cell (y, x) moves to row x, column h - 1 - y, so the top-left cell
                    // ends up top-right: one clockwise quarter turn, with width and height swapped
                    // afterwards.
                    nxt[x][h - 1 - y] = cur[y][x];
                }
            }
            cur = nxt;
            int tmp = w;
            w = h;
            h = tmp;
        }
        boolean flipX = "x".equals(mapFlip) || "xy".equals(mapFlip);
        boolean flipY = "y".equals(mapFlip) || "xy".equals(mapFlip);
        if (flipX || flipY) {
            int[][] nxt = new int[h][w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int dy = flipY ? h - 1 - y : y;
                    int dx = flipX ? w - 1 - x : x;
                    nxt[dy][dx] = cur[y][x];
                }
            }
            cur = nxt;
        }
        return cur;
    }

    /**
     * A record holding an array would compare the array by identity. Deep equality and hashing let
     * identical pixel grids map to the same view.
     */
    private record GridKey(int[][] grid) {
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof GridKey that)) return false;
            return Arrays.deepEquals(grid, that.grid);
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(grid);
        }
    }

    /**
     * O is the texel-grid origin on the face, Ustep and Vstep are world offsets per texel, pw and
     * ph are texel counts, and uMin and vMin are the lowest texture coordinates sampled.
     */
    private record FaceBasis(Vector3f O, Vector3f Ustep, Vector3f Vstep, int pw, int ph, int uMin, int vMin) {
    }

    /**
     * Edge AB normally carries u and edge AD carries v. A texture rotation swaps the edges or
     * reverses them, and a reversed UV range flips the direction again. The uv array must hold
     * four non-null values, because unboxing a null throws.
     */
    private FaceBasis computeBasis(FaceGeometry.FaceData face) {
        Vector3f ab = new Vector3f(face.B()).sub(face.A());
        Vector3f ad = new Vector3f(face.D()).sub(face.A());

        Float[] uvF = face.uv();
        float u0 = uvF[0];
        float v0 = uvF[1];
        float u1 = uvF[2];
        float v1 = uvF[3];
        int rot = face.textureRotation();

        // Texel counts come from the UV span, with a minimum of 1. For example, u from 0 to 16
        // gives pw 16.
        int pw = Math.max(1, (int) Math.ceil(Math.abs(u1 - u0)));
        int ph = Math.max(1, (int) Math.ceil(Math.abs(v1 - v0)));

        Vector3f uAxis;
        Vector3f vAxis;
        int uSign = 1;
        int vSign = 1;
        // Normalises negative rotations, so -90 is handled as 270. Values that are not 90, 180 or
        // 270 fall back to no rotation.
        int R = ((rot % 360) + 360) % 360;
        switch (R) {
            case 90 -> {
                uAxis = new Vector3f(ad);
                vAxis = new Vector3f(ab);
                vSign = -1;
            }
            case 180 -> {
                uAxis = new Vector3f(ab);
                vAxis = new Vector3f(ad);
                uSign = -1;
                vSign = -1;
            }
            case 270 -> {
                uAxis = new Vector3f(ad);
                vAxis = new Vector3f(ab);
                uSign = -1;
            }
            default -> {
                uAxis = new Vector3f(ab);
                vAxis = new Vector3f(ad);
            }
        }
        if (u1 < u0) uSign *= -1;
        if (v1 < v0) vSign *= -1;

        Vector3f base = new Vector3f(face.A());
        // When an axis runs backwards, the origin moves to the far end of that edge so that
        // stepping stays on the face. For example, at 90 degrees vSign is -1, so O becomes A + AB.
        if (uSign < 0) base.add(uAxis);
        if (vSign < 0) base.add(vAxis);
        Vector3f ustep = new Vector3f(uAxis).mul(uSign);
        Vector3f vstep = new Vector3f(vAxis).mul(vSign);

        ustep.div(pw);
        vstep.div(ph);

        // Sampling starts at the floor of the smaller coordinate. With u0 4.5 and u1 0 this gives
        // 0, together with pw 5 and a reversed u direction.
        int uMin = Math.min((int) Math.floor(u0), (int) Math.floor(u1));
        int vMin = Math.min((int) Math.floor(v0), (int) Math.floor(v1));

        return new FaceBasis(base, ustep, vstep, pw, ph, uMin, vMin);
    }

    /**
     * Log lines are dropped entirely when quiet logging is on.
     */
    private static void info(String message) {
        if (FaceGeometry.isQuietLogs()) return;
        Bukkit.getLogger().info(message);
    }
}
