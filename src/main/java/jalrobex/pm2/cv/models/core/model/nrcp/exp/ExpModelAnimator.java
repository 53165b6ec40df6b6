package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.utils.config.DebugToggle;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Animates an {@link ExpModel} by reading .bbmodel animation data and
 * interpolating bone-level keyframes. Drives the configured scheduler at
 * 2-tick intervals and uses display Interpolation API for smooth motion of
 * ordinary bones.
 *
 * <p>Each bone's animation is composed along its parent chain and applied
 * to every TextDisplay entity belonging to that bone, on top of the
 * display's baked base transform.
 */
public final class ExpModelAnimator {

    /** Tick interval for animation updates. */
    private static final long TICK_INTERVAL = 2L;

    /** Seconds per animation tick. */
    private static final float TICK_SECONDS = TICK_INTERVAL / 20.0f;

    /** Interpolation duration in ticks for smooth display transitions. */
    private static final int INTERPOLATION_TICKS = (int) TICK_INTERVAL;

    private final ExpModel model;
    private final BlockbenchModel.Animation animation;

    /** Parsed bone animation data: boneName → {position, rotation, scale} keyframe maps. */
    private final Map<String, BoneAnimData> boneAnimations = new HashMap<>();
    private final float animationLength;
    private final String loopMode;
    private final float speed;

    // ── Runtime state ─────────────────────────────────────────────

    private PlatformTask task;
    /**
     * Written by start/stop/cancel and read by scheduled tasks that may run on another thread.
     */
    private volatile boolean running;
    private float currentTime = 0;

    /**
     * Bones that were in small-scale mode last frame.
     * Used to disable display interpolation when transitioning between
     * small-scale and large-scale, preventing big-scale→small-scale lerps
     * and small-scale→big-scale jumps.
     */
    private final Set<String> prevSmallScaleBones = new HashSet<>();

    // ── Multi-parent chain support ────────────────────────────────
    // Each frame the animator stores per-bone animation matrices here.
    // During apply phase, pieces are dispatched via computeComposedAnimation().
    private final Map<String, Matrix4f> boneTransforms = new HashMap<>();
    /** Reusable pool of animation-bone matrices, keyed by bone name. Avoids per-frame allocation. */
    private final Map<String, Matrix4f> boneAnimPool = new HashMap<>();
    /** Bones whose scale falls below 0.01 in any axis this frame. Must not be interpolated. */
    private final Set<String> smallScaleBones = new HashSet<>();
    // Reusable scratch objects — avoids per-frame allocations in interpolateVec
    // and animation matrix construction.
    private final Vector3f posScratch = new Vector3f();
    private final Vector3f rotScratch = new Vector3f();
    private final Vector3f sclScratch = new Vector3f();
    private final Matrix4f animatedScratch = new Matrix4f();
    /** Per-frame memoized left-factor chain products. Cleared each frame. */
    private final Map<String, Matrix4f> llCache = new HashMap<>();
    /** Per-frame memoized right-factor chain products. Cleared each frame. */
    private final Map<String, Matrix4f> rrCache = new HashMap<>();
    /** Bone name → pivot in block units (bbmodel origin / 16). */
    private final Map<String, Vector3f> bonePivots = new HashMap<>();
    /** Bone name → parent bone name. */
    private final Map<String, String> boneParents = new HashMap<>();
    /** Bone name → list of ancestor bone names from root-most down to this bone. Includes self. */
    private final Map<String, List<String>> boneChains = new HashMap<>();
    /** Bone → rest pose euler angles (XYZ radians). */
    private final Map<String, Vector3f> boneRestEulers = new HashMap<>();
    /** Bone → rest pose quaternion (ZYX). */
    private final Map<String, Quaternionf> boneRestQuats = new HashMap<>();

    /** Yaw-related quaternion composition retained from the model's initially snapped cardinal direction. */
    private Quaternionf qYaw;
    private Quaternionf qYawInv;

    /** One parsed keyframe. */
    private record AnimKF(Vector3f value, String interpolation) {}
    private record BoneAnimData(
            TreeMap<Float, AnimKF> positions,
            TreeMap<Float, AnimKF> rotations,
            TreeMap<Float, AnimKF> scales
    ) {}

    /** The animation runs speed times as fast; loop repeats it whatever its own loop mode. */
    public ExpModelAnimator(ExpModel model, BlockbenchModel.Animation animation, float speed, boolean loop) {
        this.model = model;
        this.animation = animation;
        this.speed = speed;
        // With no length given, the animation runs for 1 s. With no loop mode, it plays once, and
        // the mode is lowercased so the switch in tick matches.
        this.animationLength = animation.getLength() != null ? animation.getLength().floatValue() : 1.0f;
        this.loopMode = loop ? "loop" : animation.getLoop() != null ? animation.getLoop().toLowerCase() : "once";
        initialize();
    }

    // ── Initialization ─────────────────────────────────────────────

    /**
     * Parses animation keyframes from the .bbmodel data.
     * Each animator maps bone names to position/rotation/scale keyframes.
     */
    private void initialize() {
        BlockbenchModel bbModel = model.getBlockbenchModel();
        // Returning here leaves qYaw unset. boneChains also stays empty, so both composers return
        // null before reading it.
        if (bbModel == null) return;

        // ── Build bone pivot and parent maps from outliner ────────
        for (BlockbenchModel.Group group : bbModel.getOutliner().values()) {
            buildBoneInfo(group, null);
        }

        // Yaw quaternion (and its inverse) for the snapped cardinal direction.
        float snappedYaw = snapCardinal(model.getYaw());
        this.qYaw = new Quaternionf().rotateY((float) Math.toRadians(snappedYaw));
        this.qYawInv = new Quaternionf(qYaw).conjugate();

        // ── Build bone chains: root → ... → leaf ────────────────────
        for (String leaf : model.getBoneEntities().keySet()) {
            List<String> chain = new ArrayList<>();
            String cur = leaf;
            while (cur != null) {
                chain.add(cur);
                cur = boneParents.get(cur);
            }
            Collections.reverse(chain);
            boneChains.put(leaf, chain);
        }

        if (animation.getAnimators() == null) return;

        for (BlockbenchModel.Animator animator : animation.getAnimators().values()) {
            // The animator name is the key matched against outliner group names and display bone
            // names.
            String boneName = animator.getName();
            if (boneName == null || animator.getChannels() == null) continue;

            TreeMap<Float, AnimKF> positions = new TreeMap<>();
            TreeMap<Float, AnimKF> rotations = new TreeMap<>();
            TreeMap<Float, AnimKF> scales = new TreeMap<>();

            for (Map.Entry<String, Map<Float, BlockbenchModel.Keyframe>> entry
                    : animator.getChannels().entrySet()) {
                String channelName = entry.getKey();
                Map<Float, BlockbenchModel.Keyframe> keyFrames = entry.getValue();
                if (keyFrames == null) continue;

                // Channel names are matched case-insensitively, and unknown channels are skipped.
                TreeMap<Float, AnimKF> target = switch (channelName.toLowerCase()) {
                    case "position" -> positions;
                    case "rotation" -> rotations;
                    case "scale" -> scales;
                    default -> null;
                };
                if (target == null) continue;

                for (Map.Entry<Float, BlockbenchModel.Keyframe> kfEntry : keyFrames.entrySet()) {
                    float time = kfEntry.getKey();
                    BlockbenchModel.Keyframe kf = kfEntry.getValue();
                    // Only the first data point is read. A missing or unparsable axis becomes 0.
                    if (kf.getData_points() == null || kf.getData_points().isEmpty()) continue;

                    // Parse value from data_points
                    Map<String, String> dp = kf.getData_points().get(0);
                    float x = parseFloat(dp.get("x"));
                    float y = parseFloat(dp.get("y"));
                    float z = parseFloat(dp.get("z"));
                    String interp = kf.getInterpolation();

                    // A repeated time in one channel replaces the earlier keyframe.
                    target.put(time, new AnimKF(new Vector3f(x, y, z), interp));
                }
            }

            // Bones with no usable keyframes are not stored, so they never appear in
            // boneTransforms.
            if (!positions.isEmpty() || !rotations.isEmpty() || !scales.isEmpty()) {
                boneAnimations.put(boneName, new BoneAnimData(positions, rotations, scales));
            }
        }

        Bukkit.getLogger().info("EXP ANIM: parsed animation '" + animation.getName()
                + "' length=" + animationLength + "s"
                + ", bones=" + boneAnimations.size()
                + ", loop=" + loopMode);
    }

    /**
     * Recursively walks the bbmodel outliner tree and builds the
     * {@link #bonePivots}, {@link #boneParents} and rest pose maps.
     *
     * @param group      the outliner group
     * @param parentName the parent group name, or {@code null} for top-level groups
     */
    private void buildBoneInfo(BlockbenchModel.Group group, String parentName) {
        String name = group.getName();
        Float[] o = group.getOrigin();
        if (o != null && o.length >= 3) {
            // .bbmodel pixel coordinates → block units.
            bonePivots.put(name, new Vector3f(
                    o[0] / 16f,
                    o[1] / 16f,
                    o[2] / 16f));
        }
        if (parentName != null) {
            boneParents.put(name, parentName);
        }
        // ── Rest pose rotation ────────────────────────────────────
        Float[] rot = group.getRotation();
        if (rot != null && rot.length >= 3) {
            // An all-zero rest rotation gets no entry, so later code treats the bone as having no
            // rest rotation.
            if (rot[0] != 0f || rot[1] != 0f || rot[2] != 0f) {
                float rx = (float) Math.toRadians(rot[0]);
                float ry = (float) Math.toRadians(rot[1]);
                float rz = (float) Math.toRadians(rot[2]);
                boneRestEulers.put(name, new Vector3f(rx, ry, rz));
                // Pure Blockbench ZYX rest pose (bone-local axes).
                boneRestQuats.put(name, new Quaternionf().rotationZYX(rz, ry, rx));
            }
        }
        for (BlockbenchModel.Group child : group.getChildGroup().values()) {
            buildBoneInfo(child, name);
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────

    /**
     * Starts the animation. Uses the configured scheduler for frame-aligned updates.
     */
    public void start() {
        running = true;
        currentTime = 0;
        Location anchor = model.getAnchorLocation();
        if (ServerInfo.IS_FOLIA && anchor != null) {
            // On Folia with an anchor, startup runs on the anchor's region. running is set first
            // so that a stop or cancel before dispatch makes startInternal return.
            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, anchor, () -> startInternal(anchor));
        } else {
            startInternal(anchor);
        }
    }

    private void startInternal(Location anchor) {
        // A stop or cancel issued before this ran aborts scheduling.
        if (!running) return;

        // Enable client-side interpolation on all displays so they smoothly
        // animate between the 2-tick keyframe updates.
        setInterpolationOnAll(INTERPOLATION_TICKS);

        ExpMetrics.recordAnimationStarted(model, animation.getName(), boneAnimations.size(), directAnimatedPieceCount());

        // Schedule repeating task
        if (anchor == null) {
            task = ModelAPI.getScheduler().scheduleRepeating(
                    ModelAPI.PLUGIN, this::tick, 0L, TICK_INTERVAL);
        } else {
            task = ModelAPI.getScheduler().scheduleRepeating(
                    ModelAPI.PLUGIN, anchor, this::tick, 0L, TICK_INTERVAL);
        }
    }

    /**
     * Cancels the task without restoring the rest pose or
     * resetting interpolation.
     */
    public void cancel() {
        // The pose and interpolation duration are left as they are.
        running = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Stops the animation, restores the rest pose, and resets interpolation.
     */
    public void stop() {
        running = false;
        Location anchor = model.getAnchorLocation();
        if (ServerInfo.IS_FOLIA && anchor != null) {
            // On Folia, the entity updates in stopInternal run on the anchor's region.
            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, anchor, this::stopInternal);
        } else {
            stopInternal();
        }
    }

    private void stopInternal() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Reset interpolation so subsequent teleports are instantaneous
        setInterpolationOnAll(0);
        restoreRestPose();
    }

    // ── Interpolation helpers ─────────────────────────────────────

    /**
     * Sets interpolation duration / delay on all model displays.
     */
    private void setInterpolationOnAll(int durationTicks) {
        for (List<TextDisplay> displays : model.getBoneEntities().values()) {
            for (TextDisplay td : displays) {
                if (!td.isValid()) continue;
                td.setInterpolationDuration(durationTicks);
                td.setInterpolationDelay(0);
            }
        }
    }

    // ── Main frame loop ────────────────────────────────────────────

    private void tick() {
        if (!running) return;

        // Each tick advances 0.1 s of animation time at speed 1: 2 ticks at 20 ticks per second.
        currentTime += TICK_SECONDS * speed;

        if (currentTime > animationLength) {
            switch (loopMode) {
                // Wrap-around only happens once time exceeds the length, so a time equal to the
                // length is played. For example, length 1.0 and time 1.05 becomes 0.05.
                case "loop" -> currentTime = currentTime % animationLength;
                case "hold" -> currentTime = animationLength;
                default -> { // "once"
                    // stop() clears running, so any tick already queued returns at its first
                    // check.
                    stop();
                    return;
                }
            }
        }

        // Apply transforms to all displays at the current time
        applyFrame(currentTime);
    }

    // ── Frame application ─────────────────────────────────────────

    private void applyFrame(float time) {
        long frameStartNs = System.nanoTime();
        // ── Phase 1: Collect per-bone animation matrices ──────────
        boneTransforms.clear();
        smallScaleBones.clear();
        // Clear chain memo caches — per-frame entries only.
        llCache.clear();
        rrCache.clear();

        int animatedBones = 0;
        int updatedDisplays = 0;
        int displayUpdates = 0;
        int componentCount = 0;

        for (Map.Entry<String, BoneAnimData> entry : boneAnimations.entrySet()) {
            String boneName = entry.getKey();
            BoneAnimData data = entry.getValue();

            // A channel with no keyframes yields null, and that component is left out of the
            // matrix.
            Vector3f pos = interpolateVec(data.positions, time, posScratch);
            Vector3f rot = interpolateVec(data.rotations, time, rotScratch);
            Vector3f scl = interpolateVec(data.scales, time, sclScratch);

            Vector3f restEuler = boneRestEulers.get(boneName);
            Quaternionf qa = boneRestQuats.get(boneName);

            // Translation (.bbmodel position × /16 for block units).
            Matrix4f anim = boneAnimPool.computeIfAbsent(boneName, k -> new Matrix4f()).identity();
            if (pos != null) {
                // Blockbench pixels become block units and X is negated. For example, position
                // (16, 8, 0) becomes translate(-1, 0.5, 0).
                anim.translate(-pos.x / 16f, pos.y / 16f, pos.z / 16f);
            }

            // Rotation: rest pose euler plus animated delta (degrees → radians).
            if (restEuler != null) {
                float rx = restEuler.x;
                float ry = restEuler.y;
                float rz = restEuler.z;
                if (rot != null) {
                    // The animated delta negates X and Y but keeps Z, the same sign convention as
                    // eulerToQuat. Rest angles are added unchanged.
                    rx += -((float) Math.toRadians(rot.x));
                    ry += -((float) Math.toRadians(rot.y));
                    rz += ((float) Math.toRadians(rot.z));
                }
                anim.rotate(new Quaternionf().rotationZYX(rz, ry, rx));
            } else if (rot != null) {
                anim.rotate(eulerToQuat(rot));
            }

            // Scale — clamp near-zero scale to avoid degenerate matrices.
            // A component below 0.01 means the bone is effectively squashed
            // flat in that axis. Animated displays can leave the display
            // interpolation system with unstable state when a component enters
            // or leaves such near-zero scale.
            if (scl != null) {
                // Below 0.01 the bone only loses interpolation. Below 0.0001 the value is also
                // replaced by +0.0001, which drops the sign. For example, 0.005 is flagged but
                // kept, and -0.00005 becomes 0.0001.
                boolean tooSmall = Math.abs(scl.x) < 0.01f
                    || Math.abs(scl.y) < 0.01f
                    || Math.abs(scl.z) < 0.01f;
                if (tooSmall) smallScaleBones.add(boneName);
                anim.scale(
                    Math.abs(scl.x) < 0.0001f ? 0.0001f : scl.x,
                    Math.abs(scl.y) < 0.0001f ? 0.0001f : scl.y,
                    Math.abs(scl.z) < 0.0001f ? 0.0001f : scl.z);
            }

            // Undo the rest pose rotation included above.
            if (qa != null) {
                // This closes the matrix as T · R(rest + delta) · S · R(rest)^-1. It runs exactly
                // when the branch above used restEuler, because buildBoneInfo fills boneRestEulers
                // and boneRestQuats together.
                anim.rotate(new Quaternionf(qa).conjugate());
            }

            boneTransforms.put(boneName, anim);
        }

        // ── Phase 2: Apply transforms to displays ─────────────────
        for (Map.Entry<String, List<TextDisplay>> boneEntry : model.getBoneEntities().entrySet()) {
            String boneName = boneEntry.getKey();
            List<TextDisplay> displays = boneEntry.getValue();

            // Compose the animation along the bone's parent chain; null when
            // nothing in the chain is animated.
            Matrix4f animTransform = computeComposedAnimation(boneName, boneTransforms);
            if (animTransform == null) continue;
            animatedBones++;

            // Small-scale bones must not be display-interpolated.
            // The display interpolation system corrupts render state when
            // transitioning scale for components that are effectively flat, leaving
            // bones permanently jammed on subsequent direction reversals. Two
            // independent triggers can disable interpolation for a bone:
            //   (a) current tick has a small-scale component this tick;
            //   (b) the previous tick had one and the current tick transitions back.
            // Direct re-teleport in both cases avoids the residual state.
            boolean currSmall = smallScaleBones.contains(boneName);
            boolean prevSmall = prevSmallScaleBones.contains(boneName);
            // A bone gets duration 0 on the tick it is small and on the first tick after it stops
            // being small, so both entering and leaving small scale happen as a jump.
            int interpDur = (currSmall || prevSmall) ? 0 : INTERPOLATION_TICKS;

            // Apply: compose the animation with each display's baked base transform.
            for (TextDisplay td : displays) {
                if (!td.isValid()) continue;

                Matrix4f baseMat = model.getBaseTransform(td);
                if (baseMat == null) continue;

                // The duration is written before the transform so that this update uses it. The
                // delay is reset to 0 after each write so the interpolation starts on the next
                // client tick.
                td.setInterpolationDuration(interpDur);
                // animatedScratch is shared and overwritten for every display. The animation goes
                // on the left, so it acts on the base transform's output.
                MatrixUtil.apply(td, animatedScratch.set(animTransform).mul(baseMat), null);
                td.setInterpolationDelay(0);
                updatedDisplays++;
                displayUpdates++;
                componentCount += 3;
            }
        }
        // This copy must follow the apply loop, so that during apply prevSmallScaleBones still
        // holds last frame's set.
        prevSmallScaleBones.clear();
        prevSmallScaleBones.addAll(smallScaleBones);
        ExpMetrics.recordAnimationFrame(model, animation.getName(), boneAnimations.size(), animatedBones,
                updatedDisplays, displayUpdates, componentCount, System.nanoTime() - frameStartNs);
    }

    private int directAnimatedPieceCount() {
        int pieces = 0;
        // Only displays owned directly by animated bones are counted; descendants that move
        // through their chain are not.
        for (String boneName : boneAnimations.keySet()) {
            List<TextDisplay> displays = model.getBoneEntities().get(boneName);
            if (displays != null) pieces += displays.size();
        }
        return pieces;
    }

    // ── Hierarchical transform composition ─────────────────────────

    private static final Vector3f ZERO_PIVOT = new Vector3f();

    /** Returns true if the matrix is the identity transform (all 16 elements near target). */
    private static boolean isNearIdentity(Matrix4f m) {
        // All 16 elements are compared within 0.0001.
        final float eps = 0.0001f;
        return Math.abs(m.m00() - 1f) < eps && Math.abs(m.m11() - 1f) < eps
                && Math.abs(m.m22() - 1f) < eps && Math.abs(m.m33() - 1f) < eps
                && Math.abs(m.m01()) < eps && Math.abs(m.m02()) < eps && Math.abs(m.m03()) < eps
                && Math.abs(m.m10()) < eps && Math.abs(m.m12()) < eps && Math.abs(m.m13()) < eps
                && Math.abs(m.m20()) < eps && Math.abs(m.m21()) < eps && Math.abs(m.m23()) < eps
                && Math.abs(m.m30()) < eps && Math.abs(m.m31()) < eps && Math.abs(m.m32()) < eps;
    }

    /**
     * Composes the animation transform for one bone by walking its chain
     * from leaf to root, wrapping each bone's rest rotation and animation
     * around its pivot, then wrapping the result in the snapped model yaw
     * around the root origin.
     *
     * @return the composed matrix, the identity if the result is near identity, or {@code null}
     *         if no bone in the chain is animated
     */
    private Matrix4f computeComposedAnimation(String boneName,
                                              Map<String, Matrix4f> boneTransforms) {
        // The debug toggle selects the memoized L · R variant, which gives the same product.
        if (DebugToggle.isDebugging(DebugToggle.SINGLE_PASS_COMPOSE)) {
            return computeComposedAnimationSinglePass(boneName, boneTransforms);
        }
        List<String> chain = boneChains.get(boneName);
        // Bones without displays have no chain.
        if (chain == null) return null;

        boolean hasAnim = false;
        for (String n : chain) {
            if (boneTransforms.containsKey(n)) { hasAnim = true; break; }
        }
        if (!hasAnim) return null;

        // Composite the rest↔animation across the chain.
        // Each bone in the chain should contribute:
        //   1. Rest rotation:  T(pivot) → R(rest) → T(-pivot), conjugating the accumulated result
        //   2. Animation:      T(pivot) → M(anim) → T(-pivot)  [outer]
        // Built from leaf up to root.
        Matrix4f result = new Matrix4f();
        // Walking leaf to root, each bone first conjugates the accumulated result by its rest
        // rotation A and then left-multiplies its pivoted animation M. This gives
        // M0·A0·M1·A1·…·Mn·A(n-1)^-1·…·A0^-1, the same product as the single-pass L · R.
        for (int i = chain.size() - 1; i >= 0; i--) {
            String bone = chain.get(i);
            Vector3f pivot = bonePivots.getOrDefault(bone, ZERO_PIVOT);
            Quaternionf qa = boneRestQuats.get(bone);
            Matrix4f anim = boneTransforms.get(bone);

            if (qa != null) {
                Quaternionf qaInv = new Quaternionf(qa).conjugate();
                result = new Matrix4f()
                    .translate(pivot)
                    .rotate(qa)
                    .translate(-pivot.x, -pivot.y, -pivot.z)
                    .mul(result)
                    .translate(pivot)
                    .rotate(qaInv)
                    .translate(-pivot.x, -pivot.y, -pivot.z);
            }
            if (anim != null) {
                Matrix4f animWrapped = new Matrix4f()
                    .translate(pivot)
                    .mul(anim)
                    .translate(-pivot.x, -pivot.y, -pivot.z);
                result = animWrapped.mul(result);
            }
        }

        // The identity test runs before the yaw wrap. A chain whose animations cancel therefore
        // returns the identity, so its displays go back to their rest pose this frame.
        if (isNearIdentity(result)) return result.identity();
        Vector3f rootOrigin = model.getRootOrigin();
        return new Matrix4f()
            .translate(rootOrigin).rotate(qYaw).translate(-rootOrigin.x, -rootOrigin.y, -rootOrigin.z)
            .mul(result)
            .translate(rootOrigin).rotate(qYawInv).translate(-rootOrigin.x, -rootOrigin.y, -rootOrigin.z);
    }

    /**
     * Experimental per-bone single-pass chain compose (L · R).
     *
     * <p>For each chain bone i:
     *   L(i) = M_anim(i) · A(i), accumulated root → leaf,
     *   R(i) = A(i)^-1, accumulated leaf → root,
     * where M_anim(i) = T(pivot) · anim · T(-pivot) and
     * A(i) = T(pivot) · R_rest(i) · T(-pivot).
     * The product is then wrapped in the snapped model yaw around the root origin.
     */
    private Matrix4f computeComposedAnimationSinglePass(String boneName, Map<String, Matrix4f> boneTransforms) {
        List<String> chain = boneChains.get(boneName);
        if (chain == null) return null;

        boolean hasAnim = false;
        for (String n : chain) {
            if (boneTransforms.containsKey(n)) { hasAnim = true; break; }
        }
        if (!hasAnim) return null;

        Matrix4f leftAcc = computeChainLeft(boneName, boneTransforms);
        Matrix4f rightAcc = computeChainRight(boneName);
        // L is copied before multiplying because leftAcc is the cached llCache entry and other
        // bones share it. Algebraically, L · R equals the multi-pass product: the leaf's own A(i)
        // · A(i)^-1 cancels in the middle.
        Matrix4f result = new Matrix4f(leftAcc).mul(rightAcc);

        if (isNearIdentity(result)) return result.identity();
        Vector3f rootOrigin = model.getRootOrigin();
        return new Matrix4f()
                .translate(rootOrigin).rotate(qYaw).translate(-rootOrigin.x, -rootOrigin.y, -rootOrigin.z)
                .mul(result)
                .translate(rootOrigin).rotate(qYawInv).translate(-rootOrigin.x, -rootOrigin.y, -rootOrigin.z);
    }

    /**
     * Per-bone L(i) = M_anim(i) · A(i) accumulated root → leaf.
     * Per-frame memoized via llCache; cleared at start of each applyFrame.
     */
    private Matrix4f computeChainLeft(String boneName, Map<String, Matrix4f> boneTransforms) {
        Matrix4f cached = llCache.get(boneName);
        // Cached products are valid only for the current frame's boneTransforms, and applyFrame
        // clears them first.
        if (cached != null) return cached;
        String parent = boneParents.get(boneName);
        // The parent's cached L is copied before mul, because mul writes into its receiver and
        // would corrupt the memoized ancestor entry.
        Matrix4f acc = (parent != null) ? new Matrix4f(computeChainLeft(parent, boneTransforms)) : new Matrix4f();
        acc = acc.mul(buildLeftFactor(boneName, boneTransforms));
        llCache.put(boneName, acc);
        return acc;
    }

    /**
     * Per-bone R(i) = A(i)^-1 accumulated leaf → root.
     * Per-frame memoized via rrCache; cleared at start of each applyFrame.
     */
    private Matrix4f computeChainRight(String boneName) {
        Matrix4f cached = rrCache.get(boneName);
        if (cached != null) return cached;
        String parent = boneParents.get(boneName);
        Matrix4f acc = buildRightFactor(boneName);
        if (parent != null) {
            // acc is always a fresh matrix from buildRightFactor, so multiplying it in place
            // leaves the cached parent R untouched.
            acc = acc.mul(computeChainRight(parent));
        }
        rrCache.put(boneName, acc);
        return acc;
    }

    private Matrix4f buildLeftFactor(String boneName, Map<String, Matrix4f> boneTransforms) {
        // M_anim(i) = T(pivot) · Ma · T(-pivot). A(i) = T(pivot) · Ra · T(-pivot).
        // The yaw wrapper is applied once at the full-composition level in computeComposedAnimationSinglePass.
        Vector3f pivot = bonePivots.getOrDefault(boneName, ZERO_PIVOT);
        Quaternionf qa = boneRestQuats.get(boneName);
        Matrix4f anim = boneTransforms.get(boneName);
        // A bone without a rest rotation contributes identity for A, and an unanimated bone
        // contributes identity for M.
        Matrix4f aInner = qa != null
                ? new Matrix4f().translate(pivot).rotate(qa).translate(-pivot.x, -pivot.y, -pivot.z)
                : new Matrix4f();
        Matrix4f factor = (anim != null)
                ? new Matrix4f().translate(pivot).mul(anim).translate(-pivot.x, -pivot.y, -pivot.z)
                : new Matrix4f();
        // The factor is multiplied in the order M_anim · A, matching the L(i) definition.
        return factor.mul(aInner);
    }

    private Matrix4f buildRightFactor(String boneName) {
        // R factor is the inverse rest rotation around the pivot. M_anim lives in the L accumulator.
        Quaternionf qa = boneRestQuats.get(boneName);
        // Without a rest rotation, R(i) is identity.
        if (qa == null) return new Matrix4f();
        Vector3f pivot = bonePivots.getOrDefault(boneName, ZERO_PIVOT);
        Quaternionf qaInv = new Quaternionf(qa).conjugate();
        return new Matrix4f()
                .translate(pivot).rotate(qaInv).translate(-pivot.x, -pivot.y, -pivot.z);
    }

    /**
     * Re-applies each display's baked base transform.
     */
    private void restoreRestPose() {
        for (List<TextDisplay> displays : model.getBoneEntities().values()) {
            for (TextDisplay td : displays) {
                if (!td.isValid()) continue;
                Matrix4f baseMat = model.getBaseTransform(td);
                if (baseMat != null) {
                    MatrixUtil.apply(td, baseMat, null);
                }
            }
        }
    }

    /**
     * Interpolates reusable scratch Vector3f representing a keyframe channel at
     * the given time. Writes result into {@code out} — callers must copy
     * results if they need to retain values across calls.
     *
     * @param keyframes the TreeMap of time → keyframe
     * @param time      the time to interpolate at
     * @param out       reusable scratch vector for the result
     * @return the output reusable scratch Vector3f, or {@code null} if no keyframe data
     */
    private static Vector3f interpolateVec(TreeMap<Float, AnimKF> keyframes, float time, Vector3f out) {
        if (keyframes == null || keyframes.isEmpty()) return null;

        // Exact match — return the keyframe value directly
        AnimKF exact = keyframes.get(time);
        // An exact key is looked up first. Before the first key the first value is held, and after
        // the last key the last value is held.
        if (exact != null) return out.set(exact.value);

        Map.Entry<Float, AnimKF> before = keyframes.floorEntry(time);
        Map.Entry<Float, AnimKF> after = keyframes.ceilingEntry(time);

        if (before == null && after == null) return null;
        if (before == null) return out.set(after.getValue().value);
        if (after == null) return out.set(before.getValue().value);
        if (before.getKey().equals(after.getKey())) return out.set(before.getValue().value);

        // Step interpolation — jump directly to the earlier keyframe's value
        if ("step".equalsIgnoreCase(before.getValue().interpolation)) {
            return out.set(before.getValue().value);
        }

        // Linear interpolation
        float t = (time - before.getKey()) / (after.getKey() - before.getKey());
        // The result lives in the caller's scratch vector. pos, rot and scl each use their own
        // scratch, so the three calls in applyFrame do not overwrite each other.
        return out.set(before.getValue().value).lerp(after.getValue().value, t);
    }

    /**
     * Converts Blockbench XYZ Euler degrees to a Quaternionf using
     * {@code rotationZYX(z, -y, -x)}, with the X and Y angles negated.
     */
    private static Quaternionf eulerToQuat(Vector3f euler) {
        float rz = (float) Math.toRadians(euler.z);
        float ry = -(float) Math.toRadians(euler.y);
        float rx = -(float) Math.toRadians(euler.x);
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    /**
     * Safely parses a float from a string, returning 0 on invalid input.
     */
    private static float parseFloat(String s) {
        if (s == null || s.isEmpty()) return 0f;
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** Snaps yaw to nearest cardinal direction (0, 90, 180, -90). */
    private static float snapCardinal(float yaw) {
        // Normalize to 0-360
        float normalized = yaw % 360f;
        if (normalized < 0) normalized += 360f;
        // Snap to nearest 90° increment
        if (normalized <= 45f || normalized > 315f) return 0f;
        if (normalized <= 135f) return -90f;
        if (normalized <= 225f) return 180f;
        return 90f;
    }
}
