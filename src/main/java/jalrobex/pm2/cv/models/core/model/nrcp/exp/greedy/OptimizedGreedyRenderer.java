/*
 * Turns a model's faces into flat coloured rectangles, either as render pieces gathered into a
 * list (renderPieces) or as TextDisplay entities spawned and grouped per bone (renderModel). Both
 * entry points take the face list, optionally occlusion-culled, and build coplanar and backface
 * masks indexed in step with it. They then walk the faces until the MAX_SPAWNS budget is spent,
 * handing each helper only the remaining budget. At LOD 4 or below each face is one
 * averaged-colour rectangle. Above it, the face texture is sampled into an ARGB grid, merged into
 * rectangles and placed through a per-face FaceBasis; hybrid mode may instead choose row-based
 * multi-character output. The face-stats counters are instance fields that each render call resets
 * and the greedy helpers fill.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpTextDisplayRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.MatrixUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayGeom;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayGeom.Rect;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextureSampler;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.GreedyMesh.MergedRect;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Has no static entry point: callers create an instance with a RenderConfig plus the hybrid and
 * multichar settings, optionally call setFaceStats, and then call renderPieces or renderModel;
 * each render call reads the texture cache afresh because it clears TextureSampler first.
 */
public final class OptimizedGreedyRenderer {
    /**
     * Budget shared by all faces of one render call: the face loops stop once entityCount reaches
     * it, and every emitter gets MAX_SPAWNS - entityCount as its limit, so backfaces and overlays
     * count against the same total.
     */
    private static final int MAX_SPAWNS = 20000;
    /**
     * Extra distance, on top of the front piece's own offset, that a down-face backface copy is
     * moved against the normal. With zOffset 0.0001 the copy sits 0.0016 behind the original
     * plane.
     */
    private static final float BACKFACE_PUSH = 0.0015f;
    /** Small push along the face normal for LOD4 rectangles. */
    private static final float LOD4_Z_PUSH = 0.0001f;
    /** Per-cube-order depth step for coplanar faces. */
    private static final float CUBE_Z_STEP = 0.0004f;

    /**
     * Tuning bundle read by every emitter: mergeThreshold feeds the merge, quantizeBits > 0
     * quantizes opaque samples, occlusionCull filters faces, smallFacePixels > 0 sends small grids
     * to the flat LOD-4 path, autoStep coarsens large faces, cellScale sizes each rectangle and
     * drives applyOverlap, foreground picks the display setup, and label prefixes log lines and
     * geometrySource.
     */
    public record RenderConfig(int mergeThreshold, int quantizeBits, boolean occlusionCull, int smallFacePixels, boolean autoStep,
                               float cellScale, boolean foreground, String label) {
        /**
         * Merge threshold only: no quantizing, culling, small-face fallback or autoStep, and a
         * cellScale of 1.0, so applyOverlap moves nothing.
         */
        public static RenderConfig threshold(int threshold) {
            return new RenderConfig(threshold, 0, false, 0, false, 1.0f, false, "THRESHOLD");
        }

        /**
         * Keeps the default merge threshold of 5 and adds colour quantization with the given
         * number of bits.
         */
        public static RenderConfig quantize(int quantizeBits) {
            return new RenderConfig(5, quantizeBits, false, 0, false, 1.0f, false, "QUANTIZE");
        }

        /**
         * Default threshold of 5 with occlusion culling switched on and every other option left
         * off.
         */
        public static RenderConfig cull() {
            return new RenderConfig(5, 0, true, 0, false, 1.0f, false, "CULL");
        }

        /**
         * Turns on every reduction at once: the given threshold and bits, culling, the LOD-4
         * fallback for grids of 16 cells or fewer, and a cellScale of 1.06. That scale gives
         * applyOverlap an excess of 0.06 to pull in the border edges.
         */
        public static RenderConfig combined(int threshold, int quantizeBits) {
            return new RenderConfig(threshold, quantizeBits, true, 16, false, 1.06f, false, "COMBINED");
        }
    }

    /** Best row/column multi-char estimate for a face. */
    private record AxisProbeEstimate(String strategy, int pieces, int savings) {}

    /** Unique colours / uniform-row / fragmented-row scan results. */
    private record GridStats(int uniqueOpaqueColors, int uniformRows, int fragmentedRows) {}

    /**
     * Reference colour for one grid cell in the sparse probe. When opaque is false, consumers fall
     * back to the cell's own colour, so that cell shows zero error against its base.
     */
    private record SparseBase(int argb, boolean opaque) {}

    /**
     * Full result of one sparse estimate. projectedPieces is the base plus overlay total after the
     * down-face backface doubling, and the overlay figures record both the merged and
     * row-multichar counts, with overlayStrategy naming the cheaper one.
     */
    private record SparseCandidate(String method, int threshold, int projectedPieces, int basePieces, int overlayPieces,
                                   String overlayStrategy, int combinedOverlayPieces, int multicharOverlayPieces, int highErrorCells,
                                   int opaqueCells, int edgeCellsPreserved, double averageError, int maxError) {}

    /** Error thresholds tried by the sparse probe. */
    private static final int[] SPARSE_PROBE_THRESHOLDS = {24, 36, 48};

    /**
     * Fixed per instance. Both render paths read it for thresholds, quantization, culling, the
     * small-face cutoff, autoStep, cellScale and the foreground setup.
     */
    private final RenderConfig config;
    /**
     * When true, each face above LOD 4 that is not sent to the small-face path is given whichever
     * of merged rectangles or row multi-character output costs fewer pieces.
     */
    private final boolean hybrid;
    /**
     * Passed unchanged to MultiCharRenderer whenever row output is emitted, both in hybrid mode
     * and for sparse overlays drawn as rows.
     */
    private final float multicharScale;
    private final boolean geomDebug;

    /**
     * Share of the cellScale excess that applyOverlap takes off the left border of a rectangle.
     * The right border takes 0.6, so the two sides together remove the whole excess.
     */
    private static final float GLYPH_ANCHOR_X = 0.4f;
    private static final float GLYPH_ANCHOR_Y = 0.0f;

    /**
     * Non-hybrid renderer with a multichar scale of 1.0 and geometry debugging off.
     */
    public OptimizedGreedyRenderer(RenderConfig config) {
        this(config, false, 1.0f, false);
    }

    public OptimizedGreedyRenderer(RenderConfig config, boolean hybrid, float multicharScale) {
        this(config, hybrid, multicharScale, false);
    }

    /**
     * Every other constructor delegates here. The face-stats flag is not set by any constructor;
     * setFaceStats sets it afterwards.
     */
    public OptimizedGreedyRenderer(RenderConfig config, boolean hybrid, float multicharScale, boolean geomDebug) {
        this.config = config;
        this.hybrid = hybrid;
        this.multicharScale = multicharScale;
        this.geomDebug = geomDebug;
    }

    // -------------------------------------------------
    // Face stats — opt-in diagnostic.
    // -------------------------------------------------
    private boolean faceStats;

    // face-stats counters (reset per render call)
    private int fsTotalFaces;
    /**
     * Like the other fs counters, this is reset at the start of renderPieces and renderModel and
     * increased only by collectFaceStats. renderModel alone prints the summary built from them.
     */
    private int fsTotalColors;
    private int fsTotalRects;
    private int   fs1Color;
    private int   fs2to3Color;
    private int   fs4PlusColor;
    private int   fsUniformRows;
    private int   fsFragmentedRows;

    /**
     * Returns this so the call can be chained after construction. While the flag is set, every
     * greedy collect or spawn call logs a per-face report and feeds the fs counters.
     */
    public OptimizedGreedyRenderer setFaceStats(boolean faceStats) {
        this.faceStats = faceStats;
        return this;
    }

    /**
     * Every log line in this class goes through here, so FaceGeometry's quiet-logs switch mutes
     * all of them at once.
     */
    private static void info(String message) {
        if (!FaceGeometry.isQuietLogs()) Bukkit.getLogger().info(message);
    }

    // -------------------------------------------------
    // Collect-only API.
    // -------------------------------------------------
    public record FaceCost(String boneName, String faceName, int cubeOrder, int naturalPixelWidth, int naturalPixelHeight, int gridWidth, int gridHeight, int gridArea, String sizeClass, String chosenStrategy, int chosenPieces, int backfacePieces, int combinedCandidatePieces, int multicharCandidatePieces, int columnMulticharCandidatePieces, String axisBestStrategy, int axisBestPieces, int axisPotentialSavings, int uniqueOpaqueColors, int rectangleCount, int uniformRows, int fragmentedRows, boolean adaptiveLod4Applied, boolean thresholdBoosted) {}

    /**
     * One row per face, per sparse method and per error threshold. estimatedSavings is
     * currentPieces minus projectedPieces, floored at 0, so a worse candidate shows 0 savings
     * rather than a negative number.
     */
    public record SparseProbeEntry(String boneName, String faceName, int cubeOrder, int naturalPixelWidth, int naturalPixelHeight, int gridWidth, int gridHeight, int gridArea, String sizeClass, String currentStrategy, int currentPieces, String method, int errorThreshold, int projectedPieces, int estimatedSavings, int basePieces, int overlayPieces, String overlayStrategy, int combinedOverlayPieces, int multicharOverlayPieces, int highErrorCells, int opaqueCells, int edgeCellsPreserved, double averageError, int maxError) {}

    /**
     * Only the exact profile "downOnly" turns sparse output on. disabled() uses "off", and any
     * other string, including null, also reads as disabled.
     */
    public record SparseVisualConfig(String profile) {
        public static SparseVisualConfig disabled() { return new SparseVisualConfig("off"); }
        public static SparseVisualConfig downOnly() { return new SparseVisualConfig("downOnly"); }

        public boolean enabled() { return "downOnly".equals(profile); }
    }

    /**
     * Per-face record of one sparse emission. It compares the piece count the face had before, the
     * probe's projection and the count actually emitted, which can be lower when the spawn budget
     * runs out.
     */
    public record SparseVisualFace(String boneName, String faceName, int cubeOrder, int currentPieces, int projectedPieces, int actualPieces, String method, int threshold, double averageError, int maxError, int highErrorCells, int opaqueCells) {}

    /**
     * baselinePieces and projectedPieces are sums of per-face candidate totals. actualPieces is
     * the render call's full entity count, and both savings fields are floored at 0 by the caller.
     */
    public record SparseVisualReport(boolean enabled, String profile, int baselinePieces, int projectedPieces, int actualPieces, int selectedFaces, int fallbackFaces, int projectedSavings, int actualSavings, List<SparseVisualFace> faces) {
        public SparseVisualReport {
            // List.copyOf makes the stored list unmodifiable and rejects null elements, so later
            // changes to the caller's list do not show through.
            faces = List.copyOf(faces);
        }

        public static SparseVisualReport disabled() {
            return new SparseVisualReport(false, "off", 0, 0, 0, 0, 0, 0, 0, List.of());
        }
    }

    /**
     * Result of renderPieces. rectangles and hybridSelectedPieces both carry the emitted entity
     * count, while the two candidate totals are the hybrid per-face estimates summed and stay 0
     * outside hybrid mode.
     */
    public record RenderedPieces(
            List<TextDisplayRenderPiece> pieces,
            int faces,
            int rectangles,
            int combinedCandidatePieces,
            int multicharCandidatePieces,
            int hybridSelectedPieces,
            String geometrySource,
            List<FaceCost> faceCosts,
            List<SparseProbeEntry> sparseProbeEntries,
            SparseVisualReport sparseVisualReport
    ) {
        /**
         * Short form for callers that have no diagnostics: face costs and probe entries are empty,
         * and the sparse report is the disabled one.
         */
        public RenderedPieces(List<TextDisplayRenderPiece> pieces, int faces, int rectangles, int combinedCandidatePieces, int multicharCandidatePieces, int hybridSelectedPieces, String geometrySource) {
            this(pieces, faces, rectangles, combinedCandidatePieces, multicharCandidatePieces, hybridSelectedPieces, geometrySource, List.of(), List.of(), SparseVisualReport.disabled());
        }
        /**
         * The lists are copied here, so the record owns unmodifiable snapshots, and a null sparse
         * report is replaced with the disabled report.
         */
        public RenderedPieces(
                List<TextDisplayRenderPiece> pieces,
                int faces,
                int rectangles,
                int combinedCandidatePieces,
                int multicharCandidatePieces,
                int hybridSelectedPieces,
                String geometrySource,
                List<FaceCost> faceCosts,
                List<SparseProbeEntry> sparseProbeEntries,
                SparseVisualReport sparseVisualReport
        ) {
            this.pieces = List.copyOf(pieces);
            this.faces = faces;
            this.rectangles = rectangles;
            this.combinedCandidatePieces = combinedCandidatePieces;
            this.multicharCandidatePieces = multicharCandidatePieces;
            this.hybridSelectedPieces = hybridSelectedPieces;
            this.geometrySource = geometrySource;
            this.faceCosts = List.copyOf(faceCosts);
            this.sparseProbeEntries = List.copyOf(sparseProbeEntries);
            this.sparseVisualReport = sparseVisualReport == null ? SparseVisualReport.disabled() : sparseVisualReport;
        }

        public int size() {
            return pieces.size();
        }
    }

    /**
     * Same as the four-argument form with sparse output off.
     */
    public RenderedPieces renderPieces(Model model, int lod, int textureStep) {
        return renderPieces(model, lod, textureStep, SparseVisualConfig.disabled());
    }

    /**
     * Fills a list of render pieces and spawns nothing. Each face gets a FaceCost row and, where a
     * grid exists, sparse probe rows, so the list can be compared across strategies. Face order,
     * the spawn budget and the emitted geometry follow the same rules as renderModel.
     */
    public RenderedPieces renderPieces(Model model, int lod, int textureStep, SparseVisualConfig sparseVisualConfig) {
        // Clearing the sampler cache first makes every call read the current textures rather than
        // colours cached by an earlier render.
        TextureSampler.clearCache();
        SparseVisualConfig sparseVisual = sparseVisualConfig == null ? SparseVisualConfig.disabled() : sparseVisualConfig;
        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(model);
        // Without a model context there is no anchor to build rectangles against, so an empty
        // result is returned that still carries the label.
        if (ctx == null) return new RenderedPieces(List.of(), 0, 0, 0, 0, 0, config.label + (hybrid ? "/HYBRID" : ""));

        // The masks are built from this same list after culling, so coplanarMask[fi] and
        // backfaceMask[fi] always refer to faces.get(fi).
        List<FaceGeometry.FaceData> faces = config.occlusionCull
                ? OcclusionCuller.cull(FaceGeometry.computeFaces(model)) : FaceGeometry.computeFaces(model);
        // Coplanar faces get a cube-order depth offset; backfaceMask marks faces that need an opaque backface.
        boolean[] coplanarMask = FaceGeometry.computeCoplanarMask(faces);
        boolean[] backfaceMask = OcclusionCuller.computeBackfaceNeeded(faces);
        List<TextDisplayRenderPiece> pieces = new ArrayList<>();
        List<FaceCost> faceCosts = new ArrayList<>();
        List<SparseProbeEntry> sparseProbeEntries = new ArrayList<>();
        int entityCount = 0;
        int rectCount = 0;
        // A textureStep of 0 or a negative value is treated as 1, one texel per grid cell.
        int step = Math.max(1, textureStep);

        int tinyFaces = 0, smallFaces = 0, mediumFaces = 0, largeFaces = 0;
        int tinyEntities = 0, smallEntities = 0, mediumEntities = 0, largeEntities = 0;
        int adaptiveLodFaces = 0, autoStepFaces = 0;
        int thresholdAdaptiveFaces = 0;
        int gridCellsSum = 0;

        // Hybrid stats
        int hybridCombinedTotal = 0;
        int hybridMulticharTotal = 0;
        int hybridTotal = 0;
        int combinedFaceCount = 0;
        int multicharFaceCount = 0;
        int sparseProbeCandidateTotal = 0;
        int sparseProbeProjectedTotal = 0;
        int sparseVisualFaces = 0;
        int sparseFallbackFaces = 0;
        List<SparseVisualFace> sparseVisualFaceReports = new ArrayList<>();

        // Reset face-stats accumulators
        fsTotalFaces = 0;
        fsTotalColors = 0;
        fsTotalRects = 0;
        fs1Color = 0;
        fs2to3Color = 0;
        fs4PlusColor = 0;
        fsUniformRows = 0;
        fsFragmentedRows = 0;

        if (hybrid) {
            info("[HYBRID] hybrid mode active, evaluating " + faces.size() + " faces (LOD " + lod + ", multicharScale=" + multicharScale + ")");
        }

        // The loop also ends once the budget is used up, so later faces get no pieces and no
        // FaceCost rows.
        for (int fi = 0; fi < faces.size() && entityCount < MAX_SPAWNS; fi++) {
            FaceGeometry.FaceData face = faces.get(fi);
            // Only faces marked coplanar are layered, each by its cube order. Cube order 3 gives 3
            // × 0.0004 = 0.0012 along the normal, so overlapping coplanar faces from different
            // cubes stop sharing one depth.
            float zOff = coplanarMask[fi] ? face.cubeOrder() * CUBE_Z_STEP : 0f;
            boolean needsBackface = backfaceMask[fi];

            // At LOD 4 or below no grid is sampled and no probes run. The FaceCost row uses the
            // natural pixel size from computeBasis for both the natural and the grid dimensions,
            // and counts one rectangle when any piece was emitted.
            if (lod <= 4) {
                // Flat-colour LOD-4 rect; no grid, no threshold boost or autoStep.
                FaceBasis lod4Basis = computeBasis(face);
                int piecesBefore = pieces.size();
                // emitted may be 2 for a down face that needs a backface, or 0 when the average
                // colour or the rectangle is null.
                int emitted = collectLod4(face, ctx, pieces, MAX_SPAWNS - entityCount, zOff, needsBackface);
                entityCount += emitted; rectCount += emitted;
                int area = lod4Basis == null ? 0 : lod4Basis.pw * lod4Basis.ph;
                int pieceDelta = pieces.size() - piecesBefore;
                faceCosts.add(new FaceCost(face.boneName(), face.faceName(), face.cubeOrder(), lod4Basis == null ? 0 : lod4Basis.pw, lod4Basis == null ? 0 : lod4Basis.ph, lod4Basis == null ? 0 : lod4Basis.pw, lod4Basis == null ? 0 : lod4Basis.ph, area, faceSizeClass(area), "lod4", pieceDelta, estimateBackfacePieces(face, needsBackface, "lod4", pieceDelta, 0, 0), 0, 0, 0, "lod4", pieceDelta, 0, 0, pieceDelta > 0 ? 1 : 0, 0, 0, false, false));
                continue;
            }

            // The basis is needed before the strategy choice, because its pixel area picks the
            // threshold boost, autoStep and size class. For a null basis the area is 0, so the
            // face is counted as tiny.
            FaceBasis basis = computeBasis(face);
            int faceNaturalArea = basis != null ? basis.pw * basis.ph : 0;
            int faceStep = step;
            int faceThreshold = config.mergeThreshold;
            boolean thresholdBoosted = false;

            if (basis != null) {
                // Larger faces get a looser merge. With base threshold 5, an area of 120 (10×12)
                // uses 8 and an area of 450 (15×30) uses 10, while 100 or less keeps 5.
                if (faceNaturalArea > 400) {
                    faceThreshold += 5;
                    thresholdAdaptiveFaces++;
                    thresholdBoosted = true;
                } else if (faceNaturalArea > 100) {
                    faceThreshold += 3;
                    thresholdAdaptiveFaces++;
                    thresholdBoosted = true;
                }

                // With autoStep on, the same area bands force a coarser step. A 450-pixel face
                // samples every 3rd texel even if the configured step is 1, and a larger
                // configured step is kept.
                if (config.autoStep) {
                    if (faceNaturalArea > 400) {
                        faceStep = Math.max(step, 3);
                        autoStepFaces++;
                    } else if (faceNaturalArea > 100) {
                        faceStep = Math.max(step, 2);
                        autoStepFaces++;
                    }
                }
            }

            int[][] grid = null;
            int combinedCandidatePieces = 0;
            int multicharCandidateRows = 0;
            int multicharCandidateColumns = 0;
            int uniqueOpaqueColors = 0;
            int uniformRows = 0;
            int fragmentedRows = 0;
            int gw = 0, gh = 0, gridCells = 0;
            String chosenStrategy = "combined";
            boolean adaptiveLod4Applied = false;
            int rectangleCount = 0;
            List<SparseProbeEntry> sparseProbeCandidate = List.of();
            if (basis != null) {
                // Ceiling division, so partial blocks still get a cell. pw 10 with faceStep 3
                // gives (10+2)/3 = 4 columns, and the last one covers only 1 texel.
                gw = (basis.pw + faceStep - 1) / faceStep;
                gh = (basis.ph + faceStep - 1) / faceStep;
                gridCells = gw * gh;
                gridCellsSum += gridCells;
                if (gw > 0 && gh > 0) {
                    // This grid feeds only the candidate counts, the row statistics and the sparse
                    // probes. The greedy collectors resample their own grid from the same basis,
                    // step and quantization, so the two match.
                    grid = sampleGrid(face, basis, faceStep, gw, gh);
                    List<MergedRect> rects = GreedyMesh.merge(grid, gw, gh, faceThreshold);
                    combinedCandidatePieces = rects.size();
                    // Row and column estimates are both kept. Hybrid mode chooses between merged
                    // and row output only, and the column figure is used just in the axis-probe
                    // estimate.
                    multicharCandidateRows = MultiCharRenderer.estimateRows(grid, gw, gh);
                    multicharCandidateColumns = MultiCharRenderer.estimateColumns(grid, gw, gh);
                    GridStats gridStats = gridStats(grid, gw, gh);
                    uniqueOpaqueColors = gridStats.uniqueOpaqueColors();
                    uniformRows = gridStats.uniformRows();
                    fragmentedRows = gridStats.fragmentedRows();
                    rectangleCount = rects.size();
                }
            }

            int piecesBefore = pieces.size();
            int candidateTotal;
            int emitted;

            // The small-face test counts grid cells after autoStep, not natural pixels. With
            // smallFacePixels 16, a 4×4 grid is drawn as one flat LOD-4 rectangle even if its
            // texture has detail.
            if (config.smallFacePixels > 0 && basis != null && gridCells <= config.smallFacePixels) {
                candidateTotal = estimateCandidateTotalPieces(face, needsBackface, 1);
                emitted = collectLod4(face, ctx, pieces, MAX_SPAWNS - entityCount, zOff, needsBackface);
                adaptiveLodFaces++;
                adaptiveLod4Applied = true;
                chosenStrategy = "adaptiveLod4";
                rectangleCount = emitted > 0 ? 1 : 0;
                if (sparseVisual.enabled()) sparseFallbackFaces++;
            } else if (hybrid && basis != null) {
                hybridCombinedTotal += combinedCandidatePieces;
                hybridMulticharTotal += multicharCandidateRows;

                // Ties go to merged rectangles: with 6 rectangles against 6 rows the face stays
                // "combined".
                if (combinedCandidatePieces <= multicharCandidateRows) {
                    combinedFaceCount++;
                    rectangleCount = combinedCandidatePieces;
                    chosenStrategy = "combined";
                    candidateTotal = estimateCandidateTotalPieces(face, needsBackface, combinedCandidatePieces);
                    // Probe entries are built for the chosen strategy first, so the sparse
                    // alternative is compared with that strategy's candidate total, including any
                    // backface doubling.
                    sparseProbeCandidate = buildSparseProbeEntries(face, needsBackface, basis, grid, gw, gh, faceSizeClass(faceNaturalArea), chosenStrategy, candidateTotal, faceThreshold);
                    // Returns null unless some probe entry passes the down-face-only quality
                    // limits. In that case, or when sparse output is off, the face keeps the
                    // chosen strategy and is counted as a fallback.
                    SparseProbeEntry chosenSparse = selectDownOnlySparseVisual(sparseProbeCandidate);
                    if (sparseVisual.enabled() && chosenSparse != null) {
                        emitted = collectSparseVisual(face, ctx, basis, grid, pieces, gw, gh, chosenSparse, faceStep, faceThreshold, MAX_SPAWNS - entityCount, zOff, needsBackface);
                        chosenStrategy = "sparseDownOnly";
                        sparseVisualFaces++;
                        sparseVisualFaceReports.add(new SparseVisualFace(face.boneName(), face.faceName(), face.cubeOrder(), chosenSparse.currentPieces(), chosenSparse.projectedPieces(), emitted, chosenSparse.method(), chosenSparse.errorThreshold(), chosenSparse.averageError(), chosenSparse.maxError(), chosenSparse.highErrorCells(), chosenSparse.opaqueCells()));
                    } else {
                        // This merged call is made only after the hybrid choice. It recomputes the
                        // basis and the grid itself, so the rectangles it emits come from the same
                        // inputs as the combinedCandidatePieces estimate.
                        emitted = collectGreedyOptimized(face, ctx, pieces, faceStep, faceThreshold, MAX_SPAWNS - entityCount, zOff, needsBackface);
                        if (sparseVisual.enabled()) sparseFallbackFaces++;
                    }
                } else {
                    multicharFaceCount++;
                    chosenStrategy = "multichar";
                    candidateTotal = estimateCandidateTotalPieces(face, needsBackface, multicharCandidateRows);
                    sparseProbeCandidate = buildSparseProbeEntries(face, needsBackface, basis, grid, gw, gh, faceSizeClass(faceNaturalArea), chosenStrategy, candidateTotal, faceThreshold);
                    SparseProbeEntry chosenSparse = selectDownOnlySparseVisual(sparseProbeCandidate);
                    if (sparseVisual.enabled() && chosenSparse != null) {
                        emitted = collectSparseVisual(face, ctx, basis, grid, pieces, gw, gh, chosenSparse, faceStep, faceThreshold, MAX_SPAWNS - entityCount, zOff, needsBackface);
                        chosenStrategy = "sparseDownOnly";
                        sparseVisualFaces++;
                        sparseVisualFaceReports.add(new SparseVisualFace(face.boneName(), face.faceName(), face.cubeOrder(), chosenSparse.currentPieces(), chosenSparse.projectedPieces(), emitted, chosenSparse.method(), chosenSparse.errorThreshold(), chosenSparse.averageError(), chosenSparse.maxError(), chosenSparse.highErrorCells(), chosenSparse.opaqueCells()));
                    } else {
                        // Row multi-character output works on the grid sampled above and gets the
                        // basis origin and steps, so its pieces line up with the merged path on
                        // the same face.
                        emitted = MultiCharRenderer.collectRows(grid, gw, gh, basis.O, basis.Ustep, basis.Vstep,
                                basis.pw, basis.ph, faceStep, face.faceNormal(), zOff, multicharScale, ctx,
                                face.boneName(), face.faceName(), pieces, MAX_SPAWNS - entityCount, needsBackface);
                        if (sparseVisual.enabled()) sparseFallbackFaces++;
                    }
                }
                hybridTotal += emitted;

                // Only the first five hybrid faces are logged, to keep large models from flooding
                // the log. The total line after the loop still covers every face.
                if ((combinedFaceCount + multicharFaceCount) <= 5) {
                    String chosen = combinedCandidatePieces <= multicharCandidateRows ? "combined" : "multichar";
                    info("[HYBRID] face[" + fi + "] " + gw + "x" + gh
                            + ": combined=" + combinedCandidatePieces
                            + ", multichar=" + multicharCandidateRows
                            + " -> " + chosen + " (spawned " + emitted + ")");
                }
            } else {
                // Baseline path — always greedy merge.
                chosenStrategy = "combined";
                // Baseline mode: every face with a basis is merged and nothing is chosen. Its
                // candidate total still feeds the sparse report, so it counts as a fallback.
                candidateTotal = estimateCandidateTotalPieces(face, needsBackface, combinedCandidatePieces);
                if (sparseVisual.enabled()) sparseFallbackFaces++;
                emitted = collectGreedyOptimized(face, ctx, pieces, faceStep, faceThreshold, MAX_SPAWNS - entityCount, zOff, needsBackface);
            }

            entityCount += emitted;
            rectCount += emitted;
            // The baseline figure is the face's estimated candidate total. The projected figure
            // swaps in the probe projection only when this face went sparse, and it reads the last
            // report, which this iteration has just added.
            if (sparseVisual.enabled() && candidateTotal > 0) {
                sparseProbeCandidateTotal += candidateTotal;
                // The isEmpty check covers only the list access; when chosenStrategy is
                // sparseDownOnly a report has always just been added.
                sparseProbeProjectedTotal += "sparseDownOnly".equals(chosenStrategy) && !sparseVisualFaceReports.isEmpty()
                        ? sparseVisualFaceReports.get(sparseVisualFaceReports.size() - 1).projectedPieces()
                        : candidateTotal;
            }
            // Size classes use the natural pixel area, not grid cells. An 8×8 face is medium (64),
            // and the same face at step 2 is still medium although its grid holds 16 cells.
            if (faceNaturalArea <= 4)        { tinyFaces++;   tinyEntities += emitted; }
            else if (faceNaturalArea <= 16)  { smallFaces++;  smallEntities += emitted; }
            else if (faceNaturalArea <= 64)  { mediumFaces++; mediumEntities += emitted; }
            else                             { largeFaces++;  largeEntities += emitted; }

            int facePieces = pieces.size() - piecesBefore;
            // facePieces is measured from the list growth, not from emitted, so it is the real
            // number of pieces this face added, backfaces included.
            AxisProbeEstimate axisBest = estimateAxisProbe(face, needsBackface, adaptiveLod4Applied, facePieces, combinedCandidatePieces, multicharCandidateRows, multicharCandidateColumns);
            faceCosts.add(new FaceCost(face.boneName(), face.faceName(), face.cubeOrder(), basis == null ? 0 : basis.pw, basis == null ? 0 : basis.ph, gw, gh, gridCells, faceSizeClass(faceNaturalArea), chosenStrategy, facePieces, estimateBackfacePieces(face, needsBackface, chosenStrategy, facePieces, combinedCandidatePieces, multicharCandidateRows), combinedCandidatePieces, multicharCandidateRows, multicharCandidateColumns, axisBest.strategy(), axisBest.pieces(), axisBest.savings(), uniqueOpaqueColors, rectangleCount, uniformRows, fragmentedRows, adaptiveLod4Applied, thresholdBoosted));
            // Faces that did not go through the hybrid probe, such as baseline or small faces, get
            // probe entries here, measured against the pieces they actually produced.
            if (!sparseProbeCandidate.isEmpty()) sparseProbeEntries.addAll(sparseProbeCandidate);
            else if (basis != null && grid != null && gw > 0 && gh > 0) sparseProbeEntries.addAll(buildSparseProbeEntries(face, needsBackface, basis, grid, gw, gh, faceSizeClass(faceNaturalArea), chosenStrategy, facePieces, faceThreshold));
        }

        // Count down faces that need a backface.
        int downFaces = 0, downWithBackface = 0;
        // A second pass over all faces, not only the ones emitted before the budget ran out, so
        // the count covers the whole culled list.
        for (int fi = 0; fi < faces.size(); fi++) {
            if ("down".equals(faces.get(fi).faceName())) {
                downFaces++;
                if (backfaceMask[fi]) downWithBackface++;
            }
        }
        if (downFaces > 0) {
            info(config.label + " BACKFACE: " + downWithBackface + " of " + downFaces
                    + " down faces need backface (saved " + (downFaces - downWithBackface) + " entities)");
        }

        // Logs the base mergeThreshold, not the per-face boosted values. The boost count is
        // reported separately in the STATS lines below.
        info(config.label + ": selected " + entityCount + " display pieces for " + faces.size() + " faces (LOD " + lod + ", threshold=" + config.mergeThreshold + (config.quantizeBits > 0 ? ", bits=" + config.quantizeBits : "") + (config.occlusionCull ? ", cull=on" : "") + (config.smallFacePixels > 0 ? ", adaptLOD=" + config.smallFacePixels : "") + (config.autoStep ? ", autoStep=on" : "") + ", cap " + MAX_SPAWNS + ")");
        // The grid and strategy statistics only have values above LOD 4. At lower LODs no grid is
        // sampled and the counters stay 0.
        if (lod > 4) {
            info(config.label + " STATS: grid cells=" + gridCellsSum + " -> " + entityCount
                    + " entities (merge ratio "
                    + (gridCellsSum > 0 ? String.format("%.1f%%", 100.0 * entityCount / gridCellsSum) : "n/a") + ")");
            info(config.label + " STATS: face sizes (by natural pixel area): "
                    + "tiny(<=4px)=" + tinyFaces + "f/" + tinyEntities + "e, "
                    + "small(5-16px)=" + smallFaces + "f/" + smallEntities + "e, "
                    + "medium(17-64px)=" + mediumFaces + "f/" + mediumEntities + "e, "
                    + "large(65+px)=" + largeFaces + "f/" + largeEntities + "e");
            if (adaptiveLodFaces > 0) {
                info(config.label + " STATS: adaptive LOD4 applied to " + adaptiveLodFaces + " tiny faces");
            }
            if (thresholdAdaptiveFaces > 0) {
                info(config.label + " STATS: adaptive threshold boost on " + thresholdAdaptiveFaces + "/" + faces.size() + " large faces (base=" + config.mergeThreshold + ")");
            }
            if (autoStepFaces > 0) {
                info(config.label + " STATS: autoStep applied to " + autoStepFaces + "/" + faces.size() + " faces (base step=" + step + ")");
            }
            if (hybrid && hybridCombinedTotal > 0) {
                info("[HYBRID] TOTAL: combined=" + hybridCombinedTotal
                        + ", multichar=" + hybridMulticharTotal
                        + ", hybrid=" + hybridTotal
                        + " (" + (hybridCombinedTotal > 0 ? String.format("%.0f%% fewer than combined", 100.0 * (hybridCombinedTotal - hybridTotal) / hybridCombinedTotal) : "n/a")
                        + ", combinedWins=" + combinedFaceCount
                        + ", multicharWins=" + multicharFaceCount + ")");
            }
        }

        // Savings are floored at 0. actualSavings compares the candidate total with the entity
        // count of the whole call, so a render with spawn-budget cuts can show more saving than
        // the projection.
        SparseVisualReport sparseReport = sparseVisual.enabled()
                ? new SparseVisualReport(true, sparseVisual.profile(), sparseProbeCandidateTotal, sparseProbeProjectedTotal, entityCount, sparseVisualFaces, sparseFallbackFaces, Math.max(0, sparseProbeCandidateTotal - sparseProbeProjectedTotal), Math.max(0, sparseProbeCandidateTotal - entityCount), sparseVisualFaceReports)
                : SparseVisualReport.disabled();
        // geometrySource appends "/HYBRID" so callers can tell the two modes apart in the returned
        // data.
        return new RenderedPieces(List.copyOf(pieces), faces.size(), rectCount, hybridCombinedTotal, hybridMulticharTotal, entityCount, config.label + (hybrid ? "/HYBRID" : ""), faceCosts, sparseProbeEntries, sparseReport);
    }

    /**
     * Reads one texel per grid cell, at the top-left of each step block. Cell (x, y) reads texel
     * (uMin + x*step, vMin + y*step); with step 2 and uMin 4, column 3 reads u = 10.
     */
    private int[][] sampleGrid(FaceGeometry.FaceData face, FaceBasis basis, int step, int gw, int gh) {
        int[][] grid = new int[gh][gw];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                int argb = face.sampler().argb(basis.uMin + x * step, basis.vMin + y * step);
                // Fully transparent samples are left untouched, so quantization never turns an
                // empty cell into a visible colour.
                if (config.quantizeBits > 0 && (argb >>> 24 & 0xFF) != 0)
                    argb = TextureSampler.quantizeARGB(argb, config.quantizeBits);
                grid[y][x] = argb;
            }
        }
        return grid;
    }

    /**
     * Builds the full probe table for one face. collectedPieces is the figure each candidate is
     * compared against, and baseThreshold is the face's boosted merge threshold, reused when the
     * overlay is merged.
     */
    private static List<SparseProbeEntry> buildSparseProbeEntries(FaceGeometry.FaceData face, boolean needsBackface, FaceBasis basis, int[][] grid, int gw, int gh, String sizeClass, String chosenStrategy, int collectedPieces, int baseThreshold) {
        List<SparseProbeEntry> out = new ArrayList<>();
        int gridArea = gw * gh;
        int naturalArea = basis.pw * basis.ph;
        // 3 thresholds × 4 base methods gives 12 entries per face, in threshold order and then
        // method order. selectDownOnlySparseVisual depends only on the values in them, not on this
        // order.
        for (int errorThreshold : SPARSE_PROBE_THRESHOLDS) {
            addSparseEntry(out, face, needsBackface, basis, grid, gw, gh, gridArea, sizeClass, chosenStrategy, collectedPieces, sparseModeBases(grid, gw, gh), "faceMode", errorThreshold, baseThreshold);
            addSparseEntry(out, face, needsBackface, basis, grid, gw, gh, gridArea, sizeClass, chosenStrategy, collectedPieces, sparseAverageBases(grid, gw, gh), "faceAverage", errorThreshold, baseThreshold);
            addSparseEntry(out, face, needsBackface, basis, grid, gw, gh, gridArea, sizeClass, chosenStrategy, collectedPieces, sparseBandBases(grid, gw, gh, true, 2), "rowBands2", errorThreshold, baseThreshold);
            addSparseEntry(out, face, needsBackface, basis, grid, gw, gh, gridArea, sizeClass, chosenStrategy, collectedPieces, sparseBandBases(grid, gw, gh, false, 2), "columnBands2", errorThreshold, baseThreshold);
        }
        return out;
    }

    /**
     * Runs one estimate and flattens it, with the face's identity and size, into a
     * SparseProbeEntry appended to out.
     */
    private static void addSparseEntry(List<SparseProbeEntry> out, FaceGeometry.FaceData face, boolean needsBackface, FaceBasis basis, int[][] grid, int gw, int gh, int gridArea, String sizeClass, String chosenStrategy, int collectedPieces, SparseBase[][] bases, String method, int errorThreshold, int baseThreshold) {
        SparseCandidate cand = estimateSparseCandidate(face, needsBackface, grid, gw, gh, bases, method, errorThreshold, baseThreshold);
        // estimatedSavings is floored at 0 here, so selection tie-breaks only ever see
        // non-negative savings.
        out.add(new SparseProbeEntry(face.boneName(), face.faceName(), face.cubeOrder(), basis.pw, basis.ph, gw, gh, gridArea, sizeClass, chosenStrategy, collectedPieces, method, errorThreshold, cand.projectedPieces(), Math.max(0, collectedPieces - cand.projectedPieces()), cand.basePieces(), cand.overlayPieces(), cand.overlayStrategy(), cand.combinedOverlayPieces(), cand.multicharOverlayPieces(), cand.highErrorCells(), cand.opaqueCells(), cand.edgeCellsPreserved(), cand.averageError(), cand.maxError()));
    }

    /**
     * Splits the opaque cells of the face into a base layer and an overlay. A cell goes to the
     * overlay when its channel error against the base is above errorThreshold or when
     * isSparseEdgeCell flags it. Piece counts are then estimated for both layers without emitting
     * anything.
     */
    private static SparseCandidate estimateSparseCandidate(FaceGeometry.FaceData face, boolean needsBackface, int[][] grid, int gw, int gh, SparseBase[][] bases, String method, int errorThreshold, int baseThreshold) {
        int[][] overlay = new int[gh][gw];
        int opaqueCells = 0, highErrorCells = 0, edgePreserved = 0, maxError = 0;
        long errorSum = 0;
        Set<Integer> baseColors = new HashSet<>();
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                int argb = grid[y][x];
                int a = argb >>> 24 & 0xFF;
                // Transparent cells count toward neither layer and take no part in the error
                // statistics.
                if (a == 0) continue;
                opaqueCells++;
                SparseBase base = bases[y][x];
                // Where the base is missing or not opaque, the cell's own colour serves as base,
                // giving delta 0. That colour is still added to baseColors, which raises
                // basePieces.
                int baseArgb = base != null && base.opaque() ? base.argb() : argb;
                baseColors.add(baseArgb);
                int delta = colorDelta(argb, baseArgb);
                errorSum += delta;
                maxError = Math.max(maxError, delta);
                // An edge cell goes to the overlay even when it matches its base, and
                // edgePreserved counts the cells kept only for that reason. highErrorCells
                // therefore counts all overlay cells, edge ones included.
                boolean edge = isSparseEdgeCell(grid, gw, gh, x, y, errorThreshold);
                boolean keep = delta > errorThreshold || edge;
                if (keep) {
                    overlay[y][x] = argb;
                    highErrorCells++;
                    if (edge && delta <= errorThreshold) edgePreserved++;
                }
            }
        }
        // The base layer is estimated as one piece per distinct base colour. It is at least 1 when
        // anything is opaque and 0 for a fully transparent face.
        int basePieces = opaqueCells == 0 ? 0 : Math.max(1, baseColors.size());
        // The overlay grid is 0 wherever a cell was not kept, so only the kept cells need pieces
        // in either overlay estimate.
        int combinedOverlay = GreedyMesh.merge(overlay, gw, gh, baseThreshold).size();
        int multicharOverlay = MultiCharRenderer.estimateRows(overlay, gw, gh);
        String overlayStrategy = combinedOverlay <= multicharOverlay ? "combined" : "rowMultichar";
        // The cheaper overlay form is used, with ties going to merged rectangles: 4 merged against
        // 4 rows gives "combined" with 4 pieces.
        int overlayPieces = Math.min(combinedOverlay, multicharOverlay);
        int total = basePieces + overlayPieces;
        // Backface doubling is applied to the sum. A down face needing a backface with 1 base and
        // 4 overlay pieces projects 10.
        int projectedPieces = estimateCandidateTotalPieces(face, needsBackface, total);
        double averageError = opaqueCells == 0 ? 0.0 : (double) errorSum / opaqueCells;
        return new SparseCandidate(method, errorThreshold, projectedPieces, estimateCandidateTotalPieces(face, needsBackface, basePieces), estimateCandidateTotalPieces(face, needsBackface, overlayPieces), overlayStrategy, estimateCandidateTotalPieces(face, needsBackface, combinedOverlay), estimateCandidateTotalPieces(face, needsBackface, multicharOverlay), highErrorCells, opaqueCells, edgePreserved, averageError, maxError);
    }

    /**
     * Picks the best entry that passes acceptDownOnlySparseVisual, or null when none passes. The
     * first entry found stays best unless a later one is strictly better.
     */
    private static SparseProbeEntry selectDownOnlySparseVisual(List<SparseProbeEntry> entries) {
        SparseProbeEntry best = null;
        for (SparseProbeEntry entry : entries) {
            if (!acceptDownOnlySparseVisual(entry)) continue;
            if (best == null || sparseVisualBetter(entry, best)) best = entry;
        }
        return best;
    }

    /**
     * Applies only to "down" faces that would lose pieces. The overlay may hold at most 10% of the
     * opaque cells, the worst channel error may be at most 80 and the mean at most 40. For
     * example, 8 overlay cells out of 100 is 8% and passes.
     */
    private static boolean acceptDownOnlySparseVisual(SparseProbeEntry entry) {
        if (entry == null || !"down".equals(entry.faceName())) return false;
        if (entry.projectedPieces() >= entry.currentPieces()) return false;
        // A face with no opaque cells gets a ratio of 0 instead of dividing by zero.
        double highErrRatio = entry.opaqueCells() <= 0 ? 0.0 : 100.0 * entry.highErrorCells() / entry.opaqueCells();
        return highErrRatio <= 10.0 && entry.maxError() <= 80 && entry.averageError() <= 40.0;
    }

    /**
     * Order of preference: fewer projected pieces, then larger savings, then lower average error,
     * then the smaller error threshold. Two entries equal on every count keep the earlier one.
     */
    private static boolean sparseVisualBetter(SparseProbeEntry a, SparseProbeEntry b) {
        int pieces = Integer.compare(a.projectedPieces(), b.projectedPieces());
        if (pieces != 0) return pieces < 0;
        int savings = Integer.compare(a.estimatedSavings(), b.estimatedSavings());
        if (savings != 0) return savings > 0;
        int avg = Double.compare(a.averageError(), b.averageError());
        if (avg != 0) return avg < 0;
        return a.errorThreshold() < b.errorThreshold();
    }

    /**
     * Emits the sparse form chosen by the probe. The base grid is merged first with threshold 0,
     * then the overlay is rebuilt with the entry's method and threshold and drawn in front. Both
     * layers draw from one budget, so the base can use it all and leave the overlay out.
     */
    private int collectSparseVisual(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx, FaceBasis basis, int[][] grid, List<TextDisplayRenderPiece> pieces, int w, int h, SparseProbeEntry entry, int step, int threshold, int limit, float zOff, boolean needsBackface) {
        if (limit <= 0 || entry == null) return 0;
        // The bases are recomputed from the method name and not stored in the entry, so this grid
        // must be the one the probe ran on for the overlay to match the estimate.
        SparseBase[][] bases = sparseBasesForMethod(entry.method(), grid, w, h);
        if (bases == null) return 0;
        int emitted = 0;
        // Base grid cells hold a colour only where the sample is opaque and the base is opaque;
        // every other cell stays 0.
        int[][] baseGrid = sparseBaseGrid(grid, bases, w, h);
        emitted += collectSparseRectGrid(face, ctx, basis, baseGrid, pieces, w, h, step, 0, limit - emitted, zOff, needsBackface);
        if (emitted >= limit) return emitted;
        int[][] overlay = sparseOverlayGrid(grid, bases, w, h, entry.errorThreshold());
        // The overlay sits a further 0.0003 along the normal in front of the base layer, so where
        // the two overlap the overlay shows.
        float overlayZ = zOff + 0.0003f;
        // An entry that projected no overlay pieces draws base colours only, even if the rebuilt
        // overlay grid has cells in it.
        if (entry.overlayPieces() > 0) {
            if ("rowMultichar".equals(entry.overlayStrategy())) {
                emitted += MultiCharRenderer.collectRows(overlay, w, h, basis.O, basis.Ustep, basis.Vstep, basis.pw, basis.ph, step, face.faceNormal(), overlayZ, multicharScale, ctx, face.boneName(), face.faceName(), pieces, limit - emitted, needsBackface);
            } else {
                emitted += collectSparseRectGrid(face, ctx, basis, overlay, pieces, w, h, step, threshold, limit - emitted, overlayZ, needsBackface);
            }
        }
        return emitted;
    }

    /**
     * Maps each probe method name to the matching base builder. An unknown name gives null, and
     * collectSparseVisual then emits nothing.
     */
    private static SparseBase[][] sparseBasesForMethod(String method, int[][] grid, int w, int h) {
        return switch (method) {
            case "faceMode" -> sparseModeBases(grid, w, h);
            case "faceAverage" -> sparseAverageBases(grid, w, h);
            case "rowBands2" -> sparseBandBases(grid, w, h, true, 2);
            case "columnBands2" -> sparseBandBases(grid, w, h, false, 2);
            default -> null;
        };
    }

    /**
     * Transparent cells stay 0 and are left out when the base layer is merged. Opaque cells with
     * an opaque base take the base colour in place of their own.
     */
    private static int[][] sparseBaseGrid(int[][] grid, SparseBase[][] bases, int w, int h) {
        int[][] baseGrid = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((grid[y][x] >>> 24 & 0xFF) == 0) continue;
                SparseBase base = bases[y][x];
                if (base != null && base.opaque()) baseGrid[y][x] = base.argb();
            }
        }
        return baseGrid;
    }

    /**
     * Uses the same keep rule as estimateSparseCandidate (delta above threshold, or an edge cell),
     * so the overlay drawn here has the cells that were counted there.
     */
    private static int[][] sparseOverlayGrid(int[][] grid, SparseBase[][] bases, int w, int h, int threshold) {
        int[][] overlay = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = grid[y][x];
                if ((argb >>> 24 & 0xFF) == 0) continue;
                SparseBase base = bases[y][x];
                int baseArgb = base != null && base.opaque() ? base.argb() : argb;
                if (colorDelta(argb, baseArgb) > threshold || isSparseEdgeCell(grid, w, h, x, y, threshold)) overlay[y][x] = argb;
            }
        }
        return overlay;
    }

    /**
     * One colour for the whole face: the most frequent opaque ARGB. A face with no opaque cells
     * gives 0, which marks the base as not opaque.
     */
    private static SparseBase[][] sparseModeBases(int[][] grid, int w, int h) {
        int mode = findGridModeColor(grid, w, h);
        SparseBase[][] bases = new SparseBase[h][w];
        // All cells share one SparseBase instance, which is fine because records are immutable.
        SparseBase base = new SparseBase(mode, mode != 0);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) bases[y][x] = base;
        return bases;
    }

    /**
     * Face-wide base from the mean RGB of the opaque cells. It is opaque whenever at least one
     * cell is opaque, since averageOpaqueColor then sets alpha to 0xFF.
     */
    private static SparseBase[][] sparseAverageBases(int[][] grid, int w, int h) {
        int avg = averageOpaqueColor(grid, w, h, 0, 0, w, h);
        SparseBase[][] bases = new SparseBase[h][w];
        SparseBase base = new SparseBase(avg, avg != 0);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) bases[y][x] = base;
        return bases;
    }

    /**
     * Splits the face into row or column bands and gives each band its own base, preferring the
     * band's most frequent colour and falling back to its average. Bands below 1 become 1.
     */
    private static SparseBase[][] sparseBandBases(int[][] grid, int w, int h, boolean row, int bands) {
        SparseBase[][] bases = new SparseBase[h][w];
        int bandCount = Math.max(1, bands);
        for (int band = 0; band < bandCount; band++) {
            // Band edges use integer division, so uneven sizes give the remainder to the later
            // band. With h = 5 and 2 row bands, band 0 covers rows 0–1 and band 1 covers rows 2–4.
            int startX = row ? 0 : band * w / bandCount;
            int endX = row ? w : (band + 1) * w / bandCount;
            int startY = row ? band * h / bandCount : 0;
            int endY = row ? (band + 1) * h / bandCount : h;
            int mode = findRegionModeColor(grid, startX, startY, endX, endY);
            int avg = averageOpaqueColor(grid, w, h, startX, startY, endX, endY);
            // The mode is preferred because it is an exact texture colour. A band with no opaque
            // cells gets 0 from both, so its base is marked not opaque.
            int baseArgb = mode != 0 ? mode : avg;
            SparseBase base = new SparseBase(baseArgb, baseArgb != 0);
            for (int y = startY; y < endY; y++) for (int x = startX; x < endX; x++) bases[y][x] = base;
        }
        return bases;
    }

    /**
     * Whole-grid form of findRegionModeColor.
     */
    private static int findGridModeColor(int[][] grid, int w, int h) {
        return findRegionModeColor(grid, 0, 0, w, h);
    }

    /**
     * Counts exact ARGB matches within the half-open region [startX, endX) × [startY, endY) and
     * ignores transparent cells. It runs in time quadratic in the region's cell count. On a tie
     * the colour met first in row-major order wins, and an all-transparent region gives 0.
     */
    private static int findRegionModeColor(int[][] grid, int startX, int startY, int endX, int endY) {
        int best = 0; int bestCount = 0;
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                int current = grid[y][x];
                if ((current >>> 24 & 0xFF) == 0) continue;
                int count = 0;
                for (int yy = startY; yy < endY; yy++) for (int xx = startX; xx < endX; xx++) if (grid[yy][xx] == current) count++;
                // Strictly greater, so a later colour with the same count does not replace the
                // first one.
                if (count > bestCount) { bestCount = count; best = current; }
            }
        }
        return best;
    }

    /**
     * Averages each channel over the opaque cells of the clamped region, truncating the results.
     * Cells (255,0,0) and (0,0,254) average to (127,0,127). Alpha is forced to 0xFF, and 0 is
     * returned when there are no opaque cells.
     */
    private static int averageOpaqueColor(int[][] grid, int w, int h, int x0, int y0, int x1, int y1) {
        long r = 0, g = 0, b = 0; int count = 0;
        // Clamping keeps region arguments past the grid from indexing out of range.
        int sx = Math.max(0, x0), sy = Math.max(0, y0), ex = Math.min(w, x1), ey = Math.min(h, y1);
        for (int y = sy; y < ey; y++) for (int x = sx; x < ex; x++) {
            int argb = grid[y][x]; if ((argb >>> 24 & 0xFF) == 0) continue;
            r += argb >> 16 & 0xFF; g += argb >> 8 & 0xFF; b += argb & 0xFF; count++;
        }
        if (count <= 0) return 0;
        return 0xFF000000 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
    }

    /**
     * A cell is an edge when any in-bounds 4-neighbour is transparent or differs by more than
     * twice the threshold. With threshold 24, a neighbour 49 away in one channel qualifies and one
     * 48 away does not. Neighbours outside the grid are skipped, so the face border alone never
     * makes an edge.
     */
    private static boolean isSparseEdgeCell(int[][] grid, int w, int h, int x, int y, int threshold) {
        int argb = grid[y][x];
        int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
        for (int[] d : dirs) {
            int nx = x + d[0], ny = y + d[1];
            if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
            int other = grid[ny][nx];
            if ((other >>> 24 & 0xFF) == 0 || colorDelta(argb, other) > threshold * 2) return true;
        }
        return false;
    }

    /**
     * Error is the largest single RGB channel difference, with alpha ignored. (200,100,50) against
     * (180,130,50) gives max(20,30,0) = 30.
     */
    private static int colorDelta(int a, int b) {
        return Math.max(Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)), Math.max(Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)), Math.abs((a & 0xFF) - (b & 0xFF))));
    }

    /**
     * Counts distinct opaque colours for the whole face and sorts each row by how many distinct
     * opaque colours it has. Rows with 0 or 1 are uniform and rows with 3 or more are fragmented.
     * Two-colour rows are counted in neither, so uniformRows + fragmentedRows can be less than gh.
     */
    private static GridStats gridStats(int[][] grid, int gw, int gh) {
        Set<Integer> colors = new HashSet<>();
        int uniformRows = 0, fragmentedRows = 0;
        for (int y = 0; y < gh; y++) {
            Set<Integer> rowColors = new HashSet<>();
            for (int x = 0; x < gw; x++) {
                int argb = grid[y][x];
                if ((argb >>> 24 & 0xFF) != 0) {
                    colors.add(argb);
                    rowColors.add(argb);
                }
            }
            int rc = rowColors.size();
            if (rc <= 1) uniformRows++;
            else if (rc >= 3) fragmentedRows++;
        }
        return new GridStats(colors.size(), uniformRows, fragmentedRows);
    }

    /**
     * Size buckets by natural pixel area: 4 or less is tiny, 5–16 small, 17–64 medium and anything
     * larger large. These match the bands in the STATS log lines.
     */
    private static String faceSizeClass(int naturalArea) {
        if (naturalArea <= 4) return "tiny";
        if (naturalArea <= 16) return "small";
        if (naturalArea <= 64) return "medium";
        return "large";
    }

    /**
     * Compares the merged, row and column estimates for a face, each with backface doubling, and
     * reports the cheapest and how far it falls below what was actually collected.
     */
    private static AxisProbeEstimate estimateAxisProbe(FaceGeometry.FaceData face, boolean needsBackface, boolean adaptiveLod4Applied, int collectedPieces, int combinedCandidatePieces, int multicharCandidateRows, int multicharCandidateColumns) {
        // Faces drawn as a single flat rectangle get no comparison: they report their own piece
        // count and zero savings.
        if (adaptiveLod4Applied) return new AxisProbeEstimate("adaptiveLod4", Math.max(0, collectedPieces), 0);
        int combinedTotal = estimateCandidateTotalPieces(face, needsBackface, combinedCandidatePieces);
        int rowTotal = estimateCandidateTotalPieces(face, needsBackface, multicharCandidateRows);
        int columnTotal = estimateCandidateTotalPieces(face, needsBackface, multicharCandidateColumns);
        String best = "combined";
        int bestPieces = combinedTotal;
        // Strict less-than, so ties keep the earlier option: combined first, then rows, then
        // columns.
        if (rowTotal < bestPieces) { best = "rowMultichar"; bestPieces = rowTotal; }
        if (columnTotal < bestPieces) { best = "columnMultichar"; bestPieces = columnTotal; }
        // Savings are floored at 0. With 12 collected and a best of 9, savings is 3; with 8
        // collected and a best of 9, savings is 0.
        int savings = Math.max(0, Math.max(0, collectedPieces) - bestPieces);
        return new AxisProbeEstimate(best, bestPieces, savings);
    }

    /**
     * Turns a front-piece count into the expected total. Only a down face that needs a backface is
     * doubled (7 becomes 14), 0 stays 0, and negative inputs are treated as 0.
     */
    private static int estimateCandidateTotalPieces(FaceGeometry.FaceData face, boolean needsBackface, int facePieces) {
        int total = Math.max(0, facePieces);
        return needsBackface && "down".equals(face.faceName()) && total != 0 ? total * 2 : total;
    }

    /**
     * Estimates how many of the face's actual pieces are backfaces by subtracting the front count
     * of the chosen strategy. Strategies other than combined or multichar assume one front piece,
     * so a LOD-4 face with 2 pieces reports 1 backface.
     */
    private static int estimateBackfacePieces(FaceGeometry.FaceData face, boolean needsBackface, String chosenStrategy, int facePieces, int combinedCandidatePieces, int multicharCandidatePieces) {
        if (!needsBackface || !"down".equals(face.faceName()) || facePieces <= 0) return 0;
        int frontBase = switch (chosenStrategy) {
            case "combined" -> combinedCandidatePieces;
            case "multichar" -> multicharCandidatePieces;
            default -> 1;
        };
        return Math.max(0, facePieces - Math.max(0, frontBase));
    }

    /**
     * Spawns real TextDisplay entities and returns them grouped by bone inside an ExpModel,
     * together with a copy of each entity's base transform. The face loop, thresholds and strategy
     * choice match renderPieces, but no cost rows or sparse probes are built.
     */
    public ExpModel renderModel(Model model, int lod, int textureStep) {
        TextureSampler.clearCache();
        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(model);
        if (ctx == null) return FoliaTextDisplayAccess.emptyModel(model);
        // When the FoliaTextDisplayAccess check refuses the anchor location, nothing is spawned
        // and an empty model is returned.
        if (!FoliaTextDisplayAccess.canTouch(ctx.anchorLoc(), "OPTIMIZED TextDisplay render")) return FoliaTextDisplayAccess.emptyModel(model);

        // As in renderPieces, culling happens before the masks are built, so mask indices follow
        // this list.
        List<FaceGeometry.FaceData> faces = config.occlusionCull
                ? OcclusionCuller.cull(FaceGeometry.computeFaces(model)) : FaceGeometry.computeFaces(model);
        // Same masks as in renderPieces.
        boolean[] coplanarMask = FaceGeometry.computeCoplanarMask(faces);
        boolean[] backfaceMask = OcclusionCuller.computeBackfaceNeeded(faces);
        // Insertion order is kept, so bones come out in the order their first display was spawned.
        Map<String, List<TextDisplay>> faceMap = new LinkedHashMap<>();
        // Keyed by entity identity, so each spawned display keeps its own transform whatever its
        // equals method does.
        Map<TextDisplay, Matrix4f> transforms = new IdentityHashMap<>();
        int entityCount = 0;
        int rectCount = 0;
        int step = Math.max(1, textureStep);

        // Adaptive LOD stats
        int tinyFaces = 0, smallFaces = 0, mediumFaces = 0, largeFaces = 0;
        int tinyEntities = 0, smallEntities = 0, mediumEntities = 0, largeEntities = 0;
        int adaptiveLodFaces = 0, autoStepFaces = 0;
        int thresholdAdaptiveFaces = 0;
        int gridCellsSum = 0;

        // Hybrid stats
        int hybridCombinedTotal = 0;
        int hybridMulticharTotal = 0;
        int hybridTotal = 0;
        int combinedFaceCount = 0;
        int multicharFaceCount = 0;

        // Reset face-stats accumulators
        fsTotalFaces = 0;
        fsTotalColors = 0;
        fsTotalRects = 0;
        fs1Color = 0;
        fs2to3Color = 0;
        fs4PlusColor = 0;
        fsUniformRows = 0;
        fsFragmentedRows = 0;

        if (hybrid) {
            info("[HYBRID] hybrid mode active, evaluating " + faces.size() + " faces (LOD " + lod + ", multicharScale=" + multicharScale + ")");
        }

        // Ends early once the spawn budget is spent, as in renderPieces. Faces past that point
        // spawn nothing.
        for (int fi = 0; fi < faces.size() && entityCount < MAX_SPAWNS; fi++) {
            FaceGeometry.FaceData face = faces.get(fi);
            float zOff = coplanarMask[fi] ? face.cubeOrder() * CUBE_Z_STEP : 0f;
            boolean needsBackface = backfaceMask[fi];

            // Flat per-face rectangles at low LOD. This branch does not add to the size-class or
            // grid statistics.
            if (lod <= 4) {
                int emitted = spawnLod4(face, ctx, faceMap, transforms, MAX_SPAWNS - entityCount, zOff, needsBackface);
                entityCount += emitted; rectCount += emitted;
                continue;
            }

            FaceBasis basis = computeBasis(face);
            int faceStep = step;
            int faceThreshold = config.mergeThreshold;

            // Same boost and autoStep bands as renderPieces: area above 400 gives +5 and step 3 or
            // more, area above 100 gives +3 and step 2 or more.
            if (basis != null) {
                int naturalArea = basis.pw * basis.ph;
                if (naturalArea > 400) {
                    faceThreshold += 5;
                    thresholdAdaptiveFaces++;
                } else if (naturalArea > 100) {
                    faceThreshold += 3;
                    thresholdAdaptiveFaces++;
                }

                if (config.autoStep) {
                    if (naturalArea > 400) {
                        faceStep = Math.max(step, 3);
                        autoStepFaces++;
                    } else if (naturalArea > 100) {
                        faceStep = Math.max(step, 2);
                        autoStepFaces++;
                    }
                }
            }

            int gridCells = 0;
            if (basis != null) {
                int gw = (basis.pw + faceStep - 1) / faceStep;
                int gh = (basis.ph + faceStep - 1) / faceStep;
                gridCells = gw * gh;
                gridCellsSum += gridCells;
            }

            int emitted;
            // gridCells is 0 when basis is null, but the basis null check keeps such faces out of
            // the small-face path.
            if (config.smallFacePixels > 0 && basis != null && gridCells <= config.smallFacePixels) {
                emitted = spawnLod4(face, ctx, faceMap, transforms, MAX_SPAWNS - entityCount, zOff, needsBackface);
                adaptiveLodFaces++;
            } else if (hybrid && basis != null) {
                int gw = (basis.pw + faceStep - 1) / faceStep;
                int gh = (basis.ph + faceStep - 1) / faceStep;
                int[][] grid = new int[gh][gw];
                for (int y = 0; y < gh; y++) {
                    for (int x = 0; x < gw; x++) {
                        int argb = face.sampler().argb(basis.uMin + x * faceStep, basis.vMin + y * faceStep);
                        if (config.quantizeBits > 0 && (argb >>> 24 & 0xFF) != 0)
                            argb = TextureSampler.quantizeARGB(argb, config.quantizeBits);
                        grid[y][x] = argb;
                    }
                }
                List<MergedRect> combinedRects = GreedyMesh.merge(grid, gw, gh, faceThreshold);
                int combinedCount = combinedRects.size();
                int multicharCount = MultiCharRenderer.estimateRows(grid, gw, gh);

                hybridCombinedTotal += combinedCount;
                hybridMulticharTotal += multicharCount;

                // Ties favour merged rectangles, as in renderPieces, so counts logged by the two
                // paths agree on each face's choice.
                if (combinedCount <= multicharCount) {
                    emitted = spawnGreedyOptimized(face, ctx, faceMap, transforms, faceStep, faceThreshold, MAX_SPAWNS - entityCount, zOff, needsBackface);
                    combinedFaceCount++;
                } else {
                    emitted = MultiCharRenderer.spawnRows(grid, gw, gh, basis.O, basis.Ustep, basis.Vstep,
                            basis.pw, basis.ph, faceStep, face.faceNormal(), zOff, multicharScale, ctx,
                            face.boneName(), face.faceName(), faceMap, transforms, MAX_SPAWNS - entityCount, needsBackface);
                    multicharFaceCount++;
                }
                hybridTotal += emitted;

                // Caps per-face hybrid logging at the first five faces.
                if ((combinedFaceCount + multicharFaceCount) <= 5) {
                    String chosen = combinedCount <= multicharCount ? "combined" : "multichar";
                    info("[HYBRID] face[" + fi + "] " + gw + "x" + gh
                            + ": combined=" + combinedCount
                            + ", multichar=" + multicharCount
                            + " → " + chosen + " (spawned " + emitted + ")");
                }
            } else {
                emitted = spawnGreedyOptimized(face, ctx, faceMap, transforms, faceStep, faceThreshold, MAX_SPAWNS - entityCount, zOff, needsBackface);
            }

            entityCount += emitted;
            rectCount += emitted;
            int naturalArea = basis != null ? basis.pw * basis.ph : 0;
            if (naturalArea <= 4)        { tinyFaces++;   tinyEntities += emitted; }
            else if (naturalArea <= 16)  { smallFaces++;  smallEntities += emitted; }
            else if (naturalArea <= 64)  { mediumFaces++; mediumEntities += emitted; }
            else                         { largeFaces++;  largeEntities += emitted; }
        }

        // Count down faces that need a backface.
        int downFaces = 0, downWithBackface = 0;
        for (int fi = 0; fi < faces.size(); fi++) {
            if ("down".equals(faces.get(fi).faceName())) {
                downFaces++;
                if (backfaceMask[fi]) downWithBackface++;
            }
        }
        if (downFaces > 0) {
            info(config.label + " BACKFACE: " + downWithBackface + " of " + downFaces
                    + " down faces need backface (saved " + (downFaces - downWithBackface) + " entities)");
        }

        info(config.label + ": spawned " + entityCount + " displays for " + faces.size() + " faces (LOD " + lod + ", threshold=" + config.mergeThreshold + (config.quantizeBits > 0 ? ", bits=" + config.quantizeBits : "") + (config.occlusionCull ? ", cull=on" : "") + (config.smallFacePixels > 0 ? ", adaptLOD=" + config.smallFacePixels : "") + (config.autoStep ? ", autoStep=on" : "") + ", cap " + MAX_SPAWNS + ")");

        if (lod > 4) {
            info(config.label + " STATS: grid cells=" + gridCellsSum + " → " + entityCount
                    + " entities (merge ratio "
                    + (gridCellsSum > 0 ? String.format("%.1f%%", 100.0 * entityCount / gridCellsSum) : "n/a") + ")");
            info(config.label + " STATS: face sizes (by natural pixel area): "
                    + "tiny(≤4px)=" + tinyFaces + "f/" + tinyEntities + "e, "
                    + "small(5-16px)=" + smallFaces + "f/" + smallEntities + "e, "
                    + "medium(17-64px)=" + mediumFaces + "f/" + mediumEntities + "e, "
                    + "large(65+px)=" + largeFaces + "f/" + largeEntities + "e");
            if (adaptiveLodFaces > 0) {
                info(config.label + " STATS: adaptive LOD4 applied to " + adaptiveLodFaces + " tiny faces");
            }
            if (thresholdAdaptiveFaces > 0) {
                info(config.label + " STATS: adaptive threshold boost on " + thresholdAdaptiveFaces + "/" + faces.size() + " large faces (base=" + config.mergeThreshold + ")");
            }
            if (autoStepFaces > 0) {
                info(config.label + " STATS: autoStep applied to " + autoStepFaces + "/" + faces.size() + " faces (base step=" + step + ")");
            }
            if (hybrid && hybridCombinedTotal > 0) {
                info("[HYBRID] TOTAL: combined=" + hybridCombinedTotal
                        + ", multichar=" + hybridMulticharTotal
                        + ", hybrid=" + hybridTotal
                        + " (" + (hybridCombinedTotal > 0 ? String.format("%.0f%% fewer than combined", 100.0 * (hybridCombinedTotal - hybridTotal) / hybridCombinedTotal) : "n/a")
                        + ", combinedWins=" + combinedFaceCount
                        + ", multicharWins=" + multicharFaceCount + ")");
            }

            // The summary needs at least one face gathered by collectFaceStats, which happens only
            // when face stats are on and a greedy spawn ran. That keeps the averages from dividing
            // by zero.
            if (faceStats && fsTotalFaces > 0) {
                info("[FACE-STATS SUMMARY]"
                        + " total_faces=" + fsTotalFaces
                        + " total_unique_colors=" + fsTotalColors
                        + " total_rects=" + fsTotalRects
                        + " avg_colors_per_face=" + String.format("%.1f", (float) fsTotalColors / fsTotalFaces)
                        + " avg_rects_per_face=" + String.format("%.1f", (float) fsTotalRects / fsTotalFaces)
                        + " faces_with_1_color=" + fs1Color
                        + " faces_with_2-3_colors=" + fs2to3Color
                        + " faces_with_4plus=" + fs4PlusColor
                        + " total_uniform_rows=" + fsUniformRows
                        + " total_fragmented_rows=" + fsFragmentedRows);
            }
        }

        // The counts record passes entityCount twice, since every spawned display, backfaces
        // included, is counted as one rectangle.
        ExpModel expModel = new ExpModel(model.getName(), faceMap, new ExpTextDisplayRenderer.ResultCounts(entityCount, rectCount));
        expModel.setBlockbenchModel(model.getBlockbenchModel());
        expModel.setRootOrigin(FaceGeometry.rootOrigin(model.getBlockbenchModel()));
        // The yaw comes from the anchor location, and with no anchor the model is left without
        // one.
        if (ctx.anchorLoc() != null) expModel.setAnchor(ctx.anchorLoc(), ctx.anchorLoc().getYaw());
        // Every spawned display's base transform is registered, backfaces included.
        for (var entry : transforms.entrySet()) expModel.storeBaseTransform(entry.getKey(), entry.getValue());
        return expModel;
    }

    /**
     * Draws the whole face as one rectangle of its average colour, moved slightly along the
     * normal, and adds a backface copy for down faces that need one and still have budget. Returns
     * the number of pieces added: 0, 1 or 2.
     */
    private int collectLod4(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx,
                            List<TextDisplayRenderPiece> pieces, int maxEntities, float zOff, boolean needsBackface) {
        if (maxEntities <= 0) return 0;
        // Averages over the face's full UV box. A null colour means nothing is drawn, which the
        // caller sees as 0 pieces.
        Color color = face.sampler().average(face.uv()[0], face.uv()[1], face.uv()[2], face.uv()[3]);
        if (color == null) return 0;
        Vector3f n = face.faceNormal();
        // The LOD-4 push is added to the coplanar offset, so every flat rectangle sits at least
        // 0.0001 in front of the face plane.
        float zPush = LOD4_Z_PUSH + zOff;
        Vector3f adjA = new Vector3f(face.A()).add(new Vector3f(n).mul(zPush));
        Vector3f adjB = new Vector3f(face.B()).add(new Vector3f(n).mul(zPush));
        Vector3f adjD = new Vector3f(face.D()).add(new Vector3f(n).mul(zPush));
        // Width and height both use cellScale, so the same scale factor applies here as in the
        // greedy paths.
        float lod4W = config.cellScale;
        float lod4H = config.cellScale;
        Rect rect = TextDisplayGeom.rectangle(adjA, adjB, adjD, ctx.anchor(), lod4W, lod4H);
        if (rect == null) return 0;
        pieces.add(TextDisplayRenderPiece.background(face.boneName(), rect.paper(), rect.spigot(), color));
        int spawned = 1;

        // The spawned < maxEntities check keeps the backface from going over a budget of 1.
        if (needsBackface && "down".equals(face.faceName()) && spawned < maxEntities) {
            Vector3f bA = new Vector3f(face.A()).add(new Vector3f(n).mul(-(zPush + BACKFACE_PUSH)));
            Vector3f bB = new Vector3f(face.B()).add(new Vector3f(n).mul(-(zPush + BACKFACE_PUSH)));
            Vector3f bD = new Vector3f(face.D()).add(new Vector3f(n).mul(-(zPush + BACKFACE_PUSH)));
            // The points are pushed behind the plane by the front offset plus BACKFACE_PUSH. D
            // comes before B in the call, which reverses the point order relative to the front
            // rectangle.
            Rect bRect = TextDisplayGeom.rectangle(bA, bD, bB, ctx.anchor(), lod4W, lod4H);
            if (bRect != null) {
                pieces.add(TextDisplayRenderPiece.background(face.boneName(), bRect.paper(), bRect.spigot(), color));
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Entity-spawning form of collectLod4, with the same colour, offset and backface rules. Each
     * display also gets the colour setup that config.foreground picks, is stored under its bone,
     * and has a copy of its paper matrix kept as its base transform.
     */
    int spawnLod4(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx,
                   Map<String, List<TextDisplay>> faceMap, Map<TextDisplay, Matrix4f> transforms,
                   int maxEntities, float zOff, boolean needsBackface) {
        if (maxEntities <= 0) return 0;
        Color color = face.sampler().average(face.uv()[0], face.uv()[1], face.uv()[2], face.uv()[3]);
        if (color == null) return 0;
        Vector3f n = face.faceNormal();
        float zPush = LOD4_Z_PUSH + zOff;
        Vector3f adjA = new Vector3f(face.A()).add(new Vector3f(n).mul(zPush));
        Vector3f adjB = new Vector3f(face.B()).add(new Vector3f(n).mul(zPush));
        Vector3f adjD = new Vector3f(face.D()).add(new Vector3f(n).mul(zPush));
        float lod4W = config.cellScale;
        float lod4H = config.cellScale;
        Rect rect = TextDisplayGeom.rectangle(adjA, adjB, adjD, ctx.anchor(), lod4W, lod4H);
        if (rect == null) return 0;
        // The display is spawned before its transform is applied. If the rectangle is null, the
        // early return above has already stopped the spawn.
        TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
        if (config.foreground) FaceGeometry.configureTextDisplayForeground(td, color);
        else FaceGeometry.configureTextDisplay(td, color);
        MatrixUtil.apply(td, rect.paper(), rect.spigot());
        // One list per bone name holds every display of that bone, backface copies included.
        faceMap.computeIfAbsent(face.boneName(), k -> new ArrayList<>()).add(td);
        // A new Matrix4f is stored so later changes to rect.paper() do not affect the saved base
        // transform.
        transforms.put(td, new Matrix4f(rect.paper()));
        int spawned = 1;

        // Same budget guard as collectLod4: with one slot left, the backface is skipped.
        if (needsBackface && "down".equals(face.faceName()) && spawned < maxEntities) {
            Vector3f bA = new Vector3f(face.A()).add(new Vector3f(n).mul(-(zPush + BACKFACE_PUSH)));
            Vector3f bB = new Vector3f(face.B()).add(new Vector3f(n).mul(-(zPush + BACKFACE_PUSH)));
            Vector3f bD = new Vector3f(face.D()).add(new Vector3f(n).mul(-(zPush + BACKFACE_PUSH)));
            Rect bRect = TextDisplayGeom.rectangle(bA, bD, bB, ctx.anchor(), lod4W, lod4H);
            if (bRect != null) {
                TextDisplay btd = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                if (config.foreground) FaceGeometry.configureTextDisplayForeground(btd, color);
                else FaceGeometry.configureTextDisplay(btd, color);
                MatrixUtil.apply(btd, bRect.paper(), bRect.spigot());
                faceMap.computeIfAbsent(face.boneName(), k -> new ArrayList<>()).add(btd);
                transforms.put(btd, new Matrix4f(bRect.paper()));
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Maps grid space to world space. O is the point of texel (uMin, vMin), Ustep and Vstep are
     * the world offsets for one texel, pw and ph are the texel size of the face, and uMin and vMin
     * are the texture coordinates of the first texel.
     */
    private record FaceBasis(Vector3f O, Vector3f Ustep, Vector3f Vstep, int pw, int ph, int uMin, int vMin) {}

    /**
     * Samples, merges and spawns one display per merged rectangle, plus a backface copy per
     * rectangle on down faces that need one. Each rectangle is placed from its grid position
     * through the basis, trimmed at the face border, pulled in by applyOverlap and layered along
     * the normal. Returns the number of displays spawned.
     */
    int spawnGreedyOptimized(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx,
                              Map<String, List<TextDisplay>> faceMap, Map<TextDisplay, Matrix4f> transforms,
                              int step, int threshold, int maxEntities, float zOff, boolean needsBackface) {
        if (maxEntities <= 0) return 0;
        // The basis is computed again rather than taken from the caller, so this method can be
        // called without a precomputed basis.
        FaceBasis basis = computeBasis(face);
        if (basis == null) return 0;

        int s = Math.max(1, step);
        // Same ceiling division as the caller, so the grid shape matches the one used for the
        // candidate counts.
        int gw = (basis.pw + s - 1) / s, gh = (basis.ph + s - 1) / s;
        if (gw <= 0 || gh <= 0) return 0;

        // Sample the face texture into a grid
        int[][] grid = new int[gh][gw];
        // Sampling and quantization copy sampleGrid so the rectangles match the grid whose counts
        // chose this strategy.
        for (int y = 0; y < gh; y++)
            for (int x = 0; x < gw; x++) {
                int argb = face.sampler().argb(basis.uMin + x * s, basis.vMin + y * s);
                if (config.quantizeBits > 0 && (argb >>> 24 & 0xFF) != 0)
                    argb = TextureSampler.quantizeARGB(argb, config.quantizeBits);
                grid[y][x] = argb;
            }

        // The boosted threshold from the caller is used here, so bigger faces merge more loosely.
        List<MergedRect> rects = GreedyMesh.merge(grid, gw, gh, threshold);
        // Stats are gathered from the grid actually merged, before any displays are spawned.
        if (faceStats) collectFaceStats(face, grid, gw, gh, rects);
        int spawned = 0;

        Vector3f N = face.faceNormal();
        Vector3f eU = new Vector3f(basis.Ustep).mul(s);
        Vector3f eV = new Vector3f(basis.Vstep).mul(s);
        for (MergedRect rect : rects) {
            if (spawned >= maxEntities) break;
            // The last cell column can cover fewer texels than the step. With pw 10, step 3 and a
            // rectangle from x 2 with w 2, wPx = min(6, 10-6) = 4, so the rectangle ends on the
            // face edge.
            int wPx = Math.min(rect.w() * s, basis.pw - rect.x() * s);
            int hPx = Math.min(rect.h() * s, basis.ph - rect.y() * s);
            if (wPx <= 0 || hPx <= 0) continue;

            // The rectangle's first point is O moved by whole cells, and its other points are
            // moved by exact texel counts, so trimmed rectangles still line up with the texture.
            Vector3f oA = new Vector3f(basis.O).add(new Vector3f(eU).mul(rect.x())).add(new Vector3f(eV).mul(rect.y()));
            Vector3f oB = new Vector3f(oA).add(new Vector3f(basis.Ustep).mul(wPx));
            Vector3f oD = new Vector3f(oA).add(new Vector3f(basis.Vstep).mul(hPx));

            // Save copies before overlap — backface reuses these
            Vector3f savedA = new Vector3f(oA), savedB = new Vector3f(oB), savedD = new Vector3f(oD);

            // Only the front rectangle gets the overlap pull-in. The backface uses the saved
            // copies from before applyOverlap.
            applyOverlap(oA, oB, oD, basis, rect, s, wPx, hPx, gw, gh);

            // Rectangles touching the grid border stay at the base depth. Interior ones alternate
            // between 0.0001 and 0.0002 by the parity of x + y, so neighbouring interior
            // rectangles usually sit at different depths.
            boolean edge = rect.x() == 0 || rect.y() == 0 || rect.x() + rect.w() >= gw || rect.y() + rect.h() >= gh;
            boolean even = (rect.x() + rect.y()) % 2 == 0;
            // The coplanar offset is added on top. An interior rectangle at x + y = 3 on cube
            // order 2 ends up 0.0002 + 0.0008 = 0.001 along the normal.
            float zOffset = (edge ? 0f : even ? 0.0001f : 0.0002f) + zOff;

            Vector3f zVec = new Vector3f(N).mul(zOffset);
            oA.add(zVec); oB.add(zVec); oD.add(zVec);

            int argb = rect.argb();
            Color color = Color.fromRGB(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF);

            float lod4W = config.cellScale;
            float lod4H = config.cellScale;
            // A null rectangle skips this merged rectangle without spending budget, and its
            // backface is skipped too.
            Rect renderRect = TextDisplayGeom.rectangle(oA, oB, oD, ctx.anchor(), lod4W, lod4H);
            if (renderRect == null) continue;

            // Each rectangle spawns a separate display at the anchor location, so display count
            // grows one for one with the merged rectangles.
            TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
            if (config.foreground) FaceGeometry.configureTextDisplayForeground(td, color);
            else FaceGeometry.configureTextDisplay(td, color);
            MatrixUtil.apply(td, renderRect.paper(), renderRect.spigot());
            faceMap.computeIfAbsent(face.boneName(), k -> new ArrayList<TextDisplay>()).add(td);
            // A copy of the paper matrix is stored, so the model's base transform stays fixed even
            // if renderRect changes later.
            transforms.put(td, new Matrix4f(renderRect.paper()));
            spawned++;

            // A backface is added only for down faces marked in the backface mask and only when
            // budget is left after the front display.
            if (needsBackface && "down".equals(face.faceName()) && spawned < maxEntities) {
                // The offset mirrors the front's full depth offset to the other side and adds
                // BACKFACE_PUSH. The copy therefore sits zOffset + 0.0015 behind the plane.
                Vector3f tBackOffset = new Vector3f(N).mul(-(zOffset + BACKFACE_PUSH));
                Vector3f bBackA = new Vector3f(savedA).add(tBackOffset);
                Vector3f bBackB = new Vector3f(savedB).add(tBackOffset);
                Vector3f bBackD = new Vector3f(savedD).add(tBackOffset);
                // Swapping B and D reverses the point order, and the copy uses cellScale but not
                // the overlap pull-in.
                Rect bRect = TextDisplayGeom.rectangle(bBackA, bBackD, bBackB, ctx.anchor(), lod4W, lod4H);
                if (bRect != null) {
                    TextDisplay btd = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                    if (config.foreground) FaceGeometry.configureTextDisplayForeground(btd, color);
                    else FaceGeometry.configureTextDisplay(btd, color);
                    MatrixUtil.apply(btd, bRect.paper(), bRect.spigot());
                    faceMap.computeIfAbsent(face.boneName(), k -> new ArrayList<TextDisplay>()).add(btd);
                    transforms.put(btd, new Matrix4f(bRect.paper()));
                    spawned++;
                }
            }
        }
        return spawned;
    }

    /**
     * Same geometry as spawnGreedyOptimized, but each merged rectangle becomes a background render
     * piece added to the list instead of a spawned display. The result is the number of pieces
     * added, backfaces included.
     */
    private int collectGreedyOptimized(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx,
                                       List<TextDisplayRenderPiece> pieces, int step, int threshold,
                                       int maxEntities, float zOff, boolean needsBackface) {
        if (maxEntities <= 0) return 0;
        // Returns 0 for a face without a basis. renderPieces counts such faces as tiny and still
        // writes a FaceCost row for them.
        FaceBasis basis = computeBasis(face);
        if (basis == null) return 0;

        int s = Math.max(1, step);
        int gw = (basis.pw + s - 1) / s, gh = (basis.ph + s - 1) / s;
        if (gw <= 0 || gh <= 0) return 0;

        int[][] grid = new int[gh][gw];
        for (int y = 0; y < gh; y++)
            for (int x = 0; x < gw; x++) {
                int argb = face.sampler().argb(basis.uMin + x * s, basis.vMin + y * s);
                if (config.quantizeBits > 0 && (argb >>> 24 & 0xFF) != 0)
                    argb = TextureSampler.quantizeARGB(argb, config.quantizeBits);
                grid[y][x] = argb;
            }

        // Face stats are gathered here too, so renderPieces with face stats on also logs per-face
        // reports and updates the fs counters, though only renderModel prints their summary.
        List<MergedRect> rects = GreedyMesh.merge(grid, gw, gh, threshold);
        if (faceStats) collectFaceStats(face, grid, gw, gh, rects);
        int collected = 0;

        Vector3f N = face.faceNormal();
        Vector3f eU = new Vector3f(basis.Ustep).mul(s);
        Vector3f eV = new Vector3f(basis.Vstep).mul(s);
        for (MergedRect rect : rects) {
            if (collected >= maxEntities) break;
            int wPx = Math.min(rect.w() * s, basis.pw - rect.x() * s);
            int hPx = Math.min(rect.h() * s, basis.ph - rect.y() * s);
            if (wPx <= 0 || hPx <= 0) continue;

            Vector3f oA = new Vector3f(basis.O).add(new Vector3f(eU).mul(rect.x())).add(new Vector3f(eV).mul(rect.y()));
            Vector3f oB = new Vector3f(oA).add(new Vector3f(basis.Ustep).mul(wPx));
            Vector3f oD = new Vector3f(oA).add(new Vector3f(basis.Vstep).mul(hPx));

            // The untrimmed points are kept because the backface must cover the full rectangle,
            // not the overlap-adjusted one.
            Vector3f savedA = new Vector3f(oA), savedB = new Vector3f(oB), savedD = new Vector3f(oD);

            // With cellScale 1.0 this changes nothing. Above 1.0 it pulls in only the sides on the
            // grid border.
            applyOverlap(oA, oB, oD, basis, rect, s, wPx, hPx, gw, gh);

            boolean edge = rect.x() == 0 || rect.y() == 0 || rect.x() + rect.w() >= gw || rect.y() + rect.h() >= gh;
            boolean even = (rect.x() + rect.y()) % 2 == 0;
            float zOffset = (edge ? 0f : even ? 0.0001f : 0.0002f) + zOff;

            Vector3f zVec = new Vector3f(N).mul(zOffset);
            oA.add(zVec); oB.add(zVec); oD.add(zVec);

            int argb = rect.argb();
            Color color = Color.fromRGB(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF);

            float lod4W = config.cellScale;
            float lod4H = config.cellScale;
            Rect rect2 = TextDisplayGeom.rectangle(oA, oB, oD, ctx.anchor(), lod4W, lod4H);
            if (rect2 == null) continue;
            pieces.add(TextDisplayRenderPiece.background(face.boneName(), rect2.paper(), rect2.spigot(), color));
            collected++;

            // The budget check uses the count collected so far, so a face can end on a front piece
            // without its backface when the budget runs out.
            if (needsBackface && "down".equals(face.faceName()) && collected < maxEntities) {
                Vector3f tBackOffset = new Vector3f(N).mul(-(zOffset + BACKFACE_PUSH));
                Vector3f bBackA = new Vector3f(savedA).add(tBackOffset);
                Vector3f bBackB = new Vector3f(savedB).add(tBackOffset);
                Vector3f bBackD = new Vector3f(savedD).add(tBackOffset);
                Rect bRect = TextDisplayGeom.rectangle(bBackA, bBackD, bBackB, ctx.anchor(), lod4W, lod4H);
                if (bRect != null) {
                    pieces.add(TextDisplayRenderPiece.background(face.boneName(), bRect.paper(), bRect.spigot(), color));
                    collected++;
                }
            }
        }
        return collected;
    }

    /**
     * Merges an already built grid, such as a sparse base or overlay layer, and emits background
     * pieces with the same placement, trimming, overlap and backface rules as
     * collectGreedyOptimized. The caller provides the basis and sets the threshold for each layer.
     */
    private int collectSparseRectGrid(FaceGeometry.FaceData face, FaceGeometry.ModelContext ctx, FaceBasis basis, int[][] grid, List<TextDisplayRenderPiece> pieces, int gw, int gh, int step, int threshold, int maxEntities, float zOff, boolean needsBackface) {
        if (maxEntities <= 0 || gw <= 0 || gh <= 0) return 0;
        int s = Math.max(1, step);
        // Cells holding 0 are transparent, so only the colours set in the base or overlay grid
        // become rectangles.
        List<MergedRect> rects = GreedyMesh.merge(grid, gw, gh, threshold);
        int collected = 0;
        Vector3f N = face.faceNormal();
        Vector3f eU = new Vector3f(basis.Ustep).mul(s);
        Vector3f eV = new Vector3f(basis.Vstep).mul(s);
        for (MergedRect rect : rects) {
            if (collected >= maxEntities) break;
            int wPx = Math.min(rect.w() * s, basis.pw - rect.x() * s);
            int hPx = Math.min(rect.h() * s, basis.ph - rect.y() * s);
            if (wPx <= 0 || hPx <= 0) continue;
            Vector3f oA = new Vector3f(basis.O).add(new Vector3f(eU).mul(rect.x())).add(new Vector3f(eV).mul(rect.y()));
            Vector3f oB = new Vector3f(oA).add(new Vector3f(basis.Ustep).mul(wPx));
            Vector3f oD = new Vector3f(oA).add(new Vector3f(basis.Vstep).mul(hPx));
            Vector3f savedA = new Vector3f(oA), savedB = new Vector3f(oB), savedD = new Vector3f(oD);
            // The overlap uses this grid's shape, which matches the face grid, so only rectangles
            // touching the face border are pulled in.
            applyOverlap(oA, oB, oD, basis, rect, s, wPx, hPx, gw, gh);
            boolean edge = rect.x() == 0 || rect.y() == 0 || rect.x() + rect.w() >= gw || rect.y() + rect.h() >= gh;
            boolean even = (rect.x() + rect.y()) % 2 == 0;
            // The sparse layer's zOff already carries the coplanar offset, plus 0.0003 for the
            // overlay, and the edge/parity depth is added on top of it.
            float zOffset = (edge ? 0f : even ? 0.0001f : 0.0002f) + zOff;
            Vector3f zVec = new Vector3f(N).mul(zOffset);
            oA.add(zVec); oB.add(zVec); oD.add(zVec);
            int argb = rect.argb();
            Color color = Color.fromRGB(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF);
            float cellScale = config.cellScale;
            Rect rect2 = TextDisplayGeom.rectangle(oA, oB, oD, ctx.anchor(), cellScale, cellScale);
            if (rect2 == null) continue;
            pieces.add(TextDisplayRenderPiece.background(face.boneName(), rect2.paper(), rect2.spigot(), color));
            collected++;
            if (needsBackface && "down".equals(face.faceName()) && collected < maxEntities) {
                Vector3f tBackOffset = new Vector3f(N).mul(-(zOffset + BACKFACE_PUSH));
                Vector3f bBackA = new Vector3f(savedA).add(tBackOffset);
                Vector3f bBackB = new Vector3f(savedB).add(tBackOffset);
                Vector3f bBackD = new Vector3f(savedD).add(tBackOffset);
                Rect bRect = TextDisplayGeom.rectangle(bBackA, bBackD, bBackB, ctx.anchor(), cellScale, cellScale);
                if (bRect != null) {
                    pieces.add(TextDisplayRenderPiece.background(face.boneName(), bRect.paper(), bRect.spigot(), color));
                    collected++;
                }
            }
        }
        return collected;
    }

    /**
     * Builds the grid-to-world mapping from the face's points, its UV box and its texture
     * rotation. Ub and Vb are the edge vectors B−A and D−A. Rotation decides which edge runs along
     * texture u, and the sign of each axis follows the rotation and any reversed UV span.
     */
    private FaceBasis computeBasis(FaceGeometry.FaceData face) {
        Vector3f Ub = new Vector3f(face.B()).sub(face.A());
        Vector3f Vb = new Vector3f(face.D()).sub(face.A());

        // The UV values are unboxed from Float here, so each of the four entries must be non-null.
        Float[] uv = face.uv();
        float uA = uv[0], vA = uv[1], uB = uv[2], vB = uv[3];
        int rot = face.textureRotation();
        // Texel size is the UV span rounded up, at least 1. A span from 2.0 to 5.5 gives pw 4, and
        // a zero-width span gives 1.
        int pw = Math.max(1, (int) Math.ceil(Math.abs(uB - uA)));
        int ph = Math.max(1, (int) Math.ceil(Math.abs(vB - vA)));

        int texU = +1, texV = +1;
        Vector3f Uaxis, Vaxis;
        // Normalizes rotation into 0–359, so -90 is handled as 270. A rotation that is not a
        // multiple of 90 falls to the default and is treated as 0.
        switch ((rot % 360 + 360) % 360) {
            case 0   -> { Uaxis = new Vector3f(Ub); Vaxis = new Vector3f(Vb); }
            case 180 -> { Uaxis = new Vector3f(Ub); Vaxis = new Vector3f(Vb); texU = -1; texV = -1; }
            case 90  -> { Uaxis = new Vector3f(Vb); Vaxis = new Vector3f(Ub); texV = -1; }
            case 270 -> { Uaxis = new Vector3f(Vb); Vaxis = new Vector3f(Ub); texU = -1; }
            default  -> { Uaxis = new Vector3f(Ub); Vaxis = new Vector3f(Vb); }
        }
        // A reversed UV span flips the axis again. At rotation 0 with uA 8 and uB 0, texU becomes
        // -1, so texel u runs from the B end back toward A.
        if (uB < uA) texU *= -1;
        if (vB < vA) texV *= -1;

        // When an axis is flipped, the origin moves to the far end of that edge, so that O plus
        // Ustep times a texel offset stays on the face.
        Vector3f O = new Vector3f(face.A());
        if (texU < 0) O.add(Uaxis);
        if (texV < 0) O.add(Vaxis);
        Uaxis.mul(texU);
        Vaxis.mul(texV);

        // World offset per texel. An edge of length 1.0 with pw 16 gives a step of 0.0625 along
        // that edge.
        Vector3f Ustep = new Vector3f(Uaxis).div(pw);
        Vector3f Vstep = new Vector3f(Vaxis).div(ph);
        // The texel origin is the lower of the two floored UV coordinates, whichever end is listed
        // first.
        int uMin = Math.min((int) Math.floor(uA), (int) Math.floor(uB));
        int vMin = Math.min((int) Math.floor(vA), (int) Math.floor(vB));
        return new FaceBasis(O, Ustep, Vstep, pw, ph, uMin, vMin);
    }

    /**
     * Moves a rectangle's points inward on the sides that touch the grid border, by a share of the
     * cellScale excess scaled to the rectangle's texel size. Interior sides are not changed, and a
     * cellScale of 1.0 leaves every point as it was.
     */
    private void applyOverlap(Vector3f oA, Vector3f oB, Vector3f oD,
                               FaceBasis b, MergedRect rect, int s, int rw, int rh, int gw, int gh) {
        boolean atLeft = rect.x() == 0;
        boolean atRight = rect.x() + rect.w() >= gw;
        boolean atTop = rect.y() == 0;
        boolean atBottom = rect.y() + rect.h() >= gh;

        // With cellScale 1.06 the excess is 0.06. It would go negative for a scale below 1, and
        // the same arithmetic would then push border sides outward.
        float excess = config.cellScale - 1f;
        // The left side moves by 0.4 of the excess times the texel width. A 10-texel-wide
        // rectangle on the left border moves in by 10 × 0.4 × 0.06 = 0.24 texels.
        float uStart = atLeft ? rw * GLYPH_ANCHOR_X * excess : 0;
        // The right side takes the other 0.6 of the excess: 0.36 texels for the same 10-texel
        // rectangle, so a rectangle spanning the whole face width shrinks by 0.6 texels in total.
        float uEnd = atRight ? rw * 0.6f * excess : 0;
        float vStart = atTop ? rh * GLYPH_ANCHOR_Y * excess : 0;
        // GLYPH_ANCHOR_Y is 0, so the top side never moves and the bottom side takes the whole
        // vertical excess, 0.06 × rh texels.
        float vEnd = atBottom ? rh * 1f * excess : 0;

        Vector3f ustOff = new Vector3f(b.Ustep).mul(uStart);
        Vector3f ueEnd = new Vector3f(b.Ustep).mul(uEnd);
        Vector3f vsOff = new Vector3f(b.Vstep).mul(vStart);
        Vector3f veEnd = new Vector3f(b.Vstep).mul(vEnd);

        // The first point takes both start shifts. The second is the u-end side, so it moves back
        // by uEnd, and the third is the v-end side, so it moves back by vEnd.
        oA.add(ustOff).add(vsOff);
        oB.sub(ueEnd).add(vsOff);
        oD.add(ustOff).sub(veEnd);
    }

    /**
     * Per-face diagnostic: accumulate global stats and dump grid for debug cuboids.
     */
    private void collectFaceStats(FaceGeometry.FaceData face,
                                   int[][] grid, int gw, int gh,
                                   List<GreedyMesh.MergedRect> rects) {
        // ---- unique non-transparent colors
        Set<Integer> colors = new HashSet<>();
        // Only opaque colours count, and the set is handed to dumpGrid later so colour indices
        // there match this count.
        for (int y = 0; y < gh; y++)
            for (int x = 0; x < gw; x++) {
                int argb = grid[y][x];
                if ((argb >>> 24 & 0xFF) != 0) colors.add(argb);
            }
        // Counted from the sampled grid before merging, so a face whose rectangles have averaged
        // colours still reports its original colour count.
        int uniqueColors = colors.size();

        // ---- largest / smallest rectangle
        int largestRectArea = 0, smallestRectArea = Integer.MAX_VALUE;
        String largestRect = "0x0", smallestRect = "0x0";
        // Tracks the largest and smallest rectangles by cell area. On ties the first one keeps its
        // label, since the comparisons are strict.
        for (GreedyMesh.MergedRect r : rects) {
            int area = r.w() * r.h();
            if (area > largestRectArea) { largestRectArea = area; largestRect = r.w() + "x" + r.h(); }
            if (area < smallestRectArea) { smallestRectArea = area; smallestRect = r.w() + "x" + r.h(); }
        }
        // An empty rectangle list would otherwise keep the "0x0" defaults, so both labels are
        // replaced with "n/a".
        if (rects.isEmpty()) { largestRect = "n/a"; smallestRect = "n/a"; }

        // ---- rows: uniform / two-color / fragmented
        int rowsOneColor = 0, rowsTwoColors = 0, rowsFragmented = 0;
        // Unlike gridStats, this splits rows into three buckets: 0–1 colours, exactly 2, and 3 or
        // more. Every row falls into exactly one of them.
        for (int y = 0; y < gh; y++) {
            Set<Integer> rowColors = new HashSet<>();
            for (int x = 0; x < gw; x++) {
                if ((grid[y][x] >>> 24 & 0xFF) != 0) rowColors.add(grid[y][x]);
            }
            int rc = rowColors.size();
            if (rc <= 1) rowsOneColor++;
            else if (rc <= 2) rowsTwoColors++;
            else rowsFragmented++;
        }

        // per-face STATS — efficiency: unique colours as a percentage of rectangles
        float efficiency = uniqueColors > 0 ? 100.0f * uniqueColors / rects.size() : 0.0f;
        // Three unique colours over six rectangles reports 50%. Rectangle sizes are in grid cells,
        // not texels.
        info("[FACE-STATS] face=" + face.boneName() + "/" + face.faceName()
                + " cube=" + face.cubeOrder()
                + " grid=" + gw + "x" + gh
                + " unique_colors=" + uniqueColors
                + " rectangles=" + rects.size()
                + " efficiency=" + String.format("%.0f%%", efficiency)
                + " largest_rect=" + largestRect
                + " smallest_rect=" + smallestRect
                + " rows_with_1_color=" + rowsOneColor
                + " rows_with_2_colors=" + rowsTwoColors
                + " rows_with_3plus=" + rowsFragmented);

        // ---- global accumulators
        fsTotalFaces++;
        // These sums reach renderModel's summary as totals and per-face averages over
        // fsTotalFaces.
        fsTotalColors += uniqueColors;
        fsTotalRects += rects.size();
        // Faces are counted by colour count: one or none, two to three, or four and more.
        if (uniqueColors <= 1) fs1Color++;
        else if (uniqueColors <= 3) fs2to3Color++;
        else fs4PlusColor++;
        fsUniformRows += rowsOneColor;
        fsFragmentedRows += rowsFragmented;

        // ---- grid dump for specific debug cuboids
        boolean dumpIt = false;
        // Bone names are matched by substring as they stand, so any bone whose name contains the
        // text triggers a dump.
        String label = face.boneName();
        // Dumps the up face of a bone containing "cube19" only when its grid is exactly 10 by 18
        // cells.
        if (label.contains("cube19") && "up".equals(face.faceName()) && gw == 10 && gh == 18) dumpIt = true;
        // A "cube20" face is dumped when it has at most one colour but merged into more than one
        // rectangle.
        boolean isCube20 = label.contains("cube20") && uniqueColors <= 1 && rects.size() > 1;
        if (isCube20) dumpIt = true;
        if (dumpIt) {
            dumpGrid(face, grid, gw, gh, rects, colors, isCube20);
        }
    }

    /** Logs the full grid as ASCII + color indices + merged rect list. */
    private void dumpGrid(FaceGeometry.FaceData face, int[][] grid, int gw, int gh,
                           List<GreedyMesh.MergedRect> rects, Set<Integer> colors,
                           boolean isCube20) {
        // map each unique argb to a small index for compact display
        Map<Integer, Integer> colorToIdx = new HashMap<>();
        // Each colour gets the index of its place in the set's iteration order, so indices are not
        // sorted by colour value.
        List<String> colorHex = new ArrayList<>();
        int idx = 0;
        // The hex labels drop alpha and print only the RGB bytes, in the same order as the
        // indices.
        for (Integer c : colors) {
            colorToIdx.put(c, idx);
            colorHex.add(String.format("#%02X%02X%02X",
                    c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF));
            idx++;
        }

        // header
        StringBuilder hdr = new StringBuilder("[");
        // The header lists the hex colours in index order, so index n in the row dumps matches the
        // nth entry here.
        for (int i = 0; i < colorHex.size(); i++) {
            if (i > 0) hdr.append(", ");
            hdr.append(colorHex.get(i));
        }
        hdr.append("]");
        info("[GRID-DUMP] " + face.boneName() + "/" + face.faceName()
                + " cube=" + face.cubeOrder() + " " + gw + "x" + gh
                + " colors=" + hdr);

        // per-row ASCII
        for (int y = 0; y < gh; y++) {
            // Each opaque cell prints its colour index and each transparent cell prints '.'.
            // Indices of 10 or more take two characters, so later columns in that row shift.
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < gw; x++) {
                int argb = grid[y][x];
                int a = argb >>> 24 & 0xFF;
                if (a == 0) {
                    row.append('.');
                } else {
                    // A '?' marks an opaque cell whose colour is missing from the index map.
                    Integer ci = colorToIdx.get(argb);
                    row.append(ci != null ? ci : '?');
                }
            }
            info("[GRID-DUMP] row " + y + ": " + row);
        }

        // rect list
        for (int ri = 0; ri < rects.size(); ri++) {
            // Rectangles are listed in the order the merge returned them, with grid-cell positions
            // and sizes.
            GreedyMesh.MergedRect r = rects.get(ri);
            Integer ci = colorToIdx.get(r.argb());
            // A rectangle whose colour is not one of the face's sampled colours is labelled "avg"
            // instead of an index.
            String idxStr = ci != null ? String.valueOf(ci) : "avg";
            info("[GRID-DUMP] rect " + ri + ": x=" + r.x() + " y=" + r.y()
                    + " w=" + r.w() + " h=" + r.h()
                    + " color=" + idxStr);
        }
    }

}
