/*
 * Plays one Blockbench animation on a model built from per-viewer text display pieces. It does
 * this by sending a fresh transform for every piece on a fixed cadence. Construction turns the
 * model outliner into bone pivots, parents, rest rotations and root-to-leaf chains, and turns the
 * animation channels into time-sorted keyframe tracks. start() schedules tick(). Each tick samples
 * wall-clock time and builds one matrix per animated bone. It composes those matrices along each
 * bone's ancestor chain and wraps the result in a yaw rotation about the root origin. It then
 * multiplies in each piece's base transform and sends one batch per due viewer through the
 * controller. Per-frame maps, caches and scratch vectors are instance fields reused by every
 * frame, so frame calls must not overlap.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayTransform;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayUpdateResult;
import jalrobex.pm2.cv.models.api.utils.config.DebugToggle;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each instance drives one animation run; cancel() stops it, and start() restarts it from time
 * zero with fresh timing and probe history.
 */
public final class PacketTextDisplayAnimator {
    /**
     * Server ticks between scheduled frames; every interval passes through clampTickInterval, so
     * the usable range is 1 to 20.
     */
    public static final int DEFAULT_TICK_INTERVAL = 2;
    public static final int MIN_TICK_INTERVAL = 1;
    public static final int MAX_TICK_INTERVAL = 20;
    // Upper bound for the interpolation ticks derived automatically from the tick interval.
    public static final int AUTO_INTERPOLATION_CAP_TICKS = 4;
    /**
     * Tolerances for the dirty probe: a bone counts as unchanged at a tolerance when the largest
     * absolute difference between its old and new matrix entries is at most that value.
     */
    private static final double DIRTY_EPS_1E6 = 0.000001D;
    private static final double DIRTY_EPS_1E5 = 0.00001D;
    private static final double DIRTY_EPS_1E4 = 0.0001D;
    private static final double DIRTY_EPS_1E3 = 0.001D;

    /**
     * A piece is one display entity bound to a bone; its base transform is multiplied on the right
     * of the bone's composed animation, and the constructor keeps its own copy so later edits to
     * the caller's matrix do not reach it.
     */
    public record Piece(String boneName, Matrix4f baseTransform) {
        public Piece(String boneName, Matrix4f baseTransform) {
            this.boneName = boneName;
            this.baseTransform = new Matrix4f(baseTransform);
        }
    }

    /**
     * Keyframe value in Blockbench units or degrees, plus its interpolation name; only "step"
     * changes how interpolateVec samples it.
     */
    private record AnimKF(Vector3f value, String interpolation) {}

    /**
     * Three tracks keyed by time in seconds; an empty track makes interpolateVec return null, so
     * that channel leaves the bone matrix untouched.
     */
    private record BoneAnimData(
            TreeMap<Float, AnimKF> positions,
            TreeMap<Float, AnimKF> rotations,
            TreeMap<Float, AnimKF> scales
    ) {}

    /**
     * Key passed to every ExpMetrics call so frames, probes and cadence skips are grouped per
     * running model.
     */
    private final UUID metricsId;
    private final String modelId;
    private final BlockbenchModel blockbenchModel;
    private final BlockbenchModel.Animation animation;
    /**
     * Cloned in the constructor; when present, the repeating task is scheduled against this
     * location rather than globally.
     */
    private final Location anchor;
    /**
     * Raw yaw in degrees; initialize snaps it to a cardinal direction before building qYaw.
     */
    private final float yaw;
    /**
     * Pivot for the yaw wrap around every composed bone matrix.
     */
    private final Vector3f rootOrigin;
    /**
     * Immutable copy; index i here must match index i of each viewer handle's entity id list.
     */
    private final List<Piece> pieces;
    /**
     * Not copied, so viewers added or removed by the owner show up on the next frame; an empty map
     * cancels the run on the next tick unless keepAliveWithoutViewers is set.
     */
    private final Map<UUID, PacketTextDisplayHandle> handlesByViewer;
    private final PacketTextDisplayController controller;
    private final int tickInterval;
    /**
     * Interpolation duration sent with each transform, 0 to 20; bones near zero scale override it
     * with 0.
     */
    private final int interpolationTicks;
    private final boolean keepAliveWithoutViewers;
    private final boolean dirtyProbeEnabled;
    /**
     * Per-viewer cadence overrides; viewers without an entry use the base tickInterval.
     */
    private final Map<UUID, Integer> viewerTickIntervals = new ConcurrentHashMap<>();
    /**
     * Frame index of each viewer's last send; a missing entry makes the viewer due on the next
     * frame.
     */
    private final Map<UUID, Long> viewerLastUpdateFrame = new ConcurrentHashMap<>();
    /**
     * Dirty probe history: the composed bone matrix last recorded for each viewer.
     */
    private final Map<UUID, Map<String, Matrix4f>> dirtyProbeLastBoneTransformsByViewer = new ConcurrentHashMap<>();
    /**
     * Insertion-ordered so bones are processed in the order their first piece appears; each list
     * holds piece indexes in ascending order.
     */
    private final Map<String, List<Integer>> bonePieceIndexes = new LinkedHashMap<>();
    /**
     * Holds only bones with at least one non-empty track; bones without tracks move only through
     * animated ancestors.
     */
    private final Map<String, BoneAnimData> boneAnimations = new HashMap<>();
    /**
     * Pivots in blocks (outliner origin divided by 16); bones without one use ZERO_PIVOT.
     */
    private final Map<String, Vector3f> bonePivots = new HashMap<>();
    /**
     * Child to parent; root groups have no entry, which ends every chain walk and recursion.
     */
    private final Map<String, String> boneParents = new HashMap<>();
    /**
     * Root-to-leaf ancestor list, the bone itself last, built only for bones that own pieces.
     */
    private final Map<String, List<String>> boneChains = new HashMap<>();

    // Rest rotation per bone, as Euler angles in radians and as a quaternion.
    private final Map<String, Vector3f> boneRestEulers = new HashMap<>();
    /**
     * Rest quaternion built as rotationZYX of the Euler entry in boneRestEulers; both maps hold
     * only bones with a non-zero rest rotation.
     */
    private final Map<String, Quaternionf> boneRestQuats = new HashMap<>();

    // Per-tick state
    private final Set<String> prevSmallScaleBones = new HashSet<>();
    /**
     * This frame's animation matrix per animated bone; entries are the pooled matrices themselves,
     * so they are overwritten by the next frame.
     */
    private final Map<String, Matrix4f> boneTransforms = new HashMap<>();
    /**
     * One reusable matrix per animated bone, reset to identity each frame.
     */
    private final Map<String, Matrix4f> boneAnimPool = new HashMap<>();
    private final Set<String> smallScaleBones = new HashSet<>();
    /**
     * interpolateVec writes into these and returns them, so each sampled value must be used before
     * the next bone overwrites it.
     */
    private final Vector3f posScratch = new Vector3f();
    private final Vector3f rotScratch = new Vector3f();
    private final Vector3f sclScratch = new Vector3f();

    // Left-right single-pass composed animation. Within one animation frame,
    // the left and right chain products of each bone are cached so that every
    // piece under the same bone composes a single matrix.
    private final Map<String, Matrix4f> llCache = new HashMap<>();
    private final Map<String, Matrix4f> rrCache = new HashMap<>();

    // Animation parameters
    private final float animationLength;
    /**
     * Lower-cased; "loop" wraps, "hold" freezes on the last pose, and any other value, including
     * the "once" default, cancels at the end.
     */
    private final String loopMode;

    /**
     * Rotation about Y by the snapped yaw and its conjugate, which is its inverse because rotateY
     * yields a unit quaternion.
     */
    private Quaternionf qYaw, qYawInv;

    private PlatformTask task;
    /**
     * Volatile because it is written by start and cancel and read by scheduled ticks and the
     * deferred init.
     */
    private volatile boolean running;
    /**
     * Sampled animation time in seconds after loop or hold handling.
     */
    private float currentTime;
    /**
     * Zero means timing has not been stamped yet; sampleAndApply stamps it on its first call if
     * init has not.
     */
    private long startNanos;
    private long lastFrameNanos;
    /**
     * Incremented on every sampled frame, forced ones included; viewer cadence is counted in these
     * frames.
     */
    private long animationFrameIndex;

    public PacketTextDisplayAnimator(UUID metricsId,
                                     String modelId,
                                     BlockbenchModel blockbenchModel,
                                     BlockbenchModel.Animation animation,
                                     Location anchor,
                                     float yaw,
                                     Vector3f rootOrigin,
                                     List<Piece> pieces,
                                     Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                     PacketTextDisplayController controller) {
        // With the default interval of 2, autoInterpolationTicks gives min(2, 4) = 2 interpolation
        // ticks.
        this(metricsId, modelId, blockbenchModel, animation, anchor, yaw, rootOrigin, pieces, handlesByViewer, controller,
                DEFAULT_TICK_INTERVAL);
    }

    public PacketTextDisplayAnimator(UUID metricsId,
                                     String modelId,
                                     BlockbenchModel blockbenchModel,
                                     BlockbenchModel.Animation animation,
                                     Location anchor,
                                     float yaw,
                                     Vector3f rootOrigin,
                                     List<Piece> pieces,
                                     Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                     PacketTextDisplayController controller,
                                     int tickInterval) {
        // Interpolation defaults to the clamped interval capped at 4, e.g. 10 gives 4 and 3 gives
        // 3.
        this(metricsId, modelId, blockbenchModel, animation, anchor, yaw, rootOrigin, pieces, handlesByViewer, controller,
                tickInterval, autoInterpolationTicks(tickInterval));
    }

    public PacketTextDisplayAnimator(UUID metricsId,
                                     String modelId,
                                     BlockbenchModel blockbenchModel,
                                     BlockbenchModel.Animation animation,
                                     Location anchor,
                                     float yaw,
                                     Vector3f rootOrigin,
                                     List<Piece> pieces,
                                     Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                     PacketTextDisplayController controller,
                                     int tickInterval,
                                     int interpolationTicks) {
        // Runs stop once they have no viewers.
        this(metricsId, modelId, blockbenchModel, animation, anchor, yaw, rootOrigin, pieces, handlesByViewer, controller,
                tickInterval, interpolationTicks, false);
    }

    public PacketTextDisplayAnimator(UUID metricsId,
                                     String modelId,
                                     BlockbenchModel blockbenchModel,
                                     BlockbenchModel.Animation animation,
                                     Location anchor,
                                     float yaw,
                                     Vector3f rootOrigin,
                                     List<Piece> pieces,
                                     Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                     PacketTextDisplayController controller,
                                     int tickInterval,
                                     int interpolationTicks,
                                     boolean keepAliveWithoutViewers) {
        // Dirty probe metrics stay off.
        this(metricsId, modelId, blockbenchModel, animation, anchor, yaw, rootOrigin, pieces, handlesByViewer, controller,
                tickInterval, interpolationTicks, keepAliveWithoutViewers, false);
    }

    public PacketTextDisplayAnimator(UUID metricsId,
                                     String modelId,
                                     BlockbenchModel blockbenchModel,
                                     BlockbenchModel.Animation animation,
                                     Location anchor,
                                     float yaw,
                                     Vector3f rootOrigin,
                                     List<Piece> pieces,
                                     Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                     PacketTextDisplayController controller,
                                     int tickInterval,
                                     int interpolationTicks,
                                     boolean keepAliveWithoutViewers,
                                     boolean dirtyProbeEnabled) {
        // animation is read right away, so it must not be null; rootOrigin and pieces are copied,
        // so they must not be null either.
        this.metricsId = metricsId;
        this.modelId = modelId;
        this.blockbenchModel = blockbenchModel;
        this.animation = animation;
        this.anchor = anchor == null ? null : anchor.clone();
        this.yaw = yaw;
        this.rootOrigin = new Vector3f(rootOrigin);
        this.pieces = List.copyOf(pieces);
        this.handlesByViewer = handlesByViewer;
        this.controller = controller;
        // Out-of-range values are clamped rather than rejected, e.g. 0 becomes 1 and 50 becomes
        // 20.
        this.tickInterval = clampTickInterval(tickInterval);
        this.interpolationTicks = clampInterpolationTicks(interpolationTicks);
        this.keepAliveWithoutViewers = keepAliveWithoutViewers;
        this.dirtyProbeEnabled = dirtyProbeEnabled;
        // A missing length falls back to one second.
        this.animationLength = animation.getLength() != null ? animation.getLength().floatValue() : 1.0f;
        String loop = animation.getLoop();
        // A loop value of "LOOP" becomes "loop"; a null value becomes "once".
        this.loopMode = loop == null ? "once" : loop.toLowerCase();
        // Must run last, because it reads pieces, the model, the yaw and the animation set above.
        initialize();
    }

    /**
     * Bounds an interval to 1..20, e.g. -3 becomes 1 and 40 becomes 20.
     */
    public static int clampTickInterval(int tickInterval) {
        return Math.max(MIN_TICK_INTERVAL, Math.min(MAX_TICK_INTERVAL, tickInterval));
    }

    /**
     * A tick interval of 0 clamps to 1 and gives 1; an interval of 8 gives 4.
     */
    public static int autoInterpolationTicks(int tickInterval) {
        return Math.min(clampTickInterval(tickInterval), AUTO_INTERPOLATION_CAP_TICKS);
    }

    /**
     * Unlike the tick interval, 0 is allowed here and means the client snaps with no
     * interpolation.
     */
    public static int clampInterpolationTicks(int interpolationTicks) {
        return Math.max(0, Math.min(MAX_TICK_INTERVAL, interpolationTicks));
    }

    // Initialization

    private void initialize() {
        // Build bone → piece mapping
        for (int i = 0; i < pieces.size(); i++) {
            String boneName = pieces.get(i).boneName();
            // Several pieces may share a bone, so each bone collects every index that uses it.
            bonePieceIndexes.computeIfAbsent(boneName, k -> new ArrayList<>()).add(i);
        }

        // Build outliner hierarchy (pivots, parents and rest rotations)
        if (blockbenchModel != null) {
            // Every top-level outliner group starts a recursion with no parent; without a model
            // there are no pivots or parents, so each chain holds just its own bone.
            for (BlockbenchModel.Group group : blockbenchModel.getOutliner().values()) {
                buildBoneInfo(group, null);
            }
        }

        // Precompute cardinal yaw quaternions
        float safeYaw = snapCardinal(yaw);
        // Example: a yaw of 100 snaps to -90, giving a rotation of -π/2 about Y.
        qYaw = new Quaternionf().rotateY((float) Math.toRadians(safeYaw));
        qYawInv = new Quaternionf(qYaw).conjugate();

        // Build ancestor chains (root-to-leaf order)
        for (String bone : bonePieceIndexes.keySet()) {
            // Walks parent links upward, e.g. hand → arm → body gives [hand, arm, body], which is
            // reversed to [body, arm, hand].
            List<String> chain = new ArrayList<>();
            String current = bone;
            while (current != null) {
                chain.add(current);
                current = boneParents.get(current);
            }
            Collections.reverse(chain);
            boneChains.put(bone, chain);
        }

        // Parse animation keyframes
        if (animation.getAnimators() == null) return;

        // The animator name is used as the bone name and must match piece bone names and outliner
        // group names to have any effect.
        for (BlockbenchModel.Animator anim : animation.getAnimators().values()) {
            String boneName = anim.getName();
            if (boneName == null || anim.getChannels() == null) continue;

            TreeMap<Float, AnimKF> pos = new TreeMap<>();
            TreeMap<Float, AnimKF> rot = new TreeMap<>();
            TreeMap<Float, AnimKF> scl = new TreeMap<>();

            for (Map.Entry<String, Map<Float, BlockbenchModel.Keyframe>> ch : anim.getChannels().entrySet()) {
                // Channel names are matched case-insensitively; any other channel is skipped.
                TreeMap<Float, AnimKF> target = switch (ch.getKey().toLowerCase()) {
                    case "position" -> pos;
                    case "rotation" -> rot;
                    case "scale" -> scl;
                    default -> null;
                };
                if (target == null || ch.getValue() == null) continue;

                for (Map.Entry<Float, BlockbenchModel.Keyframe> kfe : ch.getValue().entrySet()) {
                    BlockbenchModel.Keyframe kf = kfe.getValue();
                    // Keyframes without data points are skipped, and only the first data point of
                    // each keyframe is read.
                    if (kf.getData_points() == null || kf.getData_points().isEmpty()) continue;
                    Map<String, Object> dp = kf.getData_points().get(0);
                    // Components are read as strings; missing, empty or unparsable ones become 0.
                    Vector3f val = new Vector3f(
                            parseFloat((String) dp.get("x")),
                            parseFloat((String) dp.get("y")),
                            parseFloat((String) dp.get("z")));
                    // The channel map key is the keyframe time in seconds and becomes the TreeMap
                    // key.
                    target.put(kfe.getKey(), new AnimKF(val, kf.getInterpolation()));
                }
            }

            // Bones whose channels all came out empty are left out, which keeps hasAnimationData
            // false when nothing usable was parsed.
            if (!pos.isEmpty() || !rot.isEmpty() || !scl.isEmpty()) {
                boneAnimations.put(boneName, new BoneAnimData(pos, rot, scl));
            }
        }

        // Logs one summary line per animator built.
        Bukkit.getLogger().info("PACKETTD ANIM: parsed animation '" + animation.getName()
                + "' length=" + animationLength + "s, bones=" + boneAnimations.size()
                + ", loop=" + loopMode
                + ", animtick=" + tickInterval
                + ", interpolationDurationTicks=" + interpolationTicks
                + ", model=" + modelId);
    }

    /**
     * Depth-first walk of one outliner group and its descendants, filling pivots, parent links and
     * rest rotations.
     */
    private void buildBoneInfo(BlockbenchModel.Group group, String parentName) {
        String boneName = group.getName();

        Float[] o = group.getOrigin();
        if (o != null && o.length >= 3) {
            // Origins are in sixteenths of a block, e.g. (8, 24, 0) becomes (0.5, 1.5, 0).
            bonePivots.put(boneName, new Vector3f(o[0] / 16 , o[1] / 16, o[2] / 16));
        }
        // Root groups get no parent entry.
        if (parentName != null) boneParents.put(boneName, parentName);

        // Rest rotation, stored only when it is non-zero.
        Float[] rbRot = group.getRotation();
        if (rbRot != null && rbRot.length >= 3 && (rbRot[0] != 0 || rbRot[1] != 0 || rbRot[2] != 0)) {
            float rx = (float) Math.toRadians(rbRot[0]);
            float ry = (float) Math.toRadians(rbRot[1]);
            float rz = (float) Math.toRadians(rbRot[2]);
            // Example: a rest rotation of (0, 90, 0) degrees is stored as (0, π/2, 0) radians.
            boneRestEulers.put(boneName, new Vector3f(rx, ry, rz));
            // restComposed = Rz(rz)·Ry(ry)·Rx(rx)
            Quaternionf restComposed = new Quaternionf().rotationZYX(rz, ry, rx);
            boneRestQuats.put(boneName, restComposed);
        }

        // Children record this bone as their parent.
        for (BlockbenchModel.Group child : group.getChildGroup().values()) {
            buildBoneInfo(child, boneName);
        }
    }

    // Public API

    public boolean hasAnimationData() {
        // True when at least one animator gave a non-empty track.
        return !boneAnimations.isEmpty();
    }

    /**
     * Already clamped to 1..20.
     */
    public int tickInterval() {
        return tickInterval;
    }

    /**
     * Sets a viewer's cadence; a null id is ignored.
     */
    public void setViewerTickInterval(UUID viewerId, int tickInterval) {
        if (viewerId == null) {
            return;
        }
        int clamped = clampTickInterval(tickInterval);
        Integer previous = viewerTickIntervals.put(viewerId, clamped);
        // A first or changed interval drops the last-send stamp, so the viewer is due on the next
        // frame instead of waiting out the old cadence.
        if (previous == null || previous != clamped) {
            viewerLastUpdateFrame.remove(viewerId);
        }
    }

    /**
     * Drops cadence and probe state for a viewer; the handle itself lives in the caller's map and
     * is not touched here.
     */
    public void removeViewer(UUID viewerId) {
        if (viewerId == null) {
            return;
        }
        viewerTickIntervals.remove(viewerId);
        viewerLastUpdateFrame.remove(viewerId);
        dirtyProbeLastBoneTransformsByViewer.remove(viewerId);
    }

    /**
     * Resets timing and probe history, then stamps the clock, reports the start and schedules
     * tick() to run every tickInterval ticks with no initial delay.
     */
    public void start() {
        this.running = true;
        this.currentTime = 0f;
        this.startNanos = 0L;
        this.lastFrameNanos = 0L;
        this.dirtyProbeLastBoneTransformsByViewer.clear();
        Runnable init = () -> {
            // cancel() may run before a deferred init does; this check keeps a cancelled run from
            // scheduling its task.
            if (!running) return;
            startNanos = System.nanoTime();
            lastFrameNanos = startNanos;
            ExpMetrics.recordPacketTextDisplayAnimationStarted(
                    metricsId, animation.getName(), boneAnimations.size(), directAnimatedPieceCount(), tickInterval, interpolationTicks);
            if (dirtyProbeEnabled) {
                ExpMetrics.enablePacketTextDisplayDirtyProbe(metricsId);
            }
            // With an anchor, the location-bound scheduling call is used; without one, the global
            // one.
            task = anchor == null
                    ? ModelAPI.getScheduler().scheduleRepeating(ModelAPI.PLUGIN, this::tick, 0L, tickInterval)
                    : ModelAPI.getScheduler().scheduleRepeating(ModelAPI.PLUGIN, anchor, this::tick, 0L, tickInterval);
        };
        // On Folia, register the repeating task from the anchor's region thread.
        if (ServerInfo.IS_FOLIA && anchor != null) {
            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, anchor, init);
        } else {
            // Otherwise the setup runs at once on the calling thread.
            init.run();
        }
    }

    /**
     * Clears running first, so a pending init or an already queued tick returns early; safe to
     * call again after the task is gone.
     */
    public void cancel() {
        this.running = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Sends the current pose to every viewer immediately, ignoring cadence. It returns false when
     * not running, when there are no viewers, or when the sample finds a non-looping animation
     * past its end, which also cancels the run.
     */
    public boolean applyCurrentPoseNow() {
        if (!running || handlesByViewer.isEmpty()) {
            return false;
        }
        return sampleAndApply(false, true);
    }

    /**
     * Scheduled entry point; with no viewers and no keep-alive it cancels itself instead of
     * computing a frame.
     */
    private void tick() {
        if (!running) return;
        if (handlesByViewer.isEmpty() && !keepAliveWithoutViewers) {
            cancel();
            return;
        }
        sampleAndApply(true, false);
    }

    /**
     * Time comes from System.nanoTime, not from tick counts, so server lag changes how many frames
     * are sent but not how fast the animation plays.
     */
    private boolean sampleAndApply(boolean respectAnimTick, boolean forceImmediate) {
        long frameIndex = ++animationFrameIndex;
        long now = System.nanoTime();
        // Covers a frame that runs before the deferred init has stamped the start time.
        if (startNanos == 0L) {
            startNanos = now;
            lastFrameNanos = now;
        }
        double elapsedSec = Math.max(0.0D, (now - startNanos) / 1_000_000_000.0D);
        // Gap since the previous frame in server ticks of 50 ms, e.g. 100 ms gives 2.0; zero on
        // the first frame.
        double frameTicks = lastFrameNanos == 0L ? 0.0D : (now - lastFrameNanos) / (50_000_000.0D);
        lastFrameNanos = now;

        currentTime = (float) elapsedSec;

        // Only time strictly past the end is adjusted. Example for length 2: at 2.5 s "loop" gives
        // 0.5, "hold" gives 2.0, and any other mode cancels.
        if (currentTime > animationLength) {
            switch (loopMode) {
                case "loop" -> currentTime %= animationLength;
                case "hold" -> currentTime = animationLength;
                default -> { cancel(); return false; }
            }
        }

        // Uses the unwrapped elapsed time at 20 ticks per second, so this keeps growing across
        // loops.
        double animTicks = elapsedSec * 20.0D;
        // Fraction 0..1 through the current cycle, 0 for a non-positive length.
        double progress = animationLength <= 0.0f ? 0.0D : currentTime / animationLength;
        // Time still advances without viewers, but nothing is computed or sent; scheduled ticks
        // only record a metric.
        if (handlesByViewer.isEmpty()) {
            if (respectAnimTick) {
                ExpMetrics.recordPacketTextDisplayNoViewerAnimationTick(metricsId, currentTime, progress, animTicks, frameTicks);
            }
            return false;
        }

        applyFrame(currentTime, animTicks, frameTicks, progress, frameIndex, forceImmediate);
        return true;
    }

    /**
     * Builds bone matrices, filters viewers by cadence, composes and sends piece transforms, then
     * updates small-scale history and metrics.
     */
    private void applyFrame(float time, double animTicks, double frameTicks, double progress,
                            long animationFrameIndex, boolean forceImmediate) {
        long start = System.nanoTime();
        // The caches depend on this frame's bone matrices, so a stale entry would compose last
        // frame's pose.
        boneTransforms.clear();
        smallScaleBones.clear();
        llCache.clear();
        rrCache.clear();

        // 1. Compute per-bone animation transforms.

        int boneUpdates = 0, pieceUpdates = 0;
        int directUpdates = 0, transformsSent = 0, packets = 0;

        // Bones with tracks but no pieces still get matrices, because descendant pieces pick them
        // up through their chains.
        for (Map.Entry<String, BoneAnimData> entry : boneAnimations.entrySet()) {
            String boneName = entry.getKey();
            BoneAnimData data = entry.getValue();

            // Each call may return its scratch vector or null; null means that channel has no
            // keyframes.
            Vector3f pos = interpolateVec(data.positions, time, posScratch);
            Vector3f rot = interpolateVec(data.rotations, time, rotScratch);
            Vector3f scl = interpolateVec(data.scales, time, sclScratch);

            // Rest data is present only for bones with a non-zero rest rotation.
            Vector3f rest = boneRestEulers.get(boneName);
            Quaternionf restQuat = boneRestQuats.get(boneName);

            // Reused pooled animation matrix (avoids per-bone allocation).
            Matrix4f matrix = boneAnimPool.computeIfAbsent(boneName, k -> new Matrix4f()).identity();

            // Position (Blockbench units → blocks, X mirrored).
            if (pos != null) matrix.translate(-pos.x / 16, pos.y / 16, pos.z / 16);

            // Rotation: the keyframe Euler (X and Y negated) is added to the rest
            // Euler; bones without a rest rotation use the keyframe alone.
            if (rest != null) {
                // Example: rest (0, π/2, 0) and keyframe rotation (10, 0, 0) degrees give kx =
                // -0.1745, so the summed Euler is (-0.1745, π/2, 0).
                float rx = rest.x, ry = rest.y, rz = rest.z;
                if (rot != null) {
                    float kx = -(float) Math.toRadians(rot.x);
                    float ky = -(float) Math.toRadians(rot.y);
                    float kz =  (float) Math.toRadians(rot.z);
                    rx += kx; ry += ky; rz += kz;
                }
                // The summed angles are composed Z·Y·X, the same order used for the rest
                // quaternion.
                matrix.rotate(new Quaternionf().rotationZYX(rz, ry, rx));
            } else if (rot != null) {
                // Without a rest rotation, the keyframe Euler is converted directly, using the
                // same sign convention.
                matrix.rotate(eulerToQuat(rot));
            }

            // Scale
            if (scl != null) {
                // Any axis under 0.01 marks the bone as small, which turns off interpolation for
                // it. Axes under 1e-4 in magnitude are replaced by 1e-4, so no axis is exactly
                // zero; e.g. (0, 1, 1) becomes (0.0001, 1, 1).
                boolean small = Math.abs(scl.x) < 0.01f || Math.abs(scl.y) < 0.01f || Math.abs(scl.z) < 0.01f;
                if (small) {
                    smallScaleBones.add(boneName);
                    matrix.scale(
                            Math.abs(scl.x) < 1e-4f ? 1e-4f : scl.x,
                            Math.abs(scl.y) < 1e-4f ? 1e-4f : scl.y,
                            Math.abs(scl.z) < 1e-4f ? 1e-4f : scl.z);
                } else {
                    matrix.scale(scl.x, scl.y, scl.z);
                }
            }

            // Remove the rest rotation (only when one exists).
            if (restQuat != null) {
                // The composition later multiplies in the rest rotation right after this matrix,
                // and this inverse cancels it. The bone's net rotation is then the summed Euler
                // rather than the rest rotation followed by the keyframe rotation.
                matrix.rotate(new Quaternionf(restQuat).conjugate());
            }

            // Stores the pooled object itself, not a copy.
            boneTransforms.put(boneName, matrix);
        }

        // 2. Determine which viewers receive updates this frame.
        Map<UUID, PacketTextDisplayHandle> targets = new LinkedHashMap<>(handlesByViewer);
        if (!forceImmediate) {
            // shouldUpdateViewer also stamps every due viewer with this frame index.
            targets.entrySet().removeIf(entry -> !shouldUpdateViewer(entry.getKey(), animationFrameIndex));
            // When every viewer is skipped, nothing is sent and no frame metric is recorded, and
            // small-scale history stays at the last frame that was sent.
            if (targets.isEmpty()) {
                return;
            }
        } else {
            // A forced frame counts as a send for each viewer, which restarts their cadence from
            // here.
            targets.keySet().forEach(viewer -> viewerLastUpdateFrame.put(viewer, animationFrameIndex));
        }

        // 3. Compose per-bone matrix once, then apply to all pieces owned by
        //    that bone for all active viewers.
        Map<UUID, List<PacketTextDisplayTransform>> transformsPerViewer = new LinkedHashMap<>();
        // Probe accumulator for this frame only, sized by how many viewers are due.
        DirtyProbeFrame dirtyProbe = dirtyProbeEnabled ? new DirtyProbeFrame(targets.size()) : null;
        for (Map.Entry<String, List<Integer>> entry : bonePieceIndexes.entrySet()) {
            String boneName = entry.getKey();
            // Composed once per bone, and the same result is used for every piece and viewer.
            Matrix4f animated = computeComposedAnimation(boneName, boneTransforms);
            // Null means no bone in the chain is animated. The bone's pieces then get no transform
            // this frame, and its probe history is not updated. A composition within 1e-4 of
            // identity comes back as the identity, which sends the pieces back to rest.
            if (animated == null) continue;
            boneUpdates++;

            boolean currentSmall = smallScaleBones.contains(boneName);
            boolean wasSmall = prevSmallScaleBones.contains(boneName);
            // An instant snap applies while the bone is small now or was small in the last sent
            // frame, e.g. scale going 1 → 0.005 → 1 is sent without interpolation both ways.
            int duration = (currentSmall || wasSmall) ? 0 : interpolationTicks;
            Map<UUID, Integer> viewerPieceCounts = dirtyProbe == null ? null : new LinkedHashMap<>();

            for (int pieceIndex : entry.getValue()) {
                // Each piece gets its own copy: fin = animated · base, so base geometry is
                // transformed by the bone's motion.
                Matrix4f fin = new Matrix4f(animated);
                fin.mul(pieces.get(pieceIndex).baseTransform());
                pieceUpdates++;
                directUpdates++;
                for (Map.Entry<UUID, PacketTextDisplayHandle> viewerEntry : targets.entrySet()) {
                    PacketTextDisplayHandle handle = viewerEntry.getValue();
                    // A handle holding fewer entities than this index gets no transform for the
                    // piece.
                    if (pieceIndex >= handle.entityIds().size()) {
                        continue;
                    }
                    // The entity at the same index in the viewer's handle receives this piece's
                    // matrix.
                    transformsPerViewer.computeIfAbsent(viewerEntry.getKey(), ignored -> new ArrayList<>())
                            .add(new PacketTextDisplayTransform(handle.entityIds().get(pieceIndex), fin, duration, 0));
                    if (viewerPieceCounts != null) {
                        viewerPieceCounts.merge(viewerEntry.getKey(), 1, Integer::sum);
                    }
                }
            }

            // Bones that reached no viewer are not probed and keep their earlier history.
            if (dirtyProbe != null && !viewerPieceCounts.isEmpty()) {
                dirtyProbe.recordBone(boneName, entry.getValue().size(), animated, viewerPieceCounts);
            }
        }
        for (Map.Entry<UUID, List<PacketTextDisplayTransform>> entry : transformsPerViewer.entrySet()) {
            // One controller call per viewer with that viewer's whole batch; the result totals
            // feed the frame metrics.
            PacketTextDisplayUpdateResult result = controller.updateTransforms(entry.getKey(), entry.getValue());
            packets += result.metadataPackets();
            transformsSent += result.updatedPieces();
            // The cadence send metric counts only scheduled frames that produced at least one
            // packet.
            if (!forceImmediate && result.metadataPackets() > 0) {
                ExpMetrics.recordPacketTextDisplayDistanceCadenceViewerSend(metricsId, entry.getKey());
            }
        }

        // Replaces the history, so the next sent frame compares against this one only.
        prevSmallScaleBones.clear();
        prevSmallScaleBones.addAll(smallScaleBones);
        if (dirtyProbe != null) {
            dirtyProbe.record(metricsId, modelId);
        }

        // Measures only compose-and-send time, not the sampling in sampleAndApply.
        long durationNs = System.nanoTime() - start;
        ExpMetrics.recordPacketTextDisplayAnimationFrame(
                metricsId, animation.getName(), boneAnimations.size(), boneUpdates, pieceUpdates, transformsSent, directUpdates, packets, durationNs, time, progress, animTicks, frameTicks, 1.0D);
    }

    /**
     * Effective cadence in frames is the viewer interval divided by the base interval, rounded, at
     * least 1. With base 2, a viewer at 10 is updated every 5 frames, a viewer at 3 every
     * round(1.5) = 2 frames, and a viewer at 1 every frame.
     */
    private boolean shouldUpdateViewer(UUID viewerId, long animationFrameIndex) {
        int viewerTickInterval = viewerTickIntervals.getOrDefault(viewerId, tickInterval);
        // A viewer with a longer interval skips whole frames relative to the base tick interval.
        long effectiveInterval = Math.max(1L, Math.round((double) viewerTickInterval / (double) tickInterval));
        Long last = viewerLastUpdateFrame.get(viewerId);
        // A viewer that has never been sent to, or whose stamp was dropped, is always due.
        if (last != null && animationFrameIndex - last < effectiveInterval) {
            ExpMetrics.recordPacketTextDisplayDistanceCadenceViewerSendSkipped(metricsId, viewerId);
            return false;
        }
        viewerLastUpdateFrame.put(viewerId, animationFrameIndex);
        return true;
    }

    // Composed animation transform.
    //
    //   leftProduct(B)  = leftProduct(parent(B)) · T(P) · animMatrix_B · T(−P)
    //                         · T(P) · R(restQuat_B) · T(−P)
    //   rightProduct(B) = T(P) · R(restQuat_B)⁻¹ · T(−P) · rightProduct(parent(B))
    //
    // Splitting left and right makes every piece under the same animated bone share
    // the same two products while still composing ancestor branch-bone motion.
    private static final Vector3f ZERO_PIVOT = new Vector3f();

    /**
     * Returns null when no bone in the chain is animated, the identity when the composed motion is
     * within 1e-4 of it, and otherwise the chain product wrapped in the yaw rotation about the
     * root origin. The debug toggle switches to the cached left/right form, which gives the same
     * product.
     */
    private Matrix4f computeComposedAnimation(String boneName,
                                              Map<String, Matrix4f> boneTransforms) {
        if (DebugToggle.isDebugging(DebugToggle.SINGLE_PASS_COMPOSE)) {
            return computeComposedAnimationSinglePass(boneName, boneTransforms);
        }
        List<String> chain = boneChains.get(boneName);
        if (chain == null) return null;

        // Fast path: nothing animated in the chain → identity in animated space.
        boolean anyAnim = false;
        // The chain includes the bone itself, so a bone animated directly always passes.
        for (String ancestor : chain) {
            if (boneTransforms.containsKey(ancestor)) { anyAnim = true; break; }
        }
        if (!anyAnim) return null;

        // Iterate the chain from leaf to root so that the root transform ends up
        // on the outer left.
        Matrix4f composed = new Matrix4f();
        // Each step wraps the current product on the left, so for [body, arm] arm's factors go in
        // first and body's end up outermost.
        for (int i = chain.size() - 1; i >= 0; i--) {
            String bone = chain.get(i);
            Vector3f pv = bonePivots.getOrDefault(bone, ZERO_PIVOT);
            Quaternionf restQuat = boneRestQuats.get(bone);
            Matrix4f anim = boneTransforms.get(bone);

            // Conjugates the inner product by the rest rotation about the bone's pivot, so child
            // motion is expressed in this bone's rest frame.
            if (restQuat != null) {
                // T(P) · R(restQuat) · T(−P) · composed · T(P) · R(restQuat)⁻¹ · T(−P)
                Quaternionf restInv = new Quaternionf(restQuat).conjugate();
                composed = new Matrix4f()
                        .translate(pv)
                        .rotate(restQuat)
                        .translate(-pv.x, -pv.y, -pv.z)
                        .mul(composed)
                        .translate(pv)
                        .rotate(restInv)
                        .translate(-pv.x, -pv.y, -pv.z);
            }

            // Applies the bone's own animation about its pivot, on the left of everything below
            // it.
            if (anim != null) {
                // T(P) · animMatrix · T(−P) · composed
                composed = new Matrix4f()
                        .translate(pv)
                        .mul(anim)
                        .translate(-pv.x, -pv.y, -pv.z)
                        .mul(composed);
            }
        }

        // Wrapping the identity in the yaw rotation would give the identity anyway, so the wrap is
        // skipped.
        if (isNearIdentity(composed)) return composed.identity();

        // Wrap with root/yaw.
        Vector3f o = rootOrigin;
        // Conjugates by the snapped yaw about rootOrigin:
        // T(o)·R(yaw)·T(−o)·composed·T(o)·R(yaw)⁻¹·T(−o); with yaw 0 this leaves composed
        // unchanged.
        return new Matrix4f()
                .translate(o).rotate(qYaw).translate(-o.x, -o.y, -o.z)
                .mul(composed)
                .translate(o).rotate(qYawInv).translate(-o.x, -o.y, -o.z);
    }

    /**
     * Composed transform for {@code bone} built as
     * {@code leftProduct(bone) · rightProduct(bone)} from the per-frame caches,
     * so the products can be shared across every piece under {@code bone}.
     */
    private Matrix4f computeComposedAnimationSinglePass(String boneName,
                                                        Map<String, Matrix4f> boneTransforms) {
        // Same null and near-identity rules as the chain-walking form.
        List<String> chain = boneChains.get(boneName);
        if (chain == null) return null;
        boolean anyAnim = false;
        for (String ancestor : chain) {
            if (boneTransforms.containsKey(ancestor)) { anyAnim = true; break; }
        }
        if (!anyAnim) return null;

        // For [body, arm] the left product is animF_body·R_body·animF_arm·R_arm and the right
        // product is R_arm⁻¹·R_body⁻¹. Their product is animF_body·R_body·animF_arm·R_body⁻¹, the
        // same result the chain-walking form builds.
        Matrix4f composed = new Matrix4f(computeChainLeft(boneName, boneTransforms))
                .mul(computeChainRight(boneName, boneTransforms));

        if (isNearIdentity(composed)) return composed.identity();

        Vector3f o = rootOrigin;
        return new Matrix4f()
                .translate(o).rotate(qYaw).translate(-o.x, -o.y, -o.z)
                .mul(composed)
                .translate(o).rotate(qYawInv).translate(-o.x, -o.y, -o.z);
    }

    /**
     * Left-side product accumulated from root → {@code bone}.
     * Cached in {@link #llCache} during a single frame.
     */
    private Matrix4f computeChainLeft(String boneName, Map<String, Matrix4f> boneTransforms) {
        // Cached per frame, so a parent shared by many bones is built only once; applyFrame clears
        // the cache before composing.
        Matrix4f cached = llCache.get(boneName);
        if (cached != null) return cached;

        String parent = boneParents.get(boneName);
        // The parent's cached matrix is copied because mul changes its receiver, which would
        // corrupt the cache.
        Matrix4f parentLeft = parent != null
                ? new Matrix4f(computeChainLeft(parent, boneTransforms))
                : new Matrix4f();
        // Appends this bone's animation and rest factors to the right of the parent's product.
        Matrix4f result = parentLeft.mul(buildLeftFactor(boneName, boneTransforms));
        llCache.put(boneName, result);
        return result;
    }

    /**
     * Right-side product accumulated from {@code bone} → root.
     * Cached in {@link #rrCache} during a single frame.
     */
    private Matrix4f computeChainRight(String boneName, Map<String, Matrix4f> boneTransforms) {
        Matrix4f cached = rrCache.get(boneName);
        if (cached != null) return cached;

        String parent = boneParents.get(boneName);
        // buildRightFactor returns a fresh matrix, so multiplying into it leaves the parent's
        // cached entry intact.
        Matrix4f right = buildRightFactor(boneName);
        // This bone's inverse rest factor goes on the left of the parent's, giving
        // R_bone⁻¹·…·R_root⁻¹.
        Matrix4f result = parent != null
                ? right.mul(computeChainRight(parent, boneTransforms))
                : right;
        rrCache.put(boneName, result);
        return result;
    }

    /**
     * Left factor for a single bone:
     * {@code T(P) · animMatrix · T(−P) · T(P) · R(restQuat) · T(−P)}.
     * Each part is identity when the bone has no animation or no rest rotation.
     */
    private Matrix4f buildLeftFactor(String boneName, Map<String, Matrix4f> boneTransforms) {
        // Missing pivots fall back to ZERO_PIVOT, so both factors then rotate about the model
        // origin.
        Vector3f pv = bonePivots.getOrDefault(boneName, ZERO_PIVOT);
        Quaternionf restQuat = boneRestQuats.get(boneName);
        Matrix4f anim = boneTransforms.get(boneName);

        Matrix4f restFactor = restQuat != null
                ? new Matrix4f().translate(pv).rotate(restQuat).translate(-pv.x, -pv.y, -pv.z)
                : new Matrix4f();

        Matrix4f animFactor = anim != null
                ? new Matrix4f().translate(pv).mul(anim).translate(-pv.x, -pv.y, -pv.z)
                : new Matrix4f();

        // Animation first, then rest, matching the order inside the chain-walking form.
        return animFactor.mul(restFactor);
    }

    /**
     * Right factor for a single bone:
     * {@code T(P) · R(restQuat)⁻¹ · T(−P)}. Returns identity if {@code bone}
     * has no rest rotation.
     */
    private Matrix4f buildRightFactor(String boneName) {
        // Bones without a rest rotation add nothing on the right.
        Quaternionf restQuat = boneRestQuats.get(boneName);
        if (restQuat == null) return new Matrix4f();
        Vector3f pv = bonePivots.getOrDefault(boneName, ZERO_PIVOT);
        Quaternionf restInv = new Quaternionf(restQuat).conjugate();
        return new Matrix4f().translate(pv).rotate(restInv).translate(-pv.x, -pv.y, -pv.z);
    }

    /**
     * Counts pieces whose own bone has tracks; pieces moved only through an animated ancestor are
     * left out.
     */
    private int directAnimatedPieceCount() {
        int count = 0;
        for (String boneName : boneAnimations.keySet()) {
            List<Integer> indexes = bonePieceIndexes.get(boneName);
            if (indexes != null) {
                count += indexes.size();
            }
        }
        return count;
    }

    /**
     * Collects what skipping unchanged bones would save at each tolerance; it only measures and
     * never stops a send.
     */
    private final class DirtyProbeFrame {
        private final int dueViewers;
        private final List<ExpMetrics.PacketTextDisplayDirtyProbeBoneSample> boneSamples = new ArrayList<>();
        private int currentTransformUpdates;
        private int boneSamplesEvaluated;
        private int boneViewerComparisons;
        private int bonesExactUnchanged;
        private int bonesEps1e6Unchanged;
        private int bonesEps1e5Unchanged;
        private int bonesEps1e4Unchanged;
        private int bonesEps1e3Unchanged;
        private int wouldSkipExact;
        private int wouldSkipEps1e6;
        private int wouldSkipEps1e5;
        private int wouldSkipEps1e4;
        private int wouldSkipEps1e3;

        private DirtyProbeFrame(int dueViewers) {
            // Negative counts are stored as zero.
            this.dueViewers = Math.max(0, dueViewers);
        }

        /**
         * Compares a bone's composed matrix, before any base transform, with the one last recorded
         * for each viewer that received pieces this frame. A first sighting only stores the
         * matrix. The tolerance counts nest, so a bone unchanged within 1e-6 is also counted at
         * 1e-5, 1e-4 and 1e-3.
         */
        private void recordBone(String boneName, int pieceCount, Matrix4f matrix, Map<UUID, Integer> viewerPieceCounts) {
            int boneCurrentTransformUpdates = 0;
            int boneViewerRecipients = 0;
            int boneViewerComparisons = 0;
            int boneExactUnchanged = 0;
            int boneEps1e6Unchanged = 0;
            int boneEps1e5Unchanged = 0;
            int boneEps1e4Unchanged = 0;
            int boneEps1e3Unchanged = 0;
            int boneWouldSkipExact = 0;
            int boneWouldSkipEps1e6 = 0;
            int boneWouldSkipEps1e5 = 0;
            int boneWouldSkipEps1e4 = 0;
            int boneWouldSkipEps1e3 = 0;
            double maxPositionDelta = 0.0D;
            double maxRotationDeltaDegrees = 0.0D;
            double maxScaleDelta = 0.0D;
            double maxMatrixMaxAbsDelta = 0.0D;

            for (Map.Entry<UUID, Integer> viewerEntry : viewerPieceCounts.entrySet()) {
                UUID viewer = viewerEntry.getKey();
                // Number of this bone's transforms that went to this viewer in the current frame.
                int transformCount = Math.max(0, viewerEntry.getValue());
                if (transformCount <= 0) {
                    continue;
                }

                boneViewerRecipients++;
                boneCurrentTransformUpdates += transformCount;
                // Histories are created per viewer on first use and cleared by start() and
                // removeViewer().
                Map<String, Matrix4f> lastByBone = dirtyProbeLastBoneTransformsByViewer.computeIfAbsent(viewer, ignored -> new HashMap<>());
                Matrix4f last = lastByBone.get(boneName);
                if (last != null) {
                    boneViewerComparisons++;
                    MatrixDelta delta = matrixDelta(last, matrix);
                    maxPositionDelta = Math.max(maxPositionDelta, delta.positionDelta());
                    maxRotationDeltaDegrees = Math.max(maxRotationDeltaDegrees, delta.rotationDeltaDegrees());
                    maxScaleDelta = Math.max(maxScaleDelta, delta.scaleDelta());
                    maxMatrixMaxAbsDelta = Math.max(maxMatrixMaxAbsDelta, delta.matrixMaxAbsDelta());

                    // Exact means every entry matches under Float.compare, so 0.0 and -0.0 count
                    // as different.
                    if (delta.exact()) {
                        boneExactUnchanged++;
                        // Skip counts are in piece transforms, not bones, e.g. a 3-piece bone
                        // unchanged for 2 viewers adds 6.
                        boneWouldSkipExact += transformCount;
                    }
                    if (delta.matrixMaxAbsDelta() <= DIRTY_EPS_1E6) {
                        boneEps1e6Unchanged++;
                        boneWouldSkipEps1e6 += transformCount;
                    }
                    if (delta.matrixMaxAbsDelta() <= DIRTY_EPS_1E5) {
                        boneEps1e5Unchanged++;
                        boneWouldSkipEps1e5 += transformCount;
                    }
                    if (delta.matrixMaxAbsDelta() <= DIRTY_EPS_1E4) {
                        boneEps1e4Unchanged++;
                        boneWouldSkipEps1e4 += transformCount;
                    }
                    if (delta.matrixMaxAbsDelta() <= DIRTY_EPS_1E3) {
                        boneEps1e3Unchanged++;
                        boneWouldSkipEps1e3 += transformCount;
                    }
                }
                // A copy is stored so the history stays independent of the matrix used for
                // sending.
                lastByBone.put(boneName, new Matrix4f(matrix));
            }

            // Rolls the per-bone numbers into the frame totals that record() reports.
            this.currentTransformUpdates += boneCurrentTransformUpdates;
            this.boneSamplesEvaluated++;
            this.boneViewerComparisons += boneViewerComparisons;
            this.bonesExactUnchanged += boneExactUnchanged;
            this.bonesEps1e6Unchanged += boneEps1e6Unchanged;
            this.bonesEps1e5Unchanged += boneEps1e5Unchanged;
            this.bonesEps1e4Unchanged += boneEps1e4Unchanged;
            this.bonesEps1e3Unchanged += boneEps1e3Unchanged;
            this.wouldSkipExact += boneWouldSkipExact;
            this.wouldSkipEps1e6 += boneWouldSkipEps1e6;
            this.wouldSkipEps1e5 += boneWouldSkipEps1e5;
            this.wouldSkipEps1e4 += boneWouldSkipEps1e4;
            this.wouldSkipEps1e3 += boneWouldSkipEps1e3;
            this.boneSamples.add(new ExpMetrics.PacketTextDisplayDirtyProbeBoneSample(
                    boneName,
                    Math.max(0, pieceCount),
                    boneViewerRecipients,
                    boneViewerComparisons,
                    boneExactUnchanged,
                    boneEps1e6Unchanged,
                    boneEps1e5Unchanged,
                    boneEps1e4Unchanged,
                    boneEps1e3Unchanged,
                    boneCurrentTransformUpdates,
                    boneWouldSkipExact,
                    boneWouldSkipEps1e6,
                    boneWouldSkipEps1e5,
                    boneWouldSkipEps1e4,
                    boneWouldSkipEps1e3,
                    maxPositionDelta,
                    maxRotationDeltaDegrees,
                    maxScaleDelta,
                    maxMatrixMaxAbsDelta
            ));
        }

        /**
         * Called once per frame after all bones are recorded, with the frame totals and the
         * per-bone samples.
         */
        private void record(UUID metricsId, String modelId) {
            ExpMetrics.recordPacketTextDisplayDirtyProbeFrame(
                    metricsId,
                    modelId,
                    dueViewers,
                    boneSamplesEvaluated,
                    boneViewerComparisons,
                    bonesExactUnchanged,
                    bonesEps1e6Unchanged,
                    bonesEps1e5Unchanged,
                    bonesEps1e4Unchanged,
                    bonesEps1e3Unchanged,
                    currentTransformUpdates,
                    wouldSkipExact,
                    wouldSkipEps1e6,
                    wouldSkipEps1e5,
                    wouldSkipEps1e4,
                    wouldSkipEps1e3,
                    boneSamples
            );
        }
    }

    private record MatrixDelta(
            boolean exact,
            double positionDelta,
            double rotationDeltaDegrees,
            double scaleDelta,
            double matrixMaxAbsDelta
    ) {
    }

    /**
     * Bundles the five measures between a bone's previous and current composed matrix.
     */
    private static MatrixDelta matrixDelta(Matrix4f before, Matrix4f after) {
        boolean exact = matrixExact(before, after);
        double positionDelta = positionDelta(before, after);
        double rotationDeltaDegrees = rotationDeltaDegrees(before, after);
        double scaleDelta = scaleDelta(before, after);
        double matrixMaxAbsDelta = matrixMaxAbsDelta(before, after);
        return new MatrixDelta(exact, positionDelta, rotationDeltaDegrees, scaleDelta, matrixMaxAbsDelta);
    }

    /**
     * True only when all 16 entries match under Float.compare.
     */
    private static boolean matrixExact(Matrix4f before, Matrix4f after) {
        return Float.compare(before.m00(), after.m00()) == 0
                && Float.compare(before.m01(), after.m01()) == 0
                && Float.compare(before.m02(), after.m02()) == 0
                && Float.compare(before.m03(), after.m03()) == 0
                && Float.compare(before.m10(), after.m10()) == 0
                && Float.compare(before.m11(), after.m11()) == 0
                && Float.compare(before.m12(), after.m12()) == 0
                && Float.compare(before.m13(), after.m13()) == 0
                && Float.compare(before.m20(), after.m20()) == 0
                && Float.compare(before.m21(), after.m21()) == 0
                && Float.compare(before.m22(), after.m22()) == 0
                && Float.compare(before.m23(), after.m23()) == 0
                && Float.compare(before.m30(), after.m30()) == 0
                && Float.compare(before.m31(), after.m31()) == 0
                && Float.compare(before.m32(), after.m32()) == 0
                && Float.compare(before.m33(), after.m33()) == 0;
    }

    /**
     * Distance between translations in JOML's m30..m32 entries, e.g. (0, 1, 0) to (0, 1, 0.5)
     * gives 0.5.
     */
    private static double positionDelta(Matrix4f before, Matrix4f after) {
        double dx = (double) after.m30() - before.m30();
        double dy = (double) after.m31() - before.m31();
        double dz = (double) after.m32() - before.m32();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Largest per-axis change in basis length, e.g. axis scales (1, 1, 1) to (1, 1.5, 1) give 0.5.
     */
    private static double scaleDelta(Matrix4f before, Matrix4f after) {
        Vector3f beforeScale = matrixScale(before);
        Vector3f afterScale = matrixScale(after);
        return Math.max(
                Math.max(Math.abs((double) afterScale.x - beforeScale.x), Math.abs((double) afterScale.y - beforeScale.y)),
                Math.abs((double) afterScale.z - beforeScale.z)
        );
    }

    /**
     * Each axis scale is the length of one basis column, m00..m02 for X, m10..m12 for Y and
     * m20..m22 for Z.
     */
    private static Vector3f matrixScale(Matrix4f matrix) {
        return new Vector3f(
                (float) vectorLength(matrix.m00(), matrix.m01(), matrix.m02()),
                (float) vectorLength(matrix.m10(), matrix.m11(), matrix.m12()),
                (float) vectorLength(matrix.m20(), matrix.m21(), matrix.m22())
        );
    }

    /**
     * Largest angle between matching basis columns; the columns are normalized first, so pure
     * scaling reports 0.
     */
    private static double rotationDeltaDegrees(Matrix4f before, Matrix4f after) {
        return Math.max(
                Math.max(
                        basisAngleDegrees(before.m00(), before.m01(), before.m02(), after.m00(), after.m01(), after.m02()),
                        basisAngleDegrees(before.m10(), before.m11(), before.m12(), after.m10(), after.m11(), after.m12())
                ),
                basisAngleDegrees(before.m20(), before.m21(), before.m22(), after.m20(), after.m21(), after.m22())
        );
    }

    /**
     * A zero-length basis column returns 0 because no angle is defined. The cosine is clamped to
     * [-1, 1] so rounding just past 1 cannot make acos return NaN; e.g. (1, 0, 0) to (0, 1, 0)
     * gives 90.
     */
    private static double basisAngleDegrees(float bx, float by, float bz, float ax, float ay, float az) {
        double beforeLen = vectorLength(bx, by, bz);
        double afterLen = vectorLength(ax, ay, az);
        if (beforeLen < 1.0e-9D || afterLen < 1.0e-9D) {
            return 0.0D;
        }
        double dot = ((double) bx * ax + (double) by * ay + (double) bz * az) / (beforeLen * afterLen);
        return Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, dot))));
    }

    /**
     * Computed in double to keep float rounding out of small deltas.
     */
    private static double vectorLength(float x, float y, float z) {
        return Math.sqrt((double) x * x + (double) y * y + (double) z * z);
    }

    /**
     * Largest absolute entry difference; the tolerance counts in recordBone compare against this.
     */
    private static double matrixMaxAbsDelta(Matrix4f before, Matrix4f after) {
        double max = 0.0D;
        max = Math.max(max, Math.abs((double) after.m00() - before.m00()));
        max = Math.max(max, Math.abs((double) after.m01() - before.m01()));
        max = Math.max(max, Math.abs((double) after.m02() - before.m02()));
        max = Math.max(max, Math.abs((double) after.m03() - before.m03()));
        max = Math.max(max, Math.abs((double) after.m10() - before.m10()));
        max = Math.max(max, Math.abs((double) after.m11() - before.m11()));
        max = Math.max(max, Math.abs((double) after.m12() - before.m12()));
        max = Math.max(max, Math.abs((double) after.m13() - before.m13()));
        max = Math.max(max, Math.abs((double) after.m20() - before.m20()));
        max = Math.max(max, Math.abs((double) after.m21() - before.m21()));
        max = Math.max(max, Math.abs((double) after.m22() - before.m22()));
        max = Math.max(max, Math.abs((double) after.m23() - before.m23()));
        max = Math.max(max, Math.abs((double) after.m30() - before.m30()));
        max = Math.max(max, Math.abs((double) after.m31() - before.m31()));
        max = Math.max(max, Math.abs((double) after.m32() - before.m32()));
        max = Math.max(max, Math.abs((double) after.m33() - before.m33()));
        return max;
    }

    // Helpers

    private static boolean isNearIdentity(Matrix4f m) {
        // The tolerance is 1e-4 per entry; bones whose composed motion is this small are sent at rest.
        float eps = 1e-4f;
        // Translation entries count too, so a bone displaced by 0.00005 blocks still counts as at
        // rest; the comparisons are strict.
        return Math.abs(m.m00() - 1f) < eps && Math.abs(m.m11() - 1f) < eps
                && Math.abs(m.m22() - 1f) < eps && Math.abs(m.m33() - 1f) < eps
                && Math.abs(m.m01()) < eps && Math.abs(m.m02()) < eps && Math.abs(m.m03()) < eps
                && Math.abs(m.m10()) < eps && Math.abs(m.m12()) < eps && Math.abs(m.m13()) < eps
                && Math.abs(m.m20()) < eps && Math.abs(m.m21()) < eps && Math.abs(m.m23()) < eps
                && Math.abs(m.m30()) < eps && Math.abs(m.m31()) < eps && Math.abs(m.m32()) < eps;
    }

    /**
     * Samples a keyframe track at {@code time} into {@code out}; returns null
     * when the track is missing or empty.
     */
    private static Vector3f interpolateVec(TreeMap<Float, AnimKF> keyframes, float time, Vector3f out) {
        // Returns null for a missing or empty track, which callers take as "channel not animated".
        if (keyframes == null || keyframes.isEmpty()) return null;
        // A time landing exactly on a keyframe key returns that value without interpolation.
        AnimKF exact = keyframes.get(time);
        if (exact != null) return out.set(exact.value);

        // Before the first key the first value holds, and after the last key the last value holds.
        Map.Entry<Float, AnimKF> before = keyframes.floorEntry(time);
        Map.Entry<Float, AnimKF> after = keyframes.ceilingEntry(time);
        if (before == null && after == null) return null;
        if (before == null) return out.set(after.getValue().value);
        if (after == null) return out.set(before.getValue().value);
        if (before.getKey().equals(after.getKey())) return out.set(before.getValue().value);
        // Step keyframes hold their value until the next keyframe.
        if ("step".equalsIgnoreCase(before.getValue().interpolation)) return out.set(before.getValue().value);

        // Linear blend between the two neighbors, e.g. keys 0 → (0, 0, 0) and 1 → (10, 0, 0) at
        // time 0.25 give t = 0.25 and (2.5, 0, 0).
        float t = (time - before.getKey()) / (after.getKey() - before.getKey());
        return out.set(before.getValue().value).lerp(after.getValue().value, t);
    }

    /**
     * Converts a keyframe Euler in degrees to a quaternion, negating X and Y.
     */
    private static Quaternionf eulerToQuat(Vector3f euler) {
        // Degrees are turned into radians and composed Z·Y·X, the same convention applyFrame uses
        // for bones with a rest rotation.
        return new Quaternionf().rotationZYX(
                (float) Math.toRadians(euler.z),
                -(float) Math.toRadians(euler.y),
                -(float) Math.toRadians(euler.x)
        );
    }

    /**
     * Null, empty or unparsable text yields 0 instead of an exception.
     */
    private static float parseFloat(String s) {
        if (s == null || s.isEmpty()) return 0f;
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Snaps the yaw to the nearest cardinal direction.
     */
    private static float snapCardinal(float yaw) {
        // Normalizes to [0, 360) before bucketing, e.g. -30 becomes 330, which falls in the first
        // bucket and gives 0. Upper bounds are inclusive: 45 gives 0, 100 or 135 gives -90, 200
        // gives 180, and 270 gives 90.
        yaw = yaw % 360f;
        if (yaw < 0f) yaw += 360f;
        if (yaw <= 45f || yaw > 315f) return 0f;
        if (yaw <= 135f) return -90f;
        if (yaw <= 225f) return 180f;
        return 90f;
    }
}
