/*
 * Turns the visible faces of a model into display entities by sampling each face's texture into a
 * grid of ARGB cells and drawing those cells as colored block glyphs in TextDisplays, or by
 * replacing whole cubes with one BlockDisplay each. renderModel first analyzes every face (at lod
 * above 4), optionally plans cube replacements and merges of adjacent coplanar faces, then walks
 * the faces in order. For each face, decide picks the helper's greedy rectangles, one display per
 * run of rows, or multi-line displays built from color bands, sandwich layers or corner-fill
 * layers. Every TextDisplay goes into a per-bone map with a copy of its base transform, and all
 * spawns share the MAX_SPAWNS budget. Counters held in instance fields are cleared when
 * renderModel starts and frozen into lastStats when it ends, so an instance holds the state of one
 * run at a time.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpTextDisplayRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.MatrixUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayGeom;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextureSampler;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Hybrid2Renderer {

    /**
     * OFF keeps multi-line out entirely. ONLY still applies the transparency, height, step and
     * budget gates but skips the check that multi-line must beat the other estimates. ON applies
     * every gate.
     */
    public enum MlMode { ON, OFF, ONLY }

    /**
     * HALF lets two grid rows share one text line through upper and lower half-block glyphs
     * wherever each column of the pair fits that scheme. FULL draws one full block per cell.
     */
    public enum GlyphMode { FULL, HALF }

    /**
     * Picks how a face's single background color is chosen: MODE uses
     * MultiLineRenderer.findFaceModeColor, JUNCTION uses junctionMinBg, the color closest overall
     * to all opaque cells.
     */
    public enum BgMode { MODE, JUNCTION }

    /**
     * The three outcomes of decide. MULTILINE covers the band, sandwich and corner-fill spawn
     * paths.
     */
    public enum Strategy { COMBINED, MULTICHAR, MULTILINE }

    /**
     * The record is positional, so defaults() must list its values in exactly this component
     * order. mlShiftU/V and cornerShift are fractions of one grid cell (they are multiplied by
     * step), mlNudgeU/V are in texture pixels, mlCharBudget caps the cells a multi-line display
     * may carry, and mlColorTol is the largest per-channel difference allowed between rows of one
     * band (0 means exact).
     */
    public record Hybrid2Config(int mergeThreshold, int quantizeBits, int smallFacePixels,
                                float charScale, float lineScale, float glyphOffsetY, int mlCharBudget,
                                MlMode mlMode, GlyphMode glyphMode, boolean mlBands, boolean mlSandwich,
                                float mlShiftU, float mlShiftV, float mlAnchor,
                                boolean mlFlip, boolean mlUnderBg, boolean mlUnderFirst, boolean bold,
                                boolean ulFill, boolean shadowFill, boolean faceMerge, boolean cubeDisplay,
                                int mlColorTol, boolean strike, boolean italic,
                                float mlNudgeU, float mlNudgeV, boolean cornerFill, float cornerShift,
                                BgMode bgMode, float bgDarken, boolean smartShadow, boolean edgeSuppress) {

        /**
         * The defaults give a merge threshold of 31, 5 quantize bits, faces of up to 16 cells
         * treated as small, char scale 0.55 and a budget of 1024 cells. They also turn multi-line
         * with bands on, with flip, under-layer background and under-first on. Every text
         * decoration, face merging, cube displays and corner fill are off, and bgDarken is 1.0,
         * which leaves backgrounds unchanged.
         */
        public static Hybrid2Config defaults() {
            return new Hybrid2Config(31, 5, 16, 0.55f, 1.0f, 0.0f, 1024,
                    MlMode.ON, GlyphMode.FULL, true, false, 0.5f, 0.5f, 0f, true, true, true, false, false, false,
                    false, false, 0, false, false, 0f, 0f, false, 0.12f, BgMode.MODE, 1.0f, false, false);
        }

        /**
         * Packs the boolean style switches into one bit set for the glyph builders. The shadow bit
         * is set only when the reflective shadow API resolved, so glyph never tries to add a
         * shadow otherwise. Example: bold and strike alone give 1 | 8 = 9.
         */
        int textStyle() {
            return (bold ? Hybrid2Renderer.STYLE_BOLD : 0)
                    | (ulFill ? Hybrid2Renderer.STYLE_UNDERLINE : 0)
                    | (shadowFill && ShadowSupport.AVAILABLE ? Hybrid2Renderer.STYLE_SHADOW : 0)
                    | (strike ? Hybrid2Renderer.STYLE_STRIKE : 0)
                    | (italic ? Hybrid2Renderer.STYLE_ITALIC : 0)
                    | (smartShadow ? Hybrid2Renderer.STYLE_SMARTSHADOW : 0)
                    | (edgeSuppress ? Hybrid2Renderer.STYLE_EDGESUPPRESS : 0);
        }

        /**
         * Same condition as the shadow bit. The spawn methods use it to decide whether a display
         * gets setShadowed(true) and the JSON bridge.
         */
        boolean shadowFlag() {
            return shadowFill && ShadowSupport.AVAILABLE;
        }
    }

    /**
     * Each style is its own power of two so the flags can be OR-ed together and tested with a
     * mask.
     */
    static final int STYLE_BOLD = 1;
    static final int STYLE_UNDERLINE = 2;
    static final int STYLE_SHADOW = 4;
    static final int STYLE_STRIKE = 8;
    static final int STYLE_ITALIC = 16;
    static final int STYLE_SMARTSHADOW = 32;
    static final int STYLE_EDGESUPPRESS = 64;
    /**
     * Only these bits are real text decorations. SMARTSHADOW and EDGESUPPRESS only steer
     * buildGridComponent, which masks them off before building glyphs.
     */
    private static final int DECO_MASK = STYLE_BOLD | STYLE_UNDERLINE | STYLE_SHADOW
            | STYLE_STRIKE | STYLE_ITALIC;
    /**
     * Upper bound on entities spawned by one renderModel call. Each spawn method receives the
     * remainder as its budget, and the face loop stops once the cap is reached.
     */
    private static final int MAX_SPAWNS = 20000;
    /**
     * Coplanar faces are pushed along their normal by cubeOrder times this step so overlapping
     * faces of different cubes do not z-fight. Example: cubeOrder 3 gives 0.0012.
     */
    private static final float CUBE_Z_STEP = 0.0004f;
    /**
     * Extra distance, opposite the normal, for the mirrored back copy of a down face, keeping it
     * apart from the front copy.
     */
    private static final float BACKFACE_PUSH = 0.0015f;
    private static final float LOD4_Z_PUSH = 0.0001f;
    /**
     * Fraction of one line's height by which a band or row span is stretched past each edge it
     * shares with a neighbour, so adjacent displays overlap instead of leaving a seam.
     */
    private static final float DIRECTIONAL_PAD = 0.06f;
    /**
     * Normal-direction gap between stacked layers: between sandwich or corner layers, and between
     * non-top bands and the top band.
     */
    private static final float SANDWICH_Z_LIFT = 0.0001f;

    /**
     * Block glyphs for one cell (full) or for the top or bottom half of a two-row pair.
     */
    private static final char FULL_BLOCK = '█';
    private static final char UPPER_HALF = '▀';
    private static final char LOWER_HALF = '▄';

    /** Resolves the optional shadow-color API reflectively so older Adventure versions still load. */
    static final class ShadowSupport {
        /**
         * True only when both the ShadowColor factory and a Component setter accepting it were
         * found.
         */
        static final boolean AVAILABLE;
        /**
         * Human-readable result of the lookup, logged by renderModel when shadowFill is requested.
         */
        static final String DIAG;

        private static final Method SC_FACTORY;
        private static final Method COMP_SHADOW;

        static {
            // The lookups write into locals first so each static final field is assigned exactly
            // once, whichever branch runs.
            Method shadowFactory = null;
            Method setShadow = null;
            String diag;
            boolean available = false;
            try {
                // The class is loaded through the loader that loaded Style, so the lookup sees the
                // same Adventure classes the rest of this code is linked against.
                Class<?> sc = Class.forName("net.kyori.adventure.text.format.ShadowColor",
                        true, Style.class.getClassLoader());
                shadowFactory = sc.getMethod("shadowColor", int.class);

                Method exact = null;
                Method fallback = null;
                // Scans Component's public methods for a one-argument shadowColor that returns a
                // Component. An exact ShadowColor parameter wins at once; otherwise the first
                // setter whose parameter is a supertype of ShadowColor is kept as the fallback.
                for (Method method : Component.class.getMethods()) {
                    if (!method.getName().equals("shadowColor") || method.getParameterCount() != 1
                            || !Component.class.isAssignableFrom(method.getReturnType())) continue;
                    Class<?> param = method.getParameterTypes()[0];
                    if (param.equals(sc)) { exact = method; break; }
                    if (fallback == null && param.isAssignableFrom(sc)) fallback = method;
                }
                setShadow = exact != null ? exact : fallback;
                available = shadowFactory != null && setShadow != null;
                diag = available
                        ? "shadow_color available via Component." + setShadow.getName()
                                + "(" + setShadow.getParameterTypes()[0].getSimpleName() + ")"
                        : "ShadowColor found but Component.shadowColor(ShadowColor) setter missing";
            } catch (ReflectiveOperationException | LinkageError e) {
                // On any reflective or linkage failure the methods stay null and AVAILABLE stays
                // false; nothing is thrown from class initialization.
                diag = "shadow_color UNAVAILABLE: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            SC_FACTORY = shadowFactory;
            COMP_SHADOW = setShadow;
            DIAG = diag;
            AVAILABLE = available;
        }

        /**
         * Forces full alpha onto an RGB value. Example: 0x336699 becomes 0xFF336699.
         */
        static Component withShadow(Component component, int rgb) {
            return withShadowArgb(component, 0xFF000000 | rgb);
        }

        /**
         * Builds a ShadowColor from the ARGB int and applies it through the resolved setter. On
         * any failure the component comes back unchanged, so a missing API degrades to plain text;
         * glyph only calls this when the shadow bit is set, which requires AVAILABLE.
         */
        static Component withShadowArgb(Component component, int shadowArgb) {
            try {
                Object shadowColor = SC_FACTORY.invoke(null, shadowArgb);
                Component out = (Component) COMP_SHADOW.invoke(component, shadowColor);
                // The readback and failure flags are static and never reset, so each message is
                // logged once per class lifetime, not once per render.
                if (!loggedReadback) {
                    loggedReadback = true;
                    Object readback = null;
                    try {
                        readback = Component.class.getMethod("shadowColor").invoke(out);
                    } catch (ReflectiveOperationException ignored) {}
                    Bukkit.getLogger().info("[HYBRID2] shadowfill readback: result.shadowColor()=" + readback
                            + " (sc=" + shadowColor + ", setter=" + COMP_SHADOW.getParameterTypes()[0].getName() + ")");
                }
                return out;
            } catch (ReflectiveOperationException | RuntimeException e) {
                if (!loggedRuntimeFailure) {
                    loggedRuntimeFailure = true;
                    Bukkit.getLogger().warning("[HYBRID2] shadowfill runtime call failed: "
                            + e.getClass().getName() + ": " + e.getMessage());
                }
                return component;
            }
        }

        private static boolean loggedRuntimeFailure;
        private static boolean loggedReadback;

        /**
         * Serializes the component with Adventure's Gson serializer and passes the JSON to
         * ModelAPI's NMS handler for this display. It does nothing when the serializer was not
         * found, swallows every error, and uses the returned flag only for the one-time log line.
         */
        static void bridgeText(TextDisplay display, Component component) {
            if (!Bridge.OK) return;
            try {
                String json = (String) Bridge.LIB_SERIALIZE.invoke(Bridge.LIB_GSON, component);
                boolean delivered = ModelAPI.getNMSHandler().setTextDisplayJsonText(display, json);
                if (!Bridge.loggedJson) {
                    Bridge.loggedJson = true;
                    Bukkit.getLogger().info("[HYBRID2] shadowfill NMS delivery ok=" + delivered
                            + " json[0..160]=" + json.substring(0, Math.min(160, json.length())));
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }

        /**
         * Holder class: its static initializer, and so the serializer lookup, runs only on the
         * first access to one of its fields, which happens in bridgeText.
         */
        private static final class Bridge {
            static final boolean OK;
            static final Object LIB_GSON;
            static final Method LIB_SERIALIZE;
            static boolean loggedJson;

            static {
                Object gson = null;
                Method serialize = null;
                boolean ok = false;
                try {
                    Class<?> gsonCls = Class.forName(
                            "net.kyori.adventure.text.serializer.gson.GsonComponentSerializer",
                            true, Component.class.getClassLoader());
                    gson = gsonCls.getMethod("gson").invoke(null);
                    // Takes the first public serialize method with one parameter that returns a
                    // String.
                    for (Method m : gsonCls.getMethods()) {
                        if (m.getName().equals("serialize") && m.getParameterCount() == 1
                                && String.class.isAssignableFrom(m.getReturnType())) {
                            serialize = m;
                            break;
                        }
                    }
                    ok = serialize != null;
                } catch (ReflectiveOperationException | LinkageError e) {
                    Bukkit.getLogger().warning("[HYBRID2] shadowfill serializer unavailable: "
                            + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
                LIB_GSON = gson;
                LIB_SERIALIZE = serialize;
                OK = ok;
            }
        }

        private ShadowSupport() {}
    }

    /**
     * Snapshot of one run's counters. hybridWouldBe is the estimated entity count without
     * multi-line, cube or merge savings; spawned is the real count.
     */
    public record Hybrid2Stats(int faces, int combinedFaces, int combinedEntities,
                               int multicharFaces, int multicharEntities,
                               int multilineFaces, int multilineEntities,
                               int lod4Faces, int lod4Entities,
                               int mergedGroups, int mergedGroupFaces,
                               int halfPackedFaces, int halfPackedPairs, int sandwichFaces,
                               int mlSkippedTransparency, int mlSkippedBudget,
                               int mlSkippedHeight, int mlSkippedNoGain,
                               int hybridWouldBe, int spawned) {}

    private final Hybrid2Config config;
    /**
     * Greedy, LOD4 and per-face fallback spawns are delegated to this helper, which shares this
     * renderer's threshold, quantization, small-face size and char scale.
     */
    private final OptimizedGreedyRenderer combinedHelper;
    /**
     * Enables per-face and per-band log lines, logging of every face, and the scoreboard tags on
     * spawned entities.
     */
    private boolean faceStats;

    /**
     * Per-run counters, zeroed by resetStats at the start of each renderModel and copied into
     * lastStats at its end.
     */
    private int stFaces;
    private int stCombinedFaces;
    private int stCombinedEntities;
    private int stMulticharFaces;
    private int stMulticharEntities;
    private int stMultilineFaces;
    private int stMultilineEntities;
    private int stLod4Faces;
    private int stLod4Entities;
    private int stMergedGroups;
    private int stMergedGroupFaces;
    private int stHalfPackedFaces;
    private int stHalfPackedPairs;
    private int stSandwichFaces;
    private int stCornerFaces;
    private int stCubeGroups;
    private int stCubeFaces;
    private int stSkipTransparency;
    private int stSkipBudget;
    private int stSkipHeight;
    private int stSkipStep;
    private int stSkipNoGain;
    private int stHybridWouldBe;
    private int stSpawned;
    /**
     * Null from the start of a run until the run finishes.
     */
    private Hybrid2Stats lastStats;

    /**
     * BlockDisplays spawned for cube groups in the last run. They never enter the per-bone map of
     * the returned model.
     */
    private final List<BlockDisplay> cubeDisplays = new ArrayList<>();

    /**
     * Returns the internal list itself, so its contents are replaced at the start of the next
     * renderModel call.
     */
    public List<BlockDisplay> cubeDisplays() {
        return cubeDisplays;
    }

    public Hybrid2Renderer(Hybrid2Config config) {
        this.config = config;
        this.combinedHelper = new OptimizedGreedyRenderer(
                new OptimizedGreedyRenderer.RenderConfig(
                        config.mergeThreshold(), config.quantizeBits(), true,
                        config.smallFacePixels(), false, 1.06f, false, "HYBRID2"),
                false,
                config.charScale());
    }

    /**
     * Returns this for chaining and forwards the flag to the helper, so both log at the same
     * detail.
     */
    public Hybrid2Renderer setFaceStats(boolean faceStats) {
        this.faceStats = faceStats;
        this.combinedHelper.setFaceStats(faceStats);
        return this;
    }

    public Hybrid2Stats lastStats() {
        return lastStats;
    }

    /**
     * Gates are checked in a fixed order and only the first failing one is reported. Example:
     * combined 6, multichar 4, height 8, opaque, aligned, 3 rows and 64 chars against budget 1024
     * in ON mode give base MULTICHAR; 3 < min(6, 4) = 4, so MULTILINE wins, while 4 rows would
     * give "nogain". Ties between the two base estimates go to COMBINED.
     */
    static Decision decide(int combinedEst, int multicharEst, int gridH, boolean hasTransparent,
                           boolean stepAligned, int multilineRows, int multilineChars,
                           int charBudget, MlMode mode) {
        Strategy base = combinedEst <= multicharEst ? Strategy.COMBINED : Strategy.MULTICHAR;
        if (mode == MlMode.OFF) return new Decision(base, "off");
        if (hasTransparent) return new Decision(base, "transparency");
        if (gridH < 2) return new Decision(base, "height");
        if (!stepAligned) return new Decision(base, "step");
        if (multilineChars > charBudget) return new Decision(base, "budget");
        int bestOld = Math.min(combinedEst, multicharEst);
        if (mode != MlMode.ONLY && multilineRows >= bestOld) return new Decision(base, "nogain");
        return new Decision(Strategy.MULTILINE, null);
    }

    /**
     * mlSkipReason is null when multi-line was chosen; otherwise it names the gate that blocked
     * it, and renderModel counts these strings.
     */
    record Decision(Strategy strategy, String mlSkipReason) {}

    /**
     * Rows start to end inclusive of the grid, with mode being the ARGB color that the band's
     * displays use as background.
     */
    record Band(int start, int end, int mode) {
        int rows() { return end - start + 1; }
    }

    /**
     * Exact-match banding: rows join a band only when their mode color equals the band's.
     */
    static List<Band> computeBands(int[][] grid, int pw, int ph) {
        return computeBands(grid, pw, ph, 0);
    }

    /**
     * Splits the rows into consecutive runs by each row's mode color. Each row is compared with
     * the band's first-row color, not the previous row's, so gradual drift cannot chain. Example
     * with tol 10 and row colors differing by 8 per step: rows 0 and 1 share a band, row 2 is 16
     * away from row 0 and starts a new one. Needs ph of at least 1 and returns at least one band.
     */
    static List<Band> computeBands(int[][] grid, int pw, int ph, int tol) {
        List<Band> bands = new ArrayList<>();
        int start = 0;
        int mode = MultiCharRenderer.findModeColor(grid[0], pw);
        for (int row = 1; row < ph; row++) {
            int color = MultiCharRenderer.findModeColor(grid[row], pw);
            boolean eq = tol <= 0 ? color == mode : colorDist(color, mode) <= tol;
            if (!eq) {
                bands.add(new Band(start, row - 1, mode));
                start = row;
                mode = color;
            }
        }
        bands.add(new Band(start, ph - 1, mode));
        return bands;
    }

    /**
     * Largest absolute channel difference, ignoring alpha. Example: #102030 vs #152A30 gives
     * max(5, 10, 0) = 10.
     */
    static int colorDist(int argb1, int argb2) {
        int r1 = (argb1 >> 16) & 0xFF, g1 = (argb1 >> 8) & 0xFF, b1 = argb1 & 0xFF;
        int r2 = (argb2 >> 16) & 0xFF, g2 = (argb2 >> 8) & 0xFF, b2 = argb2 & 0xFF;
        return Math.max(Math.abs(r1 - r2), Math.max(Math.abs(g1 - g2), Math.abs(b1 - b2)));
    }

    /**
     * Weighted squared RGB distance with integer weights. With channel values 0 to 255, rm is at
     * most 255, so both divisions by 256 yield 0 and the weights come out as 2, 4 and 2. Example:
     * a pure red difference of 10 gives 2 * 100 = 200.
     */
    static long redmeanDist(int c1, int c2) {
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int dr = r1 - r2, dg = g1 - g2, db = b1 - b2;
        int rm = (r1 + r2) / 2;
        return (long) (2 + (rm / 256)) * dr * dr
                + 4L * dg * dg
                + (long) (2 + ((255 - rm) / 256)) * db * db;
    }

    /**
     * Returns the opaque RGB (without alpha) whose count-weighted redmean distance to every other
     * opaque cell color is smallest, or 0 when no cell is opaque. Example: color A on 6 cells and
     * B on 2 costs d*2 for A and d*6 for B, so A wins. The cost loop stops early once it reaches
     * the best so far, and ties keep the first-seen color because the map keeps insertion order.
     */
    static int junctionMinBg(int[][] grid, int pw, int ph) {
        java.util.LinkedHashMap<Integer, Integer> counts = new java.util.LinkedHashMap<>();
        for (int row = 0; row < ph; row++) {
            for (int col = 0; col < pw; col++) {
                int argb = grid[row][col];
                // Alpha is dropped so cells with the same RGB but different non-zero alpha are
                // counted as one color.
                if ((argb >>> 24) != 0) counts.merge(argb & 0xFFFFFF, 1, Integer::sum);
            }
        }
        if (counts.isEmpty()) return 0;
        int best = counts.keySet().iterator().next();
        long bestCost = Long.MAX_VALUE;
        for (int cand : counts.keySet()) {
            long cost = 0;
            for (var e : counts.entrySet()) {
                if (e.getKey() == cand) continue;
                cost += redmeanDist(e.getKey(), cand) * e.getValue();
                if (cost >= bestCost) break;
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = cand;
            }
        }
        return best;
    }

    /**
     * Returns an opaque ARGB background for a whole face according to bgMode.
     */
    private int chooseFaceBg(int[][] grid, int pw, int ph) {
        // The junction color is made opaque, as the mode color of opaque cells is, so cells of
        // that color match it.
        return config.bgMode() == BgMode.JUNCTION
                ? 0xFF000000 | junctionMinBg(grid, pw, ph)
                : MultiLineRenderer.findFaceModeColor(grid, pw, ph);
    }

    /**
     * Scales each channel by bgDarken, with negative factors treated as 0. At 1.0 or more the
     * input comes back unchanged, alpha included; otherwise the result carries no alpha bits.
     * Example: factor 0.5 turns #804020 into #402010.
     */
    private int darkenBg(int rgb) {
        float s = config.bgDarken();
        if (s >= 1.0f) return rgb;
        if (s < 0.0f) s = 0.0f;
        int r = Math.round(((rgb >> 16) & 0xFF) * s);
        int g = Math.round(((rgb >> 8) & 0xFF) * s);
        int b = Math.round((rgb & 0xFF) * s);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * A column pair fits one half-block glyph over the background when both cells match (full
     * block) or when either one is the background. Transparent cells count as the background. Only
     * the top row's length is checked, so both rows must be at least that long.
     */
    static boolean isPairRepresentable(int[] topRow, int[] bottomRow, int bg) {
        for (int col = 0; col < topRow.length; col++) {
            int top = cellColor(topRow[col], bg);
            int bot = cellColor(bottomRow[col], bg);
            if (top == bot || top == bg || bot == bg) continue;
            return false;
        }
        return true;
    }

    /**
     * Most frequent opaque ARGB over both rows, comparing full ARGB and counting each value by a
     * full rescan (quadratic in the width). Ties keep the value met first, scanning the top row
     * before the bottom. With no opaque cell it returns opaque black.
     */
    static int pairModeColor(int[] topRow, int[] bottomRow) {
        int best = 0xFF000000, bestCount = 0;
        for (int[] row : new int[][]{topRow, bottomRow}) {
            for (int argb : row) {
                if (((argb >>> 24) & 0xFF) == 0) continue;
                int count = 0;
                for (int[] r : new int[][]{topRow, bottomRow})
                    for (int c : r) if (c == argb) count++;
                if (count > bestCount) {
                    bestCount = count;
                    best = argb;
                }
            }
        }
        return best;
    }

    /**
     * Only an even number of rows, at least 2, can be packed, and every consecutive pair must fit
     * half glyphs over bg.
     */
    static boolean isHalfRepresentable(int[][] grid, int ph, int bg) {
        if (ph < 2 || ph % 2 != 0) return false;
        for (int row = 0; row + 1 < ph; row += 2) {
            if (!isPairRepresentable(grid[row], grid[row + 1], bg)) return false;
        }
        return true;
    }

    private static int cellColor(int argb, int bg) {
        return ((argb >>> 24) & 0xFF) == 0 ? bg : argb;
    }

    /**
     * Per column: equal colors give a full block, a background bottom gives an upper half in the
     * top color, and anything else gives a lower half in the bottom color, leaving the display
     * background for the other half. Callers check isPairRepresentable first; without that check
     * the last branch would draw only the bottom color.
     */
    static Component buildPairLine(int[] topRow, int[] bottomRow, int bg, int style) {
        Component line = Component.empty();
        for (int col = 0; col < topRow.length; col++) {
            int top = cellColor(topRow[col], bg);
            int bot = cellColor(bottomRow[col], bg);
            char ch;
            int fg;
            if (top == bot) {
                ch = FULL_BLOCK;
                fg = top & 0xFFFFFF;
            } else if (bot == bg) {
                ch = UPPER_HALF;
                fg = top & 0xFFFFFF;
            } else {
                ch = LOWER_HALF;
                fg = bot & 0xFFFFFF;
            }
            line = line.append(glyph(ch, fg, style));
        }
        return line;
    }

    /**
     * With doubleSpace, rows are paired into ph / 2 lines of half glyphs (an odd last row is left
     * out) joined by newlines, without a trailing newline. Otherwise each cell becomes one full
     * block and a newline follows the last column of every row except the last.
     */
    static Component buildGridComponent(int[][] grid, int pw, int ph, int bg, boolean doubleSpace, int textStyle) {
        Component result = Component.empty();
        if (doubleSpace) {
            int lines = ph / 2;
            for (int line = 0; line < lines; line++) {
                result = result.append(buildPairLine(grid[line * 2], grid[line * 2 + 1], bg, textStyle));
                if (line < lines - 1) result = result.append(Component.text("\n"));
            }
            return result;
        }
        int bgRgb = bg & 0xFFFFFF;
        // The two control bits are read here and then stripped from the style, because glyph
        // understands only decoration bits.
        boolean smart = (textStyle & STYLE_SMARTSHADOW) != 0;
        boolean edgeSuppress = (textStyle & STYLE_EDGESUPPRESS) != 0;
        int style = textStyle & DECO_MASK;
        for (int row = 0; row < ph; row++) {
            for (int col = 0; col < pw; col++) {
                int argb = grid[row][col];
                int rgb = ((argb >>> 24) & 0xFF) == 0 ? bgRgb : argb & 0xFFFFFF;
                boolean needNewline = col == pw - 1 && row < ph - 1;
                char ch = FULL_BLOCK;
                Component cell;
                if (!smart && !edgeSuppress) {
                    cell = glyph(ch, rgb, style);
                } else {
                    // Neighbours are compared by visible color, so a transparent neighbour counts
                    // as the background. Grid edges count as different, which drops bold and
                    // underline on the last column and the last row.
                    boolean rightSame = col + 1 < pw && visibleColor(grid[row][col + 1], bgRgb) == rgb;
                    boolean downSame = row + 1 < ph && visibleColor(grid[row + 1][col], bgRgb) == rgb;
                    boolean diagOpaque = col + 1 < pw && row + 1 < ph
                            && ((grid[row + 1][col + 1] >>> 24) & 0xFF) != 0;
                    int cellStyle = style;
                    // Drop bold/underline where they would bleed into a differently colored neighbour.
                    if (edgeSuppress) {
                        if (!rightSame) {
                            cellStyle &= ~STYLE_BOLD;
                        }
                        if (!downSame) {
                            cellStyle &= ~STYLE_UNDERLINE;
                        }
                    }
                    boolean shadow = (cellStyle & STYLE_SHADOW) != 0;
                    int shadowArgb;
                    // Smart shadow takes the color of the cell diagonally below-right, where a
                    // shadow offset falls, or 0 (fully transparent) when that cell is transparent
                    // or off the grid; otherwise the shadow matches the glyph. Example: a red cell
                    // with a blue diagonal neighbour gets a blue shadow.
                    if (smart && shadow) {
                        shadowArgb = diagOpaque ? 0xFF000000 | (grid[row + 1][col + 1] & 0xFFFFFF) : 0;
                    } else {
                        shadowArgb = 0xFF000000 | rgb;
                    }
                    cell = glyph(ch, rgb, cellStyle, shadow, shadowArgb);
                }
                result = result.append(needNewline ? cell.append(Component.text("\n")) : cell);
            }
        }
        return result;
    }

    /**
     * Same rule as cellColor, but returns RGB without alpha for comparisons against bgRgb.
     */
    private static int visibleColor(int argb, int bgRgb) {
        return ((argb >>> 24) & 0xFF) == 0 ? bgRgb : argb & 0xFFFFFF;
    }

    /**
     * Default shadow: enabled by the style bit and colored like the glyph itself at full alpha.
     */
    private static Component glyph(char ch, int rgb, int style) {
        return glyph(ch, rgb, style, (style & STYLE_SHADOW) != 0, 0xFF000000 | rgb);
    }

    /**
     * Applies each decoration flag, then the shadow through the reflective API, which leaves the
     * component unchanged if the call fails.
     */
    private static Component glyph(char ch, int rgb, int style, boolean withShadow, int shadowArgb) {
        Component cell = Component.text(String.valueOf(ch)).color(TextColor.color(rgb));
        if ((style & STYLE_BOLD) != 0) cell = cell.decoration(TextDecoration.BOLD, true);
        if ((style & STYLE_UNDERLINE) != 0) cell = cell.decoration(TextDecoration.UNDERLINED, true);
        if ((style & STYLE_STRIKE) != 0) cell = cell.decoration(TextDecoration.STRIKETHROUGH, true);
        if ((style & STYLE_ITALIC) != 0) cell = cell.decoration(TextDecoration.ITALIC, true);
        if (withShadow) cell = ShadowSupport.withShadowArgb(cell, shadowArgb);
        return cell;
    }

    /**
     * Per-face analysis computed once before planning and spawning. The grid is null when there is
     * no basis, when the size is zero, or for a small face while merging is off; small faces keep
     * both estimates at 0.
     */
    private record FaceWork(FaceBasis basis, int effStep, int effThreshold,
                            int pw, int ph, int cells, int[][] grid,
                            int combinedEst, int multicharEst,
                            boolean hasTransparent, boolean smallFace) {}

    /**
     * Order matters: the texture cache and counters are cleared before anything else, and the
     * model is returned empty when there is no context or the anchor cannot be touched from the
     * current thread. Planning (analysis, cubes, merges) runs over all faces before any entity is
     * spawned.
     */
    public ExpModel renderModel(Model model, int lod, int step) {
        TextureSampler.clearCache();
        resetStats();

        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(model);
        if (ctx == null) return FoliaTextDisplayAccess.emptyModel(model);
        if (!FoliaTextDisplayAccess.canTouch(ctx.anchorLoc(), "HYBRID2 TextDisplay render")) {
            return FoliaTextDisplayAccess.emptyModel(model);
        }
        if (config.shadowFill()) info("[HYBRID2] shadowfill requested -> " + ShadowSupport.DIAG);

        // Faces are occlusion-culled first; the coplanar and backface masks are indexed by
        // position in this culled list.
        List<FaceGeometry.FaceData> faces = OcclusionCuller.cull(FaceGeometry.computeFaces(model));
        boolean[] coplanar = FaceGeometry.computeCoplanarMask(faces);
        boolean[] needBackface = OcclusionCuller.computeBackfaceNeeded(faces);

        // Displays grouped by bone name, kept in insertion order.
        LinkedHashMap<String, List<TextDisplay>> bufferMap = new LinkedHashMap<>();
        // Keyed by entity identity, since each display object is a distinct key.
        Map<TextDisplay, Matrix4f> baseTransforms = new IdentityHashMap<>();
        int spawned = 0;
        // A step below 1 is raised to 1 so grid sizes and divisions stay valid.
        int baseStep = Math.max(1, step);
        stFaces = faces.size();
        info("[HYBRID2] evaluating " + faces.size() + " faces | lod=" + lod + " step=" + baseStep
                + " | " + config);

        FaceWork[] work = new FaceWork[faces.size()];
        // At lod 4 or below no face is analyzed, so every work entry stays null and each face goes
        // to cubes or to the LOD4 helper.
        if (lod > 4) {
            for (int i = 0; i < faces.size(); i++) work[i] = analyzeFace(faces.get(i), baseStep);
        }
        CubePlan cubePlan = config.cubeDisplay()
                ? planCubeDisplays(faces, work, lod, needBackface) : CubePlan.none(faces.size());
        // Merging needs analyzed faces and multi-line rendering, so it runs only at lod above 4
        // with mlMode not OFF; faces already claimed by cubes are excluded.
        MergePlan mergePlan = (config.faceMerge() && lod > 4 && config.mlMode() != MlMode.OFF)
                ? planFaceMerges(faces, work, coplanar, needBackface, cubePlan.consumed)
                : MergePlan.none(faces.size());

        // Faces left over after the cap is reached are not rendered at all.
        for (int i = 0; i < faces.size() && spawned < MAX_SPAWNS; i++) {
            // Every member of a cube group is consumed, but only the leader has an entry in the
            // map; it spawns the single block for the whole group and the other members are
            // skipped.
            if (cubePlan.consumed[i]) {
                CubeGroup group = cubePlan.groupsByLeader.get(i);
                if (group == null) continue;
                int count = spawnCubeDisplay(group, faces, ctx);
                spawned += count;
                stCubeGroups += count;
                stCubeFaces += group.members().length;
                stHybridWouldBe += group.wouldBe();
                continue;
            }
            // The group leader is the smallest member index, so it is reached before every other
            // member and can dissolve the group in time for them to render on their own.
            if (mergePlan.consumed[i] && mergePlan.leaderOf[i] != i) continue;

            FaceGeometry.FaceData data = faces.get(i);
            // Only coplanar faces get the per-cube depth offset.
            float zOff = coplanar[i] ? data.cubeOrder() * CUBE_Z_STEP : 0f;
            boolean backfacePair = needBackface[i];

            // LOD4 path: one helper call per face, counted as its own would-be cost.
            if (lod <= 4) {
                int count = combinedHelper.spawnLod4(data, ctx, bufferMap, baseTransforms,
                        MAX_SPAWNS - spawned, zOff, backfacePair);
                spawned += count;
                stLod4Faces++;
                stLod4Entities += count;
                stHybridWouldBe += count;
                continue;
            }

            MergeGroup group = mergePlan.groupLedBy(i);
            if (group != null) {
                int count = spawnMergedGroup(group, faces, work, ctx, zOff, bufferMap, baseTransforms,
                        MAX_SPAWNS - spawned);
                if (count > 0) {
                    spawned += count;
                    stMergedGroups++;
                    stMergedGroupFaces += group.members().length;
                    stMultilineFaces += group.members().length;
                    stMultilineEntities += count;
                    stHybridWouldBe += group.hybridWouldBe();
                    logFace(i, data, work[i], "merged x" + group.members().length, count);
                    continue;
                }
                // A merged group that spawned nothing is dissolved, so the leader falls through to
                // per-face rendering here and later members are no longer skipped.
                mergePlan.dissolve(group);
            }

            FaceWork w = work[i];
            // Faces without a usable grid (no basis, or a zero-size grid that is not small) fall
            // back to the greedy helper at the base step and plain threshold, without counting
            // toward strategy stats.
            if (w == null || w.basis() == null || (!w.smallFace() && w.grid() == null)) {
                int count = combinedHelper.spawnGreedyOptimized(data, ctx, bufferMap, baseTransforms,
                        baseStep, config.mergeThreshold(), MAX_SPAWNS - spawned, zOff, backfacePair);
                spawned += count;
                continue;
            }

            // Small faces that were sampled only so they could join merges land here when no merge
            // took them.
            if (config.smallFacePixels() > 0 && w.smallFace()) {
                int count = combinedHelper.spawnLod4(data, ctx, bufferMap, baseTransforms,
                        MAX_SPAWNS - spawned, zOff, backfacePair);
                spawned += count;
                stLod4Faces++;
                stLod4Entities += count;
                stHybridWouldBe += count;
                logFace(i, data, w, "lod4", count);
                continue;
            }

            // A down face with a back copy spawns twice, so its estimated cost is doubled.
            int entityWeight = backfacePair && "down".equals(data.faceName()) ? 2 : 1;
            // Transparent faces get no bands, since decide refuses multi-line for them anyway.
            // With mlBands the face is split by row mode color; otherwise one band spans the whole
            // face over the chosen background.
            List<Band> bands = w.hasTransparent() ? List.of()
                    : (config.mlBands() ? computeBands(w.grid(), w.pw(), w.ph(), config.mlColorTol())
                            : List.of(new Band(0, w.ph() - 1, chooseFaceBg(w.grid(), w.pw(), w.ph()))));
            boolean anyHalf = false;
            boolean[] bandHalf = new boolean[bands.size()];
            int maxBandChars = 0;
            // A band is half-packed when its row count is even and every row pair fits over the
            // band color. maxBandChars is the largest glyph count of any single band, checked
            // against the budget. Example: width 8 with a 4-row half band gives 8 * 2 = 16 chars.
            for (int b = 0; b < bands.size(); b++) {
                Band band = bands.get(b);
                boolean h = config.glyphMode() == GlyphMode.HALF && band.rows() % 2 == 0
                        && isBandHalfRepresentable(w.grid(), band);
                bandHalf[b] = h;
                anyHalf |= h;
                maxBandChars = Math.max(maxBandChars, w.pw() * (h ? band.rows() / 2 : band.rows()));
            }
            // Sandwich needs more than two bands and the whole face within the character budget.
            boolean sandwich = config.mlSandwich() && bands.size() > 2
                    && w.pw() * w.ph() <= config.mlCharBudget();
            // The band count is needed for corner-fill gating even when mlBands is off, so it is
            // then computed separately from the single display band.
            int rawBands = config.mlBands() ? bands.size()
                    : w.hasTransparent() ? 0
                    : computeBands(w.grid(), w.pw(), w.ph(), config.mlColorTol()).size();
            // Corner fill excludes sandwich, so the two never apply to the same face.
            boolean cornerActive = config.cornerFill() && !sandwich && !w.hasTransparent()
                    && rawBands > 1 && w.pw() * w.ph() <= config.mlCharBudget();
            // Entity estimate for multi-line: two layers for sandwich, otherwise one display per
            // band.
            int multilineRows = sandwich ? 2 : Math.max(1, bands.size());
            // Sandwich layers carry the whole grid, so the budget check uses every cell.
            if (sandwich) maxBandChars = w.pw() * w.ph();
            // In HALF mode the multichar estimate counts row pairs packed into single lines.
            int multicharEst = config.glyphMode() == GlyphMode.HALF
                    ? estimateRowsHalfPacked(w.grid(), w.pw(), w.ph())
                    : w.multicharEst();
            // Step alignment means the texture height divides evenly by the effective step, so
            // grid rows cover whole texels.
            Decision decision = decide(w.combinedEst(), multicharEst, w.ph(),
                    w.hasTransparent(), w.basis().ph % w.effStep() == 0,
                    multilineRows, maxBandChars, config.mlCharBudget(), config.mlMode());

            int count;
            switch (decision.strategy()) {
                case COMBINED -> {
                    count = combinedHelper.spawnGreedyOptimized(data, ctx, bufferMap, baseTransforms,
                            w.effStep(), w.effThreshold(), MAX_SPAWNS - spawned, zOff, backfacePair);
                    stCombinedFaces++;
                    stCombinedEntities += count;
                }
                case MULTICHAR -> {
                    if (config.glyphMode() == GlyphMode.HALF) {
                        // A face counts as half-packed only if at least one pair was actually
                        // spawned during this call.
                        int before = stHalfPackedPairs;
                        count = spawnRowsHalfPacked(w.grid(), w.pw(), w.ph(), w.basis(), w.effStep(),
                                data.faceNormal(), zOff, ctx, data.boneName(), data.faceName(),
                                bufferMap, baseTransforms, MAX_SPAWNS - spawned, backfacePair);
                        if (stHalfPackedPairs > before) stHalfPackedFaces++;
                    } else {
                        count = MultiCharRenderer.spawnRows(w.grid(), w.pw(), w.ph(), w.basis().O(),
                                w.basis().Ustep(), w.basis().Vstep(), w.basis().pw(), w.basis().ph(),
                                w.effStep(), data.faceNormal(), zOff, config.charScale(), ctx,
                                data.boneName(), data.faceName(), bufferMap, baseTransforms,
                                MAX_SPAWNS - spawned, backfacePair);
                    }
                    stMulticharFaces++;
                    stMulticharEntities += count;
                }
                default -> {
                    // Corner fill has priority over sandwich, then plain bands. Corner and
                    // sandwich faces count as such only when both layers spawned.
                    if (cornerActive) {
                        count = spawnCornerFill(data.boneName(), data.faceName(), data.faceNormal(),
                                w.basis(), w.effStep(), w.grid(), w.pw(), w.ph(), ctx, zOff, backfacePair,
                                bufferMap, baseTransforms, MAX_SPAWNS - spawned);
                        if (count >= 2) stCornerFaces++;
                    } else if (sandwich) {
                        count = spawnMultilineSandwich(data.boneName(), data.faceName(),
                                data.faceNormal(), w.basis(), w.effStep(), w.grid(), w.pw(), w.ph(),
                                ctx, zOff, backfacePair, bufferMap, baseTransforms, MAX_SPAWNS - spawned);
                        if (count >= 2) stSandwichFaces++;
                    } else {
                        count = spawnMultilineBands(data.boneName(), data.faceName(), data.faceNormal(),
                                w.basis(), w.effStep(), w.grid(), w.pw(), w.ph(), bands, bandHalf,
                                ctx, zOff, backfacePair, bufferMap, baseTransforms, MAX_SPAWNS - spawned);
                        if (anyHalf && count > 0) stHalfPackedFaces++;
                    }
                    stMultilineFaces++;
                    stMultilineEntities += count;
                }
            }
            spawned += count;
            // Skip reasons are counted even though the face was still rendered with the base
            // strategy.
            if (decision.mlSkipReason() != null) switch (decision.mlSkipReason()) {
                case "transparency" -> stSkipTransparency++;
                case "budget" -> stSkipBudget++;
                case "height" -> stSkipHeight++;
                case "step" -> stSkipStep++;
                case "nogain" -> stSkipNoGain++;
                default -> {}
            }
            // Would-be cost uses the stored full-glyph multichar estimate, even in HALF mode.
            stHybridWouldBe += entityWeight * Math.min(w.combinedEst(), w.multicharEst());
            logFace(i, data, w, decision.strategy().name().toLowerCase()
                    + (decision.mlSkipReason() != null ? " (ml:" + decision.mlSkipReason() + ")" : "")
                    + (decision.strategy() == Strategy.MULTILINE && cornerActive ? " cornerfill" : "")
                    + (decision.strategy() == Strategy.MULTILINE && sandwich ? " sandwich" : "")
                    + (decision.strategy() == Strategy.MULTILINE && !sandwich && bands.size() > 1 ? " x" + bands.size() : "")
                    + (anyHalf && decision.strategy() == Strategy.MULTILINE && !sandwich ? " half" : ""), count);
        }

        stSpawned = spawned;
        // Can be negative when this run spawned more than the estimate.
        int saved = stHybridWouldBe - spawned;
        info("[HYBRID2] TOTAL: spawned=" + spawned + ", hybridWouldBe~" + stHybridWouldBe
                + (stHybridWouldBe > 0 ? String.format(" (saved %d, %.0f%%)", saved, 100.0 * saved / stHybridWouldBe) : "")
                + " | combined=" + stCombinedFaces + "f/" + stCombinedEntities + "e"
                + ", multichar=" + stMulticharFaces + "f/" + stMulticharEntities + "e"
                + ", multiline=" + stMultilineFaces + "f/" + stMultilineEntities + "e"
                + ", lod4=" + stLod4Faces + "f/" + stLod4Entities + "e"
                + " | mlSkips: transparency=" + stSkipTransparency + " budget=" + stSkipBudget
                + " height=" + stSkipHeight + " step=" + stSkipStep + " nogain=" + stSkipNoGain
                + (config.faceMerge() ? " | merged " + stMergedGroupFaces + "f->" + stMergedGroups + "g" : "")
                + (config.mlSandwich() ? " | sandwich=" + stSandwichFaces + "f" : "")
                + (config.cornerFill() ? " | corner=" + stCornerFaces + "f" : "")
                + (config.cubeDisplay() ? " | cubes=" + stCubeFaces + "f->" + stCubeGroups + "blocks" : "")
                + (config.glyphMode() == GlyphMode.HALF
                        ? " | half: faces=" + stHalfPackedFaces + " mcPairs=" + stHalfPackedPairs : ""));
        lastStats = new Hybrid2Stats(stFaces, stCombinedFaces, stCombinedEntities,
                stMulticharFaces, stMulticharEntities, stMultilineFaces, stMultilineEntities,
                stLod4Faces, stLod4Entities, stMergedGroups, stMergedGroupFaces,
                stHalfPackedFaces, stHalfPackedPairs, stSandwichFaces,
                stSkipTransparency, stSkipBudget, stSkipHeight, stSkipNoGain,
                stHybridWouldBe, stSpawned);

        // Both counts in the result are the number of spawned entities; the cube BlockDisplays are
        // included in that number but not in the display map.
        ExpModel result = new ExpModel(model.getName(), bufferMap,
                new ExpTextDisplayRenderer.ResultCounts(spawned, spawned));
        result.setBlockbenchModel(model.getBlockbenchModel());
        result.setRootOrigin(FaceGeometry.rootOrigin(model.getBlockbenchModel()));
        if (ctx.anchorLoc() != null) result.setAnchor(ctx.anchorLoc(), ctx.anchorLoc().getYaw());
        // Each base transform is stored on the result keyed by its display.
        for (var entry : baseTransforms.entrySet())
            result.storeBaseTransform(entry.getKey(), entry.getValue());
        return result;
    }

    /**
     * Example: a 16x16 texture has 256 cells, so the threshold rises by 3 (to 34 with defaults);
     * at step 3 the grid is ceil(16/3) = 6 by 6 cells.
     */
    private FaceWork analyzeFace(FaceGeometry.FaceData data, int baseStep) {
        FaceBasis basis = computeBasis(data);
        if (basis == null) return new FaceWork(null, baseStep, config.mergeThreshold(),
                0, 0, 0, null, 0, 0, false, false);

        int texCells = basis.pw() * basis.ph();
        int threshold = config.mergeThreshold() + (texCells > 400 ? 5 : texCells > 100 ? 3 : 0);
        int eff = baseStep;
        int pw = (basis.pw() + eff - 1) / eff;
        int ph = (basis.ph() + eff - 1) / eff;
        int cells = pw * ph;
        // A non-positive grid size yields work with a basis but no grid.
        if (pw <= 0 || ph <= 0) {
            return new FaceWork(basis, eff, threshold, pw, ph, cells, null, 0, 0, false, false);
        }

        boolean small = config.smallFacePixels() > 0 && cells <= config.smallFacePixels();
        // With merging on, small faces are still sampled so they can join merged groups.
        if (small && !config.faceMerge()) {
            return new FaceWork(basis, eff, threshold, pw, ph, cells, null, 0, 0, false, true);
        }

        int[][] grid = sampleGrid(data, basis, eff, pw, ph);
        // The outer loop condition stops the scan as soon as the inner loop has found one
        // transparent cell.
        boolean transparent = false;
        for (int row = 0; row < ph && !transparent; row++)
            for (int col = 0; col < pw; col++)
                if (((grid[row][col] >>> 24) & 0xFF) == 0) {
                    transparent = true;
                    break;
                }

        if (small) {
            return new FaceWork(basis, eff, threshold, pw, ph, cells, grid, 0, 0, transparent, true);
        }
        // Estimates are entity counts: the size of GreedyMesh.merge at the face's threshold, and
        // MultiCharRenderer.estimateRows.
        int combinedEst = GreedyMesh.merge(grid, pw, ph, threshold).size();
        int multicharEst = MultiCharRenderer.estimateRows(grid, pw, ph);
        return new FaceWork(basis, eff, threshold, pw, ph, cells, grid, combinedEst, multicharEst,
                transparent, false);
    }

    /**
     * Checks consecutive row pairs inside the band against the band color; callers pass only bands
     * with an even row count, so no row is left unpaired.
     */
    private static boolean isBandHalfRepresentable(int[][] grid, Band band) {
        for (int py = band.start(); py + 1 <= band.end(); py += 2) {
            if (!isPairRepresentable(grid[py], grid[py + 1], band.mode())) return false;
        }
        return true;
    }

    /**
     * Spawns one TextDisplay per band, plus a mirrored back copy per band for down faces that need
     * one, and returns how many it spawned. Bands are placed by grid row, stretched slightly at
     * inner edges and lifted along the normal.
     */
    private int spawnMultilineBands(String boneName, String faceName, Vector3f faceNormal,
                                    FaceBasis basis, int step, int[][] grid, int pw, int ph,
                                    List<Band> bands, boolean[] bandHalf, FaceGeometry.ModelContext ctx,
                                    float zOffset, boolean backfaceNeeded,
                                    Map<String, List<TextDisplay>> bufferMap,
                                    Map<TextDisplay, Matrix4f> baseTransforms, int budget) {
        int spawned = 0;
        // One grid row in world units: a texel step times the sampling step.
        Vector3f vStep = new Vector3f(basis.Vstep()).mul(step);
        for (int b = 0; b < bands.size() && spawned < budget; b++) {
            Band band = bands.get(b);
            int bandRows = band.rows();
            int bandPw = basis.pw();
            // The band height in texels is clipped to the face. Example: texture height 10 with
            // step 3 gives 4 grid rows, and a band starting at row 3 keeps only 10 - 9 = 1 texel
            // instead of 3.
            int remainingRows = basis.ph() - band.start() * step;
            int bandPh = Math.min(bandRows * step, remainingRows);
            if (bandPh <= 0) continue;
            // The band grid shares row arrays with the face grid; no cells are copied.
            int[][] bandGrid = new int[bandRows][];
            for (int r = 0; r < bandRows; r++) bandGrid[r] = grid[band.start() + r];
            if (config.mlFlip()) bandGrid = reverseRows(bandGrid);
            boolean half = bandHalf[b];
            int lines = half ? bandRows / 2 : bandRows;
            // Content uses the grid width pw, while the world rectangle uses the full texture
            // width, so glyphs stretch over whole texels.
            Component mlContent = buildGridComponent(bandGrid, pw, bandRows, band.mode(), half, config.textStyle());
            if (faceStats) info("[HYBRID2]   band[" + b + "] rows=" + band.start() + ".." + band.end()
                    + " mode=#" + String.format("%06X", band.mode() & 0xFFFFFF) + " lines=" + lines + (half ? " half" : ""));

            Vector3f bandO = new Vector3f(basis.O()).add(new Vector3f(vStep).mul(band.start()));
            boolean topEdge = band.start() == 0;
            boolean bottomEdge = band.end() >= ph - 1;
            // Stretches interior edges by a fraction of one line. Example: a 6-texel band with 3
            // lines has 2 texels per line, so each inner edge grows by 0.12 and the band becomes
            // 6.24 tall when both edges are inner.
            float insetPerLine = (float) bandPh / lines;
            float padTopOffset = topEdge ? 0f : insetPerLine * DIRECTIONAL_PAD;
            float padBottomOffset = bottomEdge ? 0f : insetPerLine * DIRECTIONAL_PAD;
            Vector3f bandVStep = new Vector3f(basis.Vstep()).mul(bandPh + padTopOffset + padBottomOffset);
            // The origin moves back by the top pad so the band grows in both directions around its
            // rows.
            bandO.sub(new Vector3f(basis.Vstep()).mul(padTopOffset));
            // Bands below the top one are lifted so their padded overlap draws in front of the
            // band above.
            float zLift = (topEdge ? 0f : SANDWICH_Z_LIFT) + zOffset;
            Vector3f O = new Vector3f(bandO);
            Vector3f U = new Vector3f(bandO).add(new Vector3f(basis.Ustep()).mul(bandPw));
            Vector3f V = new Vector3f(bandO).add(bandVStep);
            // The unlifted corners are kept for the back copy, which is pushed the other way.
            Vector3f frontO = new Vector3f(O);
            Vector3f frontU = new Vector3f(U);
            Vector3f frontV = new Vector3f(V);
            Vector3f lift = new Vector3f(faceNormal).mul(zLift);
            O.add(lift);
            U.add(lift);
            V.add(lift);
            if (config.mlNudgeU() != 0f || config.mlNudgeV() != 0f) {
                Vector3f nudge = new Vector3f(basis.Ustep()).mul(config.mlNudgeU())
                        .add(new Vector3f(basis.Vstep()).mul(config.mlNudgeV()));
                O.add(nudge);
                U.add(nudge);
                V.add(nudge);
            }

            // A null rectangle skips the band entirely, including its back copy.
            TextDisplayGeom.Rect r = TextDisplayGeom.rectangleMultiLine(O, U, V, ctx.anchor(),
                    pw, lines, config.charScale(), config.lineScale(), config.glyphOffsetY(), config.mlAnchor());
            if (r == null) continue;

            TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
            // The band color, darkened by bgDarken, is the display background.
            MultiLineRenderer.configureMultiLine(td, mlContent, darkenBg(band.mode()));
            if (config.shadowFlag()) {
                td.setShadowed(true);
                ShadowSupport.bridgeText(td, mlContent);
            }
            if (faceStats) td.addScoreboardTag("h2_band");
            // The base transform stored is a copy, so later edits to the rectangle's matrix do not
            // leak into it.
            MatrixUtil.apply(td, r.paper(), r.spigot());
            bufferMap.computeIfAbsent(boneName, k -> new ArrayList<>()).add(td);
            baseTransforms.put(td, new Matrix4f(r.paper()));
            spawned++;

            // The back copy sits behind the face by the lift plus BACKFACE_PUSH. With flip it
            // starts at the U corner with columns reversed so the mirrored view reads correctly;
            // without flip the same content is placed with U and V swapped.
            if (backfaceNeeded && "down".equals(faceName) && spawned < budget) {
                Vector3f bLift = new Vector3f(faceNormal).mul(-(zLift + BACKFACE_PUSH));
                Component backContent;
                TextDisplayGeom.Rect backRect;
                if (config.mlFlip()) {
                    Vector3f O2 = new Vector3f(frontU).add(bLift);
                    Vector3f U2 = new Vector3f(frontO).add(bLift);
                    Vector3f V2 = new Vector3f(frontU).add(new Vector3f(frontV).sub(frontO)).add(bLift);
                    backContent = buildGridComponent(reverseColumns(bandGrid), pw, bandRows, band.mode(), half, config.textStyle());
                    backRect = TextDisplayGeom.rectangleMultiLine(O2, U2, V2, ctx.anchor(),
                            pw, lines, config.charScale(), config.lineScale(), config.glyphOffsetY(), config.mlAnchor());
                } else {
                    Vector3f O2 = new Vector3f(frontO).add(bLift);
                    Vector3f U2 = new Vector3f(frontU).add(bLift);
                    Vector3f V2 = new Vector3f(frontV).add(bLift);
                    backContent = mlContent;
                    backRect = TextDisplayGeom.rectangleMultiLine(O2, V2, U2, ctx.anchor(),
                            pw, lines, config.charScale(), config.lineScale(), config.glyphOffsetY(), config.mlAnchor());
                }
                // Skips only this band's back copy; the front display is already counted.
                if (backRect == null) continue;
                TextDisplay back = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
                MultiLineRenderer.configureMultiLine(back, backContent, darkenBg(band.mode()));
                if (config.shadowFlag()) {
                    back.setShadowed(true);
                    ShadowSupport.bridgeText(back, backContent);
                }
                if (faceStats) back.addScoreboardTag("h2_band_back");
                MatrixUtil.apply(back, backRect.paper(), backRect.spigot());
                bufferMap.computeIfAbsent(boneName, k -> new ArrayList<>()).add(back);
                baseTransforms.put(back, new Matrix4f(backRect.paper()));
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Only the row order is reversed; the row arrays are shared with the input.
     */
    static int[][] reverseRows(int[][] grid) {
        int[][] rev = new int[grid.length][];
        for (int i = 0; i < grid.length; i++) rev[i] = grid[grid.length - 1 - i];
        return rev;
    }

    /**
     * Unlike reverseRows, this copies every row into a new array.
     */
    static int[][] reverseColumns(int[][] grid) {
        int[][] rev = new int[grid.length][];
        for (int r = 0; r < grid.length; r++) {
            int len = grid[r].length;
            rev[r] = new int[len];
            for (int c = 0; c < len; c++) rev[r][c] = grid[r][len - 1 - c];
        }
        return rev;
    }

    /**
     * Fully transparent rows are skipped, a run of identical rows counts as one line, and a lone
     * row pairs with the next row when that row is opaque somewhere, does not start its own
     * duplicate run, and the two fit half glyphs over their pair mode color. Example rows A, B, C,
     * C: A and B pair into one line and the C run adds one, giving 2.
     */
    static int estimateRowsHalfPacked(int[][] grid, int pw, int ph) {
        int lines = 0;
        int py = 0;
        while (py < ph) {
            if (isRowTransparent(grid[py], pw)) {
                py++;
                continue;
            }
            int e = py + 1;
            while (e < ph && Arrays.equals(grid[py], grid[e])) e++;
            if (e - py == 1 && e < ph && !isRowTransparent(grid[e], pw)
                    && (e + 1 >= ph || !Arrays.equals(grid[e], grid[e + 1]))
                    && isPairRepresentable(grid[py], grid[e],
                            pairModeColor(grid[py], grid[e]))) {
                lines++;
                py += 2;
            } else {
                lines++;
                py = e;
            }
        }
        return lines;
    }

    /**
     * Follows the same walk as estimateRowsHalfPacked but spawns: one display per accepted pair,
     * otherwise one per run of identical rows over that row's mode color.
     */
    private int spawnRowsHalfPacked(int[][] grid, int pw, int ph, FaceBasis basis, int step,
                                    Vector3f faceNormal, float zOffset,
                                    FaceGeometry.ModelContext ctx, String boneName, String faceName,
                                    Map<String, List<TextDisplay>> bufferMap,
                                    Map<TextDisplay, Matrix4f> baseTransforms, int budget,
                                    boolean backfaceNeeded) {
        int spawned = 0;
        int py = 0;
        while (py < ph && spawned < budget) {
            if (isRowTransparent(grid[py], pw)) {
                py++;
                continue;
            }
            int e = py + 1;
            while (e < ph && Arrays.equals(grid[py], grid[e])) e++;
            int runLen = e - py;
            boolean paired = false;
            if (runLen == 1 && e < ph && !isRowTransparent(grid[e], pw)
                    && (e + 1 >= ph || !Arrays.equals(grid[e], grid[e + 1]))) {
                // The pair background is their shared mode color, matching the estimate.
                int pairBg = pairModeColor(grid[py], grid[e]);
                if (isPairRepresentable(grid[py], grid[e], pairBg)) {
                    // Flip swaps which row draws as the top half; the back copy also reverses
                    // columns so it reads correctly from behind.
                    Component content = config.mlFlip()
                            ? buildPairLine(grid[e], grid[py], pairBg, config.textStyle())
                            : buildPairLine(grid[py], grid[e], pairBg, config.textStyle());
                    Component backContent = config.mlFlip()
                            ? buildPairLine(reverseRow(grid[e]), reverseRow(grid[py]), pairBg, config.textStyle())
                            : content;
                    int count = spawnRowSpan(content, backContent, "h2_mc_pair", pairBg, py, 2, grid, pw, ph, basis,
                            step, faceNormal, zOffset, ctx, boneName, faceName, bufferMap, baseTransforms,
                            budget - spawned, backfaceNeeded);
                    if (count > 0) {
                        spawned += count;
                        stHalfPackedPairs++;
                        py += 2;
                        paired = true;
                    }
                }
            }
            // If pairing was rejected or spawned nothing, runLen is 1 for that row, so the row is
            // drawn alone and the walk advances past it.
            if (!paired) {
                int bg = MultiCharRenderer.findModeColor(grid[py], pw);
                Component content = buildRowLine(grid[py], pw, bg, config.textStyle());
                int count = spawnRowSpan(content,
                        config.mlFlip() ? buildRowLine(reverseRow(grid[py]), pw, bg, config.textStyle()) : content,
                        "h2_mc_row", bg, py, runLen, grid, pw, ph,
                        basis, step, faceNormal, zOffset, ctx, boneName, faceName, bufferMap, baseTransforms,
                        budget - spawned, backfaceNeeded);
                spawned += count;
                py = e;
            }
        }
        return spawned;
    }

    /**
     * Places one multi-character display over rowSpan grid rows from startRow, plus a back copy
     * for down faces needing one. Returns 0 when the budget is spent, the clipped height is not
     * positive, or no rectangle results.
     */
    private int spawnRowSpan(Component content, Component backContent,
                             String tag, int bg, int startRow, int rowSpan,
                             int[][] grid, int pw, int ph, FaceBasis basis, int step,
                             Vector3f faceNormal, float zOffset, FaceGeometry.ModelContext ctx,
                             String boneName, String faceName,
                             Map<String, List<TextDisplay>> bufferMap,
                             Map<TextDisplay, Matrix4f> baseTransforms, int budget,
                             boolean backfaceNeeded) {
        if (budget <= 0) return 0;
        Vector3f vStep = new Vector3f(basis.Vstep()).mul(step);
        int bandPw = basis.pw();
        int remaining = basis.ph() - startRow * step;
        int bandPh = Math.min(rowSpan * step, remaining);
        if (bandPh <= 0) return 0;
        Vector3f bandO = new Vector3f(basis.O()).add(new Vector3f(vStep).mul(startRow));
        boolean topEdge = startRow == 0;
        boolean bottomEdge = startRow + rowSpan >= ph;
        // Here the pad is a fraction of the whole span, not of one line. Example: a 2-texel span
        // grows by 0.12 on each inner edge.
        float padTopOffset = topEdge ? 0f : bandPh * DIRECTIONAL_PAD;
        float padBottomOffset = bottomEdge ? 0f : bandPh * DIRECTIONAL_PAD;
        Vector3f bandVStep = new Vector3f(basis.Vstep()).mul(bandPh + padTopOffset + padBottomOffset);
        bandO.sub(new Vector3f(basis.Vstep()).mul(padTopOffset));
        float zLift = (topEdge ? 0f : SANDWICH_Z_LIFT) + zOffset;
        Vector3f O = new Vector3f(bandO);
        Vector3f U = new Vector3f(bandO).add(new Vector3f(basis.Ustep()).mul(bandPw));
        Vector3f V = new Vector3f(bandO).add(bandVStep);
        // Unlifted corners kept for the back copy.
        Vector3f O2 = new Vector3f(O);
        Vector3f U2 = new Vector3f(U);
        Vector3f V2 = new Vector3f(V);
        Vector3f lift = new Vector3f(faceNormal).mul(zLift);
        O.add(lift);
        U.add(lift);
        V.add(lift);

        TextDisplayGeom.Rect r = TextDisplayGeom.rectangleMultiChar(O, U, V, ctx.anchor(),
                pw, config.charScale());
        if (r == null) return 0;
        TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
        MultiCharRenderer.configureMultiChar(td, content, darkenBg(bg));
        if (config.shadowFlag()) {
            td.setShadowed(true);
            ShadowSupport.bridgeText(td, content);
        }
        if (faceStats) td.addScoreboardTag(tag);
        MatrixUtil.apply(td, r.paper(), r.spigot());
        bufferMap.computeIfAbsent(boneName, k -> new ArrayList<>()).add(td);
        baseTransforms.put(td, new Matrix4f(r.paper()));
        int spawned = 1;

        if (backfaceNeeded && "down".equals(faceName) && spawned < budget) {
            Vector3f bLift = new Vector3f(faceNormal).mul(-(zLift + BACKFACE_PUSH));
            TextDisplayGeom.Rect backRect;
            // Mirrors the span the same way as spawnMultilineBands: from the U corner with flip,
            // or with U and V swapped without it.
            if (config.mlFlip()) {
                backRect = TextDisplayGeom.rectangleMultiChar(new Vector3f(U2).add(bLift),
                        new Vector3f(O2).add(bLift),
                        new Vector3f(U2).add(new Vector3f(V2).sub(O2)).add(bLift),
                        ctx.anchor(), pw, config.charScale());
            } else {
                Vector3f tmpO = new Vector3f(O2).add(bLift);
                Vector3f tmpU = new Vector3f(U2).add(bLift);
                Vector3f tmpV = new Vector3f(V2).add(bLift);
                backRect = TextDisplayGeom.rectangleMultiChar(tmpO, tmpV, tmpU,
                        ctx.anchor(), pw, config.charScale());
            }
            // Without a back rectangle the front display still counts.
            if (backRect == null) return spawned;
            TextDisplay back = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
            MultiCharRenderer.configureMultiChar(back, backContent, darkenBg(bg));
            if (config.shadowFlag()) {
                back.setShadowed(true);
                ShadowSupport.bridgeText(back, backContent);
            }
            if (faceStats) back.addScoreboardTag(tag + "_back");
            MatrixUtil.apply(back, backRect.paper(), backRect.spigot());
            bufferMap.computeIfAbsent(boneName, k -> new ArrayList<>()).add(back);
            baseTransforms.put(back, new Matrix4f(backRect.paper()));
            spawned++;
        }

        return spawned;
    }

    /**
     * Returns a new array; the input row is not changed.
     */
    static int[] reverseRow(int[] row) {
        int[] rev = new int[row.length];
        for (int i = 0; i < row.length; i++) rev[i] = row[row.length - 1 - i];
        return rev;
    }

    /**
     * One full block per cell with transparent cells drawn in the background color; no
     * smart-shadow or edge-suppress handling here.
     */
    static Component buildRowLine(int[] row, int pw, int bg, int style) {
        Component line = Component.empty();
        int bgRgb = bg & 0xFFFFFF;
        for (int col = 0; col < pw; col++) {
            int argb = row[col];
            int rgb = ((argb >>> 24) & 0xFF) == 0 ? bgRgb : argb & 0xFFFFFF;
            line = line.append(glyph(FULL_BLOCK, rgb, style));
        }
        return line;
    }

    /**
     * Only the first pw cells are checked.
     */
    private static boolean isRowTransparent(int[] row, int pw) {
        for (int col = 0; col < pw; col++)
            if (((row[col] >>> 24) & 0xFF) != 0) return false;
        return true;
    }

    /**
     * Builds two layers over the whole face: the front grid on a transparent background, and an
     * under layer one row and one column bigger, shifted by mlShift, that fills gaps around the
     * front glyphs. Example with step 1 and shift 0.5: the under layer spans from -0.5 to pw + 0.5
     * texels. Back copies follow for down faces.
     */
    private int spawnMultilineSandwich(String boneName, String faceName, Vector3f faceNormal,
                                       FaceBasis basis, int step, int[][] grid, int pw, int ph,
                                       FaceGeometry.ModelContext ctx, float zOffset, boolean backfaceNeeded,
                                       Map<String, List<TextDisplay>> bufferMap,
                                       Map<TextDisplay, Matrix4f> baseTransforms, int budget) {
        if (budget <= 0) return 0;
        int bg = chooseFaceBg(grid, pw, ph);
        int[][] topGrid = config.mlFlip() ? reverseRows(grid) : grid;
        Component topContent = buildGridComponent(topGrid, pw, ph, bg, false, config.textStyle());
        // The under layer gets an opaque background only when mlUnderBg is set; otherwise it is
        // transparent as well.
        Integer topBgOverride = config.mlUnderBg() ? bg : null;
        // Expansion comes before flipping, so after a flip the duplicated first row lies at the
        // bottom.
        int[][] underGrid = expandTopLeft(grid);
        if (config.mlFlip()) underGrid = reverseRows(underGrid);
        Component underContent = buildGridComponent(underGrid, pw + 1, ph + 1, bg, false, config.textStyle());

        // Shift in grid cells along both texture axes, scaled by step.
        Vector3f shift = new Vector3f(basis.Ustep()).mul(step * config.mlShiftU())
                .add(new Vector3f(basis.Vstep()).mul(step * config.mlShiftV()));
        Vector3f topO = new Vector3f(basis.O());
        Vector3f topU = new Vector3f(basis.O()).add(new Vector3f(basis.Ustep()).mul(basis.pw()));
        Vector3f topV = new Vector3f(basis.O()).add(new Vector3f(basis.Vstep()).mul(basis.ph()));
        Vector3f underO = new Vector3f(topO).add(shift)
                .sub(new Vector3f(basis.Ustep()).mul(step)).sub(new Vector3f(basis.Vstep()).mul(step));
        Vector3f underU = new Vector3f(underO).add(new Vector3f(basis.Ustep()).mul(basis.pw() + step));
        Vector3f underV = new Vector3f(underO).add(new Vector3f(basis.Vstep()).mul(basis.ph() + step));
        // The front content gets the larger lift (topZ), so it sits one SANDWICH_Z_LIFT above
        // the under layer whatever the spawn order.
        float underZ = SANDWICH_Z_LIFT + zOffset;
        float topZ = underZ + SANDWICH_Z_LIFT;
        int spawned = 0;
        // Under-first spawns the under layer only when both layers fit the budget, so with a
        // budget of 1 only the front appears.
        if (config.mlUnderFirst()) {
            if (budget - spawned >= 2)
                spawned += spawnSandwichLayer(underContent, topBgOverride, boneName, "h2_sand_under", underO,
                        underU, underV, faceNormal, underZ, pw + 1, ph + 1, ctx, bufferMap, baseTransforms, budget - spawned);
            spawned += spawnSandwichLayer(topContent, null, boneName, "h2_sand_front", topO, topU, topV,
                    faceNormal, topZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);
        } else {
            spawned += spawnSandwichLayer(topContent, null, boneName, "h2_sand_front", topO, topU, topV,
                    faceNormal, topZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);
            spawned += spawnSandwichLayer(underContent, topBgOverride, boneName, "h2_sand_under", underO,
                    underU, underV, faceNormal, underZ, pw + 1, ph + 1, ctx, bufferMap, baseTransforms, budget - spawned);
        }

        if (backfaceNeeded && "down".equals(faceName)) {
            // Back layers sit behind the face, with the front layer one lift further out than the
            // under layer.
            float bUnderZ = -(underZ + BACKFACE_PUSH);
            float bTopZ = bUnderZ - SANDWICH_Z_LIFT;
            Component bTopContent;
            Component bUnderContent;
            Vector3f bTopO;
            Vector3f bTopU;
            Vector3f bTopV;
            Vector3f bUnderO;
            Vector3f bUnderU;
            Vector3f bUnderV;
            // Flip mirrors the content and swaps the O and U corners; otherwise the corners keep
            // their content with U and V swapped.
            if (config.mlFlip()) {
                bTopContent = buildGridComponent(reverseColumns(topGrid), pw, ph, bg, false, config.textStyle());
                bUnderContent = buildGridComponent(reverseColumns(underGrid), pw + 1, ph + 1, bg, false, config.textStyle());
                bTopO = topU;
                bTopU = topO;
                bTopV = new Vector3f(topU).add(new Vector3f(topV).sub(topO));
                bUnderO = underU;
                bUnderU = underO;
                bUnderV = new Vector3f(underU).add(new Vector3f(underV).sub(underO));
            } else {
                bTopContent = topContent;
                bUnderContent = underContent;
                bTopO = topO;
                bTopU = topV;
                bTopV = topU;
                bUnderO = underO;
                bUnderU = underV;
                bUnderV = underU;
            }
            if (config.mlUnderFirst()) {
                if (budget - spawned >= 2)
                    spawned += spawnSandwichLayer(bUnderContent, topBgOverride, boneName, "h2_sand_under_back", bUnderO,
                            bUnderU, bUnderV, faceNormal, bUnderZ, pw + 1, ph + 1, ctx, bufferMap, baseTransforms, budget - spawned);
                spawned += spawnSandwichLayer(bTopContent, null, boneName, "h2_sand_front_back", bTopO, bTopU, bTopV,
                        faceNormal, bTopZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);
            } else {
                spawned += spawnSandwichLayer(bTopContent, null, boneName, "h2_sand_front_back", bTopO, bTopU, bTopV,
                        faceNormal, bTopZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);
                spawned += spawnSandwichLayer(bUnderContent, topBgOverride, boneName, "h2_sand_under_back", bUnderO,
                        bUnderU, bUnderV, faceNormal, bUnderZ, pw + 1, ph + 1, ctx, bufferMap, baseTransforms, budget - spawned);
            }
        }
        return spawned;
    }

    /** Grows the grid by one row and one column, duplicating the first row and column. */
    static int[][] expandTopLeft(int[][] grid) {
        // Example: [[a,b],[c,d]] becomes [[a,a,b],[a,a,b],[c,c,d]]. Needs at least one row, and
        // every row must be as long as the first.
        int ph = grid.length;
        int pw = grid[0].length;
        int[][] big = new int[ph + 1][pw + 1];
        for (int row = 0; row <= ph; row++) {
            int src = Math.max(0, row - 1);
            big[row][0] = grid[src][0];
            System.arraycopy(grid[src], 0, big[row], 1, pw);
        }
        return big;
    }

    /**
     * Spawns one multi-line layer at the given corners, lifted by zLift along the normal; returns
     * 1, or 0 when there is no budget or no rectangle. A non-null override gives an opaque
     * darkened background, null a transparent one.
     */
    private int spawnSandwichLayer(Component content, Integer bgOverride, String boneName, String tag,
                                   Vector3f O, Vector3f U, Vector3f V, Vector3f faceNormal, float zLift,
                                   int pw, int ph, FaceGeometry.ModelContext ctx,
                                   Map<String, List<TextDisplay>> bufferMap,
                                   Map<TextDisplay, Matrix4f> baseTransforms, int budget) {
        if (budget <= 0) return 0;
        Vector3f lift = new Vector3f(faceNormal).mul(zLift);
        TextDisplayGeom.Rect r = TextDisplayGeom.rectangleMultiLine(new Vector3f(O).add(lift),
                new Vector3f(U).add(lift), new Vector3f(V).add(lift),
                ctx.anchor(), pw, ph, config.charScale(), config.lineScale(),
                config.glyphOffsetY(), config.mlAnchor());
        if (r == null) return 0;
        TextDisplay td = FoliaTextDisplayAccess.spawn(ctx.anchorLoc());
        // The shadow setting must come after the configure call, because configureTransparentBg
        // turns shadows off.
        if (bgOverride != null) MultiLineRenderer.configureMultiLine(td, content, darkenBg(bgOverride));
        else configureTransparentBg(td, content);
        if (config.shadowFlag()) {
            td.setShadowed(true);
            ShadowSupport.bridgeText(td, content);
        }
        if (faceStats) td.addScoreboardTag(tag);
        MatrixUtil.apply(td, r.paper(), r.spigot());
        bufferMap.computeIfAbsent(boneName, k -> new ArrayList<>()).add(td);
        baseTransforms.put(td, new Matrix4f(r.paper()));
        return 1;
    }

    /**
     * Draws the same grid twice: a back layer on an opaque background shifted by cornerShift cells
     * toward the origin corner in both axes, and the front layer on a transparent background one
     * lift above it. Example with defaults and step 1: the back layer moves 0.12 texel along -U
     * and -V. The back layer is spawned only when both fit the budget.
     */
    private int spawnCornerFill(String boneName, String faceName, Vector3f faceNormal,
                                FaceBasis basis, int step, int[][] grid, int pw, int ph,
                                FaceGeometry.ModelContext ctx, float zOffset, boolean backfaceNeeded,
                                Map<String, List<TextDisplay>> bufferMap,
                                Map<TextDisplay, Matrix4f> baseTransforms, int budget) {
        if (budget <= 0) return 0;
        int bg = chooseFaceBg(grid, pw, ph);
        int[][] topGrid = config.mlFlip() ? reverseRows(grid) : grid;
        Component topContent = buildGridComponent(topGrid, pw, ph, bg, false, config.textStyle());
        Vector3f topO = new Vector3f(basis.O());
        Vector3f topU = new Vector3f(basis.O()).add(new Vector3f(basis.Ustep()).mul(basis.pw()));
        Vector3f topV = new Vector3f(basis.O()).add(new Vector3f(basis.Vstep()).mul(basis.ph()));
        float px = config.cornerShift() * step;
        Vector3f shift = new Vector3f(basis.Ustep()).mul(-px).add(new Vector3f(basis.Vstep()).mul(-px));
        Vector3f bagO = new Vector3f(topO).add(shift);
        Vector3f bagU = new Vector3f(topU).add(shift);
        Vector3f bagV = new Vector3f(topV).add(shift);
        float bagZ = SANDWICH_Z_LIFT + zOffset;
        float topZ = bagZ + SANDWICH_Z_LIFT;
        int spawned = 0;
        if (budget - spawned >= 2)
            spawned += spawnSandwichLayer(topContent, bg, boneName, "h2_corner_back", bagO, bagU, bagV,
                    faceNormal, bagZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);
        spawned += spawnSandwichLayer(topContent, null, boneName, "h2_corner_front", topO, topU, topV,
                faceNormal, topZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);

        if (backfaceNeeded && "down".equals(faceName)) {
            float bBagZ = -(bagZ + BACKFACE_PUSH);
            float bTopZ = bBagZ - SANDWICH_Z_LIFT;
            Component bContent;
            Vector3f bTopO;
            Vector3f bTopU;
            Vector3f bTopV;
            Vector3f bBagO;
            Vector3f bBagU;
            Vector3f bBagV;
            if (config.mlFlip()) {
                bContent = buildGridComponent(reverseColumns(topGrid), pw, ph, bg, false, config.textStyle());
                bTopO = topU;
                bTopU = topO;
                bTopV = new Vector3f(topU).add(new Vector3f(topV).sub(topO));
                bBagO = bagU;
                bBagU = bagO;
                bBagV = new Vector3f(bagU).add(new Vector3f(bagV).sub(bagO));
            } else {
                bContent = topContent;
                bTopO = topO;
                bTopU = topV;
                bTopV = topU;
                bBagO = bagO;
                bBagU = bagV;
                bBagV = bagU;
            }
            if (budget - spawned >= 2)
                spawned += spawnSandwichLayer(bContent, bg, boneName, "h2_corner_back_back", bBagO, bBagU, bBagV,
                        faceNormal, bBagZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);
            spawned += spawnSandwichLayer(bContent, null, boneName, "h2_corner_front_back", bTopO, bTopU, bTopV,
                    faceNormal, bTopZ, pw, ph, ctx, bufferMap, baseTransforms, budget - spawned);
        }
        return spawned;
    }

    /**
     * Fully transparent background with opaque text (byte -1 is 255), fixed billboard, full
     * brightness and a line width large enough that rows do not wrap.
     */
    private static void configureTransparentBg(TextDisplay td, Component content) {
        td.text(content);
        td.setDefaultBackground(false);
        td.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        td.setTextOpacity((byte) -1);
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        td.setViewRange(0.5f);
        td.setInterpolationDuration(2);
        td.setInterpolationDelay(0);
        td.setLineWidth(1000);
    }

    /**
     * wouldBe counts the entities the faces would cost individually, with down faces needing a
     * back copy counted twice.
     */
    private record CubeGroup(int leader, int[] members, int wouldBe) {}

    /**
     * consumed marks every member of a planned group; groupsByLeader holds each group under its
     * first face index.
     */
    private static final class CubePlan {
        final boolean[] consumed;
        final Map<Integer, CubeGroup> groupsByLeader = new LinkedHashMap<>();

        CubePlan(int size) { consumed = new boolean[size]; }

        static CubePlan none(int size) { return new CubePlan(size); }
    }

    /**
     * Each entry is a block followed by the RGB triple compared in nearestCubeBlock.
     */
    private static final Object[][] CUBE_PALETTE = {
            {Material.WHITE_CONCRETE, 207, 213, 214}, {Material.ORANGE_CONCRETE, 224, 97, 1},
            {Material.MAGENTA_CONCRETE, 169, 48, 159}, {Material.LIGHT_BLUE_CONCRETE, 36, 137, 199},
            {Material.YELLOW_CONCRETE, 241, 175, 21}, {Material.LIME_CONCRETE, 94, 169, 24},
            {Material.PINK_CONCRETE, 214, 101, 143}, {Material.GRAY_CONCRETE, 55, 58, 62},
            {Material.LIGHT_GRAY_CONCRETE, 125, 125, 115}, {Material.CYAN_CONCRETE, 21, 119, 136},
            {Material.PURPLE_CONCRETE, 100, 32, 156}, {Material.BLUE_CONCRETE, 45, 47, 143},
            {Material.BROWN_CONCRETE, 96, 59, 32}, {Material.GREEN_CONCRETE, 73, 91, 36},
            {Material.RED_CONCRETE, 142, 33, 33}, {Material.BLACK_CONCRETE, 8, 10, 15},
            {Material.WHITE_TERRACOTTA, 210, 178, 161}, {Material.ORANGE_TERRACOTTA, 162, 84, 38},
            {Material.MAGENTA_TERRACOTTA, 150, 88, 109}, {Material.LIGHT_BLUE_TERRACOTTA, 113, 109, 138},
            {Material.YELLOW_TERRACOTTA, 186, 133, 35}, {Material.LIME_TERRACOTTA, 104, 118, 53},
            {Material.PINK_TERRACOTTA, 162, 78, 79}, {Material.GRAY_TERRACOTTA, 58, 42, 36},
            {Material.LIGHT_GRAY_TERRACOTTA, 135, 107, 98}, {Material.CYAN_TERRACOTTA, 87, 91, 91},
            {Material.PURPLE_TERRACOTTA, 118, 70, 86}, {Material.BLUE_TERRACOTTA, 74, 60, 91},
            {Material.BROWN_TERRACOTTA, 77, 51, 36}, {Material.GREEN_TERRACOTTA, 76, 83, 42},
            {Material.RED_TERRACOTTA, 143, 61, 47}, {Material.BLACK_TERRACOTTA, 37, 23, 16},
            {Material.TERRACOTTA, 152, 94, 68}, {Material.WHITE_WOOL, 234, 236, 237},
            {Material.ORANGE_WOOL, 241, 118, 20}, {Material.MAGENTA_WOOL, 190, 49, 184},
            {Material.LIGHT_BLUE_WOOL, 59, 180, 219}, {Material.YELLOW_WOOL, 249, 198, 40},
            {Material.LIME_WOOL, 112, 185, 26}, {Material.PINK_WOOL, 238, 141, 172},
            {Material.CYAN_WOOL, 21, 138, 145}, {Material.PURPLE_WOOL, 122, 42, 173},
            {Material.BLUE_WOOL, 53, 57, 158}, {Material.BROWN_WOOL, 114, 71, 40},
            {Material.GREEN_WOOL, 85, 110, 28}, {Material.RED_WOOL, 161, 39, 35},
            {Material.OAK_PLANKS, 162, 131, 79}, {Material.SPRUCE_PLANKS, 115, 85, 49},
            {Material.BIRCH_PLANKS, 192, 175, 121}, {Material.JUNGLE_PLANKS, 160, 115, 81},
            {Material.ACACIA_PLANKS, 168, 90, 50}, {Material.DARK_OAK_PLANKS, 67, 43, 20},
            {Material.MANGROVE_PLANKS, 117, 54, 48}, {Material.CHERRY_PLANKS, 226, 178, 172},
            {Material.CRIMSON_PLANKS, 101, 49, 71}, {Material.WARPED_PLANKS, 43, 105, 99},
            {Material.SMOOTH_STONE, 158, 158, 158}, {Material.QUARTZ_BLOCK, 235, 229, 222},
            {Material.SMOOTH_SANDSTONE, 223, 214, 170},
    };
    /**
     * Tolerances for merging faces: normals nearly parallel, origins on the same plane, and
     * neighbours exactly one face width or height apart in texel units.
     */
    private static final float MERGE_NORMAL_DOT = 0.999f;
    private static final float MERGE_PLANE_EPS = 0.001f;
    private static final float MERGE_PIXEL_EPS = 0.01f;

    /**
     * Redmean-weighted nearest entry; for channel values 0 to 255 the weights work out to 2, 4 and
     * 2. Ties keep the earlier entry, and the starting value applies only if every distance
     * overflows.
     */
    public static Material nearestCubeBlock(int r, int g, int b) {
        Material best = Material.WHITE_CONCRETE;
        int bestDist = Integer.MAX_VALUE;
        for (Object[] p : CUBE_PALETTE) {
            int dr = r - (Integer) p[1], dg = g - (Integer) p[2], db = b - (Integer) p[3];
            int rm = ((Integer) p[1] + r) / 2;
            int d = (2 + (rm / 256)) * dr * dr + 4 * dg * dg + (2 + ((255 - rm) / 256)) * db * db;
            if (d < bestDist) {
                bestDist = d;
                best = (Material) p[0];
            }
        }
        return best;
    }

    /**
     * Groups faces by cubeOrder and plans a block for each group of two or more faces in which
     * every face is small or lod is 4 or below. The leader is the first face index of the group.
     */
    private CubePlan planCubeDisplays(List<FaceGeometry.FaceData> faces, FaceWork[] work, int lod,
                                      boolean[] needBackface) {
        CubePlan plan = new CubePlan(faces.size());
        Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < faces.size(); i++)
            groups.computeIfAbsent(faces.get(i).cubeOrder(), k -> new ArrayList<>()).add(i);
        for (List<Integer> group : groups.values()) {
            if (group.size() < 2) continue;
            boolean eligible = true;
            int wouldBe = 0;
            for (int u : group) {
                boolean smallEligible = lod <= 4 || (config.smallFacePixels() > 0
                        && work[u] != null && work[u].smallFace());
                if (!smallEligible) {
                    eligible = false;
                    break;
                }
                wouldBe += needBackface[u] && "down".equals(faces.get(u).faceName()) ? 2 : 1;
            }
            if (!eligible || wouldBe < 2) continue;
            int leader = group.get(0);
            int[] members = group.stream().mapToInt(Integer::intValue).toArray();
            plan.groupsByLeader.put(leader, new CubeGroup(leader, members, wouldBe));
            for (int u : members) plan.consumed[u] = true;
        }
        return plan;
    }

    /**
     * One cube's block and its box as a transformation relative to the anchor; average is the
     * faces' average texture color the block was picked from.
     */
    public record CubeBox(Material block, Color average, Transformation transformation) {}

    /**
     * The block and box that replace all the given faces of one cube. Its block is the palette
     * entry nearest to the faces' average texture color. Faces with no average are skipped; if
     * none has one, or the first face has no area, null is returned.
     */
    public static CubeBox cubeBox(int[] members, List<FaceGeometry.FaceData> faces, Vector3f anchor) {
        // The average is the truncated integer mean of the faces' average colors; faces without an
        // average do not count.
        long sr = 0, sg = 0, sb = 0;
        int samples = 0;
        for (int u : members) {
            FaceGeometry.FaceData d = faces.get(u);
            Color avg = d.sampler().average(d.uv()[0], d.uv()[1], d.uv()[2], d.uv()[3]);
            if (avg == null) continue;
            sr += avg.getRed();
            sg += avg.getGreen();
            sb += avg.getBlue();
            samples++;
        }
        if (samples == 0) return null;
        int avgR = (int) (sr / samples), avgG = (int) (sg / samples), avgB = (int) (sb / samples);
        Material blockType = nearestCubeBlock(avgR, avgG, avgB);

        // The box axes come from the first member face: its edges A to B and A to D give width,
        // height and the normal.
        FaceGeometry.FaceData leadFace = faces.get(members[0]);
        Vector3f A = new Vector3f(leadFace.A());
        Vector3f edgeU = new Vector3f(leadFace.B()).sub(leadFace.A());
        Vector3f edgeV = new Vector3f(leadFace.D()).sub(leadFace.A());
        float sizeU = edgeU.length(), sizeV = edgeV.length();
        if (sizeU < 1e-6f || sizeV < 1e-6f) return null;
        Vector3f axisU = new Vector3f(edgeU).normalize();
        Vector3f axisV = new Vector3f(edgeV).normalize();
        Vector3f normal = new Vector3f(axisU).cross(axisV);
        if (normal.lengthSquared() < 1e-12f) return null;
        normal.normalize();
        // Depth range of all member corners along the normal, starting at 0 so the lead face's
        // plane is always inside it; the fourth corner of each face is B + D - A.
        float depthMin = 0, depthMax = 0;
        for (int u : members) {
            FaceGeometry.FaceData d = faces.get(u);
            Vector3f corner4 = new Vector3f(d.B()).add(d.D()).sub(d.A());
            Vector3f[] corners = {d.A(), d.B(), d.D(), corner4};
            for (Vector3f c : corners) {
                float depth = new Vector3f(c).sub(A).dot(normal);
                if (depth < depthMin) depthMin = depth;
                if (depth > depthMax) depthMax = depth;
            }
        }
        float sizeW = Math.max(0.01f, depthMax - depthMin);
        // The conjugated lookAlong turns local -Z toward -normal and local +Y toward axisV, so
        // with perpendicular edges the box's X, Y and Z follow axisU, axisV and the normal.
        Quaternionf hostRot = new Quaternionf().lookAlong(new Vector3f(normal).mul(-1f), axisV).conjugate();
        // The box starts at the lead corner moved to the deepest point, relative to the anchor.
        Vector3f local = new Vector3f(A).add(new Vector3f(normal).mul(depthMin)).sub(anchor);

        return new CubeBox(blockType, Color.fromRGB(avgR, avgG, avgB), new Transformation(local, new Quaternionf(hostRot),
                new Vector3f(sizeU, sizeV, sizeW), new Quaternionf()));
    }

    /**
     * Replaces all faces of one cube group with a single BlockDisplay, with the group's cubeBox.
     * If it has none, nothing is spawned and 0 is returned.
     */
    private int spawnCubeDisplay(CubeGroup group, List<FaceGeometry.FaceData> faces,
                                 FaceGeometry.ModelContext ctx) {
        // Interpolation is 0 and the display is kept only in cubeDisplays.
        CubeBox box = cubeBox(group.members(), faces, ctx.anchor());
        if (box == null) return 0;
        Material blockType = box.block();
        FaceGeometry.FaceData leadFace = faces.get(group.members()[0]);

        BlockDisplay bd = FoliaTextDisplayAccess.spawnBlockDisplay(ctx.anchorLoc());
        bd.setBlock(blockType.createBlockData());
        bd.setBillboard(Display.Billboard.FIXED);
        bd.setBrightness(new Display.Brightness(15, 15));
        bd.setViewRange(0.5f);
        bd.setInterpolationDuration(0);
        bd.setInterpolationDelay(0);
        bd.setTransformation(box.transformation());
        cubeDisplays.add(bd);
        if (faceStats) {
            Color avg = box.average();
            Vector3f size = box.transformation().getScale();
            bd.addScoreboardTag("h2_cube");
            info("[HYBRID2]   cube[" + faces.get(group.leader()).cubeOrder() + "] "
                    + leadFace.boneName() + " faces=" + group.members().length
                    + " avg=#" + String.format("%02X%02X%02X", avg.getRed(), avg.getGreen(), avg.getBlue())
                    + " block=" + blockType.name().toLowerCase(Locale.ROOT)
                    + " size=" + String.format("%.2fx%.2fx%.2f", size.x, size.y, size.z));
        }
        return 1;
    }

    /**
     * leader is the smallest member index and decides when the group is rendered; head is the
     * first face of the chain and supplies origin, axes and names.
     */
    private record MergeGroup(int leader, int head, int[] members, boolean horizontal,
                              int totalPw, int totalPh, int hybridWouldBe, boolean needBackface) {}

    /**
     * leaderOf starts as identity; consumed and leaderOf change only through register and
     * dissolve.
     */
    private static final class MergePlan {
        final boolean[] consumed;
        final int[] leaderOf;
        final Map<Integer, MergeGroup> groups = new LinkedHashMap<>();

        MergePlan(int size) {
            consumed = new boolean[size];
            leaderOf = new int[size];
            for (int i = 0; i < size; i++) leaderOf[i] = i;
        }

        static MergePlan none(int size) { return new MergePlan(size); }

        MergeGroup groupLedBy(int leader) { return groups.get(leader); }

        void register(MergeGroup group) {
            groups.put(group.leader(), group);
            for (int u : group.members()) {
                consumed[u] = true;
                leaderOf[u] = group.leader();
            }
        }

        /**
         * Returns every member to individual rendering.
         */
        void dissolve(MergeGroup group) {
            groups.remove(group.leader());
            for (int u : group.members()) {
                consumed[u] = false;
                leaderOf[u] = u;
            }
        }
    }

    /**
     * Eligible faces have a grid, no transparency, no cube, and texture sizes that divide by their
     * step, so grids join without partial cells. Horizontal chains are built first, then vertical
     * chains from faces still free. A chain is kept when its union fits the budget, has at least
     * two rows, and needs fewer entities than its members would. Example: members estimated at 2,
     * 2 and 1 total 5, so a union with 3 bands is accepted.
     */
    private MergePlan planFaceMerges(List<FaceGeometry.FaceData> faces, FaceWork[] work,
                                     boolean[] coplanar, boolean[] needBackface, boolean[] cubeConsumed) {
        MergePlan plan = new MergePlan(faces.size());
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            FaceWork w = work[i];
            if (cubeConsumed[i] || w == null || w.basis() == null || w.grid() == null) continue;
            if (w.hasTransparent()) continue;
            if (w.basis().pw() % w.effStep() != 0 || w.basis().ph() % w.effStep() != 0) continue;
            eligible.add(i);
        }
        boolean[] taken = new boolean[faces.size()];
        for (boolean horizontal : new boolean[]{true, false}) {
            for (int seed : eligible) {
                if (taken[seed]) continue;
                List<Integer> chain = growChain(seed, eligible, taken, faces, work, coplanar,
                        needBackface, horizontal);
                if (chain.size() < 2) continue;
                FaceWork headWork = work[chain.get(0)];
                int step = headWork.effStep();
                int totalPw, totalPh;
                if (horizontal) {
                    totalPw = 0;
                    for (int u : chain) totalPw += work[u].basis().pw();
                    totalPh = headWork.basis().ph();
                } else {
                    totalPw = headWork.basis().pw();
                    totalPh = 0;
                    for (int u : chain) totalPh += work[u].basis().ph();
                }
                // Computed as long so a large union cannot overflow before the budget check.
                long cells = (long) (totalPw / step) * (totalPh / step);
                if (cells > config.mlCharBudget() || totalPh / step < 2) continue;
                int wouldBe = 0;
                int oldEntities = 0;
                for (int u : chain) {
                    FaceGeometry.FaceData d = faces.get(u);
                    int weight = needBackface[u] && "down".equals(d.faceName()) ? 2 : 1;
                    // Small faces cost one entity each in the comparison.
                    int est = work[u].smallFace() ? 1
                            : Math.min(work[u].combinedEst(), work[u].multicharEst());
                    oldEntities += est;
                    wouldBe += weight * est;
                }
                int[] members = chain.stream().mapToInt(Integer::intValue).toArray();
                int unionPw = totalPw / step;
                int unionPh = totalPh / step;
                int[][] unionGrid = buildUnionGrid(work, members, horizontal, unionPw, unionPh);
                int newEntities;
                // Bands here use exact matching, without mlColorTol.
                List<Band> bands = computeBands(unionGrid, unionPw, unionPh);
                if (!config.mlBands()) newEntities = 1;
                else if (config.mlSandwich() && bands.size() > 2) newEntities = 2;
                else newEntities = bands.size();
                if (newEntities >= oldEntities) continue;
                int leader = chain.get(0);
                for (int u : members) leader = Math.min(leader, u);
                // compatible requires equal face names and backface flags, so the head's values
                // hold for every member.
                boolean groupNeedsBackface = needBackface[chain.get(0)] && "down".equals(faces.get(chain.get(0)).faceName());
                plan.register(new MergeGroup(leader, chain.get(0), members, horizontal, totalPw, totalPh,
                        wouldBe, groupNeedsBackface));
                for (int u : members) taken[u] = true;
            }
        }
        return plan;
    }

    /**
     * Greedily appends the first eligible face that continues the strip after the tail, rescanning
     * from the start after each addition, then prepends faces before the head the same way. Faces
     * already taken or in the chain are never added twice.
     */
    private List<Integer> growChain(int seed, List<Integer> eligible, boolean[] taken,
                                    List<FaceGeometry.FaceData> faces, FaceWork[] work,
                                    boolean[] coplanar, boolean[] needBackface, boolean horizontal) {
        List<Integer> chain = new ArrayList<>();
        chain.add(seed);
        boolean grew = true;
        while (grew) {
            grew = false;
            int tail = chain.get(chain.size() - 1);
            for (int c : eligible) {
                if (taken[c] || chain.contains(c)) continue;
                if (!compatible(tail, c, faces, work, coplanar, needBackface)) continue;
                if (!isNextInStrip(tail, c, work, horizontal)) continue;
                chain.add(c);
                grew = true;
                break;
            }
        }
        boolean growFront = true;
        while (growFront) {
            growFront = false;
            int head = chain.get(0);
            for (int c : eligible) {
                if (taken[c] || chain.contains(c)) continue;
                if (!compatible(head, c, faces, work, coplanar, needBackface)) continue;
                if (!isNextInStrip(c, head, work, horizontal)) continue;
                chain.add(0, c);
                growFront = true;
                break;
            }
        }
        return chain;
    }

    /**
     * Faces merge only with the same bone, face name and backface need, nearly parallel normals,
     * the same coplanar offset, the same step, matching per-texel vectors, and origins on one
     * plane.
     */
    private boolean compatible(int a, int b, List<FaceGeometry.FaceData> faces, FaceWork[] work,
                               boolean[] coplanar, boolean[] needBackface) {
        FaceGeometry.FaceData da = faces.get(a), db = faces.get(b);
        if (!da.boneName().equals(db.boneName())) return false;
        if (!da.faceName().equals(db.faceName())) return false;
        if (needBackface[a] != needBackface[b]) return false;
        if (da.faceNormal().dot(db.faceNormal()) < MERGE_NORMAL_DOT) return false;
        float za = coplanar[a] ? da.cubeOrder() * CUBE_Z_STEP : 0f;
        float zb = coplanar[b] ? db.cubeOrder() * CUBE_Z_STEP : 0f;
        if (Math.abs(za - zb) > 1e-6f) return false;
        FaceBasis ba = work[a].basis(), bb = work[b].basis();
        if (work[a].effStep() != work[b].effStep()) return false;
        if (!vecClose(ba.Ustep(), bb.Ustep()) || !vecClose(ba.Vstep(), bb.Vstep())) return false;
        float planeOffset = Math.abs(new Vector3f(bb.O()).sub(ba.O()).dot(da.faceNormal()));
        return planeOffset < MERGE_PLANE_EPS;
    }

    /**
     * Measures b's origin in a's texel units. Horizontal neighbours are 0 rows and exactly a.pw
     * columns apart with equal heights; vertical neighbours are the same the other way around.
     * Example: a.pw 16 needs an offset of 16.0 columns and 0 rows.
     */
    private boolean isNextInStrip(int a, int b, FaceWork[] work, boolean horizontal) {
        FaceBasis ba = work[a].basis(), bb = work[b].basis();
        Vector3f delta = new Vector3f(bb.O()).sub(ba.O());
        float colsAlong = projPixels(delta, ba.Ustep());
        float rowsAlong = projPixels(delta, ba.Vstep());
        if (horizontal) {
            return Math.abs(rowsAlong) < MERGE_PIXEL_EPS && ba.ph() == bb.ph()
                    && Math.abs(colsAlong - ba.pw()) < MERGE_PIXEL_EPS;
        }
        return Math.abs(colsAlong) < MERGE_PIXEL_EPS && ba.pw() == bb.pw()
                && Math.abs(rowsAlong - ba.ph()) < MERGE_PIXEL_EPS;
    }

    /**
     * Dot product over squared length gives the number of axis steps; a zero axis yields MAX_VALUE
     * so every alignment test fails.
     */
    private static float projPixels(Vector3f delta, Vector3f axis) {
        float s = axis.lengthSquared();
        return s < 1e-12f ? Float.MAX_VALUE : delta.dot(axis) / s;
    }

    private static boolean vecClose(Vector3f a, Vector3f b) {
        return Math.abs(a.x - b.x) < 1e-5f && Math.abs(a.y - b.y) < 1e-5f
                && Math.abs(a.z - b.z) < 1e-5f;
    }

    /**
     * Rebuilds the union grid and a basis spanning the whole group from the head. More than two
     * bands uses the sandwich path; otherwise bands are spawned with half packing decided per
     * band.
     */
    private int spawnMergedGroup(MergeGroup group, List<FaceGeometry.FaceData> faces, FaceWork[] work,
                                 FaceGeometry.ModelContext ctx, float zOffset,
                                 Map<String, List<TextDisplay>> bufferMap,
                                 Map<TextDisplay, Matrix4f> baseTransforms, int budget) {
        FaceGeometry.FaceData d = faces.get(group.head());
        FaceWork head = work[group.head()];
        int step = head.effStep();
        int pw = group.totalPw() / step;
        int ph = group.totalPh() / step;
        if (pw <= 0 || ph <= 0) return 0;
        int[][] grid = buildUnionGrid(work, group.members(), group.horizontal(), pw, ph);
        // uMin and vMin are 0 because the grid is already sampled and the basis is used only for
        // placement.
        FaceBasis basis = new FaceBasis(new Vector3f(head.basis().O()), new Vector3f(head.basis().Ustep()),
                new Vector3f(head.basis().Vstep()), group.totalPw(), group.totalPh(), 0, 0);
        List<Band> bands = config.mlBands() ? computeBands(grid, pw, ph)
                : List.of(new Band(0, ph - 1, chooseFaceBg(grid, pw, ph)));
        if (config.mlSandwich() && bands.size() > 2) {
            int count = spawnMultilineSandwich(d.boneName(), d.faceName(), d.faceNormal(), basis, step,
                    grid, pw, ph, ctx, zOffset, group.needBackface(), bufferMap, baseTransforms, budget);
            // Every member face is counted as a sandwich face.
            if (count >= 2) stSandwichFaces += group.members().length;
            return count;
        }
        boolean[] bandHalf = new boolean[bands.size()];
        for (int b = 0; b < bands.size(); b++) {
            Band band = bands.get(b);
            bandHalf[b] = config.glyphMode() == GlyphMode.HALF && band.rows() % 2 == 0
                    && isBandHalfRepresentable(grid, band);
        }
        return spawnMultilineBands(d.boneName(), d.faceName(), d.faceNormal(), basis, step, grid, pw, ph,
                bands, bandHalf, ctx, zOffset, group.needBackface(), bufferMap, baseTransforms, budget);
    }

    /**
     * Copies member grids side by side along columns (horizontal) or stacked along rows, in chain
     * order from the head. Each member must match the union in the other dimension.
     */
    private static int[][] buildUnionGrid(FaceWork[] work, int[] members, boolean horizontal,
                                          int pw, int ph) {
        int[][] grid = new int[ph][pw];
        int cursor = 0;
        for (int u : members) {
            FaceWork part = work[u];
            int pwU = part.pw(), phU = part.ph();
            for (int row = 0; row < phU; row++)
                for (int col = 0; col < pwU; col++) {
                    if (horizontal) grid[row][cursor + col] = part.grid()[row][col];
                    else grid[cursor + row][col] = part.grid()[row][col];
                }
            cursor += horizontal ? pwU : phU;
        }
        return grid;
    }

    /**
     * O is the world corner where texel (uMin, vMin) begins; Ustep and Vstep are world vectors for
     * one texel; pw and ph are the texel size of the face's UV region.
     */
    record FaceBasis(Vector3f O, Vector3f Ustep, Vector3f Vstep, int pw, int ph, int uMin, int vMin) {}

    /**
     * Texel counts are the UV spans rounded up, at least 1. A 90 or 270 rotation swaps the axes,
     * rotations and mirrored UVs flip signs, and a flipped axis moves O to the far edge. Example:
     * UV 0..8 by 0..4 at rotation 180 gives pw 8, ph 4, O = A + edgeU + edgeV and Ustep = -edgeU /
     * 8.
     */
    private FaceBasis computeBasis(FaceGeometry.FaceData data) {
        Vector3f edgeU = new Vector3f(data.B()).sub(data.A());
        Vector3f edgeV = new Vector3f(data.D()).sub(data.A());
        float texU0 = data.uv()[0], texV0 = data.uv()[1];
        float texU1 = data.uv()[2], texV1 = data.uv()[3];
        int rot = data.textureRotation();

        int pw = Math.max(1, (int) Math.ceil(Math.abs(texU1 - texU0)));
        int ph = Math.max(1, (int) Math.ceil(Math.abs(texV1 - texV0)));

        Vector3f texAxisU, texAxisV;
        int signU = 1, signV = 1;
        // Normalizes negative rotations. Example: -90 becomes 270.
        switch (((rot % 360) + 360) % 360) {
            case 90 -> {
                texAxisU = new Vector3f(edgeV);
                texAxisV = new Vector3f(edgeU);
                signV = -1;
            }
            case 180 -> {
                texAxisU = new Vector3f(edgeU);
                texAxisV = new Vector3f(edgeV);
                signU = -1;
                signV = -1;
            }
            case 270 -> {
                texAxisU = new Vector3f(edgeV);
                texAxisV = new Vector3f(edgeU);
                signU = -1;
            }
            default -> {
                texAxisU = new Vector3f(edgeU);
                texAxisV = new Vector3f(edgeV);
            }
        }

        if (texU1 < texU0) signU *= -1;
        if (texV1 < texV0) signV *= -1;

        Vector3f O = new Vector3f(data.A());
        if (signU < 0) O.add(texAxisU);
        if (signV < 0) O.add(texAxisV);
        Vector3f signedAxisU = new Vector3f(texAxisU).mul(signU);
        Vector3f signedAxisV = new Vector3f(texAxisV).mul(signV);
        Vector3f u = new Vector3f(signedAxisU).div(pw);
        Vector3f v = new Vector3f(signedAxisV).div(ph);
        // Sampling starts at the smaller floored UV coordinate on each axis, whichever way the UVs
        // run.
        int uMin = Math.min((int) Math.floor(texU0), (int) Math.floor(texU1));
        int vMin = Math.min((int) Math.floor(texV0), (int) Math.floor(texV1));
        return new FaceBasis(O, u, v, pw, ph, uMin, vMin);
    }

    /**
     * Takes one texel per cell, the first texel of each step block, without averaging. Only opaque
     * texels are quantized, so transparent cells keep their raw value.
     */
    private int[][] sampleGrid(FaceGeometry.FaceData data, FaceBasis basis, int step, int pw, int ph) {
        int[][] grid = new int[ph][pw];
        for (int row = 0; row < ph; row++) {
            for (int col = 0; col < pw; col++) {
                int argb = data.sampler().argb(basis.uMin() + col * step, basis.vMin() + row * step);
                if (config.quantizeBits() > 0 && ((argb >>> 24) & 0xFF) != 0) {
                    argb = TextureSampler.quantizeARGB(argb, config.quantizeBits());
                }
                grid[row][col] = argb;
            }
        }
        return grid;
    }

    /**
     * Clearing cubeDisplays drops only the list's references to earlier block displays.
     */
    private void resetStats() {
        stFaces = 0;
        stCombinedFaces = 0;
        stCombinedEntities = 0;
        stMulticharFaces = 0;
        stMulticharEntities = 0;
        stMultilineFaces = 0;
        stMultilineEntities = 0;
        stLod4Faces = 0;
        stLod4Entities = 0;
        stMergedGroups = 0;
        stMergedGroupFaces = 0;
        stHalfPackedFaces = 0;
        stHalfPackedPairs = 0;
        stSandwichFaces = 0;
        stCornerFaces = 0;
        stCubeGroups = 0;
        stCubeFaces = 0;
        cubeDisplays.clear();
        stSkipTransparency = 0;
        stSkipBudget = 0;
        stSkipHeight = 0;
        stSkipStep = 0;
        stSkipNoGain = 0;
        stHybridWouldBe = 0;
        stSpawned = 0;
        lastStats = null;
        loggedFaces = 0;
    }

    /**
     * Counts logged faces for the current run so that without faceStats only the first five are
     * logged.
     */
    private int loggedFaces;

    /**
     * With faceStats every face is logged; otherwise logging stops after five. Dimensions and
     * estimates appear only when a grid was sampled.
     */
    private void logFace(int faceIdx, FaceGeometry.FaceData data, FaceWork w, String strategyLabel, int entities) {
        if (!faceStats && loggedFaces >= 5) return;
        loggedFaces++;
        String dims = w != null && w.grid() != null ? w.pw() + "x" + w.ph() : "-";
        String estimates = w != null && w.grid() != null
                ? " combined=" + w.combinedEst() + " multichar=" + w.multicharEst() : "";
        info("[HYBRID2] face[" + faceIdx + "] " + data.boneName() + "/" + data.faceName()
                + " " + dims + estimates + " -> " + strategyLabel + " (spawned " + entities + ")");
    }

    /**
     * All messages are suppressed when FaceGeometry reports quiet logs.
     */
    private static void info(String message) {
        if (!FaceGeometry.isQuietLogs()) Bukkit.getLogger().info(message);
    }
}
