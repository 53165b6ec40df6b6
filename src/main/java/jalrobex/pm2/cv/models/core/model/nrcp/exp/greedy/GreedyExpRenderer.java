/*
 * Turns a model's textured cube faces into flat coloured TextDisplay quads. renderModel() clears
 * the texture cache, gets faces from FaceGeometry and passes them through OcclusionCuller. For
 * each remaining face it calls spawnLod4, which draws one quad in the face's average colour at LOD
 * 4 or below, or spawnGreedy, which samples texels into a grid, merges similar colours with
 * GreedyMesh and emits one quad per merged rectangle. Both paths draw from one running MAX_SPAWNS
 * budget, add each display to a per-bone group and record a copy of its base transform, which
 * renderModel hands to the ExpModel. Small offsets along the face normal separate quads that share
 * a plane.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpTextDisplayRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.MatrixUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayGeom;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextureSampler;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class GreedyExpRenderer {
    /**
     * Upper bound on displays per renderModel call; each spawn helper gets the remaining budget as
     * its cap.
     */
    private static final int MAX_SPAWNS = 20_000;
    /**
     * Largest per-channel difference (0–255) at which GreedyMesh still merges a cell into a
     * rectangle.
     */
    private static final int COLOR_MERGE_THRESHOLD = 5;
    /**
     * Fraction of a rectangle's texel length by which applyOverlap extends each side that borders
     * another rectangle.
     */
    private static final float DIRECTIONAL_PAD = 0.035f;
    /**
     * Extra distance behind the face for the reverse-side quad of a 'down' face.
     */
    private static final float BACKFACE_PUSH = 0.0015f;
    private static final float LOD4_Z_PUSH = 0.0001f;
    /**
     * Normal offset per cubeOrder step for faces flagged coplanar, so each cube's face on a shared
     * plane sits at its own depth; cubeOrder 3 gives 0.0012.
     */
    private static final float CUBE_Z_STEP = 0.0004f;

    public ExpModel renderModel(Model protocolModel, int lod, int maxVoxelSize) {
        // Samplers are cached by key only, so clearing first makes this render decode current
        // texture data instead of reusing images from an earlier render.
        TextureSampler.clearCache();

        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(protocolModel);
        // With no context, or when the anchor fails the canTouch check, an empty model is returned
        // and nothing is spawned.
        if (ctx == null) {
            return FoliaTextDisplayAccess.emptyModel(protocolModel);
        }
        if (!FoliaTextDisplayAccess.canTouch(ctx.anchorLoc(), "GREEDY TextDisplay render")) {
            return FoliaTextDisplayAccess.emptyModel(protocolModel);
        }

        List<FaceGeometry.FaceData> allFaces = FaceGeometry.computeFaces(protocolModel);
        List<FaceGeometry.FaceData> visible = OcclusionCuller.cull(allFaces);
        // Both masks are indexed in parallel with visible, so fi below must index that same list.
        boolean[] coplanar = FaceGeometry.computeCoplanarMask(visible);
        boolean[] needsBackface = OcclusionCuller.computeBackfaceNeeded(visible);

        // Displays are grouped by bone name in first-seen order; base transforms are keyed by
        // display identity.
        Map<String, List<TextDisplay>> groups = new LinkedHashMap<>();
        Map<TextDisplay, Matrix4f> baseTransforms = new IdentityHashMap<>();
        int spawned = 0;
        int totalSpawns = 0;

        // Once the budget is used up the loop ends, and later faces get no displays.
        for (int fi = 0; fi < visible.size() && spawned < MAX_SPAWNS; fi++) {
            FaceGeometry.FaceData face = visible.get(fi);
            float cubeNudge = coplanar[fi] ? face.cubeOrder() * CUBE_Z_STEP : 0f;
            boolean addBackface = needsBackface[fi];
            int delta;
            if (lod <= 4) {
                delta = spawnLod4(face, ctx, groups, baseTransforms,
                    MAX_SPAWNS - spawned, cubeNudge, addBackface);
                spawned += delta;
                totalSpawns += delta;
            } else {
                delta = spawnGreedy(face, ctx, groups, baseTransforms,
                    maxVoxelSize, MAX_SPAWNS - spawned, cubeNudge, addBackface);
                spawned += delta;
                totalSpawns += delta;
            }
        }

        Bukkit.getLogger().info("GREEDY: spawned " + spawned +
            " displays for " + visible.size() + " faces " +
            "(LOD " + lod + ", cap " + MAX_SPAWNS + ")");

        ExpModel model = new ExpModel(protocolModel.getName(), groups,
            new ExpTextDisplayRenderer.ResultCounts(spawned, totalSpawns));
        model.setBlockbenchModel(protocolModel.getBlockbenchModel());
        model.setRootOrigin(FaceGeometry.rootOrigin(protocolModel.getBlockbenchModel()));
        // The anchor, with its yaw, is only set when the context has a location.
        if (ctx.anchorLoc() != null) {
            model.setAnchor(ctx.anchorLoc(), ctx.anchorLoc().getYaw());
        }
        for (Map.Entry<TextDisplay, Matrix4f> e : baseTransforms.entrySet()) {
            model.storeBaseTransform(e.getKey(), e.getValue());
        }
        return model;
    }

    // ── LOD 4 and below: single per-face quad ───────────────────────────────

    private int spawnLod4(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx,
            Map<String, List<TextDisplay>> groups,
            Map<TextDisplay, Matrix4f> baseTransforms,
            int cap, float cubeNudge, boolean backface) {
        // Emits at most two quads: the face in its averaged colour and, for 'down' faces with
        // backface set, a reverse copy. It returns how many it spawned.
        if (cap <= 0) return 0;

        // Averages over the whole UV box; a box with no visible texel gives null, and the face is
        // skipped.
        Color color = face.sampler().average(
            face.uv()[0], face.uv()[1], face.uv()[2], face.uv()[3]);
        if (color == null) return 0;

        Vector3f nadj = face.faceNormal();
        // All three corners move the same distance along the normal, so the quad stays parallel to
        // the face.
        float z = LOD4_Z_PUSH + cubeNudge;
        Vector3f A = new Vector3f(face.A()).add(new Vector3f(nadj).mul(z));
        Vector3f B = new Vector3f(face.B()).add(new Vector3f(nadj).mul(z));
        Vector3f D = new Vector3f(face.D()).add(new Vector3f(nadj).mul(z));

        TextDisplayGeom.Rect r = TextDisplayGeom.rectangle(
            A, B, D, ctx.anchor(), 1f, 1f);
        if (r == null) return 0;

        TextDisplay display = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
        FaceGeometry.configureTextDisplay(display, color);
        MatrixUtil.apply(display, r.paper(), r.spigot());
        groups.computeIfAbsent(face.boneName(), k -> new ArrayList<>()).add(display);
        // A copy is stored so the recorded base transform does not share the Rect's matrix.
        baseTransforms.put(display, new Matrix4f(r.paper()));

        int spawned = 1;
        if (backface && "down".equals(face.faceName()) && spawned < cap) {
            Vector3f nb = new Vector3f(nadj);
            // The reverse quad sits z + BACKFACE_PUSH on the other side of the face, and B and D
            // are passed to rectangle() in swapped order, reversing its orientation relative to
            // the front quad.
            Vector3f A2 = new Vector3f(face.A()).add(nb.mul(-(z + BACKFACE_PUSH)));
            Vector3f B2 = new Vector3f(face.B()).add(new Vector3f(nadj).mul(-(z + BACKFACE_PUSH)));
            Vector3f D2 = new Vector3f(face.D()).add(new Vector3f(nadj).mul(-(z + BACKFACE_PUSH)));
            TextDisplayGeom.Rect r2 = TextDisplayGeom.rectangle(
                A2, D2, B2, ctx.anchor(), 1f, 1f);
            if (r2 != null) {
                TextDisplay d2 = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                FaceGeometry.configureTextDisplay(d2, color);
                MatrixUtil.apply(d2, r2.paper(), r2.spigot());
                groups.computeIfAbsent(face.boneName(), k -> new ArrayList<>()).add(d2);
                baseTransforms.put(d2, new Matrix4f(r2.paper()));
                spawned++;
            }
        }
        return spawned;
    }

    // ── Greedy meshing for LOD above 4 ──────────────────────────────────────

    public record FaceBasis(Vector3f O, Vector3f Ustep, Vector3f Vstep,
                             int pw, int ph, int uMin, int vMin) {}

    private int spawnGreedy(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx,
            Map<String, List<TextDisplay>> groups,
            Map<TextDisplay, Matrix4f> baseTransforms,
            int maxVoxelSize, int cap, float cubeNudge, boolean backface) {
        // Returns the quads emitted, reverse-side ones included; both the loop check and the
        // reverse-quad check keep this at or below cap.
        if (cap <= 0) return 0;

        FaceBasis basis = computeBasis(face);
        if (basis == null) return 0;

        // ps is the block size in texels, and W and H are ceiling divisions: a 16×8 texel face
        // with ps=3 gives a 6×3 grid.
        int ps = Math.max(1, maxVoxelSize);
        int W = (basis.pw + ps - 1) / ps;
        int H = (basis.ph + ps - 1) / ps;
        if (W <= 0 || H <= 0) return 0;

        int[][] grid = new int[H][W];
        for (int py = 0; py < H; py++) {
            for (int px = 0; px < W; px++) {
                // Each cell takes its block's first texel rather than an average; argb() clamps
                // coordinates past the image edge.
                int fx = basis.uMin + px * ps;
                int fy = basis.vMin + py * ps;
                grid[py][px] = face.sampler().argb(fx, fy);
            }
        }

        List<GreedyMesh.MergedRect> rects = GreedyMesh.merge(
            grid, W, H, COLOR_MERGE_THRESHOLD);

        int emitted = 0;
        Vector3f nface = face.faceNormal();
        Vector3f uStepScaled = new Vector3f(basis.Ustep).mul(ps);
        Vector3f vStepScaled = new Vector3f(basis.Vstep).mul(ps);

        for (GreedyMesh.MergedRect mr : rects) {
            if (emitted >= cap) break;

            // The last block in a row or column may be partial: with pw=16 and ps=3, a rect at x=5
            // with w=1 covers min(3, 16−15)=1 texel. These local pw/ph shadow the basis fields.
            int pw = Math.min(mr.w() * ps, basis.pw - mr.x() * ps);
            int ph = Math.min(mr.h() * ps, basis.ph - mr.y() * ps);
            if (pw <= 0 || ph <= 0) continue;

            // R0 is the rect's origin corner, R1 its end along U and R2 its end along V, all in
            // the face plane.
            Vector3f R0 = new Vector3f(basis.O)
                .add(new Vector3f(uStepScaled).mul(mr.x()))
                .add(new Vector3f(vStepScaled).mul(mr.y()));
            Vector3f R1 = new Vector3f(R0).add(new Vector3f(basis.Ustep).mul(pw));
            Vector3f R2 = new Vector3f(R0).add(new Vector3f(basis.Vstep).mul(ph));
            // Unpadded and unpushed corners are kept for the reverse-side quad.
            Vector3f baseR0 = new Vector3f(R0);
            Vector3f baseR1 = new Vector3f(R1);
            Vector3f baseR2 = new Vector3f(R2);

            applyOverlap(R0, R1, R2, basis, mr, ps, pw, ph, W, H);

            boolean atEdge = (mr.x() == 0) || (mr.y() == 0)
                || (mr.x() + mr.w() >= W) || (mr.y() + mr.h() >= H);
            boolean fullInterior = !atEdge;

            // Interior rects get a small checkerboard offset so overlapping neighbours don't z-fight
            float jitter = fullInterior
                ? 0.0001f + ((mr.x() + mr.y()) % 2 == 0 ? 0f : 0.0001f)
                : 0f;
            // Interior rect at (1,2) with cubeNudge 0: parity is odd, so zPush = 0.0002.
            float zPush = cubeNudge + jitter;

            Vector3f zp = new Vector3f(nface).mul(zPush);
            R0.add(zp); R1.add(zp); R2.add(zp);

            // Merged colours always carry full alpha, so only RGB is read.
            int rrgb = mr.argb();
            int r = (rrgb >> 16) & 0xFF;
            int g = (rrgb >>  8) & 0xFF;
            int b = rrgb & 0xFF;
            Color color = Color.fromRGB(r, g, b);

            TextDisplayGeom.Rect rr = TextDisplayGeom.rectangle(
                R0, R1, R2, ctx.anchor(), 1f, 1f);
            // A null rectangle skips this rect without using budget.
            if (rr == null) continue;

            TextDisplay display = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
            FaceGeometry.configureTextDisplay(display, color);
            MatrixUtil.apply(display, rr.paper(), rr.spigot());
            groups.computeIfAbsent(face.boneName(), k -> new ArrayList<>()).add(display);
            baseTransforms.put(display, new Matrix4f(rr.paper()));
            emitted++;

            if (backface && "down".equals(face.faceName()) && emitted < cap) {
                // The reverse quad uses the unpadded corners and sits zPush + BACKFACE_PUSH behind
                // the face.
                Vector3f nb = new Vector3f(nface).mul(-(zPush + BACKFACE_PUSH));
                Vector3f A2 = new Vector3f(baseR0).add(nb);
                Vector3f B2 = new Vector3f(baseR1).add(nb);
                Vector3f D2 = new Vector3f(baseR2).add(nb);
                TextDisplayGeom.Rect r2 = TextDisplayGeom.rectangle(
                    A2, D2, B2, ctx.anchor(), 1f, 1f);
                if (r2 != null) {
                    TextDisplay d2 = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                    FaceGeometry.configureTextDisplay(d2, color);
                    MatrixUtil.apply(d2, r2.paper(), r2.spigot());
                    groups.computeIfAbsent(face.boneName(), k -> new ArrayList<>()).add(d2);
                    baseTransforms.put(d2, new Matrix4f(r2.paper()));
                    emitted++;
                }
            }
        }
        return emitted;
    }

    /**
     * Builds the per-texel frame for placing rects. O is the corner that rect offsets are measured
     * from, and Ustep/Vstep are world vectors for one texel along the texture's U and V, taken
     * from edges A→B and A→D.
     */
    public static FaceBasis computeBasis(FaceGeometry.FaceData face) {
        Vector3f dA = new Vector3f(face.B()).sub(face.A());
        Vector3f dD = new Vector3f(face.D()).sub(face.A());
        Float[] uv = face.uv();
        float u0 = uv[0], v0 = uv[1], u1 = uv[2], v1 = uv[3];
        int r = face.textureRotation();

        // Texel counts round partial extents up and are at least 1: uv 0..16 by 0..8 gives pw=16,
        // ph=8, and a degenerate 4..4 gives 1.
        int pw = Math.max(1, (int) Math.ceil(Math.abs(u1 - u0)));
        int ph = Math.max(1, (int) Math.ceil(Math.abs(v1 - v0)));

        Vector3f Ustep, Vstep;
        int signU = 1, signV = 1;
        // Rotation is normalised to 0–359 first, so −90 acts as 270; values that are not multiples
        // of 90 use the unrotated mapping. At 90 and 270, edge A→D carries U and A→B carries V.
        switch ((r % 360 + 360) % 360) {
            case 0 -> { Ustep = new Vector3f(dA); Vstep = new Vector3f(dD); }
            case 90 -> { Ustep = new Vector3f(dD); Vstep = new Vector3f(dA); signV = -1; }
            case 180 -> { Ustep = new Vector3f(dA); Vstep = new Vector3f(dD); signU = -1; signV = -1; }
            case 270 -> { Ustep = new Vector3f(dD); Vstep = new Vector3f(dA); signU = -1; }
            default -> { Ustep = new Vector3f(dA); Vstep = new Vector3f(dD); }
        }
        // A mirrored UV flips the direction once more, so mirroring plus 180° rotation cancels on
        // that axis.
        if (u1 < u0) signU *= -1;
        if (v1 < v0) signV *= -1;

        Vector3f O = new Vector3f(face.A());
        // A negative direction moves the origin to the far end of that edge and reverses the step,
        // so stepping from O still spans the same edge. Dividing by pw/ph then turns whole-edge
        // vectors into per-texel steps.
        if (signU < 0) O.add(Ustep);
        if (signV < 0) O.add(Vstep);
        Ustep.mul(signU);
        Vstep.mul(signV);
        Ustep.div(pw);
        Vstep.div(ph);

        // Sampling starts at the smaller floored coordinate, which spawnGreedy adds to its grid
        // offsets.
        int uMin = Math.min((int) Math.floor(u0), (int) Math.floor(u1));
        int vMin = Math.min((int) Math.floor(v0), (int) Math.floor(v1));
        return new FaceBasis(O, Ustep, Vstep, pw, ph, uMin, vMin);
    }

    private void applyOverlap(Vector3f R0, Vector3f R1, Vector3f R2,
            FaceBasis basis, GreedyMesh.MergedRect mr, int ps, int pw, int ph,
            int W, int H) {
        // Each side that borders another rect grows by DIRECTIONAL_PAD of this rect's texel
        // length, e.g. 0.35 texel for pw=10, while sides on the face border stay put. R0 moves out
        // on the left and top, R1 on the right and top, and R2 on the left and bottom.
        boolean atLeft = mr.x() == 0;
        boolean atRight = mr.x() + mr.w() >= W;
        boolean atTop = mr.y() == 0;
        boolean atBottom = mr.y() + mr.h() >= H;

        float padU_left  = atLeft ? 0f : pw * DIRECTIONAL_PAD;
        float padU_right = atRight ? 0f : pw * DIRECTIONAL_PAD;
        float padV_top   = atTop ? 0f : ph * DIRECTIONAL_PAD;
        float padV_bot   = atBottom ? 0f : ph * DIRECTIONAL_PAD;

        Vector3f du_l = new Vector3f(basis.Ustep).mul(padU_left);
        Vector3f du_r = new Vector3f(basis.Ustep).mul(padU_right);
        Vector3f dv_t = new Vector3f(basis.Vstep).mul(padV_top);
        Vector3f dv_b = new Vector3f(basis.Vstep).mul(padV_bot);

        R0.sub(du_l).sub(dv_t);
        R1.add(du_r).sub(dv_t);
        R2.sub(du_l).add(dv_b);
    }
}
