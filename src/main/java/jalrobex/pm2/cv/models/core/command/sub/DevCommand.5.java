package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.api.utils.logger.LogUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.FaceTileData;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.TextDisplayFaceComputer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public class DevCommand extends AbstractCommand {

    /** Raw Bukkit TextDisplay entities spawned by dev tests, keyed by the owning player's UUID. */
    private static final Map<UUID, List<TextDisplay>> ACTIVE_TD_ENTITIES = new ConcurrentHashMap<>();
    /** Active packet-only TextDisplay sessions, keyed by the owning player's UUID. */
    private static final Map<UUID, List<PacketTdSession>> ACTIVE_PACKET_TD_MODELS = new ConcurrentHashMap<>();
    
    /**
     * One spawned packet model for one owner, with a handle per viewer. The animator and tracker
     * are optional, and both cancel methods tolerate null.
     */
    private record PacketTdSession(
            String modelId,
            UUID ownerId,
            Map<UUID, PacketTextDisplayHandle> handlesByViewer,
            UUID metricsId,
            PacketTextDisplayAnimator animator,
            PacketTdTracker tracker
    ) {
        /**
         * For untracked sessions the tracker is always null.
         */
        private PacketTdSession(String modelId,
                                UUID ownerId,
                                Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                UUID metricsId,
                                PacketTextDisplayAnimator animator) {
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

    private record PacketTdPayload(
            List<PacketTextDisplayPiece> pieces,
            List<PacketTextDisplayAnimator.Piece> animatedPieces,
            OptimizedGreedyRenderer.RenderedPieces rendered
    ) {
    }

    private record PacketTdTrackingOptions(double range, double hysteresis, int intervalTicks, boolean distanceCadence) {
    }

    private record ParsedTrackingOptions(PacketTdTrackingOptions options, int nextIndex) {
    }

    private record PacketTdViewerSelection(PacketTdViewerMode mode, double radius) {
        private static PacketTdViewerSelection sender() {
            return new PacketTdViewerSelection(PacketTdViewerMode.SENDER, 0.0D);
        }

        /**
         * An unrecognised mode falls back to the sender only. The nearby radius is floored at 1.0,
         * so "nearby" with 0.2 gives 1.0.
         */
        private static PacketTdViewerSelection of(String raw, double nearbyRadius) {
            if ("nearby".equalsIgnoreCase(raw)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.NEARBY, Math.max(1.0D, nearbyRadius));
            }
            if ("all".equalsIgnoreCase(raw)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.ALL, 0.0D);
            }
            return sender();
        }

        private String description() {
            if (mode == PacketTdViewerMode.NEARBY) {
                // Locale.ROOT keeps a '.' decimal separator, so a radius of 64 prints as
                // "nearby:64.0".
                return "nearby:" + String.format(Locale.ROOT, "%.1f", radius);
            }
            return mode.name().toLowerCase(Locale.ROOT);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // RAW Bukkit TextDisplay entities, one per computed face tile
    // ─────────────────────────────────────────────────────────────────────

    private boolean handlePipelineTdRaw(Player player, String modelId, int step) {
        try {
            ModelBlueprint blueprint = ModelAPI.getBlueprint(modelId);
            if (blueprint == null) {
                player.sendMessage(ChatColor.RED + "Unknown model: " + modelId);
                return true;
            }

            // The model is placed at the world origin of the player's world for tile computation.
            // Each entity is then spawned relative to the anchor.
            Location playerLoc = anchorLocation(player);
            Location modelLoc = new Location(playerLoc.getWorld(), 0, 0, 0);

            Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
            model.setLocation(modelLoc);

            player.sendMessage(ChatColor.GRAY + "[PIPELINE-TD RAW] Computing tiles...");
            Map<?, List<FaceTileData>> allTiles = TextDisplayFaceComputer.computeAllTiles(model, step);
            // This counts every computed tile. Tiles whose entity spawn returns null are dropped,
            // so the message shows spawned/total.
            int totalTiles = allTiles.values().stream().mapToInt(List::size).sum();

            List<TextDisplay> tds = new ArrayList<>();
            for (Map.Entry<?, List<FaceTileData>> entry : allTiles.entrySet()) {
                for (FaceTileData tile : entry.getValue()) {
                    TextDisplay td = spawnTileEntity(playerLoc, tile);
                    if (td != null) tds.add(td);
                }
            }
            // Repeated runs append to the player's existing list instead of replacing it.
            ACTIVE_TD_ENTITIES.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).addAll(tds);
            player.sendMessage(ChatColor.GREEN + "[PIPELINE-TD RAW] Spawned " + tds.size() + "/" + totalTiles
                    + " raw Bukkit TextDisplay entities (step=" + step + ")");
            player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy all' to remove.");
        } catch (Throwable e) {
            player.sendMessage(ChatColor.RED + "[PIPELINE-TD RAW] Error: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            LogUtil.errorAlways("Raw TextDisplay dev test failed.", e);
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // EXPERIMENT 1A: single fake packet-only TextDisplay proof
    // ─────────────────────────────────────────────────────────────────────

    private boolean handlePacketTdProof(Player player) {
        // A null controller ends the command without spawning anything.
        PacketTextDisplayController controller = packetTextDisplayController(player);
        if (controller == null) {
            return true;
        }

        Location anchor = anchorLocation(player);
        long buildStart = System.nanoTime();
        PacketTextDisplayHandle handle = controller.spawnProof(player.getUniqueId(), anchor);
        Map<UUID, PacketTextDisplayHandle> handles = new ConcurrentHashMap<>();
        handles.put(player.getUniqueId(), handle);
        // The timing covers the proof spawn and building the handle map.
        long buildNanos = System.nanoTime() - buildStart;
        UUID metricsId = ExpMetrics.registerPacketTextDisplay(
                player.getUniqueId(),
                "packettdproof",
                handle.pieces(),
                0,
                handle.spawnPackets(),
                handle.metadataPackets(),
                buildNanos,
                anchor
        );
        ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>())
                .add(new PacketTdSession("packettdproof", player.getUniqueId(), handles, metricsId, null));

        player.sendMessage(ChatColor.GREEN + "[PACKETTD] Spawned one fake packet TextDisplay proof to you.");
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy packettdproof' or '/imodel dev destroy all' to remove.");
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Fake packet-only TextDisplays for a full model
    // ─────────────────────────────────────────────────────────────────────

    private boolean handlePacketTd(Player player, String modelId, String[] args) {
        PacketTextDisplayController controller = packetTextDisplayController(player);
        if (controller == null) {
            return true;
        }

        int lod = 5;
        int step = 1;
        PacketTdViewerSelection viewers = PacketTdViewerSelection.sender();
        PacketTdTrackingOptions trackingOptions = null;
        int animTick = 2;
        int explicitInterpTicks = -1;
        // The flags are pre-scanned over all arguments, and the loop below can only turn them on,
        // never off.
        boolean lodProbe = hasPacketTdFlag(args, "lodprobe");
        boolean payloadCache = hasPacketTdFlag(args, "payloadcache");
        boolean faceCosts = hasPacketTdFlag(args, "facecosts");
        boolean axisProbe = hasPacketTdFlag(args, "axisprobe");
        boolean sparseProbe = hasPacketTdFlag(args, "sparseprobe");
        boolean sparseVisual = hasPacketTdFlag(args, "sparsevisual");
        boolean dirtyProbe = hasPacketTdFlag(args, "dirtyprobe");
        // When the sparsevisual flag is present, the default profile is "downOnly". Without it the
        // profile is "off".
        String sparseProfile = sparseVisual ? "downOnly" : "off";
        // Option parsing starts at index 2. Tokens are lowercased, so option names match
        // regardless of case.
        for (int i = 2; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("lod=")) {
                // A malformed number keeps the previous value.
                try { lod = Integer.parseInt(arg.substring(4)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("step=")) {
                try { step = Integer.parseInt(arg.substring(5)); } catch (NumberFormatException ignored) {}
            } else if ("animtick".equals(arg) && i + 1 < args.length) {
                animTick = parseAnimTick(args[++i], animTick);
            } else if (arg.startsWith("animtick=")) {
                animTick = parseAnimTick(arg.substring(9), animTick);
            } else if ("interpticks".equals(arg) && i + 1 < args.length) {
                // The current animTick is passed in, so "interpticks" should follow "animtick" on
                // the command line; an animtick given later does not affect this value.
                explicitInterpTicks = parseInterpolationTicks(args[++i], animTick);
            } else if (arg.startsWith("interpticks=")) {
                explicitInterpTicks = parseInterpolationTicks(arg.substring("interpticks=".length()), animTick);
            } else if ("viewers".equals(arg) && i + 1 < args.length) {
                String mode = args[++i].toLowerCase(Locale.ROOT);
                double radius = 64.0D;
                // The radius after "nearby" is optional. If the next token is not a number, it is
                // left for the next loop pass and the radius stays 64. So "viewers nearby 32"
                // gives 32, and "viewers nearby lod=5" gives 64 and still parses lod=5.
                if ("nearby".equals(mode) && i + 1 < args.length) {
                    try {
                        radius = Double.parseDouble(args[i + 1]);
                        i++;
                    } catch (NumberFormatException ignored) {
                        radius = 64.0D;
                    }
                }
                viewers = PacketTdViewerSelection.of(mode, radius);
            } else if ("track".equals(arg)) {
                ParsedTrackingOptions parsedTracking = parsePacketTdTrackingOptions(args, i + 1);
                trackingOptions = parsedTracking.options();
                // nextIndex is the first token the tracking parser did not consume. One is
                // subtracted because the loop's i++ runs next.
                i = parsedTracking.nextIndex() - 1;
            } else if ("lodprobe".equals(arg) || "lodprobe=on".equals(arg)) {
                lodProbe = true;
            } else if ("payloadcache".equals(arg) || "payloadcache=on".equals(arg)) {
                payloadCache = true;
            } else if ("facecosts".equals(arg) || "facecosts=on".equals(arg)) {
                faceCosts = true;
            } else if ("axisprobe".equals(arg) || "axisprobe=on".equals(arg)) {
                axisProbe = true;
            } else if ("sparseprobe".equals(arg) || "sparseprobe=on".equals(arg)) {
                sparseProbe = true;
            } else if ("dirtyprobe".equals(arg) || "dirtyprobe=on".equals(arg)) {
                dirtyProbe = true;
            } else if ("sparsevisual".equals(arg) || "sparsevisual=on".equals(arg)) {
                sparseVisual = true;
                sparseProfile = "downOnly";
            } else if (arg.startsWith("sparsevisual=")) {
                sparseVisual = true;
                sparseProfile = arg.substring("sparsevisual=".length());
            } else if ("profile".equals(arg) && i + 1 < args.length) {
                // This two-token form keeps the profile's original case. "profile=" and
                // "sparsevisual=" take their value from the lowercased token. A profile given
                // alone does not turn sparse visuals on.
                sparseProfile = args[++i];
            } else if (arg.startsWith("profile=")) {
                sparseProfile = arg.substring("profile=".length());
            }
        }
        // Step is clamped to 1..8, so step=0 becomes 1 and step=20 becomes 8.
        if (step < 1) step = 1;
        if (step > 8) step = 8;
        // Any lod other than 5 is overridden with a warning.
        if (lod != 5) {
            player.sendMessage(ChatColor.YELLOW + "[PACKETTD] Experiment 1A is calibrated for lod=5; using lod=5 for this prototype.");
            lod = 5;
        }

        ModelBlueprint blueprint = ModelAPI.getBlueprint(modelId);
        if (blueprint == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelId);
            return true;
        }
        String animName = parseAnimName(args);
        // An animation name is checked against the blueprint only when tracking is on. Untracked
        // spawns pass the name straight to the animator factory.
        if (trackingOptions != null && animName != null && !hasPacketTdAnimation(blueprint, animName)) {
            player.sendMessage(ChatColor.RED + "PACKETTD: animation '" + animName + "' not found on " + modelId + ".");
            return true;
        }
        // A negative value means no interpticks option was given. The duration is then derived
        // from animTick.
        if (explicitInterpTicks < 0) {
            explicitInterpTicks = PacketTextDisplayAnimator.autoInterpolationTicks(animTick);
        }
        OptimizedGreedyRenderer.SparseVisualConfig sparseConfig =
                parsePacketTdSparseVisualConfig(player, sparseVisual, sparseProfile);
        // A null config with sparse visuals requested means the profile was rejected, and nothing
        // is spawned.
        if (sparseVisual && sparseConfig == null) {
            return true;
        }

        try {
            Location anchor = anchorLocation(player);
            long buildStart = System.nanoTime();
            PacketTdPayload payload = buildPacketTdPayload(
                    blueprint,
                    lod,
                    step,
                    anchor,
                    payloadCache,
                    false,
                    sparseConfig
            );
            OptimizedGreedyRenderer.RenderedPieces rendered = payload.rendered();
            List<PacketTextDisplayPiece> pieces = payload.pieces();
            List<PacketTextDisplayAnimator.Piece> animatedPieces = payload.animatedPieces();
            // A tracked spawn is handed off completely. The viewer selection, session registration
            // and summary below are skipped, so the "viewers" option has no effect here.
            if (trackingOptions != null) {
                return spawnTrackedPacketTd(
                        player,
                        controller,
                        modelId,
                        blueprint,
                        anchor,
                        payload,
                        trackingOptions,
                        animName,
                        animTick,
                        explicitInterpTicks,
                        buildStart,
                        lodProbe,
                        payloadCache,
                        faceCosts,
                        axisProbe,
                        sparseProbe,
                        dirtyProbe,
                        sparseConfig,
                        lod,
                        step
                );
            }
            Set<UUID> viewerIds = selectPacketTdViewers(player, anchor, viewers);
            // If the selection is empty, it falls back to the sender so at least one handle
            // exists. The returned set must be mutable for this add.
            if (viewerIds.isEmpty()) {
                viewerIds.add(player.getUniqueId());
            }

            int spawnPackets = 0;
            int metadataPackets = 0;
            Map<UUID, PacketTextDisplayHandle> handlesByViewer = new ConcurrentHashMap<>();
            // Every viewer gets its own spawn of the same pieces. Packet counts are summed across
            // viewers: 3 viewers at 40 spawn packets each gives 120.
            for (UUID viewerId : viewerIds) {
                PacketTextDisplayHandle handle = controller.spawn(viewerId, anchor, pieces);
                handlesByViewer.put(viewerId, handle);
                spawnPackets += handle.spawnPackets();
                metadataPackets += handle.metadataPackets();
            }

            // This takes an insertion-ordered snapshot of piece counts per viewer for the metrics
            // registry.
            Map<UUID, Integer> piecesByViewer = new LinkedHashMap<>();
            handlesByViewer.forEach((viewerId, handle) -> piecesByViewer.put(viewerId, handle.pieces()));
            // The build time covers payload construction and spawning to all viewers, but not
            // metrics registration.
            long buildNanos = System.nanoTime() - buildStart;
            UUID metricsId = ExpMetrics.registerPacketTextDisplay(
                    player.getUniqueId(),
                    modelId,
                    piecesByViewer,
                    rendered.hybridSelectedPieces(),
                    0,
                    spawnPackets,
                    metadataPackets,
                    buildNanos,
                    anchor,
                    rendered.geometrySource(),
                    rendered.hybridSelectedPieces(),
                    rendered.combinedCandidatePieces(),
                    rendered.multicharCandidatePieces()
            );
            if (lodProbe) {
                attachPacketTdLodProbe(metricsId, blueprint, anchor, payload, lod, step, payloadCache);
            }
            if (faceCosts) {
                ExpMetrics.recordPacketTextDisplayFaceCosts(metricsId, rendered.faceCosts());
            }
            if (axisProbe) {
                ExpMetrics.recordPacketTextDisplayAxisProbe(metricsId, rendered.faceCosts());
            }
            if (sparseProbe) {
                ExpMetrics.recordPacketTextDisplaySparseProbe(metricsId, rendered.sparseProbeEntries());
            }
            // Sparse visual metrics are recorded whenever the report is enabled, independent of
            // the probe flags.
            if (rendered.sparseVisualReport().enabled()) {
                ExpMetrics.recordPacketTextDisplaySparseVisual(metricsId, rendered.sparseVisualReport());
            }

            // At animtick=1 the animator runs every tick, which is 20 updates per second.
            if (animName != null && animTick == 1) {
                player.sendMessage(ChatColor.YELLOW + "PACKETTD: animtick=1 is experimental/high packet rate.");
            }
            PacketTextDisplayAnimator animator = createPacketTextDisplayAnimator(
                    player,
                    controller,
                    modelId,
                    blueprint,
                    anchor,
                    animatedPieces,
                    handlesByViewer,
                    metricsId,
                    animName,
                    animTick,
                    explicitInterpTicks,
                    false,
                    dirtyProbe
            );
            // The session is registered before the animator starts. If start throws, destroy can
            // still find it and cancel it.
            ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>())
                    .add(new PacketTdSession(modelId, player.getUniqueId(), handlesByViewer, metricsId, animator));
            if (animator != null) {
                animator.start();
                // The target rate is 20 ticks per second divided by animTick, so animtick=2 prints
                // 10.00.
                player.sendMessage(ChatColor.GRAY + "PACKETTD: playing animation '" + animName + "' (animtick="
                        + animTick + ", targetFps="
                        + String.format(Locale.ROOT, "%.2f", 20.0D / animTick)
                        + ", interpticks=" + explicitInterpTicks + ")");
            }

            // This is the per-viewer piece count. The total multiplies across viewers: 200 pieces
            // for 3 viewers gives 600.
            int logicalPackets = pieces.size();
            int totalFakePieces = handlesByViewer.values().stream().mapToInt(PacketTextDisplayHandle::pieces).sum();
            String summary = "[PACKETTD] Spawned " + logicalPackets
                    + " logical fake packet TextDisplays to " + handlesByViewer.size()
                    + " viewer(s) (lod=" + lod + ", step=" + step
                    + ", viewers=" + viewers.description()
                    + ", geometrySource=" + rendered.geometrySource()
                    + ", rawHybridExpectedPieces=" + rendered.hybridSelectedPieces()
                    + ", packettdFakePieces=" + logicalPackets
                    + ", totalFakePiecesAcrossViewers=" + totalFakePieces
                    + (animator == null ? "" : ", anim=" + animName + ", animtick=" + animTick + ", interpolationDurationTicks=" + explicitInterpTicks)
                    + ", combinedCandidatePieces=" + rendered.combinedCandidatePieces()
                    + ", multicharCandidatePieces=" + rendered.multicharCandidatePieces()
                    + (lodProbe ? ", lodprobe=metrics-only" : "")
                    + (payloadCache ? ", payloadcache=on" : "")
                    + (faceCosts ? ", facecosts=on" : "")
                    + (axisProbe ? ", axisprobe=metrics-only" : "")
                    + (sparseProbe ? ", sparseprobe=metrics-only" : "")
                    + (dirtyProbe ? ", dirtyprobe=metrics-only" : "")
                    + (rendered.sparseVisualReport().enabled() ? ", sparsevisual=" + rendered.sparseVisualReport().profile() : "")
                    + ", realBukkitTextDisplays=0"
                    + ", spawnPackets=" + spawnPackets
                    + ", metadataPackets=" + metadataPackets + ")";
            player.sendMessage(ChatColor.GREEN + summary);
            player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelId
                    + "' or '/imodel dev destroy all' to remove.");
            Bukkit.getLogger().info(summary);
        } catch (Throwable e) {
            player.sendMessage(ChatColor.RED + "[PACKETTD] Error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            LogUtil.errorAlways("Packet-only TextDisplay dev test failed.", e);
        }
        return true;
    }


}
