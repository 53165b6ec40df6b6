package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.model.rpc.render.nopack.NoPackRenderProfile;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.api.utils.logger.LogUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.render.DefaultNoPackTextDisplayRenderCore;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackRenderRequest;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackRenderResult;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackTextDisplayRenderCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.joml.Matrix4f;

/**
 * Development/debug subcommand: /imodel dev
 */
public class DevCommand extends AbstractCommand {

  private static final Map<UUID, List<PacketTdSession>> ACTIVE_PACKET_TD_MODELS = new ConcurrentHashMap<>();
  private static final NoPackTextDisplayRenderCore NO_PACK_RENDER_CORE = new DefaultNoPackTextDisplayRenderCore();
  private static final PacketTdPayloadTemplateCache PACKETTD_PAYLOAD_CACHE = new PacketTdPayloadTemplateCache(32);

  private boolean handlePacketTdStress(Player player, String[] args) {
    // /imodel dev packettd stress simulate static|animated <count> [viewers n]
    if (args.length >= 3 && "simulate".equalsIgnoreCase(args[2])) {
      // Simulation spawns nothing and only logs projected figures, so it bypasses the 25-instance
      // cap and the controller lookup.
      return handlePacketTdStressSimulation(player, args);
    }

    if (args.length < 3) {
      player.sendMessage(ChatColor.RED + "Usage: /imodel dev packettd stress static|animated count 5 " +
          "[anim idle] [animtick 2] [spacing 4] [viewers sender|nearby 64]");
      return true;
    }

    PacketTextDisplayController controller = packetTextDisplayController(player);
    if (controller == null) return true;

    final PacketTdStressOptions options = parsePacketTdStressOptions(args);
    // animtick=1 only triggers a warning. The spawn still goes ahead.
    if (options.animated() && options.animTickInterval() == 1) {
      player.sendMessage(ChatColor.YELLOW + "[PACKETTD-STRESS] animtick=1 is experimental/high packet rate." );
    }
    // Real spawns are capped at 25. Larger counts are refused and pointed at the simulate form
    // instead of being clamped.
    if (options.count() > 25) {
      player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Refusing to spawn " + options.count() +
          " real packettd models. Hard cap is 25; use '/imodel dev packettd stress simulate " +
          ((options.animated() ? "animated" : "static")) + " " + options.count() + " viewers 1' for projection.");
      return true;
    }

    final ModelBlueprint bp = ModelAPI.getBlueprint("pinata");
    if (bp == null) {
      player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Unknown model: " + "pinata");
      return true;
    }

    // The animation is checked before anything spawns, so a bad name leaves no sessions behind.
    if (options.animated() && !hasPacketTdAnimation(bp, options.animName())) {
      player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Animation '" + options.animName() + "' not found on pinata.");
      return true;
    }

    try {
      final Location base = anchorLocation(player);
      // One payload, rendered at the base location, is shared by every instance. Each instance
      // differs only in its anchor.
      final PacketTdPayload payload = buildPacketTdPayload(bp, options.lod(), options.step(), base);

      // Sessions are kept per spawning player so the destroy commands can cancel them later.
      List<PacketTdSession> list = ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
      int logicalPieces = 0;
      int totalViewerPieces = 0;
      int spawnPackets = 0;
      int metadataPackets = 0;
      int animatedSessions = 0;

      for (int i = 0; i < options.count(); i++) {
        final Location loc = packetTdStressAnchor(base, i, options.count(), options.spacing());
        final PacketTdSpawnResult result = spawnPacketTdSession(player, controller, "pinata#stress" + (i + 1), bp,
            loc, payload, options.viewerSelection(), options.animated() ? options.animName() : null,
            options.animTickInterval(), options.interpolationTicks(), true);
        list.add(result.session());
        // Only sessions that have an animator are started and counted as animated.
        if (result.session().animator() != null) {
          result.session().animator().start();
          animatedSessions++;
        }
        logicalPieces += result.logicalPieces();
        totalViewerPieces += result.totalViewerPieces();
        spawnPackets += result.spawnPackets();
        metadataPackets += result.metadataPackets();
      }

      final String message = "[PACKETTD-STRESS] Spawned " + options.count() + " " + (options.animated() ? "animated" : "static") +
          " packettd pinata instance(s) (lod=" + options.lod() + ", step=" + options.step() +
          (options.animated() ? ", animtick=" + options.animTickInterval() +
              ", targetFps=" + String.format(Locale.ROOT, "%.2f", 20.0D / options.animTickInterval()) +
              ", interpticks=" + options.interpolationTicks() : "") +
          ", spacing=" + String.format(Locale.ROOT, "%.1f", options.spacing()) +
          ", viewers=" + options.viewerSelection().description() +
          ", logicalPieces=" + logicalPieces +
          ", totalFakePiecesAcrossViewers=" + totalViewerPieces +
          ", animatedSessions=" + animatedSessions +
          ", realBukkitTextDisplays=0" +
          ", spawnPackets=" + spawnPackets +
          ", metadataPackets=" + metadataPackets + ")";
      player.sendMessage(ChatColor.GREEN + message);
      player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy packettd' or '/imodel dev destroy all' to remove.");
      Bukkit.getLogger().info(message);
    } catch (Throwable t) {
      player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
      LogUtil.errorAlways("Packet-only TextDisplay stress test failed.", t);
    }
    return true;
  }

  private boolean spawnTrackedPacketTd(Player player, PacketTextDisplayController controller, String modelName,
                                       ModelBlueprint bp, Location location, PacketTdPayload payload,
                                       PacketTdTrackingOptions tracking, String animName, int animTickInterval,
                                       int interpolationTicks, long renderStartNs, boolean lodProbe,
                                       boolean payloadCacheEnabled, boolean faceCostsEnabled,
                                       boolean axisProbeEnabled, boolean sparseProbeEnabled,
                                       boolean dirtyProbeEnabled, OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig,
                                       int lod, int step) {
    final Map<UUID, PacketTextDisplayHandle> handlesByViewer = new ConcurrentHashMap<>();
    // The hide distance is the show range widened by the hysteresis. For example, range 48 with
    // hysteresis 8 hides at 56.
    final double hideRange = tracking.range() + tracking.hysteresis();
    // The client view range is raised so that it reaches past the tracker's hide distance. Without
    // this, clients could cull pieces that the tracker still considers shown.
    final float displayViewRange = packetTdTrackedDisplayViewRange(payload.pieces(), hideRange);
    final PacketTdPayload trackedPayload = packetTdPayloadWithViewRange(payload, displayViewRange);
    // Metrics are registered before the animator and tracker exist, so both can report against
    // this id. The elapsed time counts from renderStartNs and includes payload preparation.
    final UUID metricsId = ExpMetrics.registerPacketTextDisplay(
        player.getUniqueId(), modelName, Map.of(), trackedPayload.rendered().hybridSelectedPieces(), 0, 0, 0,
        System.nanoTime() - renderStartNs, location,
        trackedPayload.rendered().geometrySource(),
        trackedPayload.rendered().hybridSelectedPieces(),
        trackedPayload.rendered().combinedCandidatePieces(),
        trackedPayload.rendered().multicharCandidatePieces());
    if (lodProbe) attachPacketTdLodProbe(metricsId, bp, location, trackedPayload, lod, step, payloadCacheEnabled);
    if (faceCostsEnabled) ExpMetrics.recordPacketTextDisplayFaceCosts(metricsId, trackedPayload.rendered().faceCosts());
    if (axisProbeEnabled) ExpMetrics.recordPacketTextDisplayAxisProbe(metricsId, trackedPayload.rendered().faceCosts());
    if (sparseProbeEnabled) ExpMetrics.recordPacketTextDisplaySparseProbe(metricsId, trackedPayload.rendered().sparseProbeEntries());
    if (trackedPayload.rendered().sparseVisualReport().enabled()) ExpMetrics.recordPacketTextDisplaySparseVisual(metricsId, trackedPayload.rendered().sparseVisualReport());
    ExpMetrics.markPacketTextDisplayTracked(metricsId, tracking.range(), hideRange, tracking.hysteresis(),
        tracking.intervalTicks(), tracking.distanceCadence(), displayViewRange);

    // Distance cadence combined with an animation always drives the animator at a 2-tick interval,
    // with interpolation derived from that interval. In every other case the caller's values are
    // used as given.
    final int trackedAnimTickInterval = tracking.distanceCadence() && animName != null ? 2 : animTickInterval;
    final int trackedInterpolationTicks = tracking.distanceCadence() && animName != null
        ? PacketTextDisplayAnimator.autoInterpolationTicks(trackedAnimTickInterval) : interpolationTicks;
    PacketTextDisplayAnimator animator = createPacketTextDisplayAnimator(player, controller, modelName, bp, location,
        trackedPayload.animatedPieces(), handlesByViewer, metricsId, animName, trackedAnimTickInterval,
        trackedInterpolationTicks, true, dirtyProbeEnabled);
    // If an animation was requested but no animator could be created, the metrics entry is removed
    // and nothing is tracked. This still returns true, so the command counts as handled.
    if (animName != null && animator == null) {
      ExpMetrics.unregisterPacketTextDisplay(metricsId, 0, 0);
      return true;
    }

    // Order matters here. The tracker is attached to its session before the session is published
    // in the map and before the tracker starts, so it never runs without a session. Publishing it
    // before start lets the destroy commands find it.
    final PacketTdTracker tracker = new PacketTdTracker(controller, location, trackedPayload.pieces(), tracking.range(),
        tracking.hysteresis(), tracking.intervalTicks(), tracking.distanceCadence());
    final PacketTdSession session = new PacketTdSession(modelName, player.getUniqueId(), handlesByViewer, metricsId, animator, tracker);
    tracker.attach(session);
    ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(session);
    tracker.start();
    if (animator != null) {
      animator.start();
      if (animTickInterval == 1) player.sendMessage(ChatColor.YELLOW + "PACKETTD: animtick=1 is experimental/high packet rate.");
      player.sendMessage(ChatColor.GRAY + "PACKETTD-TRACK: playing animation '" + animName + "' (animtick=" +
          animTickInterval + (tracking.distanceCadence() ? ", cadence=distance tiers=2/4/6/10" : "") + ", targetFps=" +
          String.format(Locale.ROOT, "%.2f", 20.0D / animTickInterval) + ", interpticks=" + trackedInterpolationTicks + ")");
    }

    final String message = "[PACKETTD-TRACK] Spawned " + (animator == null ? "static" : "animated") +
        " tracked packettd " + modelName +
        " (lod=5, geometrySource=" + trackedPayload.rendered().geometrySource() +
        ", rawHybridExpectedPieces=" + trackedPayload.rendered().hybridSelectedPieces() +
        ", packettdFakePieces=" + trackedPayload.pieces().size() +
        (animator == null ? "" : ", anim=" + animName + ", animtick=" + animTickInterval +
            (tracking.distanceCadence() ? ", cadence=distance" : "") +
            ", interpolationDurationTicks=" + trackedInterpolationTicks) +
        ", range=" + String.format(Locale.ROOT, "%.1f", tracking.range()) +
        ", hideRange=" + String.format(Locale.ROOT, "%.1f", hideRange) +
        ", displayViewRange=" + String.format(Locale.ROOT, "%.2f", displayViewRange) +
        ", hysteresis=" + String.format(Locale.ROOT, "%.1f", tracking.hysteresis()) +
        ", intervalTicks=" + tracking.intervalTicks() +
        (lodProbe ? ", lodprobe=metrics-only" : "") +
        (payloadCacheEnabled ? ", payloadcache=on" : "") +
        (faceCostsEnabled ? ", facecosts=on" : "") +
        (axisProbeEnabled ? ", axisprobe=metrics-only" : "") +
        (sparseProbeEnabled ? ", sparseprobe=metrics-only" : "") +
        (dirtyProbeEnabled ? ", dirtyprobe=metrics-only" : "") +
        (trackedPayload.rendered().sparseVisualReport().enabled() ? ", sparsevisual=" + trackedPayload.rendered().sparseVisualReport().profile() : "") +
        ", realBukkitTextDisplays=0)";
    player.sendMessage(ChatColor.GREEN + message);
    player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy packettd' or '/imodel dev destroy all' to remove.");
    Bukkit.getLogger().info(message);
    return true;
  }

  private boolean handlePacketTdStressSimulation(Player player, String[] args) {
    // The defaults are animated mode and count 1. A count that fails to parse also becomes 1.
    String mode = args.length >= 4 ? args[3] : "animated";
    int count = args.length >= 5 ? parseInt(args[4], 1) : 1;
    int viewers = 1;
    int animTickInterval = 2;
    boolean cadenceComparison = false;
    // Options start after mode and count. Tokens that are not recognised are ignored.
    for (int i = 5; i < args.length; i++) {
      if ("viewers".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
        // Viewers never drop below 1.
        viewers = Math.max(1, parseInt(args[i + 1], 1));
        i++;
      } else if ("animtick".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
        animTickInterval = parseAnimTick(args[i + 1], animTickInterval);
        i++;
      } else if (args[i].toLowerCase(Locale.ROOT).startsWith("animtick=")) {
        animTickInterval = parseAnimTick(args[i].substring("animtick=".length()), animTickInterval);
      } else if ("cadences".equalsIgnoreCase(args[i]) || "cadence".equalsIgnoreCase(args[i])) {
        cadenceComparison = true;
      }
    }

    // Cadence comparison ignores the animtick option.
    final List<String> lines = cadenceComparison
        ? ExpMetrics.packetTextDisplayCadenceComparisonLines(mode, count, viewers)
        : ExpMetrics.packetTextDisplayProjectionLines(mode, count, viewers, animTickInterval);
    Bukkit.getLogger().info("[InfiniteModel] ===== PACKETTD STRESS PROJECTION START =====");
    for (String line : lines) Bukkit.getLogger().info("[InfiniteModel] " + line);
    Bukkit.getLogger().info("[InfiniteModel] ===== PACKETTD STRESS PROJECTION END =====");
    player.sendMessage(ChatColor.GREEN + "Packettd stress projection written to console/log.");
    return true;
  }

  private PacketTdPayload buildPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc) {
    return buildPacketTdPayload(bp, lod, step, loc, false, false, OptimizedGreedyRenderer.SparseVisualConfig.disabled());
  }

  private PacketTdPayload buildPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc,
                                               boolean payloadCacheEnabled, boolean staleWhileRevalidate) {
    return buildPacketTdPayload(bp, lod, step, loc, payloadCacheEnabled, staleWhileRevalidate,
        OptimizedGreedyRenderer.SparseVisualConfig.disabled());
  }

  private PacketTdPayload buildPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc,
                                               boolean payloadCacheEnabled, boolean staleWhileRevalidate,
                                               OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig) {
    // With the cache off, every call renders again from scratch.
    if (!payloadCacheEnabled) {
      return renderPacketTdPayload(bp, lod, step, loc, sparseVisualConfig);
    }
    final PacketTdPayloadCacheKey key = packetTdPayloadCacheKey(bp, lod, step, sparseVisualConfig);
    return PACKETTD_PAYLOAD_CACHE.getOrBuild(key, () -> renderPacketTdPayload(bp, lod, step, loc, sparseVisualConfig), staleWhileRevalidate);
  }

  private PacketTdPayload renderPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc,
                                                OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig) {
    // A null config counts as disabled and renders with the baseline profile.
    final NoPackRenderProfile profile = sparseVisualConfig != null && sparseVisualConfig.enabled()
        ? NoPackRenderProfile.sparseVisualDownOnly(lod, step)
        : NoPackRenderProfile.packetTdBaseline(lod, step);
    final NoPackRenderResult rendered = NO_PACK_RENDER_CORE.render(NoPackRenderRequest.of(bp, loc, profile));
    // The full-pose pieces become the animatedPieces of the payload.
    return new PacketTdPayload(rendered.getPayload().getPieces(), rendered.getPayload().getFullPosePieces(), rendered.getPayload().getRenderedPieces());
  }

  private static PacketTdPayloadCacheKey packetTdPayloadCacheKey(ModelBlueprint bp, int lod, int step,
                                                                 OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig) {
    // Only fields of this fixed combined config go into the key, alongside lod and step. A change
    // to this config call therefore changes the key.
    final OptimizedGreedyRenderer.RenderConfig cfg = OptimizedGreedyRenderer.RenderConfig.combined(31, 5);
    final File file = bp.getFile();
    final String path = file == null ? "none" : file.getAbsolutePath();
    final long lastModified = file == null || !file.exists() ? -1L : file.lastModified();
    final long length = file == null || !file.exists() ? -1L : file.length();
    final BlockbenchModel model = bp.getBlockbenchModel();
    // The key includes the identity hashes of the blueprint and the model, so a reloaded blueprint
    // object misses the cache even when its file is the same. It also includes path, modification
    // time and length, so an edited file misses as well. A missing file records -1 for both.
    return new PacketTdPayloadCacheKey(
        2,
        bp.getName(),
        System.identityHashCode(bp),
        model == null ? 0 : System.identityHashCode(model),
        path,
        lastModified,
        length,
        lod,
        step,
        cfg.mergeThreshold(),
        cfg.quantizeBits(),
        0.55f,
        cfg.occlusionCull(),
        cfg.smallFacePixels(),
        cfg.autoStep(),
        cfg.cellScale(),
        cfg.foreground(),
        true,
        "packettd-combined-hybrid",
        cfg.label() + "/HYBRID",
        0f,
        sparseVisualConfig == null || !sparseVisualConfig.enabled() ? "off" : sparseVisualConfig.profile()
    );
  }

  /**
   * This returns null for any profile other than downonly, after telling the player. Callers must
   * treat null as "abort". When disabled it returns the disabled config, not null. A null or blank
   * profile defaults to downonly, and the match ignores case.
   */
  private static OptimizedGreedyRenderer.SparseVisualConfig parsePacketTdSparseVisualConfig(Player player, boolean enabled, String profile) {
    if (!enabled) return OptimizedGreedyRenderer.SparseVisualConfig.disabled();
    final String normalized = profile == null || profile.isBlank() ? "downonly" : profile.trim().toLowerCase(Locale.ROOT);
    if (!"downonly".equals(normalized)) {
      player.sendMessage(ChatColor.RED + "PACKETTD: sparsevisual POC only supports profile=downOnly.");
      return null;
    }
    return OptimizedGreedyRenderer.SparseVisualConfig.downOnly();
  }

  /**
   * Each piece gets a fresh Matrix4f copy because the payload may come from the shared cache and
   * JOML matrices are mutable. View range is only ever raised here, never lowered. Animated pieces
   * and the render report are passed through unchanged.
   */
  private static PacketTdPayload packetTdPayloadWithViewRange(PacketTdPayload payload, float viewRange) {
    final List<PacketTextDisplayPiece> pieces = new ArrayList<>(payload.pieces().size());
    for (PacketTextDisplayPiece piece : payload.pieces()) {
      pieces.add(new PacketTextDisplayPiece(
          new Matrix4f(piece.transform()),
          piece.text(),
          piece.backgroundColor(),
          piece.textOpacity(),
          piece.lineWidth(),
          Math.max(piece.viewRange(), viewRange),
          piece.interpolationDuration(),
          piece.interpolationDelay()
      ));
    }
    return new PacketTdPayload(pieces, payload.animatedPieces(), payload.rendered());
  }

  /**
   * An empty piece list leaves the maximum at 0.
   */
  private static float packetTdTrackedDisplayViewRange(List<PacketTextDisplayPiece> pieces, double hideRange) {
    float maxViewRange = 0.0f;
    for (PacketTextDisplayPiece piece : pieces) maxViewRange = Math.max(maxViewRange, piece.viewRange());
    // Hide range expressed in 64-block units, plus a small margin; never below 1.5.
    final float trackedRange = (float) (Math.max(0.0D, hideRange) / 64.0D) + 0.25f;
    // The result is the largest of three values: the widest piece range, the hide range in
    // 64-block units plus 0.25, and 1.5. For example, range 96 with hysteresis 32 gives a hide
    // range of 128, so 128/64 + 0.25 = 2.25, which wins over pieces at 1.0 and over the 1.5 floor.
    // An empty piece list still yields at least 1.5.
    return Math.max(Math.max(maxViewRange, trackedRange), 1.50f);
  }

  private record PacketTdPayload(List<PacketTextDisplayPiece> pieces,
                                 List<PacketTextDisplayAnimator.Piece> animatedPieces,
                                 OptimizedGreedyRenderer.RenderedPieces rendered) {
  }

  private record PacketTdSpawnResult(PacketTdSession session,
                                     int logicalPieces,
                                     int totalViewerPieces,
                                     int viewerCount,
                                     int spawnPackets,
                                     int metadataPackets) {
  }

  private record PacketTdStressOptions(boolean animated,
                                       int count,
                                       int lod,
                                       int step,
                                       String animName,
                                       int animTickInterval,
                                       int interpolationTicks,
                                       double spacing,
                                       PacketTdViewerSelection viewerSelection) {
  }

  private record PacketTdTrackingOptions(double range,
                                         double hysteresis,
                                         int intervalTicks,
                                         boolean distanceCadence) {
  }

  private record PacketTdSession(String modelId,
                                 UUID ownerId,
                                 Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                 UUID metricsId,
                                 PacketTextDisplayAnimator animator,
                                 PacketTdTracker tracker) {
    /**
     * Sessions built through this constructor have no tracker.
     */
    private PacketTdSession(String modelId, UUID ownerId, Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                            UUID metricsId, PacketTextDisplayAnimator animator) {
      this(modelId, ownerId, handlesByViewer, metricsId, animator, null);
    }

    /**
     * Both cancel methods tolerate a missing animator or tracker, so they can be called on any
     * session.
     */
    private void cancelAnimator() {
      if (animator != null) animator.cancel();
    }

    private void cancelTracker() {
      if (tracker != null) tracker.cancel();
    }
  }

}
