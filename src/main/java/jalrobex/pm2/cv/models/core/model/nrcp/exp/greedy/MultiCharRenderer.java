/*
 * Turns a model's textured faces into TextDisplay entities, each showing a row of full-block
 * glyphs, one glyph per sampled texel. renderModel gets the model context and runs the faces
 * through OcclusionCuller.cull. For each remaining face it builds a texel-to-world basis with
 * computeBasis, samples a color grid at the chosen step and merges runs of identical rows. It then
 * places one display per run, plus a mirrored copy for flagged downward faces. spawnRows and
 * collectRows repeat that row pass on a caller's grid, one spawning entities and the other only
 * recording render pieces, while estimateRows and estimateColumns just count the runs. Spawned
 * displays are grouped by bone name, and their base transforms are stored on the returned
 * ExpModel.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpTextDisplayRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.MatrixUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayGeom;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextureSampler;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.ArrayList;
import java.util.Arrays;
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

public final class MultiCharRenderer {
    /**
     * Cap on displays one renderModel call creates, back copies included; once reached, both the
     * face loop and the row loop stop.
     */
    private static final int MAX_SPAWNS = 20_000;

    /**
     * Fraction of a run's height added on each side that borders another row: a 4-texel inner run
     * grows by 0.24 texel steps on each side, so neighbouring rectangles overlap instead of
     * meeting edge to edge.
     */
    private static final float DIRECTIONAL_PAD   = 0.06f;
    /**
     * Normal offset per cube order, applied only to faces the coplanar mask flags; cube order 3
     * puts the face's rows 0.0012 off the face plane.
     */
    private static final float CUBE_Z_STEP      = 0.0004f;
    /**
     * Extra distance behind the face plane for back copies, on top of the row's own offset.
     */
    private static final float BACKFACE_PUSH    = 0.0015f;
    private static final float DEFAULT_CHAR_SCALE = 0.55f;
    private static final int   DEFAULT_QUANTIZE_BITS = 5;

    private boolean geomDebug;

    /**
     * The shorter overloads fill in a 0.55 text scale, 5 quantize bits and no geometry debug.
     */
    public ExpModel renderModel(Model model, int step) {
        return renderModel(model, step, DEFAULT_CHAR_SCALE, DEFAULT_QUANTIZE_BITS, false);
    }

    public ExpModel renderModel(Model model, int step, float textScale) {
        return renderModel(model, step, textScale, DEFAULT_QUANTIZE_BITS, false);
    }

    public ExpModel renderModel(Model model, int step, float textScale, int quantizeBits) {
        return renderModel(model, step, textScale, quantizeBits, false);
    }

    public ExpModel renderModel(Model model, int step, float textScale, int quantizeBits, boolean debugGeom) {
        this.geomDebug = debugGeom;
        TextureSampler.clearCache();

        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(model);
        if (ctx == null) {
            return FoliaTextDisplayAccess.emptyModel(model);
        }
        // Both early exits return an empty model without sampling or spawning anything.
        if (!FoliaTextDisplayAccess.canTouch(ctx.anchorLoc(), "MULTICHAR TextDisplay render")) {
            return FoliaTextDisplayAccess.emptyModel(model);
        }

        // The coplanar and backface masks are built from the culled list, so they index by the
        // same fIdx as the faces.
        List<FaceGeometry.FaceData> faces = OcclusionCuller.cull(FaceGeometry.computeFaces(model));
        boolean[] coplanar = FaceGeometry.computeCoplanarMask(faces);
        boolean[] needsBackface = OcclusionCuller.computeBackfaceNeeded(faces);
        Map<String, List<TextDisplay>> boneDisplays = new LinkedHashMap<>();
        Map<TextDisplay, Matrix4f> baseTransforms = new IdentityHashMap<>();
        int spawned = 0;

        for (int fIdx = 0; fIdx < faces.size() && spawned < MAX_SPAWNS; fIdx++) {
            FaceGeometry.FaceData f = faces.get(fIdx);
            float zBase = coplanar[fIdx] ? f.cubeOrder() * CUBE_Z_STEP : 0f;
            boolean needBack = needsBackface[fIdx];
            FaceBasis basis = computeBasis(f);
            if (basis == null) continue;

            // A step below 1 counts as 1, and cols and rows round up: a 16-texel face at step 3
            // gives 6 samples per axis.
            int s = Math.max(1, step);
            int cols = (basis.pixelWidth + s - 1) / s;
            int rows = (basis.pixelHeight + s - 1) / s;
            if (cols <= 0 || rows <= 0) continue;

            int[][] grid = new int[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Each cell samples only the texel at the top-left of its step-by-step block,
                    // not an average of the block.
                    int argb = f.sampler().argb(
                            basis.uMin + col * s,
                            basis.vMin + row * s
                    );
                    // Fully transparent cells keep their raw value, so the alpha tests below stay
                    // exact. Quantizing opaque colors makes close shades equal, which lets more
                    // rows merge into one run.
                    if (quantizeBits > 0 && (argb >>> 24 & 0xFF) != 0) {
                        argb = TextureSampler.quantizeARGB(argb, quantizeBits);
                    }
                    grid[row][col] = argb;
                }
            }

            Vector3f n = f.faceNormal();
            Vector3f rowStepVector = new Vector3f(basis.vStep).mul(s);

            int row = 0;
            while (row < rows && spawned < MAX_SPAWNS) {
                // Consecutive identical rows share one display
                int runEnd = row + 1;
                // Rows match only on exact ARGB values in every column.
                while (runEnd < rows && Arrays.equals(grid[row], grid[runEnd])) {
                    runEnd++;
                }

                // Rows in a run are equal, so checking the first row decides emptiness for the
                // whole run.
                boolean empty = true;
                for (int col = 0; col < cols; col++) {
                    if ((grid[row][col] >>> 24 & 0xFF) != 0) {
                        empty = false;
                        break;
                    }
                }
                if (empty) {
                    row = runEnd;
                    continue;
                }

                int runRows = runEnd - row;
                int pixelWidth = basis.pixelWidth;
                // Clamps the last run to the texels left on the face: with pixelHeight 16 and step
                // 3, a run starting at row 5 covers min(3, 16 - 15) = 1 texel.
                int pixelHeight = Math.min(runRows * s, basis.pixelHeight - row * s);

                Vector3f rowOrigin = new Vector3f(basis.origin).add(new Vector3f(rowStepVector).mul(row));

                // Rows at the face's outer edges get no pad on that side, so a strip never reaches
                // past the face outline. Moving rowOrigin back by padTop puts the top pad above
                // the run and the bottom pad below it.
                boolean topEdge = row == 0;
                boolean bottomEdge = runEnd >= rows;
                float padTop = topEdge ? 0f : pixelHeight * DIRECTIONAL_PAD;
                float padBottom = bottomEdge ? 0f : pixelHeight * DIRECTIONAL_PAD;
                Vector3f spanInflated = new Vector3f(basis.vStep).mul(pixelHeight + padTop + padBottom);
                rowOrigin.sub(new Vector3f(basis.vStep).mul(padTop));

                // Every row after the first sits 0.0001 further along the normal than the first
                // row, so overlapping padded strips do not all share one depth.
                float rowZ = topEdge ? zBase : zBase + 0.0001f;

                // The mode color is used both as the background and as the glyph color of
                // transparent cells.
                int modeColor = findModeColor(grid[row], cols);
                Component text = buildRowComponent(grid[row], cols, modeColor);

                // A is the run's corner, B lies one face width along u, and C lies the inflated
                // height along v. rectangleMultiChar fits the cols-glyph line into that shape
                // relative to the anchor, and a null result skips the run.
                Vector3f A = new Vector3f(rowOrigin);
                Vector3f B = new Vector3f(rowOrigin).add(new Vector3f(basis.uStep).mul(pixelWidth));
                Vector3f C = new Vector3f(rowOrigin).add(spanInflated);

                // Copies taken before the normal offset, so the back copy is measured from the
                // face plane itself.
                Vector3f prePushA = new Vector3f(A);
                Vector3f prePushB = new Vector3f(B);
                Vector3f prePushC = new Vector3f(C);

                A.add(new Vector3f(n).mul(rowZ));
                B.add(new Vector3f(n).mul(rowZ));
                C.add(new Vector3f(n).mul(rowZ));

                TextDisplayGeom.Rect rect = TextDisplayGeom.rectangleMultiChar(
                        A, B, C, ctx.anchor(), cols, textScale
                );

                if (rect != null) {
                    TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                    configureMultiChar(td, text, modeColor);
                    MatrixUtil.apply(td, rect.paper(), rect.spigot());
                    boneDisplays.computeIfAbsent(f.boneName(), k -> new ArrayList<>()).add(td);
                    // A copy of the paper matrix is kept as this display's base transform.
                    baseTransforms.put(td, new Matrix4f(rect.paper()));
                    spawned++;

                    // A back copy is made only for faces named "down" that the backface mask
                    // flags, and only while the cap allows one more display.
                    if (needBack && "down".equals(f.faceName()) && spawned < MAX_SPAWNS) {
                        // Puts the copy rowZ + BACKFACE_PUSH behind the face plane, mirroring the
                        // front copy's offset plus a margin.
                        Vector3f backOff = new Vector3f(n).mul(-(rowZ + BACKFACE_PUSH));
                        Vector3f bA = new Vector3f(prePushA).add(backOff);
                        Vector3f bB = new Vector3f(prePushB).add(backOff);
                        Vector3f bC = new Vector3f(prePushC).add(backOff);

                        // Passing B, A and B + (C - A) reverses the u edge while keeping v, which
                        // flips the rectangle's handedness so it faces the opposite way.
                        TextDisplayGeom.Rect backRect = TextDisplayGeom.rectangleMultiChar(
                                bB, bA, new Vector3f(bB).add(bC).sub(bA), ctx.anchor(), cols, textScale
                        );
                        if (backRect != null) {
                            TextDisplay btd = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                            configureMultiChar(btd, text, modeColor);
                            MatrixUtil.apply(btd, backRect.paper(), backRect.spigot());
                            boneDisplays.computeIfAbsent(f.boneName(), k -> new ArrayList<>()).add(btd);
                            baseTransforms.put(btd, new Matrix4f(backRect.paper()));
                            spawned++;
                        }
                    }
                }

                // Jumping to runEnd skips every merged row, whether or not a display was placed.
                row = runEnd;
            }
        }

        Bukkit.getLogger().info("MULTICHAR: spawned " + spawned + " displays for "
                + faces.size() + " faces (step=" + step + ")");
        // Both counts in ResultCounts get the same spawned total.
        ExpModel out = new ExpModel(model.getName(), boneDisplays,
                new ExpTextDisplayRenderer.ResultCounts(spawned, spawned));
        out.setBlockbenchModel(model.getBlockbenchModel());
        out.setRootOrigin(FaceGeometry.rootOrigin(model.getBlockbenchModel()));
        if (ctx.anchorLoc() != null)
            out.setAnchor(ctx.anchorLoc(), ctx.anchorLoc().getYaw());
        // Base transforms are copied onto the model after it is built.
        for (Map.Entry<TextDisplay, Matrix4f> e : baseTransforms.entrySet())
            out.storeBaseTransform(e.getKey(), e.getValue());
        return out;
    }

    /**
     * origin is the world point of texel (uMin, vMin); uStep and vStep are world vectors one texel
     * long; pixelWidth and pixelHeight are texel counts along u and v.
     */
    private record FaceBasis(
            Vector3f origin, Vector3f uStep, Vector3f vStep,
            int pixelWidth, int pixelHeight,
            int uMin, int vMin
    ) {}

    /**
     * Finds where the lowest uv texel sits on the face and the world step per texel, honouring
     * texture rotation and reversed uv ranges.
     */
    private FaceBasis computeBasis(FaceGeometry.FaceData f) {
        Vector3f uVec0 = new Vector3f(f.B()).sub(f.A());
        Vector3f vVec0 = new Vector3f(f.D()).sub(f.A());

        Float[] uvF = f.uv();
        float uu0 = uvF[0], vv0 = uvF[1], uu1 = uvF[2], vv1 = uvF[3];

        int rot = f.textureRotation();
        // A minimum of 1 keeps the step division below from dividing by zero; a uv span of 0.5
        // still counts as 1 texel.
        int texW = Math.max(1, (int) Math.ceil(Math.abs(uu1 - uu0)));
        int texH = Math.max(1, (int) Math.ceil(Math.abs(vv1 - vv0)));

        // Swap/flip the face edges to follow the texture rotation
        int signU = 1, signV = 1;
        Vector3f uVec, vVec;
        // Turns rotations such as -90 into 270; values that are not a multiple of 90 fall to the
        // default and are handled like 0.
        int norm = ((rot % 360) + 360) % 360;
        switch (norm) {
            case 0 -> { uVec = new Vector3f(uVec0); vVec = new Vector3f(vVec0); }
            // At 90 and 270 the u and v edges swap roles, and one of them runs backward.
            case 90 -> { uVec = new Vector3f(vVec0); vVec = new Vector3f(uVec0); signV = -1; }
            case 180 -> { uVec = new Vector3f(uVec0); vVec = new Vector3f(vVec0); signU = -1; signV = -1; }
            case 270 -> { uVec = new Vector3f(vVec0); vVec = new Vector3f(uVec0); signU = -1; }
            default -> { uVec = new Vector3f(uVec0); vVec = new Vector3f(vVec0); }
        }

        // A reversed uv range flips that direction again, on top of any rotation.
        if (uu1 < uu0) signU *= -1;
        if (vv1 < vv0) signV *= -1;

        // When a direction is negative, the origin moves to the far end of that edge and the step
        // points back. Example: uv (8, 0, 4, 4) with no rotation gives texW 4, signU -1, origin A
        // + uVec, uStep -uVec/4 and uMin 4, so texel u=4 lands at the B end.
        Vector3f origin = new Vector3f(f.A());
        if (signU < 0) origin.add(uVec);
        if (signV < 0) origin.add(vVec);

        Vector3f uVec2 = new Vector3f(uVec).mul(signU);
        Vector3f vVec2 = new Vector3f(vVec).mul(signV);

        Vector3f uStep = new Vector3f(uVec2).div(texW);
        Vector3f vStep = new Vector3f(vVec2).div(texH);

        int uMin = Math.min((int) Math.floor(uu0), (int) Math.floor(uu1));
        int vMin = Math.min((int) Math.floor(vv0), (int) Math.floor(vv1));

        return new FaceBasis(origin, uStep, vStep, texW, texH, uMin, vMin);
    }

    /**
     * Counts the displays a row pass would place for this grid: one per run of identical rows that
     * is not fully transparent. Back copies and rejected rectangles are not counted. Rows [x, x,
     * clear, y] form runs {0,1}, {2}, {3}, which gives 2.
     */
    public static int estimateRows(int[][] grid, int cols, int rows) {
        int sum = 0;
        int row = 0;
        while (row < rows) {
            int runEnd = row + 1;
            while (runEnd < rows && Arrays.equals(grid[row], grid[runEnd])) runEnd++;
            boolean empty = true;
            for (int col = 0; col < cols; col++) {
                if ((grid[row][col] >>> 24 & 0xFF) != 0) { empty = false; break; }
            }
            if (!empty) sum++;
            row = runEnd;
        }
        return sum;
    }

    /**
     * The same count for runs of identical columns; a run is empty when every cell of its first
     * column has zero alpha.
     */
    public static int estimateColumns(int[][] grid, int cols, int rows) {
        int sum = 0;
        int col = 0;
        while (col < cols) {
            int runEnd = col + 1;
            while (runEnd < cols && columnsEqual(grid, col, runEnd, rows)) runEnd++;
            boolean empty = true;
            for (int row = 0; row < rows; row++) {
                if ((grid[row][col] >>> 24 & 0xFF) != 0) { empty = false; break; }
            }
            if (!empty) sum++;
            col = runEnd;
        }
        return sum;
    }

    /**
     * Columns are equal only when every row holds the exact same ARGB value.
     */
    private static boolean columnsEqual(int[][] grid, int colA, int colB, int rows) {
        for (int row = 0; row < rows; row++) {
            if (grid[row][colA] != grid[row][colB]) return false;
        }
        return true;
    }

    /**
     * Repeats renderModel's per-run placement on a grid and basis passed in. maxSpawns caps only
     * this call, and the result counts the displays created, back copies included.
     */
    static int spawnRows(int[][] grid, int cols, int rows,
                         Vector3f origin, Vector3f uStep, Vector3f vStep,
                         int pixelWidth, int pixelHeight, int step,
                         Vector3f n, float zBase,
                         float textScale, FaceGeometry.ModelContext ctx,
                         String boneName, String faceName,
                         Map<String, List<TextDisplay>> boneDisplays,
                         Map<TextDisplay, Matrix4f> baseTransforms,
                         int maxSpawns, boolean needBackface
    ) {
        int spawned = 0;
        // Uses step as given, whereas renderModel clamps its own step to at least 1 before the
        // equivalent line.
        Vector3f rowStepVector = new Vector3f(vStep).mul(step);

        int row = 0;
        while (row < rows && spawned < maxSpawns) {
            int runEnd = row + 1;
            while (runEnd < rows && Arrays.equals(grid[row], grid[runEnd])) runEnd++;

            boolean empty = true;
            for (int col = 0; col < cols; col++) {
                if ((grid[row][col] >>> 24 & 0xFF) != 0) { empty = false; break; }
            }
            if (empty) { row = runEnd; continue; }

            int runRows = runEnd - row;
            int pW = pixelWidth;
            int pH = Math.min(runRows * step, pixelHeight - row * step);

            Vector3f rowOrigin = new Vector3f(origin).add(new Vector3f(rowStepVector).mul(row));

            boolean topEdge = row == 0;
            boolean bottomEdge = runEnd >= rows;
            float padTop = topEdge ? 0f : pH * DIRECTIONAL_PAD;
            float padBottom = bottomEdge ? 0f : pH * DIRECTIONAL_PAD;
            Vector3f spanInflated = new Vector3f(vStep).mul(pH + padTop + padBottom);
            rowOrigin.sub(new Vector3f(vStep).mul(padTop));

            float rowZ = topEdge ? zBase : zBase + 0.0001f;

            int modeColor = findModeColor(grid[row], cols);
            Component text = buildRowComponent(grid[row], cols, modeColor);

            Vector3f A = new Vector3f(rowOrigin);
            Vector3f B = new Vector3f(rowOrigin).add(new Vector3f(uStep).mul(pW));
            Vector3f C = new Vector3f(rowOrigin).add(spanInflated);

            Vector3f prePushA = new Vector3f(A);
            Vector3f prePushB = new Vector3f(B);
            Vector3f prePushC = new Vector3f(C);

            A.add(new Vector3f(n).mul(rowZ));
            B.add(new Vector3f(n).mul(rowZ));
            C.add(new Vector3f(n).mul(rowZ));

            TextDisplayGeom.Rect rect = TextDisplayGeom.rectangleMultiChar(
                    A, B, C, ctx.anchor(), cols, textScale
            );
            // A rejected rectangle skips both the run and its back copy.
            if (rect == null) { row = runEnd; continue; }

            TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
            configureMultiChar(td, text, modeColor);
            MatrixUtil.apply(td, rect.paper(), rect.spigot());
            boneDisplays.computeIfAbsent(boneName, k -> new ArrayList<>()).add(td);
            baseTransforms.put(td, new Matrix4f(rect.paper()));
            spawned++;

            if (needBackface && "down".equals(faceName) && spawned < maxSpawns) {
                Vector3f backOff = new Vector3f(n).mul(-(rowZ + BACKFACE_PUSH));
                Vector3f bA = new Vector3f(prePushA).add(backOff);
                Vector3f bB = new Vector3f(prePushB).add(backOff);
                Vector3f bC = new Vector3f(prePushC).add(backOff);

                TextDisplayGeom.Rect backRect = TextDisplayGeom.rectangleMultiChar(
                        bB, bA, new Vector3f(bB).add(bC).sub(bA), ctx.anchor(), cols, textScale
                );
                if (backRect != null) {
                    TextDisplay btd = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                    configureMultiChar(btd, text, modeColor);
                    MatrixUtil.apply(btd, backRect.paper(), backRect.spigot());
                    boneDisplays.computeIfAbsent(boneName, k -> new ArrayList<>()).add(btd);
                    baseTransforms.put(btd, new Matrix4f(backRect.paper()));
                    spawned++;
                }
            }

            row = runEnd;
        }
        return spawned;
    }

    /**
     * The same row pass, but each rectangle becomes a TextDisplayRenderPiece with the bone name,
     * both matrices, the text and the mode color, so no entity is spawned. The count includes back
     * copies and is capped by maxPieces.
     */
    static int collectRows(int[][] grid, int cols, int rows,
                           Vector3f origin, Vector3f uStep, Vector3f vStep,
                           int pixelWidth, int pixelHeight, int step,
                           Vector3f n, float zBase,
                           float textScale, FaceGeometry.ModelContext ctx,
                           String boneName, String faceName,
                           List<TextDisplayRenderPiece> out,
                           int maxPieces, boolean needBackface
    ) {
        int collected = 0;
        Vector3f rowStepVector = new Vector3f(vStep).mul(step);

        int row = 0;
        while (row < rows && collected < maxPieces) {
            int runEnd = row + 1;
            while (runEnd < rows && Arrays.equals(grid[row], grid[runEnd])) runEnd++;

            boolean empty = true;
            for (int col = 0; col < cols; col++) {
                if ((grid[row][col] >>> 24 & 0xFF) != 0) { empty = false; break; }
            }
            if (empty) { row = runEnd; continue; }

            int runRows = runEnd - row;
            int pW = pixelWidth;
            int pH = Math.min(runRows * step, pixelHeight - row * step);

            Vector3f rowOrigin = new Vector3f(origin).add(new Vector3f(rowStepVector).mul(row));

            boolean topEdge = row == 0;
            boolean bottomEdge = runEnd >= rows;
            float padTop = topEdge ? 0f : pH * DIRECTIONAL_PAD;
            float padBottom = bottomEdge ? 0f : pH * DIRECTIONAL_PAD;
            Vector3f spanInflated = new Vector3f(vStep).mul(pH + padTop + padBottom);
            rowOrigin.sub(new Vector3f(vStep).mul(padTop));

            float rowZ = topEdge ? zBase : zBase + 0.0001f;

            int modeColor = findModeColor(grid[row], cols);
            Component text = buildRowComponent(grid[row], cols, modeColor);

            Vector3f A = new Vector3f(rowOrigin);
            Vector3f B = new Vector3f(rowOrigin).add(new Vector3f(uStep).mul(pW));
            Vector3f C = new Vector3f(rowOrigin).add(spanInflated);

            Vector3f prePushA = new Vector3f(A);
            Vector3f prePushB = new Vector3f(B);
            Vector3f prePushC = new Vector3f(C);

            A.add(new Vector3f(n).mul(rowZ));
            B.add(new Vector3f(n).mul(rowZ));
            C.add(new Vector3f(n).mul(rowZ));

            TextDisplayGeom.Rect rect = TextDisplayGeom.rectangleMultiChar(
                    A, B, C, ctx.anchor(), cols, textScale
            );
            if (rect == null) { row = runEnd; continue; }

            out.add(TextDisplayRenderPiece.text(boneName, rect.paper(), rect.spigot(), text, modeColor));
            collected++;

            if (needBackface && "down".equals(faceName) && collected < maxPieces) {
                Vector3f backOff = new Vector3f(n).mul(-(rowZ + BACKFACE_PUSH));
                Vector3f bA = new Vector3f(prePushA).add(backOff);
                Vector3f bB = new Vector3f(prePushB).add(backOff);
                Vector3f bC = new Vector3f(prePushC).add(backOff);

                TextDisplayGeom.Rect backRect = TextDisplayGeom.rectangleMultiChar(
                        bB, bA, new Vector3f(bB).add(bC).sub(bA), ctx.anchor(), cols, textScale
                );
                if (backRect != null) {
                    out.add(TextDisplayRenderPiece.text(boneName, backRect.paper(), backRect.spigot(), text, modeColor));
                    collected++;
                }
            }

            row = runEnd;
        }
        return collected;
    }

    /**
     * Returns the most frequent opaque ARGB value by counting each candidate across the whole row,
     * which takes time quadratic in width. On a tie the value reached first wins, because of the
     * strict comparison. Transparent cells never win, and an all-transparent row yields opaque
     * black. Example: [red, blue, blue, clear] gives blue with a count of 2.
     */
    static int findModeColor(int[] row, int width) {
        int best = 0xFF000000;
        int bestCount = 0;
        for (int x = 0; x < width; x++) {
            if ((row[x] >>> 24 & 0xFF) == 0) continue;
            int count = 0;
            for (int col = 0; col < width; col++) {
                if (row[col] == row[x]) count++;
            }
            if (count > bestCount) { bestCount = count; best = row[x]; }
        }
        return best;
    }

    /**
     * Appends one U+2588 full block per cell in the cell's RGB color, dropping alpha. Transparent
     * cells take the mode color, which configureMultiChar also sets as the background.
     */
    static Component buildRowComponent(int[] row, int width, int modeColor) {
        Component text = Component.empty();
        for (int x = 0; x < width; x++) {
            int argb = row[x];
            int alpha = argb >>> 24 & 0xFF;
            int color = alpha == 0 ? modeColor & 0x00FFFFFF : argb & 0x00FFFFFF;
            text = text.append(Component.text("\u2588").color(TextColor.color(color)));
        }
        return text;
    }

    static void configureMultiChar(TextDisplay td, Component text, int modeColor) {
        td.text(text);
        td.setDefaultBackground(false);
        // Color.fromRGB takes only the RGB channels, so the mode color's alpha is dropped.
        td.setBackgroundColor(Color.fromRGB(
                (modeColor >> 16) & 0xFF, (modeColor >> 8) & 0xFF, modeColor & 0xFF));
        // (byte) -1 is 0xFF, which gives full text opacity.
        td.setTextOpacity((byte) -1);
        // FIXED keeps the orientation set by the transformation instead of turning toward the
        // viewer.
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        // Block and sky light are both pinned at 15, so lighting does not darken the colors.
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        td.setViewRange(0.5f);
        td.setInterpolationDuration(2);
        td.setInterpolationDelay(0);
        // A wide line width keeps the row of glyphs on one line instead of wrapping.
        td.setLineWidth(1000);
    }
}
