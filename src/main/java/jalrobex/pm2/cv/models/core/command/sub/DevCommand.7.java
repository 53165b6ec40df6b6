package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.FaceTileData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DevCommand extends AbstractCommand {

    /**
     * Per-command state: one packet handle per viewer, the metrics entry, and an optional animator
     * and tracker. Either of the last two may be null.
     */
    private record PacketTdSession(String modelId, UUID ownerId, Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                   UUID metricsId, PacketTextDisplayAnimator animator, PacketTdTracker tracker) {
        /**
         * Builds a session with no tracker, so cancelTracker does nothing for it.
         */
        private PacketTdSession(String modelId, UUID ownerId, Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                UUID metricsId, PacketTextDisplayAnimator animator) {
            this(modelId, ownerId, handlesByViewer, metricsId, animator, null);
        }

        private void cancelAnimator() {
            if (animator != null) {
                animator.cancel();
            }
        }

        private void cancelTracker() {
            if (tracker != null) {
                tracker.cancel();
            }
        }
    }

    private record PacketTdPayload(List<PacketTextDisplayPiece> pieces,
                                   List<PacketTextDisplayAnimator.Piece> animatedPieces,
                                   OptimizedGreedyRenderer.RenderedPieces rendered) {
    }

    private record PacketTdSpawnResult(PacketTdSession session, int logicalPieces,
                                       int totalViewerPieces, int viewerCount,
                                       int spawnPackets, int metadataPackets) {
    }

    private record PacketTdStressOptions(boolean animated, int count, int lod, int step, String animName,
                                         int animTickInterval, int interpolationTicks, double spacing,
                                         PacketTdViewerSelection viewerSelection) {
    }

    private record PacketTdTrackingOptions(double range, double hysteresis, int intervalTicks,
                                           boolean distanceCadence) {
    }

    private record ParsedTrackingOptions(PacketTdTrackingOptions options, int nextIndex) {
    }

    private record PacketTdViewerSelection(PacketTdViewerMode mode, double radius) {
        private static PacketTdViewerSelection sender() {
            return new PacketTdViewerSelection(PacketTdViewerMode.SENDER, 0.0D);
        }

        /**
         * Only "nearby" and "all" are recognized, in any case. Any other name, including null,
         * falls back to the sender. A nearby radius below 1 is raised to 1, and ALL ignores the
         * radius.
         */
        private static PacketTdViewerSelection of(String name, double radius) {
            if ("nearby".equalsIgnoreCase(name)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.NEARBY, Math.max(1.0D, radius));
            }
            if ("all".equalsIgnoreCase(name)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.ALL, 0.0D);
            }
            return sender();
        }

        private String description() {
            if (mode == PacketTdViewerMode.NEARBY) {
                // Locale.ROOT keeps the decimal point a dot, e.g. radius 64 gives "nearby:64.0".
                return "nearby:" + String.format(Locale.ROOT, "%.1f", radius);
            }
            return mode.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Records piece counts for a fixed set of LOD tiers next to the active payload.
     */
    private void attachPacketTdLodProbe(UUID metricsId, ModelBlueprint blueprint, Location origin,
                                        PacketTdPayload activePayload, int activeLod, int activeStep,
                                        boolean preserveMetadata) {
        // There are four step tiers at LOD 5 plus an LOD 4 floor. A tier reuses the active payload
        // only when its lod and step match. Otherwise the payload is built again, so one probe can
        // render the model up to five more times.
        List<ExpMetrics.PacketTextDisplayLodProbeCandidate> candidates = new ArrayList<>();
        candidates.add(buildPacketTdLodProbeCandidate("close", "lod5/step1", blueprint, origin, 5, 1, 2,
                activeLod == 5 && activeStep == 1 ? activePayload : null, preserveMetadata));
        candidates.add(buildPacketTdLodProbeCandidate("mid", "lod5/step2", blueprint, origin, 5, 2, 4,
                activeLod == 5 && activeStep == 2 ? activePayload : null, preserveMetadata));
        candidates.add(buildPacketTdLodProbeCandidate("far", "lod5/step4", blueprint, origin, 5, 4, 6,
                activeLod == 5 && activeStep == 4 ? activePayload : null, preserveMetadata));
        candidates.add(buildPacketTdLodProbeCandidate("edge", "lod5/step8", blueprint, origin, 5, 8, 10,
                activeLod == 5 && activeStep == 8 ? activePayload : null, preserveMetadata));
        // The floor tier passes visibleDistance 0, so its rate is reported as -1.
        candidates.add(buildPacketTdLodProbeCandidate("floor", "lod4", blueprint, origin, 4, 1, 0,
                activeLod <= 4 ? activePayload : null, preserveMetadata));
        ExpMetrics.recordPacketTextDisplayLodProbe(metricsId,
                activePacketTdLodProbeTier(activeLod, activeStep),
                activePayload.pieces().size(), candidates);
    }

    private ExpMetrics.PacketTextDisplayLodProbeCandidate buildPacketTdLodProbeCandidate(String tier, String policy,
                                                                                         ModelBlueprint blueprint,
                                                                                         Location origin,
                                                                                         int lod,
                                                                                         int step,
                                                                                         int visibleDistance,
                                                                                         PacketTdPayload activePayload,
                                                                                         boolean preserveMetadata) {
        PacketTdPayload payload = activePayload != null
                ? activePayload
                : FaceGeometry.withQuietLogs(() -> buildPacketTdPayload(blueprint, lod, step, origin, preserveMetadata, true));
        int visiblePieces = payload.pieces().size();
        // The rate is the piece count scaled by 20 / visibleDistance, e.g. 120 pieces at distance
        // 4 give 600.0. A distance of 0 or less yields -1 instead of dividing by zero.
        double logicalPiecesPerSecond = visibleDistance <= 0 ? -1.0D : visiblePieces * (20.0D / visibleDistance);
        // The three count fields all receive the same visible piece count.
        return new ExpMetrics.PacketTextDisplayLodProbeCandidate(
                tier, policy, visiblePieces, visiblePieces, visiblePieces, visibleDistance, logicalPiecesPerSecond);
    }

    /**
     * lod 4 or less is always "floor". At lod 5, steps outside 1, 2, 4 and 8 map to
     * "customStep<n>", e.g. "customStep3". The stress parser lets steps 3, 5, 6 and 7 through.
     */
    private static String activePacketTdLodProbeTier(int lod, int step) {
        if (lod <= 4) {
            return "floor";
        }
        return switch (step) {
            case 1 -> "close";
            case 2 -> "mid";
            case 4 -> "far";
            case 8 -> "edge";
            default -> "customStep" + step;
        };
    }

    /**
     * Returns true if the flag, or flag=on, appears among the arguments from index 2 on.
     */
    private static boolean hasPacketTdFlag(String[] args, String flag) {
        // Arguments 0 and 1 are never checked. Only the bare flag or flag=on counts. flag=off or
        // any other value reads as absent.
        for (int i = 2; i < args.length; i++) {
            if (flag.equalsIgnoreCase(args[i]) || (flag + "=on").equalsIgnoreCase(args[i])) {
                return true;
            }
        }
        return false;
    }

    private PacketTdSpawnResult spawnPacketTdSession(Player player,
                                                     PacketTextDisplayController controller,
                                                     String modelId,
                                                     ModelBlueprint blueprint,
                                                     Location location,
                                                     PacketTdPayload payload,
                                                     PacketTdViewerSelection viewerSelection,
                                                     String animName,
                                                     int animTickInterval,
                                                     int interpolationTicks,
                                                     boolean measureSplit) {
        // Timing starts before viewer selection, so the reported spawn time includes it as well as
        // every per-viewer spawn.
        long spawnStart = System.nanoTime();
        Set<UUID> viewers = selectPacketTdViewers(player, location, viewerSelection);
        // The sender is added when the selection comes back empty, so the returned set must accept
        // add. A session therefore always has at least one viewer.
        if (viewers.isEmpty()) {
            viewers.add(player.getUniqueId());
        }

        // The same map is handed to the animator and kept in the session. ConcurrentHashMap
        // rejects null values, so a null handle from spawn throws here.
        Map<UUID, PacketTextDisplayHandle> handles = new ConcurrentHashMap<>();
        int spawnPackets = 0;
        int metadataPackets = 0;
        for (UUID viewerId : viewers) {
            PacketTextDisplayHandle handle = controller.spawn(viewerId, location, payload.pieces());
            handles.put(viewerId, handle);
            spawnPackets += handle.spawnPackets();
            metadataPackets += handle.metadataPackets();
        }
        // Snapshot of piece counts per viewer, in the handle map's iteration order at this moment.
        Map<UUID, Integer> trackedPieces = new LinkedHashMap<>();
        handles.forEach((viewerId, handle) -> trackedPieces.put(viewerId, handle.pieces()));
        UUID metricsId = ExpMetrics.registerPacketTextDisplay(
                player.getUniqueId(),
                modelId,
                trackedPieces,
                payload.rendered().hybridSelectedPieces(),
                0,
                spawnPackets,
                metadataPackets,
                System.nanoTime() - spawnStart,
                location,
                payload.rendered().geometrySource(),
                payload.rendered().hybridSelectedPieces(),
                payload.rendered().combinedCandidatePieces(),
                payload.rendered().multicharCandidatePieces(),
                measureSplit);
        PacketTextDisplayAnimator animator = createPacketTextDisplayAnimator(player, controller, modelId, blueprint,
                location, payload.animatedPieces(), handles, metricsId, animName, animTickInterval, interpolationTicks);
        // Created without a tracker. The animator is null when no animation was requested or it
        // could not be built.
        PacketTdSession session = new PacketTdSession(modelId, player.getUniqueId(), handles, metricsId, animator);
        // Sums over all viewers, e.g. 3 viewers of a 40-piece payload give 120 while logicalPieces
        // stays 40.
        int totalViewerPieces = handles.values().stream().mapToInt(PacketTextDisplayHandle::pieces).sum();
        return new PacketTdSpawnResult(session, payload.pieces().size(), totalViewerPieces, handles.size(),
                spawnPackets, metadataPackets);
    }

    /**
     * Requires at least three arguments. args[2] selects animated mode, and options are read from
     * index 3.
     */
    private PacketTdStressOptions parsePacketTdStressOptions(String[] args) {
        boolean animated = "animated".equalsIgnoreCase(args[2]) || "anim".equalsIgnoreCase(args[2]);
        int count = 5;
        int lod = 5;
        int step = 1;
        double spacing = 4.0;
        String animName = animated ? "idle" : null;
        int tickInterval = 2;
        // -1 means "auto": resolved from the parsed tick interval after the loop.
        int interpolationTicks = -1;
        PacketTdViewerSelection viewerSelection = PacketTdViewerSelection.sender();
        for (int i = 3; i < args.length; i++) {
            // Keys are matched in lower case, but the anim name is taken from the raw argument and
            // keeps its case.
            String token = args[i].toLowerCase(Locale.ROOT);
            // A spaced key given as the last argument has no value and is ignored. Unparsable
            // numbers keep the previous value.
            if ("count".equals(token) && i + 1 < args.length) {
                count = parseInt(args[++i], count);
            } else if (token.startsWith("count=")) {
                count = parseInt(token.substring("count=".length()), count);
            } else if ("spacing".equals(token) && i + 1 < args.length) {
                spacing = parseDouble(args[++i], spacing);
            } else if (token.startsWith("spacing=")) {
                spacing = parseDouble(token.substring("spacing=".length()), spacing);
            } else if (token.startsWith("lod=")) {
                lod = parseInt(token.substring("lod=".length()), lod);
            } else if (token.startsWith("step=")) {
                step = parseInt(token.substring("step=".length()), step);
            } else if ("anim".equals(token) && i + 1 < args.length) {
                animName = args[++i];
                animated = true;
            } else if ("animtick".equals(token) && i + 1 < args.length) {
                tickInterval = parseAnimTick(args[++i], tickInterval);
            } else if (token.startsWith("animtick=")) {
                tickInterval = parseAnimTick(token.substring("animtick=".length()), tickInterval);
            } else if ("interpticks".equals(token) && i + 1 < args.length) {
                // interpticks resolves "auto" with the tick interval parsed so far, so an animtick
                // given after it does not change the result. Only the unset default of -1 is
                // resolved after the loop.
                interpolationTicks = parseInterpolationTicks(args[++i], tickInterval);
            } else if (token.startsWith("interpticks=")) {
                interpolationTicks = parseInterpolationTicks(token.substring("interpticks=".length()), tickInterval);
            } else if ("viewers".equals(token) && i + 1 < args.length) {
                String selector = args[++i].toLowerCase(Locale.ROOT);
                double viewerRadius = 64.0;
                // The radius after "nearby" is optional. A non-numeric token is not consumed and
                // is read as the next option.
                if ("nearby".equals(selector) && i + 1 < args.length) {
                    try {
                        viewerRadius = Double.parseDouble(args[i + 1]);
                        i++;
                    } catch (NumberFormatException ignored) {
                    }
                }
                viewerSelection = PacketTdViewerSelection.of(selector, viewerRadius);
            }
        }
        // LOD is forced to 5 whatever was passed.
        if (lod != 5) {
            lod = 5;
        }
        // Step is clamped to 1..8, count to at least 1 and spacing to at least 1 block.
        step = Math.max(1, Math.min(8, step));
        count = Math.max(1, count);
        spacing = Math.max(1.0D, spacing);
        int resolvedInterpolationTicks = interpolationTicks < 0
                ? PacketTextDisplayAnimator.autoInterpolationTicks(tickInterval)
                : interpolationTicks;
        return new PacketTdStressOptions(animated, count, lod, step, animName, tickInterval, resolvedInterpolationTicks,
                spacing, viewerSelection);
    }

    /**
     * Later options override earlier ones. "cadence <x>" with anything but "distance" turns
     * distance cadence back off.
     */
    private ParsedTrackingOptions parsePacketTdTrackingOptions(String[] args, int firstOptionIndex) {
        double rangeBlocks = 64.0;
        double hysteresisBlocks = 16.0;
        int trackIntervalTicks = 20;
        boolean distanceCadence = false;
        for (int i = firstOptionIndex; i < args.length; i++) {
            String token = args[i].toLowerCase(Locale.ROOT);
            if ("range".equals(token) && i + 1 < args.length) {
                rangeBlocks = parseDouble(args[++i], rangeBlocks);
            } else if (token.startsWith("range=")) {
                rangeBlocks = parseDouble(token.substring("range=".length()), rangeBlocks);
            } else if ("hysteresis".equals(token) && i + 1 < args.length) {
                hysteresisBlocks = parseDouble(args[++i], hysteresisBlocks);
            } else if (token.startsWith("hysteresis=")) {
                hysteresisBlocks = parseDouble(token.substring("hysteresis=".length()), hysteresisBlocks);
            } else if ("interval".equals(token) && i + 1 < args.length) {
                trackIntervalTicks = parseInt(args[++i], trackIntervalTicks);
            } else if (token.startsWith("interval=")) {
                trackIntervalTicks = parseInt(token.substring("interval=".length()), trackIntervalTicks);
            } else if ("distcadence".equals(token) || "distancecadence".equals(token)
                    || "cadence=distance".equals(token)) {
                distanceCadence = true;
            } else if ("cadence".equals(token) && i + 1 < args.length) {
                distanceCadence = "distance".equalsIgnoreCase(args[++i]);
            }
        }
        // Enforced ranges: range at least 1 block, hysteresis at least 0, interval 1..200 ticks.
        rangeBlocks = Math.max(1.0D, rangeBlocks);
        hysteresisBlocks = Math.max(0.0D, hysteresisBlocks);
        trackIntervalTicks = Math.max(1, Math.min(200, trackIntervalTicks));
        // All remaining arguments are consumed, so nextIndex is always args.length.
        return new ParsedTrackingOptions(
                new PacketTdTrackingOptions(rangeBlocks, hysteresisBlocks, trackIntervalTicks, distanceCadence),
                args.length);
    }

    /**
     * Lays anchors out row by row in a grid of ceil(sqrt(count)) columns centered on base. For
     * count 5 and spacing 4 this gives 3 columns and 2 rows, with index 0 at (-4, -2) and index 4
     * at (0, 2). Offsets run along world X and Z and are not turned by yaw.
     */
    private static Location packetTdStressAnchor(Location base, int index, int count, double spacing) {
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        int rows = Math.max(1, (int) Math.ceil(count / (double) cols));
        int row = index / cols;
        int col = index % cols;
        double xOffset = (col - (cols - 1) / 2.0D) * spacing;
        double zOffset = (row - (rows - 1) / 2.0D) * spacing;
        Location anchor = base.clone().add(xOffset, 0.0D, zOffset);
        anchor.setYaw(base.getYaw());
        // Yaw is kept so every copy faces the same way, and pitch is zeroed.
        anchor.setPitch(0.0F);
        return anchor;
    }

    private static boolean hasPacketTdAnimation(ModelBlueprint blueprint, String animName) {
        BlockbenchModel model = blueprint.getBlockbenchModel();
        // Returns false instead of throwing when the model or its animation map is absent.
        return model != null && model.getAnimations() != null && model.getAnimations().containsKey(animName);
    }

    /**
     * Out-of-range input like "99999999999" also returns fallback. So does null, because
     * Integer.parseInt reports null as NumberFormatException.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Unlike parseInt, a null value throws NullPointerException, which is not caught here.
     * Double.parseDouble also accepts forms like "1e2" and surrounding whitespace.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int parseAnimTick(String value, int fallback) {
        return PacketTextDisplayAnimator.clampTickInterval(parseInt(value, fallback));
    }

    private static int parseInterpolationTicks(String value, int tickInterval) {
        // Null or "auto" picks the automatic value. Unparsable text falls back to the automatic
        // value as well, and that result is then clamped.
        if (value == null || "auto".equalsIgnoreCase(value)) {
            return PacketTextDisplayAnimator.autoInterpolationTicks(tickInterval);
        }
        return PacketTextDisplayAnimator.clampInterpolationTicks(parseInt(value,
                PacketTextDisplayAnimator.autoInterpolationTicks(tickInterval)));
    }

    /**
     * Returns null after telling the player, so callers must stop when it does.
     */
    private PacketTextDisplayController packetTextDisplayController(Player player) {
        if (ModelAPI.getNMSHandler() == null || ModelAPI.getNMSHandler().getPacketTextDisplayController() == null) {
            player.sendMessage(ChatColor.RED + "[PACKETTD] Packet-only TextDisplay prototype is available only on the v26_1 route.");
            player.sendMessage(ChatColor.GRAY + "No raw Bukkit TextDisplay fallback was used.");
            return null;
        }
        return ModelAPI.getNMSHandler().getPacketTextDisplayController();
    }

    private PacketTextDisplayAnimator createPacketTextDisplayAnimator(Player player,
                                                                      PacketTextDisplayController controller,
                                                                      String modelId,
                                                                      ModelBlueprint blueprint,
                                                                      Location origin,
                                                                      List<PacketTextDisplayAnimator.Piece> pieces,
                                                                      Map<UUID, PacketTextDisplayHandle> handles,
                                                                      UUID metricsId,
                                                                      String animName,
                                                                      int tickInterval,
                                                                      int interpolationTicks) {
        // The shorter overloads default measureSplit and cacheTransformDiff to false.
        return createPacketTextDisplayAnimator(player, controller, modelId, blueprint, origin, pieces, handles,
                metricsId, animName, tickInterval, interpolationTicks, false, false);
    }

    private PacketTextDisplayAnimator createPacketTextDisplayAnimator(Player player,
                                                                      PacketTextDisplayController controller,
                                                                      String modelId,
                                                                      ModelBlueprint blueprint,
                                                                      Location origin,
                                                                      List<PacketTextDisplayAnimator.Piece> pieces,
                                                                      Map<UUID, PacketTextDisplayHandle> handles,
                                                                      UUID metricsId,
                                                                      String animName,
                                                                      int tickInterval,
                                                                      int interpolationTicks,
                                                                      boolean measureSplit) {
        return createPacketTextDisplayAnimator(player, controller, modelId, blueprint, origin, pieces, handles,
                metricsId, animName, tickInterval, interpolationTicks, measureSplit, false);
    }

    private PacketTextDisplayAnimator createPacketTextDisplayAnimator(Player player,
                                                                      PacketTextDisplayController controller,
                                                                      String modelId,
                                                                      ModelBlueprint blueprint,
                                                                      Location origin,
                                                                      List<PacketTextDisplayAnimator.Piece> pieces,
                                                                      Map<UUID, PacketTextDisplayHandle> handles,
                                                                      UUID metricsId,
                                                                      String animName,
                                                                      int tickInterval,
                                                                      int interpolationTicks,
                                                                      boolean measureSplit,
                                                                      boolean cacheTransformDiff) {
        // With no animation requested, null means a static display and no message is sent. Every
        // other failure messages the player and also returns null.
        if (animName == null) {
            return null;
        }
        BlockbenchModel model = blueprint.getBlockbenchModel();
        if (model == null || model.getAnimations() == null) {
            player.sendMessage(ChatColor.RED + "PACKETTD: model has no animations.");
            return null;
        }
        BlockbenchModel.Animation animation = model.getAnimations().get(animName);
        if (animation == null) {
            player.sendMessage(ChatColor.RED + "PACKETTD: animation '" + animName + "' not found");
            player.sendMessage(ChatColor.GRAY + "Available: " + model.getAnimations().keySet());
            return null;
        }
        // The rotation base is the origin's yaw.
        PacketTextDisplayAnimator animator = new PacketTextDisplayAnimator(metricsId, modelId, model, animation, origin,
                origin.getYaw(), FaceGeometry.rootOrigin(model), pieces, handles, controller, tickInterval,
                interpolationTicks, measureSplit, cacheTransformDiff);
        // hasAnimationData can only be asked once the animator exists. An animator without usable
        // bone keyframes is discarded.
        if (!animator.hasAnimationData()) {
            player.sendMessage(ChatColor.RED + "PACKETTD: animation '" + animName + "' has no usable bone keyframes.");
            return null;
        }
        return animator;
    }

    /**
     * Spawns a TextDisplay for a face tile, taking its geometry from the tile's
     * {@code baseLocalTransform} and using a {@code FIXED} billboard so that
     * orientation is kept as set.
     */
    @SuppressWarnings("UnstableApiUsage")
    private TextDisplay spawnTileEntity(Location spawnLocation, FaceTileData tile) {
        TextDisplay display = FoliaTextDisplayAccess.spawn(spawnLocation);
        display.text(tile.text());
        // Background color is packed as ARGB.
        int rgba = tile.backgroundColor();
        int a = (rgba >>> 24) & 0xFF;
        int rr = (rgba >>> 16) & 0xFF;
        int gg = (rgba >>> 8) & 0xFF;
        int bb = rgba & 0xFF;
        // Turns off the client default background so the color set next is shown.
        display.setDefaultBackground(false);
        display.setBackgroundColor(Color.fromARGB(a, rr, gg, bb));
        display.setTextOpacity(tile.textOpacity());
        display.setLineWidth(tile.lineWidth());

        // Decompose baseLocalTransform into translation, scale and a rotation taken
        // from the scale-normalized 3x3 part.
        Matrix4f local = tile.baseLocalTransform();
        Vector3f translation = new Vector3f();
        Quaternionf leftRotation = new Quaternionf();
        Vector3f scale = new Vector3f();
        Quaternionf rightRotation = new Quaternionf();
        translation.set(local.m30(), local.m31(), local.m32());
        // JOML takes these arguments column by column, so the columns are the three basis vectors
        // and m30..m32 hold the translation. getScale returns each column's length.
        Matrix3f rot3 = new Matrix3f(
                local.m00(), local.m01(), local.m02(),
                local.m10(), local.m11(), local.m12(),
                local.m20(), local.m21(), local.m22()
        );
        rot3.getScale(scale);
        // A zero scale on any axis would divide by zero. In that case leftRotation stays identity
        // and only translation and scale apply.
        if (scale.x != 0 && scale.y != 0 && scale.z != 0) {
            Matrix3f rotNorm = new Matrix3f(rot3);
            rotNorm.m00(rotNorm.m00() / scale.x);
            rotNorm.m01(rotNorm.m01() / scale.x);
            rotNorm.m02(rotNorm.m02() / scale.x);
            rotNorm.m10(rotNorm.m10() / scale.y);
            rotNorm.m11(rotNorm.m11() / scale.y);
            rotNorm.m12(rotNorm.m12() / scale.y);
            rotNorm.m20(rotNorm.m20() / scale.z);
            rotNorm.m21(rotNorm.m21() / scale.z);
            rotNorm.m22(rotNorm.m22() / scale.z);
            leftRotation.setFromNormalized(rotNorm);
        }
        // rightRotation is always identity here.
        display.setTransformation(new Transformation(translation, leftRotation, scale, rightRotation));

        // FIXED billboard: the display keeps the rotation set above instead of facing the player.
        display.setBillboard(Display.Billboard.FIXED);
        display.setShadowed(false);
        // Fixed block and sky light of 15, so tile brightness does not depend on the surroundings.
        display.setBrightness(new Display.Brightness(15, 15));
        display.setSeeThrough(false);
        return display;
    }

}
