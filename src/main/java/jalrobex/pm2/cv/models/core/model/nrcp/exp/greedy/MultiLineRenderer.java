/*
 * Turns each visible textured face of a model into one TextDisplay entity whose text is a grid of
 * full-block characters, each colored from a texture sample. renderModel takes faces from
 * FaceGeometry and drops occluded ones with OcclusionCuller. For each face, computeBasis maps
 * texels to world space, the texture is sampled once per cell, and the colored text component is
 * built. The rectangle is pushed along the normal, placed by TextDisplayGeom, and spawned.
 * Displays are grouped by bone with a copy of each base matrix and returned in an ExpModel.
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
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Multi-line TextDisplay renderer: uses one TextDisplay per face.
 * Each face shows a grid of █ characters colored individually per character.
 * CMD param = sampling step in pixels (smaller = more detail, more entities).
 */
public final class MultiLineRenderer {

    /**
     * Checked at the loop head and again before a backface is spawned, so backfaces count toward
     * this cap.
     */
    private static final int MAX_SPAWNS = 20000;
    /**
     * Multiplied by cubeOrder for coplanar faces, so each cube's face sits at its own depth;
     * cubeOrder 3 gives 0.0012.
     */
    private static final float CUBE_Z_STEP = 0.00040f;
    private static final float BACKFACE_PUSH = 0.0015f;  // gap between front and backface
    private static final float LOD4_Z_PUSH = 0.0001f;    // small push to prevent Z-fighting

    // Multi-line tuning — same scale for all faces/bones
    private final int quantizeBits;
    /**
     * Passed unchanged to TextDisplayGeom.rectangleMultiLine for every face.
     */
    private final float charScale;
    private final float lineScale;

    // Defaults
    static final float ML_CHAR_SCALE = 0.55f;
    static final float ML_LINE_SCALE = 1.00f;
    /**
     * Read only by the debug logging in renderModel.
     */
    static final float ML_GLYPH_OFFSET_Y = 0.0f;

    public MultiLineRenderer() {
        // Default 5-bit quantization; a value of 0 turns quantization off.
        this.quantizeBits = 5;
        this.charScale = ML_CHAR_SCALE;
        this.lineScale = ML_LINE_SCALE;
    }

    public MultiLineRenderer(int quantizeBits, float charScale, float lineScale) {
        this.quantizeBits = quantizeBits;
        this.charScale = charScale;
        this.lineScale = lineScale;
    }

    /**
     * When set, matrix details are logged for at most the first three faces of each render.
     */
    private boolean faceStats = false;

    /** Enable verbose per-face matrix logging. */
    public MultiLineRenderer setFaceStats(boolean enable) { this.faceStats = enable; return this; }

    /**
     * O is the world corner for texel (uMin, vMin); Ustep and Vstep are world vectors for one
     * texel, and pw by ph is the face size in texels.
     */
    private record FaceBasis(Vector3f O, Vector3f Ustep, Vector3f Vstep, int pw, int ph, int uMin, int vMin) {}

    public ExpModel renderModel(Model model, int step) {
        // The sampler cache is cleared at the start of each render.
        TextureSampler.clearCache();
        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(model);
        // Without a context nothing is spawned and an empty model is returned.
        if (ctx == null) return FoliaTextDisplayAccess.emptyModel(model);
        if (!FoliaTextDisplayAccess.canTouch(ctx.anchorLoc(), "MULTILINE TextDisplay render"))
            return FoliaTextDisplayAccess.emptyModel(model);

        // Culling runs first, so both masks below are indexed by the culled list.
        List<FaceGeometry.FaceData> faces = OcclusionCuller.cull(FaceGeometry.computeFaces(model));
        boolean[] coplanarMask = FaceGeometry.computeCoplanarMask(faces);
        boolean[] backfaceNeeded = OcclusionCuller.computeBackfaceNeeded(faces);

        Map<String, List<TextDisplay>> displaysByBone = new LinkedHashMap<>();
        Map<TextDisplay, Matrix4f> baseTransforms = new IdentityHashMap<>();
        int spawnedCount = 0;
        int statsPrinted = 0;

        for (int fi = 0; fi < faces.size() && spawnedCount < MAX_SPAWNS; fi++) {
            FaceGeometry.FaceData fd = faces.get(fi);
            float zShift = coplanarMask[fi] ? fd.cubeOrder() * CUBE_Z_STEP : 0f;
            boolean needsBackface = backfaceNeeded[fi];

            FaceBasis basis = computeBasis(fd);
            if (basis == null) continue;

            // CMD param = step in pixels — how many texture pixels per character cell
            int pixelStep = Math.max(1, step);
            // Ceiling division covers a final partial cell: pw 16 with step 3 gives 6 characters.
            // A step of 0 or less acts as 1.
            int charCount = (basis.pw + pixelStep - 1) / pixelStep;
            int lineCount = (basis.ph + pixelStep - 1) / pixelStep;

            // Skips a face whose basis gives no cells.
            if (charCount <= 0 || lineCount <= 0) continue;

            // Sample texture at pixelStep intervals
            int[][] argbGrid = new int[lineCount][charCount];
            for (int row = 0; row < lineCount; row++) {
                for (int col = 0; col < charCount; col++) {
                    // Each cell takes only the pixel at its top-left texel; pixels between samples
                    // are ignored.
                    int u = basis.uMin + col * pixelStep;
                    int v = basis.vMin + row * pixelStep;
                    int argb = fd.sampler().argb(u, v);
                    // Pixels with zero alpha are left unquantized so later alpha checks still see
                    // them as transparent.
                    if (quantizeBits > 0 && ((argb >>> 24) & 0xFF) != 0)
                        argb = TextureSampler.quantizeARGB(argb, quantizeBits);
                    argbGrid[row][col] = argb;
                }
            }

            // A face with no opaque sample spawns no entity.
            if (isFullyTransparent(argbGrid, charCount, lineCount)) continue;

            // The most common opaque color fills transparent cells and also becomes the display
            // background.
            int fallbackColor = findFaceModeColor(argbGrid, charCount, lineCount);
            Component text = buildMultiLineComponent(argbGrid, charCount, lineCount, fallbackColor);

            // A is the origin, B lies pw texel steps along U, and D lies ph steps along V.
            Vector3f A = new Vector3f(basis.O);
            Vector3f B = new Vector3f(basis.O).add(new Vector3f(basis.Ustep).mul(basis.pw));
            Vector3f D = new Vector3f(basis.O).add(new Vector3f(basis.Vstep).mul(basis.ph));

            if (faceStats && statsPrinted < 3) {
                // The values in this block are only logged; they do not affect placement.
                float charCellW = 8.0f / charCount;
                float lineCellH = 4.0f / lineCount;
                float sx = charCellW * charScale;
                float ofsX = 0.5f + -0.099999994f * (sx / 8.0f);
                float ofsY = ML_GLYPH_OFFSET_Y * ((lineCellH * lineScale) / 4.0f);
                Bukkit.getLogger().info(
                        "[ML-DEBUG] face=" + fd.boneName() + "/" + fd.faceName()
                                + " grid=" + charCount + "x" + lineCount
                                + " A=" + fmt(A) + " B=" + fmt(B) + " D=" + fmt(D));
                Bukkit.getLogger().info(
                        "[ML-DEBUG] charCount=" + charCount + " lineCount=" + lineCount
                                + " charScale=" + charScale + " lineScale=" + lineScale);
                Bukkit.getLogger().info(
                        "[ML-DEBUG] cellScaleX=" + String.format("%.4f", sx)
                                + " cellScaleY=" + String.format("%.4f", lineCellH * lineScale)
                                + " offsetX=" + String.format("%.4f", ofsX)
                                + " offsetY=" + String.format("%.4f", ofsY));
                statsPrinted++;
            }

            // Unpushed corners are kept so the backface can be offset from the real surface.
            Vector3f O0 = new Vector3f(A);
            Vector3f B0 = new Vector3f(B);
            Vector3f D0 = new Vector3f(D);
            Vector3f N = fd.faceNormal();

            // Every front face moves outward by 0.0001 plus any coplanar shift.
            float totalPush = LOD4_Z_PUSH + zShift;
            A.add(new Vector3f(N).mul(totalPush));
            B.add(new Vector3f(N).mul(totalPush));
            D.add(new Vector3f(N).mul(totalPush));

            TextDisplayGeom.Rect rect = TextDisplayGeom.rectangleMultiLine(
                    A, B, D, ctx.anchor(), charCount, lineCount, charScale, lineScale, 0f);
            // If no rectangle can be built, the face is skipped and nothing is spawned.
            if (rect == null) continue;

            TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
            configureMultiLine(td, text, fallbackColor);
            MatrixUtil.apply(td, rect.paper(), rect.spigot());
            // The LinkedHashMap keeps bones in the order their first display was spawned.
            displaysByBone.computeIfAbsent(fd.boneName(), k -> new ArrayList<>()).add(td);
            // The paper matrix is stored as a fresh copy, kept as the display's base transform.
            baseTransforms.put(td, new Matrix4f(rect.paper()));
            spawnedCount++;

            // --- down-face backface: use OPPOSITE push so it's behind the front ---
            if (needsBackface && "down".equals(fd.faceName()) && spawnedCount < MAX_SPAWNS) {
                // The backface moves inward by the front push plus 0.0015; with no coplanar shift
                // the front sits at +0.0001 and the back at -0.0016.
                float backPush = totalPush + BACKFACE_PUSH;
                Vector3f bN = new Vector3f(N).mul(-backPush);
                Vector3f O1 = new Vector3f(O0).add(bN);
                Vector3f B1 = new Vector3f(B0).add(bN);
                Vector3f D1 = new Vector3f(D0).add(bN);

                // Swap origin/B to flip U axis → mirrored horizontally
                TextDisplayGeom.Rect rect2 = TextDisplayGeom.rectangleMultiLine(
                        B1, O1, new Vector3f(B1).add(D1).sub(O1),
                        ctx.anchor(), charCount, lineCount, charScale, lineScale, 0f);
                // The front display has already been spawned, so only the backface is lost here.
                if (rect2 == null) continue;

                TextDisplay td2 = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                configureMultiLine(td2, text, fallbackColor);
                MatrixUtil.apply(td2, rect2.paper(), rect2.spigot());
                displaysByBone.computeIfAbsent(fd.boneName(), k -> new ArrayList<>()).add(td2);
                baseTransforms.put(td2, new Matrix4f(rect2.paper()));
                spawnedCount++;
            }
        }

        // Logged after every render, whatever the faceStats setting.
        Bukkit.getLogger().info("[MULTILINE] spawned " + spawnedCount + " displays for " + faces.size() + " faces (step=" + step + ", charScale=" + charScale + ", lineScale=" + lineScale + ")");
        // Spawned count is passed as both values of ResultCounts.
        ExpModel result = new ExpModel(model.getName(), displaysByBone,
                new ExpTextDisplayRenderer.ResultCounts(spawnedCount, spawnedCount));
        result.setBlockbenchModel(model.getBlockbenchModel());
        result.setRootOrigin(FaceGeometry.rootOrigin(model.getBlockbenchModel()));
        // The anchor is set only when a location exists.
        if (ctx.anchorLoc() != null) result.setAnchor(ctx.anchorLoc(), ctx.anchorLoc().getYaw());
        for (var entry : baseTransforms.entrySet()) {
            result.storeBaseTransform(entry.getKey(), entry.getValue());
        }
        return result;
    }

    // ==================== Multi-line specific ====================

    private FaceBasis computeBasis(FaceGeometry.FaceData fd) {
        // Raw edge vectors from corner A toward B and D.
        Vector3f b_u = new Vector3f(fd.B()).sub(fd.A());
        Vector3f b_v = new Vector3f(fd.D()).sub(fd.A());

        Float[] uv = fd.uv();
        float x1 = uv[0], y1 = uv[1], x2 = uv[2], y2 = uv[3];
        int rot = fd.textureRotation();

        // Texel size is rounded up with a minimum of 1; uv from 2.5 to 6 gives 3.5, so pw is 4.
        int pw = Math.max(1, (int) Math.ceil(Math.abs(x2 - x1)));
        int ph = Math.max(1, (int) Math.ceil(Math.abs(y2 - y1)));

        int signU = 1, signV = 1;
        Vector3f Ustep_raw, Vstep_raw;
        // Rotation is normalized into 0–359, so -90 becomes 270. Any angle that is not a multiple
        // of 90 is handled like 0.
        switch (((rot % 360) + 360) % 360) {
            case 0: Ustep_raw = new Vector3f(b_u); Vstep_raw = new Vector3f(b_v); break;
            case 90: Ustep_raw = new Vector3f(b_v); Vstep_raw = new Vector3f(b_u); signV = -1; break;
            case 180: Ustep_raw = new Vector3f(b_u); Vstep_raw = new Vector3f(b_v); signU = -1; signV = -1; break;
            case 270: Ustep_raw = new Vector3f(b_v); Vstep_raw = new Vector3f(b_u); signU = -1; break;
            default: Ustep_raw = new Vector3f(b_u); Vstep_raw = new Vector3f(b_v); break;
        }

        // A reversed UV range flips that axis once more, on top of the rotation.
        if (x2 < x1) signU *= -1;
        if (y2 < y1) signV *= -1;

        // For a negative axis, the origin moves to the far end of that edge so that stepping with
        // the negated vector stays on the face.
        Vector3f O = new Vector3f(fd.A());
        if (signU < 0) O.add(Ustep_raw);
        if (signV < 0) O.add(Vstep_raw);

        // The edge is scaled to one texel: a 1-unit edge with pw 16 steps 0.0625 per texel.
        Vector3f Ustep = new Vector3f(Ustep_raw).mul(signU).div(pw);
        Vector3f Vstep = new Vector3f(Vstep_raw).mul(signV).div(ph);

        // The sampling start is the floor of the smaller coordinate: x1 6, x2 2 gives 2.
        int uMin = Math.min((int) Math.floor(x1), (int) Math.floor(x2));
        int vMin = Math.min((int) Math.floor(y1), (int) Math.floor(y2));

        return new FaceBasis(O, Ustep, Vstep, pw, ph, uMin, vMin);
    }

    // ==================== Shared helpers ====================

    static boolean isFullyTransparent(int[][] argbGrid, int charCount, int lineCount) {
        // True only when every cell has alpha 0; the first opaque cell returns false.
        for (int row = 0; row < lineCount; row++)
            for (int col = 0; col < charCount; col++)
                if ((argbGrid[row][col] >>> 24 & 0xFF) != 0) return false;
        return true;
    }

    /**
     * Each cell becomes its own colored component. A newline follows the last column of every row
     * except the final one, so a 2x2 grid reads as two blocks, a newline, then two blocks.
     */
    static Component buildMultiLineComponent(int[][] argbGrid, int charCount, int lineCount, int fallbackColor) {
        Component result = Component.empty();
        int fallbackRgb = fallbackColor & 0xFFFFFF;
        for (int row = 0; row < lineCount; row++) {
            for (int col = 0; col < charCount; col++) {
                int argb = argbGrid[row][col];
                // Transparent cells take the fallback color; alpha is dropped from all colors.
                int rgb = (argb >>> 24 & 0xFF) == 0 ? fallbackRgb : argb & 0xFFFFFF;
                String ch = "\u2588";
                boolean lastCol = col == charCount - 1;
                boolean lastRow = row == lineCount - 1;
                if (lastCol && !lastRow) ch += "\n";
                result = result.append(Component.text(ch).color(TextColor.color(rgb)));
            }
        }
        return result;
    }

    /**
     * The full ARGB value is the key, so equal RGB with different alpha counts separately. Ties go
     * to HashMap iteration order, and a grid with no opaque cell yields opaque black.
     */
    static int findFaceModeColor(int[][] argbGrid, int charCount, int lineCount) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int row = 0; row < lineCount; row++)
            for (int col = 0; col < charCount; col++)
                if ((argbGrid[row][col] >>> 24) != 0)
                    counts.merge(argbGrid[row][col], 1, Integer::sum);
        int mode = 0xFF000000, best = 0;
        for (var entry : counts.entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                mode = entry.getKey();
            }
        }
        return mode;
    }

    static void configureMultiLine(TextDisplay td, Component text, int color) {
        td.text(text);
        td.setDefaultBackground(false);
        // The background uses only the RGB part of the mode color.
        td.setBackgroundColor(Color.fromRGB(
                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF));
        // A byte of -1 is 255, which means full text opacity.
        td.setTextOpacity((byte) -1);
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        td.setViewRange(0.5f);
        td.setInterpolationDuration(2);
        td.setInterpolationDelay(0);
        // A wide line width lets long rows fit before the explicit newlines break them.
        td.setLineWidth(1000);
    }

    /**
     * Three decimals per axis, used only in debug log lines.
     */
    private static String fmt(Vector3f v) {
        return String.format("(%.3f,%.3f,%.3f)", v.x, v.y, v.z);
    }
}
