/*
 * Collects development-only performance counters for two model rendering paths and turns them into
 * plain-text report lines. The first path uses real Bukkit TextDisplay entities, held per ExpModel
 * in ACTIVE. The second uses fake packet-based text displays, each held under a random session
 * UUID in PACKET_ACTIVE. Renderer, animator and tracker code calls the static register and record
 * methods as events happen: global AtomicLong totals grow from the last reset(), and per-model
 * fields grow only while that model or session is still registered. reportLines() copies both
 * registries under their map locks and formats the totals, per-second rates over the time since
 * reset, and per-session diagnostics for the opt-in dirty, axis, sparse, face-cost and LOD probes.
 * simulationLines and the packet projection methods scale the measured averages to larger model
 * and viewer counts without spawning anything, and startWatch logs the full report at a fixed
 * period through the platform scheduler.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshot;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshotTracker;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformTask;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Holds all of its state in static fields, so every caller in the process shares one set of
 * counters and registries.
 */
public final class ExpMetrics {
    /**
     * Keyed by object identity through IdentityHashMap, so two ExpModel instances that are equal()
     * still get separate entries, and a lookup needs the exact instance passed to registerSpawn.
     * The synchronizedMap wrapper locks single calls only. Each loop over its values (reset,
     * visibleEstimateLines, snapshot) holds the map's monitor itself, as
     * Collections.synchronizedMap requires for iteration.
     */
    private static final Map<ExpModel, ActiveModel> ACTIVE = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Packet sessions keyed by the random UUID that registerPacketTextDisplay returns.
     * LinkedHashMap keeps registration order, which is the order in which sessions appear in the
     * packet report. As with ACTIVE, iteration synchronizes on the wrapper.
     */
    private static final Map<UUID, PacketActiveModel> PACKET_ACTIVE = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Raw-path totals since the last reset(). Each count and its matching *_NANOS counter are
     * divided later to give average milliseconds, and plain counts are divided by elapsed seconds
     * to give per-second rates.
     */
    private static final AtomicLong RENDER_PASSES = new AtomicLong();
    private static final AtomicLong RENDER_NANOS = new AtomicLong();
    private static final AtomicLong SPAWN_OPS = new AtomicLong();
    private static final AtomicLong REMOVE_OPS = new AtomicLong();
    private static final AtomicLong ANIMATION_FRAMES = new AtomicLong();
    private static final AtomicLong ANIMATION_NANOS = new AtomicLong();
    private static final AtomicLong MOVING_BONE_SAMPLES = new AtomicLong();
    private static final AtomicLong TRANSFORM_UPDATED_PIECES = new AtomicLong();
    private static final AtomicLong MATRIX_APPLICATIONS = new AtomicLong();
    private static final AtomicLong METADATA_SETTER_OPS = new AtomicLong();
    /**
     * recordAnimationFrame adds the same transformUpdates value here as to
     * TRANSFORM_UPDATED_PIECES, so on the raw path one transform update counts as one estimated
     * update packet.
     */
    private static final AtomicLong ESTIMATED_UPDATE_PACKETS = new AtomicLong();
    /**
     * Packet-path totals since the last reset(). Unlike the per-session fields in
     * PacketActiveModel, these keep the events of sessions that were already unregistered, and
     * several of them are bumped even when the session id is unknown.
     */
    private static final AtomicLong PACKET_RENDER_PASSES = new AtomicLong();
    private static final AtomicLong PACKET_RENDER_NANOS = new AtomicLong();
    private static final AtomicLong PACKET_SPAWNED_VIEWERS = new AtomicLong();
    private static final AtomicLong PACKET_SPAWN_PACKETS = new AtomicLong();
    private static final AtomicLong PACKET_METADATA_PACKETS = new AtomicLong();
    private static final AtomicLong PACKET_DESTROY_PACKETS = new AtomicLong();
    private static final AtomicLong PACKET_DESTROYED_FAKE_PIECES = new AtomicLong();
    /**
     * Subsets of the destroy totals. unregisterPacketTextDisplayViewer adds to these only when
     * viewerQuit is true, and adds the same amounts to PACKET_DESTROY_PACKETS and
     * PACKET_DESTROYED_FAKE_PIECES as well.
     */
    private static final AtomicLong PACKET_VIEWER_QUIT_DESTROY_PACKETS = new AtomicLong();
    private static final AtomicLong PACKET_VIEWER_QUIT_REMOVED_FAKE_PIECES = new AtomicLong();
    private static final AtomicLong PACKET_ANIMATION_FRAMES = new AtomicLong();
    private static final AtomicLong PACKET_ANIMATION_NANOS = new AtomicLong();
    private static final AtomicLong PACKET_MOVING_BONE_SAMPLES = new AtomicLong();
    private static final AtomicLong PACKET_TRANSFORM_UPDATED_PIECES = new AtomicLong();
    private static final AtomicLong PACKET_VIEWER_UPDATED_FAKE_PIECES = new AtomicLong();
    private static final AtomicLong PACKET_MATRIX_APPLICATIONS = new AtomicLong();
    private static final AtomicLong PACKET_METADATA_UPDATE_PACKETS = new AtomicLong();
    /**
     * Counts animator ticks reported as skipped for a session with no viewers; it is bumped even
     * when the session id is no longer registered.
     */
    private static final AtomicLong PACKET_NO_VIEWER_ANIMATION_TICKS_SKIPPED = new AtomicLong();
    private static final AtomicLong PACKET_REAL_BUKKIT_DISPLAY_ENTITIES = new AtomicLong();
    private static final AtomicLong PACKET_TRACKER_TICKS = new AtomicLong();
    private static final AtomicLong PACKET_TRACKER_NANOS = new AtomicLong();
    /**
     * Tracker event totals. The record methods bump these whether or not the session is still
     * registered, so they can exceed the sums of the per-session counters.
     */
    private static final AtomicLong PACKET_TRACKED_VIEWER_SPAWNS = new AtomicLong();
    private static final AtomicLong PACKET_TRACKED_VIEWER_DESPAWNS = new AtomicLong();
    private static final AtomicLong PACKET_TRACKED_VIEWER_QUIT_REMOVALS = new AtomicLong();
    private static final AtomicLong PACKET_TRACKED_VIEWER_WORLD_CHANGE_REMOVALS = new AtomicLong();
    private static final AtomicLong PACKET_TRACKED_VIEWER_IMMEDIATE_POSES = new AtomicLong();
    /**
     * Distance-cadence totals move only together with a registered session's own counters, and
     * only when that session has distanceCadence enabled.
     */
    private static final AtomicLong PACKET_DISTANCE_CADENCE_VIEWER_SENDS = new AtomicLong();
    private static final AtomicLong PACKET_DISTANCE_CADENCE_VIEWER_SEND_SKIPS = new AtomicLong();
    /**
     * Payload cache counters. Every lookup adds one to exactly one of HITS or MISSES, and one to
     * the LIVE or PROBE counter of the same outcome, so since reset HITS equals LIVE_HITS plus
     * PROBE_HITS, and the same holds for misses.
     */
    private static final AtomicLong PACKET_PAYLOAD_CACHE_HITS = new AtomicLong();
    private static final AtomicLong PACKET_PAYLOAD_CACHE_MISSES = new AtomicLong();
    private static final AtomicLong PACKET_PAYLOAD_CACHE_PUTS = new AtomicLong();
    private static final AtomicLong PACKET_PAYLOAD_CACHE_EVICTIONS = new AtomicLong();
    private static final AtomicLong PACKET_PAYLOAD_CACHE_LIVE_HITS = new AtomicLong();
    private static final AtomicLong PACKET_PAYLOAD_CACHE_LIVE_MISSES = new AtomicLong();
    private static final AtomicLong PACKET_PAYLOAD_CACHE_PROBE_HITS = new AtomicLong();
    private static final AtomicLong PACKET_PAYLOAD_CACHE_PROBE_MISSES = new AtomicLong();
    /**
     * Sum of the savedRenderNanos passed with cache hits, floored at zero per call; misses add
     * nothing.
     */
    private static final AtomicLong PACKET_PAYLOAD_CACHE_ESTIMATED_SAVED_NANOS = new AtomicLong();
    /**
     * Set by the first lookup or put after reset and printed as the cache's enabled= flag.
     * recordPacketTextDisplayPayloadCacheState alone never sets it.
     */
    private static volatile boolean packetPayloadCacheUsedSinceReset;
    /**
     * Latest cache size and capacity as reported by the caller, floored at zero. reset() leaves
     * both untouched, so they change only with the next cache call.
     */
    private static volatile int packetPayloadCacheEntries;
    private static volatile int packetPayloadCacheMaxEntries;
    /**
     * Outcome and normalised, length-capped key of the most recent lookup or put, or "none" after
     * a reset.
     */
    private static volatile String packetPayloadCacheLastResult = "none";
    private static volatile String packetPayloadCacheLastKey = "none";
    /**
     * Start of the current measuring window. Every rate in the reports divides by the time from
     * this value to the moment of the snapshot.
     */
    private static volatile long resetAtMillis = System.currentTimeMillis();
    /**
     * Repeating report task started by startWatch, or null when no watch runs. It is volatile so
     * that isWatching and stopWatch see a change made on another thread.
     */
    private static volatile PlatformTask watchTask;

    /**
     * Not instantiable; all members are static.
     */
    private ExpMetrics() {
    }

    /**
     * Zeroes every global counter, clears the cache flag and last-result strings, clears the
     * animation counters of each registered raw model, and restarts the window. Registered models
     * and sessions stay in ACTIVE and PACKET_ACTIVE. The per-session counters inside
     * PacketActiveModel are not cleared, so per-session packet figures keep accumulating across
     * resets while the global packet totals start over.
     */
    public static void reset() {
        RENDER_PASSES.set(0L);
        RENDER_NANOS.set(0L);
        SPAWN_OPS.set(0L);
        REMOVE_OPS.set(0L);
        ANIMATION_FRAMES.set(0L);
        ANIMATION_NANOS.set(0L);
        MOVING_BONE_SAMPLES.set(0L);
        TRANSFORM_UPDATED_PIECES.set(0L);
        MATRIX_APPLICATIONS.set(0L);
        METADATA_SETTER_OPS.set(0L);
        ESTIMATED_UPDATE_PACKETS.set(0L);
        PACKET_RENDER_PASSES.set(0L);
        PACKET_RENDER_NANOS.set(0L);
        PACKET_SPAWNED_VIEWERS.set(0L);
        PACKET_SPAWN_PACKETS.set(0L);
        PACKET_METADATA_PACKETS.set(0L);
        PACKET_DESTROY_PACKETS.set(0L);
        PACKET_DESTROYED_FAKE_PIECES.set(0L);
        PACKET_VIEWER_QUIT_DESTROY_PACKETS.set(0L);
        PACKET_VIEWER_QUIT_REMOVED_FAKE_PIECES.set(0L);
        PACKET_ANIMATION_FRAMES.set(0L);
        PACKET_ANIMATION_NANOS.set(0L);
        PACKET_MOVING_BONE_SAMPLES.set(0L);
        PACKET_TRANSFORM_UPDATED_PIECES.set(0L);
        PACKET_VIEWER_UPDATED_FAKE_PIECES.set(0L);
        PACKET_MATRIX_APPLICATIONS.set(0L);
        PACKET_METADATA_UPDATE_PACKETS.set(0L);
        PACKET_NO_VIEWER_ANIMATION_TICKS_SKIPPED.set(0L);
        PACKET_REAL_BUKKIT_DISPLAY_ENTITIES.set(0L);
        PACKET_TRACKER_TICKS.set(0L);
        PACKET_TRACKER_NANOS.set(0L);
        PACKET_TRACKED_VIEWER_SPAWNS.set(0L);
        PACKET_TRACKED_VIEWER_DESPAWNS.set(0L);
        PACKET_TRACKED_VIEWER_QUIT_REMOVALS.set(0L);
        PACKET_TRACKED_VIEWER_WORLD_CHANGE_REMOVALS.set(0L);
        PACKET_TRACKED_VIEWER_IMMEDIATE_POSES.set(0L);
        PACKET_DISTANCE_CADENCE_VIEWER_SENDS.set(0L);
        PACKET_DISTANCE_CADENCE_VIEWER_SEND_SKIPS.set(0L);
        PACKET_PAYLOAD_CACHE_HITS.set(0L);
        PACKET_PAYLOAD_CACHE_MISSES.set(0L);
        PACKET_PAYLOAD_CACHE_PUTS.set(0L);
        PACKET_PAYLOAD_CACHE_EVICTIONS.set(0L);
        PACKET_PAYLOAD_CACHE_LIVE_HITS.set(0L);
        PACKET_PAYLOAD_CACHE_LIVE_MISSES.set(0L);
        PACKET_PAYLOAD_CACHE_PROBE_HITS.set(0L);
        PACKET_PAYLOAD_CACHE_PROBE_MISSES.set(0L);
        PACKET_PAYLOAD_CACHE_ESTIMATED_SAVED_NANOS.set(0L);
        packetPayloadCacheUsedSinceReset = false;
        packetPayloadCacheLastResult = "none";
        packetPayloadCacheLastKey = "none";
        // ActiveModel animation fields are plain mutable values; the loop holds the map's lock so
        // that a concurrent registerSpawn or unregister cannot change the map during iteration.
        synchronized (ACTIVE) {
            for (ActiveModel activeModel : ACTIVE.values()) {
                activeModel.resetAnimationCounters();
            }
        }
        // The window restarts here, and the next report divides by the time since this moment,
        // which Snapshot.elapsedSeconds raises to at least one millisecond.
        resetAtMillis = System.currentTimeMillis();
    }

    /**
     * Records a raw-path model and its render cost. Piece, rectangle and bone counts are read from
     * the model once, at registration, and never refreshed, so a model whose geometry changes
     * afterwards is still reported with its spawn-time counts. Registering the same instance again
     * replaces its entry, dropping its animation counters, but it still adds another render pass
     * and its pieces again to SPAWN_OPS.
     */
    public static void registerSpawn(UUID owner, String renderer, ExpModel model, long renderNanos) {
        // A cloned copy is stored, so later changes to the Location object returned here do not
        // move the position used by the visible-model estimate. A null anchor keeps the model out
        // of that estimate entirely.
        Location anchor = model.getAnchorLocation();
        ACTIVE.put(model, new ActiveModel(
                owner,
                model.getModelId(),
                renderer,
                model.size(),
                model.getCounts().rectangles(),
                model.boneCount(),
                renderNanos,
                anchor == null ? null : anchor.clone()
        ));
        RENDER_PASSES.incrementAndGet();
        // Negative durations are floored to zero so that a bad timing cannot lower the total.
        // SPAWN_OPS counts one operation per piece; for example, a 120-piece model adds 120.
        RENDER_NANOS.addAndGet(Math.max(0L, renderNanos));
        SPAWN_OPS.addAndGet(model.size());
    }

    /**
     * Drops the model by identity and counts the removed pieces. Unregistering an instance that
     * was never registered still adds to REMOVE_OPS, and a negative count adds nothing.
     */
    public static void unregister(ExpModel model, int removedPieces) {
        ACTIVE.remove(model);
        REMOVE_OPS.addAndGet(Math.max(0, removedPieces));
    }

    /**
     * Single-viewer shortcut. The viewer becomes both owner and only viewer, the geometry source
     * is "unknown", the raw hybrid expectation equals logicalPieces, and both candidate counts are
     * zero.
     */
    public static UUID registerPacketTextDisplay(UUID viewer, String modelId, int logicalPieces, int realBukkitDisplayEntities, int spawnPackets, int metadataPacketsOnSpawn, long renderNanos, Location anchor) {
        return registerPacketTextDisplay(viewer, modelId, logicalPieces, realBukkitDisplayEntities, spawnPackets, metadataPacketsOnSpawn, renderNanos, anchor, "unknown", logicalPieces, 0, 0);
    }

    public static UUID registerPacketTextDisplay(UUID viewer, String modelId, int logicalPieces, int realBukkitDisplayEntities, int spawnPackets, int metadataPacketsOnSpawn, long renderNanos, Location anchor, String geometrySource, int rawHybridExpectedPieces, int combinedCandidatePieces, int multicharCandidatePieces) {
        // Builds a one-entry map from the viewer to the floored piece count. With logicalPieces 0
        // the PacketActiveModel constructor later drops that entry, which leaves a session with no
        // current viewers.
        Map<UUID, Integer> pieces = new LinkedHashMap<>();
        pieces.put(viewer, Math.max(0, logicalPieces));
        return registerPacketTextDisplay(viewer, modelId, pieces, Math.max(0, logicalPieces), realBukkitDisplayEntities, spawnPackets, metadataPacketsOnSpawn, renderNanos, anchor, geometrySource, rawHybridExpectedPieces, combinedCandidatePieces, multicharCandidatePieces);
    }

    /**
     * Same as the full form, with stress set to false.
     */
    public static UUID registerPacketTextDisplay(UUID owner, String modelId, Map<UUID, Integer> viewerPieces, int logicalPieces, int realBukkitDisplayEntities, int spawnPackets, int metadataPacketsOnSpawn, long renderNanos, Location anchor, String geometrySource, int rawHybridExpectedPieces, int combinedCandidatePieces, int multicharCandidatePieces) {
        return registerPacketTextDisplay(owner, modelId, viewerPieces, logicalPieces, realBukkitDisplayEntities, spawnPackets, metadataPacketsOnSpawn, renderNanos, anchor, geometrySource, rawHybridExpectedPieces, combinedCandidatePieces, multicharCandidatePieces, false);
    }

    /**
     * Creates a packet session under a fresh random UUID and returns it. The caller must keep this
     * id, because every later per-session call finds the session only through it. Every count is
     * floored at zero and a null geometry source becomes "unknown", so the report arithmetic never
     * sees negatives. The constructor copies and filters viewerPieces instead of storing it, so
     * later changes to the caller's map have no effect.
     */
    public static UUID registerPacketTextDisplay(UUID owner, String modelId, Map<UUID, Integer> viewerPieces, int logicalPieces, int realBukkitDisplayEntities, int spawnPackets, int metadataPacketsOnSpawn, long renderNanos, Location anchor, String geometrySource, int rawHybridExpectedPieces, int combinedCandidatePieces, int multicharCandidatePieces, boolean stress) {
        UUID session = UUID.randomUUID();
        PACKET_ACTIVE.put(session, new PacketActiveModel(
                session,
                owner,
                modelId,
                Math.max(0, logicalPieces),
                viewerPieces,
                Math.max(0, realBukkitDisplayEntities),
                Math.max(0, spawnPackets),
                Math.max(0, metadataPacketsOnSpawn),
                Math.max(0L, renderNanos),
                anchor == null ? null : anchor.clone(),
                geometrySource == null ? "unknown" : geometrySource,
                Math.max(0, rawHybridExpectedPieces),
                Math.max(0, combinedCandidatePieces),
                Math.max(0, multicharCandidatePieces),
                stress
        ));
        PACKET_RENDER_PASSES.incrementAndGet();
        PACKET_RENDER_NANOS.addAndGet(Math.max(0L, renderNanos));
        // Counts every entry of the supplied map, including entries the constructor drops for a
        // null viewer or a null or non-positive piece count. A null map counts as zero viewers.
        PACKET_SPAWNED_VIEWERS.addAndGet(viewerPieces == null ? 0L : viewerPieces.size());
        PACKET_SPAWN_PACKETS.addAndGet(Math.max(0, spawnPackets));
        PACKET_METADATA_PACKETS.addAndGet(Math.max(0, metadataPacketsOnSpawn));
        PACKET_REAL_BUKKIT_DISPLAY_ENTITIES.addAndGet(Math.max(0, realBukkitDisplayEntities));
        return session;
    }

    /**
     * Ends a session and records its teardown as one destroy packet per viewer plus the pieces
     * removed. A null or unknown session still adds these destroy figures to the totals.
     */
    public static void unregisterPacketTextDisplay(UUID session, int viewerCount, int logicalPieces) {
        if (session != null) {
            PACKET_ACTIVE.remove(session);
        }
        PACKET_DESTROY_PACKETS.addAndGet(Math.max(0, viewerCount));
        PACKET_DESTROYED_FAKE_PIECES.addAndGet(Math.max(0, logicalPieces));
    }

    /**
     * Marks a session as tracker-managed, with distance cadence off and no display view range. A
     * view range of zero keeps the session out of the view-range summaries, which count only
     * values above zero.
     */
    public static void markPacketTextDisplayTracked(UUID session, double trackingRange, double hideRange, double hysteresis, int trackingIntervalTicks) {
        markPacketTextDisplayTracked(session, trackingRange, hideRange, hysteresis, trackingIntervalTicks, false);
    }

    public static void markPacketTextDisplayTracked(UUID session, double trackingRange, double hideRange, double hysteresis, int trackingIntervalTicks, boolean distanceCadence) {
        markPacketTextDisplayTracked(session, trackingRange, hideRange, hysteresis, trackingIntervalTicks, distanceCadence, 0.0F);
    }

    /**
     * Stores the tracker configuration on a registered session and ignores null or unknown ids.
     * Ranges and view range are floored at zero and the interval at one tick, so the interval
     * summary never shows zero. Setting tracked keeps the session registered when its last viewer
     * leaves (see unregisterPacketTextDisplayViewer) and adds it to the tracking aggregates of the
     * report.
     */
    public static void markPacketTextDisplayTracked(UUID session, double trackingRange, double hideRange, double hysteresis, int trackingIntervalTicks, boolean distanceCadence, float trackedDisplayViewRange) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) {
            model.tracked = true;
            model.trackingRange = Math.max(0.0, trackingRange);
            model.trackingHideRange = Math.max(0.0, hideRange);
            model.trackingHysteresis = Math.max(0.0, hysteresis);
            model.trackingIntervalTicks = Math.max(1, trackingIntervalTicks);
            model.distanceCadence = distanceCadence;
            model.trackedDisplayViewRange = Math.max(0.0F, trackedDisplayViewRange);
        }
    }

    /**
     * Stores the latest LOD probe result and replaces any earlier one. PACKET_ACTIVE is a
     * LinkedHashMap, which allows get with a null key, so a null session simply finds nothing and
     * the method returns. List.copyOf takes an unmodifiable snapshot and rejects null elements, so
     * the caller can reuse its own list; a null list becomes empty.
     */
    public static void recordPacketTextDisplayLodProbe(UUID session, String activeTier, int activePieces, List<PacketTextDisplayLodProbeCandidate> candidates) {
        PacketActiveModel model = PACKET_ACTIVE.get(session);
        if (model == null) return;
        model.lodProbe = true;
        model.lodProbeActiveTier = activeTier == null ? "unknown" : activeTier;
        model.lodProbeActivePieces = Math.max(0, activePieces);
        model.lodProbeCandidates = candidates == null ? List.of() : List.copyOf(candidates);
    }

    /**
     * Turns on the face-cost report for the session and replaces its entries with an unmodifiable
     * copy. Null handling is the same as for the LOD probe.
     */
    public static void recordPacketTextDisplayFaceCosts(UUID session, List<OptimizedGreedyRenderer.FaceCost> faceCosts) {
        PacketActiveModel model = PACKET_ACTIVE.get(session);
        if (model == null) return;
        model.faceCosts = true;
        model.faceCostEntries = faceCosts == null ? List.of() : List.copyOf(faceCosts);
    }

    /**
     * Turns on the axis probe. Its entries share the FaceCost type with the face-cost report, but
     * packetAxisProbeLines reads their axis fields.
     */
    public static void recordPacketTextDisplayAxisProbe(UUID session, List<OptimizedGreedyRenderer.FaceCost> axisProbeEntries) {
        PacketActiveModel model = PACKET_ACTIVE.get(session);
        if (model == null) return;
        model.axisProbe = true;
        model.axisProbeEntries = axisProbeEntries == null ? List.of() : List.copyOf(axisProbeEntries);
    }

    /**
     * Turns on the sparse probe and replaces its per-face, per-method entries with an unmodifiable
     * copy; a null list stores an empty one.
     */
    public static void recordPacketTextDisplaySparseProbe(UUID session, List<OptimizedGreedyRenderer.SparseProbeEntry> sparseProbeEntries) {
        PacketActiveModel model = PACKET_ACTIVE.get(session);
        if (model == null) return;
        model.sparseProbe = true;
        model.sparseProbeEntries = sparseProbeEntries == null ? List.of() : List.copyOf(sparseProbeEntries);
    }

    /**
     * Only an enabled report is stored. A null or disabled report leaves any earlier report and
     * the sparseVisual flag unchanged, so a session that stored a report once keeps showing it.
     */
    public static void recordPacketTextDisplaySparseVisual(UUID session, OptimizedGreedyRenderer.SparseVisualReport sparseVisualReport) {
        PacketActiveModel model = PACKET_ACTIVE.get(session);
        if (model == null || sparseVisualReport == null || !sparseVisualReport.enabled()) return;
        model.sparseVisual = true;
        model.sparseVisualReport = sparseVisualReport;
    }

    /**
     * Turns the dirty probe on before any frame arrives and sets the report label to the session's
     * model id, so a probed session with zero frames still appears under a name.
     */
    public static void enablePacketTextDisplayDirtyProbe(UUID session) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model == null) return;
        model.dirtyProbe = true;
        model.dirtyProbeLastModelId = model.modelId;
    }

    /**
     * Records one payload cache lookup. The entry counts are taken as reported and floored at
     * zero, and hit together with lodProbeLookup picks which counters grow. For example, a live
     * hit with savedRenderNanos 2_000_000 adds 1 to HITS and to LIVE_HITS and 2 ms to the
     * estimated saving, while a probe miss adds 1 to MISSES and PROBE_MISSES and nothing to the
     * saving.
     */
    public static void recordPacketTextDisplayPayloadCacheLookup(boolean hit, boolean lodProbeLookup, long savedRenderNanos, int entries, int maxEntries, String key) {
        packetPayloadCacheUsedSinceReset = true;
        packetPayloadCacheEntries = Math.max(0, entries);
        packetPayloadCacheMaxEntries = Math.max(0, maxEntries);
        packetPayloadCacheLastResult = hit ? "hit" : "miss";
        packetPayloadCacheLastKey = cacheKeyForReport(key);
        if (hit) {
            PACKET_PAYLOAD_CACHE_HITS.incrementAndGet();
            PACKET_PAYLOAD_CACHE_ESTIMATED_SAVED_NANOS.addAndGet(Math.max(0L, savedRenderNanos));
            if (lodProbeLookup) {
                PACKET_PAYLOAD_CACHE_PROBE_HITS.incrementAndGet();
            } else {
                PACKET_PAYLOAD_CACHE_LIVE_HITS.incrementAndGet();
            }
        } else {
            PACKET_PAYLOAD_CACHE_MISSES.incrementAndGet();
            if (lodProbeLookup) {
                PACKET_PAYLOAD_CACHE_PROBE_MISSES.incrementAndGet();
            } else {
                PACKET_PAYLOAD_CACHE_LIVE_MISSES.incrementAndGet();
            }
        }
    }

    /**
     * Records one cache insertion with the eviction count passed by the caller; a negative
     * eviction count adds nothing. It also marks the cache as used and makes "put" the last
     * result.
     */
    public static void recordPacketTextDisplayPayloadCachePut(int entries, int maxEntries, String key, int evictions) {
        packetPayloadCacheUsedSinceReset = true;
        packetPayloadCacheEntries = Math.max(0, entries);
        packetPayloadCacheMaxEntries = Math.max(0, maxEntries);
        packetPayloadCacheLastResult = "put";
        packetPayloadCacheLastKey = cacheKeyForReport(key);
        PACKET_PAYLOAD_CACHE_PUTS.incrementAndGet();
        PACKET_PAYLOAD_CACHE_EVICTIONS.addAndGet(Math.max(0, evictions));
    }

    /**
     * Refreshes only the current size and capacity. No counter moves and the enabled flag is not
     * set, so a cache that has only reported its state since reset still shows enabled=false.
     */
    public static void recordPacketTextDisplayPayloadCacheState(int entries, int maxEntries) {
        packetPayloadCacheEntries = Math.max(0, entries);
        packetPayloadCacheMaxEntries = Math.max(0, maxEntries);
    }

    /**
     * Records a viewer joining an existing session. The viewer map uses put, so calling this twice
     * for the same viewer keeps one entry with the latest piece count, while
     * PACKET_SPAWNED_VIEWERS and the packet totals grow on each call. The global counters move
     * even for an unknown session or a piece count of zero; those cases leave the session's viewer
     * map untouched.
     */
    public static void registerPacketTextDisplayViewer(UUID session, UUID viewer, int logicalPieces, int spawnPackets, int metadataPacketsOnSpawn, boolean tracked) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null && viewer != null && logicalPieces > 0) {
            model.addViewer(viewer, logicalPieces);
        }
        PACKET_SPAWNED_VIEWERS.incrementAndGet();
        PACKET_SPAWN_PACKETS.addAndGet(Math.max(0, spawnPackets));
        PACKET_METADATA_PACKETS.addAndGet(Math.max(0, metadataPacketsOnSpawn));
        if (tracked) {
            PACKET_TRACKED_VIEWER_SPAWNS.incrementAndGet();
        }
    }

    /**
     * Sets or clears one viewer's send cadence on a registered session; updateViewerCadence
     * explains how a non-positive value clears it.
     */
    public static void updatePacketTextDisplayViewerCadence(UUID session, UUID viewer, int sendCadenceTicks) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null && viewer != null) {
            model.updateViewerCadence(viewer, sendCadenceTicks);
        }
    }

    /**
     * Same as the full form, with viewerQuit false.
     */
    public static void unregisterPacketTextDisplayViewer(UUID session, UUID viewer, int destroyPackets, int logicalPieces) {
        unregisterPacketTextDisplayViewer(session, viewer, destroyPackets, logicalPieces, false);
    }

    /**
     * Removes one viewer from a session and records the packets and pieces destroyed for it. When
     * the last viewer leaves an untracked session, the session itself is dropped, and later
     * per-session calls for that id find nothing. A tracked session stays registered with zero
     * viewers until unregisterPacketTextDisplay. The totals are added even when the session or
     * viewer is null or unknown.
     */
    public static void unregisterPacketTextDisplayViewer(UUID session, UUID viewer, int destroyPackets, int logicalPieces, boolean viewerQuit) {
        if (session != null && viewer != null) {
            PacketActiveModel model = PACKET_ACTIVE.get(session);
            if (model != null) {
                model.removeViewer(viewer);
                if (model.viewerCount() == 0 && !model.tracked) {
                    PACKET_ACTIVE.remove(session);
                }
            }
        }
        PACKET_DESTROY_PACKETS.addAndGet(Math.max(0, destroyPackets));
        PACKET_DESTROYED_FAKE_PIECES.addAndGet(Math.max(0, logicalPieces));
        // A quit removal counts twice: once in the general destroy totals above and once in the
        // quit-only subsets.
        if (viewerQuit) {
            PACKET_VIEWER_QUIT_DESTROY_PACKETS.addAndGet(Math.max(0, destroyPackets));
            PACKET_VIEWER_QUIT_REMOVED_FAKE_PIECES.addAndGet(Math.max(0, logicalPieces));
        }
    }

    /**
     * Counts a tracker despawn on the session if it is still registered, and globally in every
     * case, so an unknown id still moves the global counter.
     */
    public static void recordPacketTextDisplayTrackedViewerDespawn(UUID session) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) model.trackedViewerDespawns++;
        PACKET_TRACKED_VIEWER_DESPAWNS.incrementAndGet();
    }

    /**
     * Same pattern as the despawn count: the session counter moves only for a registered id, and
     * the global counter moves on every call.
     */
    public static void recordPacketTextDisplayTrackedViewerQuitRemoval(UUID session) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) model.trackedViewerQuitRemovals++;
        PACKET_TRACKED_VIEWER_QUIT_REMOVALS.incrementAndGet();
    }

    /**
     * World-change removals follow the same session-if-present, global-always pattern.
     */
    public static void recordPacketTextDisplayTrackedViewerWorldChangeRemoval(UUID session) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) model.trackedViewerWorldChangeRemovals++;
        PACKET_TRACKED_VIEWER_WORLD_CHANGE_REMOVALS.incrementAndGet();
    }

    /**
     * Immediate pose applications follow the same session-if-present, global-always pattern.
     */
    public static void recordPacketTextDisplayTrackedViewerImmediatePose(UUID session) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) model.trackedViewerImmediatePoses++;
        PACKET_TRACKED_VIEWER_IMMEDIATE_POSES.incrementAndGet();
    }

    /**
     * Unlike the tracker events above, the global counter moves only together with the session's
     * own counter. The session must exist, must have distanceCadence enabled through
     * markPacketTextDisplayTracked, and the viewer must be non-null.
     */
    public static void recordPacketTextDisplayDistanceCadenceViewerSend(UUID session, UUID viewer) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null && model.distanceCadence && viewer != null) {
            model.distanceCadenceViewerSends++;
            PACKET_DISTANCE_CADENCE_VIEWER_SENDS.incrementAndGet();
        }
    }

    /**
     * Counts a skipped send under the same conditions as
     * recordPacketTextDisplayDistanceCadenceViewerSend.
     */
    public static void recordPacketTextDisplayDistanceCadenceViewerSendSkipped(UUID session, UUID viewer) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null && model.distanceCadence && viewer != null) {
            model.distanceCadenceViewerSendSkips++;
            PACKET_DISTANCE_CADENCE_VIEWER_SEND_SKIPS.incrementAndGet();
        }
    }

    /**
     * Older form with a single player count, treated as all in range and none held by hysteresis.
     */
    public static void recordPacketTextDisplayTrackerTick(UUID session, int eligiblePlayers, long trackerNanos) {
        recordPacketTextDisplayTrackerTick(session, eligiblePlayers, 0, trackerNanos);
    }

    /**
     * Adds one tracker tick and its duration, globally and to the session. The per-session player
     * figures are overwritten rather than summed, so they reflect only the latest tick. The
     * eligible and inside-show-range figures both take inRange, which matches the report's label
     * insideShowRangeOnly for both.
     */
    public static void recordPacketTextDisplayTrackerTick(UUID session, int inRange, int heldInHysteresis, long trackerNanos) {
        PACKET_TRACKER_TICKS.incrementAndGet();
        PACKET_TRACKER_NANOS.addAndGet(Math.max(0L, trackerNanos));
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) {
            model.trackerTicks++;
            model.trackerNanos += Math.max(0L, trackerNanos);
            model.trackedEligiblePlayers = Math.max(0, inRange);
            model.trackedPlayersInsideShowRange = Math.max(0, inRange);
            model.trackedHysteresisHeldViewers = Math.max(0, heldInHysteresis);
        }
    }

    /**
     * Counts an animator tick skipped for lack of viewers. For a registered session it stores the
     * sampled timing values, so the timing line keeps advancing while nobody watches, and it sets
     * the speed ratio to 1.0.
     */
    public static void recordPacketTextDisplayNoViewerAnimationTick(UUID session, double sampleTimeSeconds, double loopProgress, double sampledElapsedTicks, double sampledDeltaTicks) {
        PACKET_NO_VIEWER_ANIMATION_TICKS_SKIPPED.incrementAndGet();
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) {
            model.noViewerAnimationTicksSkipped++;
            model.lastSampleTimeSeconds = sampleTimeSeconds;
            model.lastLoopProgress = loopProgress;
            model.lastSampledElapsedTicks = sampledElapsedTicks;
            model.lastSampledDeltaTicks = sampledDeltaTicks;
            model.effectiveAnimationSpeedRatio = 1.0;
        }
    }

    /**
     * Uses PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL and an interpolation duration of 2
     * ticks.
     */
    public static void recordPacketTextDisplayAnimationStarted(UUID session, String animationKey, int keyedAnimationBones, int directAnimatedPieces) {
        recordPacketTextDisplayAnimationStarted(session, animationKey, keyedAnimationBones, directAnimatedPieces, PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL, 2);
    }

    /**
     * Marks a registered session as animated and stores its animation settings. The tick interval
     * goes through PacketTextDisplayAnimator.clampTickInterval, so later frames-per-second
     * arithmetic divides by the clamped value, and a null key becomes an empty name. Unknown
     * sessions are ignored, and no global counter moves.
     */
    public static void recordPacketTextDisplayAnimationStarted(UUID session, String animationKey, int keyedAnimationBones, int directAnimatedPieces, int animTickInterval, int interpolationDurationTicks) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) {
            model.animated = true;
            model.animationName = animationKey == null ? "" : animationKey;
            model.keyedAnimationBones = Math.max(0, keyedAnimationBones);
            model.directAnimatedPieces = Math.max(0, directAnimatedPieces);
            model.animTickInterval = PacketTextDisplayAnimator.clampTickInterval(animTickInterval);
            model.interpolationDurationTicks = Math.max(0, interpolationDurationTicks);
        }
    }

    /**
     * Short form with every timing value zero and a speed ratio of 1.0.
     */
    public static void recordPacketTextDisplayAnimationFrame(UUID session, String animationKey, int keyedAnimationBones, int movingBones, int transformUpdates, int viewerUpdatedFakePieces, int matrixApplications, int metadataUpdatePackets, long animationNanos) {
        recordPacketTextDisplayAnimationFrame(session, animationKey, keyedAnimationBones, movingBones, transformUpdates, viewerUpdatedFakePieces, matrixApplications, metadataUpdatePackets, animationNanos, 0.0, 0.0, 0.0, 0.0, 1.0);
    }

    /**
     * Adds one frame to the global packet animation totals whatever the session. For a registered
     * session it then marks the session animated, so a frame without an earlier start call still
     * counts. It sums the per-frame counts and overwrites the timing fields with this frame's
     * samples. Negative counts and durations add nothing; the timing doubles are stored as given.
     */
    public static void recordPacketTextDisplayAnimationFrame(UUID session, String animationKey, int keyedAnimationBones, int movingBones, int transformUpdates, int viewerUpdatedFakePieces, int matrixApplications, int metadataUpdatePackets, long animationNanos, double sampleTimeSeconds, double loopProgress, double sampledElapsedTicks, double sampledDeltaTicks, double effectiveAnimationSpeedRatio) {
        PACKET_ANIMATION_FRAMES.incrementAndGet();
        PACKET_ANIMATION_NANOS.addAndGet(Math.max(0L, animationNanos));
        PACKET_MOVING_BONE_SAMPLES.addAndGet(Math.max(0, movingBones));
        PACKET_TRANSFORM_UPDATED_PIECES.addAndGet(Math.max(0, transformUpdates));
        PACKET_VIEWER_UPDATED_FAKE_PIECES.addAndGet(Math.max(0, viewerUpdatedFakePieces));
        PACKET_MATRIX_APPLICATIONS.addAndGet(Math.max(0, matrixApplications));
        PACKET_METADATA_UPDATE_PACKETS.addAndGet(Math.max(0, metadataUpdatePackets));
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model != null) {
            model.animated = true;
            model.animationName = animationKey == null ? "" : animationKey;
            model.keyedAnimationBones = Math.max(0, keyedAnimationBones);
            model.animationFrames++;
            model.animationNanos += Math.max(0L, animationNanos);
            model.movingBoneSamples += Math.max(0, movingBones);
            model.transformUpdatedPieces += Math.max(0, transformUpdates);
            model.viewerUpdatedFakePieces += Math.max(0, viewerUpdatedFakePieces);
            model.matrixApplications += Math.max(0, matrixApplications);
            model.metadataUpdatePackets += Math.max(0, metadataUpdatePackets);
            model.lastSampleTimeSeconds = sampleTimeSeconds;
            model.lastLoopProgress = loopProgress;
            model.lastSampledElapsedTicks = sampledElapsedTicks;
            model.lastSampledDeltaTicks = sampledDeltaTicks;
            model.effectiveAnimationSpeedRatio = effectiveAnimationSpeedRatio;
        }
    }

    /**
     * Adds one dirty-probe frame to a registered session. Each count is floored at zero and
     * summed, the frame count grows by one, and a null model id keeps the session's own id as the
     * label. Calling this also turns the probe on, so enablePacketTextDisplayDirtyProbe is not
     * required first.
     */
    public static void recordPacketTextDisplayDirtyProbeFrame(
            UUID session,
            String modelId,
            int dueViewers,
            int bonesEvaluated,
            int boneViewerComparisons,
            int unchangedExact,
            int unchangedEps1e6,
            int unchangedEps1e5,
            int unchangedEps1e4,
            int unchangedEps1e3,
            int currentTransformUpdates,
            int wouldSkipExact,
            int wouldSkipEps1e6,
            int wouldSkipEps1e5,
            int wouldSkipEps1e4,
            int wouldSkipEps1e3,
            List<PacketTextDisplayDirtyProbeBoneSample> boneSamples
    ) {
        PacketActiveModel model = session == null ? null : PACKET_ACTIVE.get(session);
        if (model == null) return;
        model.dirtyProbe = true;
        model.dirtyProbeFrames++;
        model.dirtyProbeDueViewers += Math.max(0, dueViewers);
        model.dirtyProbeBonesEvaluated += Math.max(0, bonesEvaluated);
        model.dirtyProbeBoneViewerComparisons += Math.max(0, boneViewerComparisons);
        model.dirtyProbeBonesExactUnchanged += Math.max(0, unchangedExact);
        model.dirtyProbeBonesEps1e6Unchanged += Math.max(0, unchangedEps1e6);
        model.dirtyProbeBonesEps1e5Unchanged += Math.max(0, unchangedEps1e5);
        model.dirtyProbeBonesEps1e4Unchanged += Math.max(0, unchangedEps1e4);
        model.dirtyProbeBonesEps1e3Unchanged += Math.max(0, unchangedEps1e3);
        model.dirtyProbeCurrentTransformUpdates += Math.max(0, currentTransformUpdates);
        model.dirtyProbeWouldSkipExact += Math.max(0, wouldSkipExact);
        model.dirtyProbeWouldSkipEps1e6 += Math.max(0, wouldSkipEps1e6);
        model.dirtyProbeWouldSkipEps1e5 += Math.max(0, wouldSkipEps1e5);
        model.dirtyProbeWouldSkipEps1e4 += Math.max(0, wouldSkipEps1e4);
        model.dirtyProbeWouldSkipEps1e3 += Math.max(0, wouldSkipEps1e3);
        model.dirtyProbeLastModelId = modelId == null ? model.modelId : modelId;
        // Per-bone samples are optional; the frame totals above are kept even when the list is
        // null.
        if (boneSamples == null) return;
        for (PacketTextDisplayDirtyProbeBoneSample sample : boneSamples) {
            if (sample == null) continue;
            // Samples are grouped by normalised bone name, so "Left Arm" and "Left  Arm" share the
            // bucket "Left_Arm" and a null or blank name goes to "unknown". Null samples are
            // skipped.
            model.dirtyProbeByBone.computeIfAbsent(reportLabel(sample.boneName()), DirtyProbeBoneStats::new).add(sample);
        }
    }

    /**
     * Raw-path counterpart of the packet start call. It stores the values as given, without null
     * or negative handling, and does nothing for an unregistered model instance.
     */
    public static void recordAnimationStarted(ExpModel model, String animationKey, int keyedAnimationBones, int directAnimatedPieces) {
        ActiveModel active = ACTIVE.get(model);
        if (active != null) {
            active.animated = true;
            active.animationName = animationKey;
            active.keyedAnimationBones = keyedAnimationBones;
            active.directAnimatedPieces = directAnimatedPieces;
        }
    }

    /**
     * Adds one raw-path animation frame to the global totals and, for a registered instance, to
     * its per-model totals. metadataSetterOps reaches only the global counter, and the per-model
     * record keeps no timing samples.
     */
    public static void recordAnimationFrame(ExpModel model, String animationKey, int keyedAnimationBones, int movingBones, int transformUpdates, int matrixApplications, int metadataSetterOps, long animationNanos) {
        ANIMATION_FRAMES.incrementAndGet();
        ANIMATION_NANOS.addAndGet(Math.max(0L, animationNanos));
        MOVING_BONE_SAMPLES.addAndGet(Math.max(0, movingBones));
        TRANSFORM_UPDATED_PIECES.addAndGet(Math.max(0, transformUpdates));
        MATRIX_APPLICATIONS.addAndGet(Math.max(0, matrixApplications));
        METADATA_SETTER_OPS.addAndGet(Math.max(0, metadataSetterOps));
        // The estimated packet count is the transform update count itself, one packet per updated
        // piece. For example, a frame with 30 transform updates adds 30 to both counters.
        ESTIMATED_UPDATE_PACKETS.addAndGet(Math.max(0, transformUpdates));

        ActiveModel active = ACTIVE.get(model);
        if (active != null) {
            active.animated = true;
            active.animationName = animationKey;
            active.keyedAnimationBones = keyedAnimationBones;
            active.animationFrames++;
            active.animationNanos += Math.max(0L, animationNanos);
            active.movingBoneSamples += Math.max(0, movingBones);
            active.transformUpdatedPieces += Math.max(0, transformUpdates);
            active.matrixApplications += Math.max(0, matrixApplications);
        }
    }

    /**
     * Replaces any running watch with one that logs the full report on repeat. The seconds are
     * clamped to 1..300 and converted at 20 ticks per second, so 0 gives a 20-tick period and 600
     * gives 6000 ticks. The delay equals the period, so the first report arrives after one full
     * period.
     */
    public static void startWatch(int seconds) {
        // Stopping first means this method leaves at most one watch task scheduled.
        stopWatch();
        int clamped = Math.max(1, Math.min(seconds, 300));
        long ticks = clamped * 20L;
        // The task rebuilds the report on each run, so each logged report shows the counters at
        // that moment, and it writes each line to the server logger with a fixed prefix.
        watchTask = ModelAPI.getScheduler().scheduleRepeating(
                ModelAPI.PLUGIN,
                () -> reportLines().forEach(line -> Bukkit.getLogger().info("[InfiniteModel] " + line)),
                ticks,
                ticks
        );
    }

    /**
     * Reads the volatile field once into a local, so the null check and cancel() act on the same
     * task even if another thread changes the field in between.
     */
    public static void stopWatch() {
        PlatformTask task = watchTask;
        if (task != null) {
            task.cancel();
            watchTask = null;
        }
    }

    /**
     * True from a startWatch until the next stopWatch.
     */
    public static boolean isWatching() {
        return watchTask != null;
    }

    /**
     * Builds the full report. It starts with three fixed header lines, then gives the raw-path
     * summary from one snapshot, the per-player visible estimate, and finally the packet-path
     * section. Raw and packet rates both use the snapshot's elapsed seconds, so they share one
     * window.
     */
    public static List<String> reportLines() {
        Snapshot snapshot = snapshot();
        List<String> lines = new ArrayList<>();
        lines.add("NRCP PERF REPORT (dev renderer experiments)");
        lines.add("RAW REAL Bukkit TextDisplay path");
        lines.add("scope=dev-only, visualOutput=unchanged, packetBytes=unavailable(raw Bukkit entities)");
        lines.add(String.format(Locale.ROOT,
                "sinceReset=%.1fs activeModels=%d staticModels=%d animatedModels=%d activePieces=%d activeBones=%d",
                snapshot.elapsedSeconds(),
                snapshot.activeModels(),
                snapshot.staticModels,
                snapshot.animatedModels,
                snapshot.activePieces,
                snapshot.activeBones));
        // Averages divide by the pass count only when it is non-zero; for example, 4 passes
        // totalling 10 ms print avg=2.500ms.
        lines.add(String.format(Locale.ROOT,
                "render passes=%d total=%.3fms avg=%.3fms spawnOps=%d removeOps=%d",
                snapshot.renderPasses,
                nanosToMillis(snapshot.renderNanos),
                snapshot.renderPasses == 0 ? 0.0 : nanosToMillis(snapshot.renderNanos) / snapshot.renderPasses,
                snapshot.spawnOps,
                snapshot.removeOps));
        // Per-frame values divide by the frame count and per-second values by elapsed seconds;
        // with 0 frames each per-frame average prints 0.0. For example, 300 transform updates over
        // 60 frames in 30 s give 5.00 per frame and 10.00 per second.
        lines.add(String.format(Locale.ROOT,
                "animation frames=%d total=%.3fms avgFrame=%.3fms movingBones/frame=%.2f transformUpdates/frame=%.2f transformUpdates/sec=%.2f",
                snapshot.animationFrames,
                nanosToMillis(snapshot.animationNanos),
                snapshot.animationFrames == 0 ? 0.0 : nanosToMillis(snapshot.animationNanos) / snapshot.animationFrames,
                snapshot.animationFrames == 0 ? 0.0 : (double) snapshot.movingBoneSamples / snapshot.animationFrames,
                snapshot.animationFrames == 0 ? 0.0 : (double) snapshot.transformUpdatedPieces / snapshot.animationFrames,
                snapshot.elapsedSeconds() <= 0.0 ? 0.0 : snapshot.transformUpdatedPieces / snapshot.elapsedSeconds()));
        // On this path estimatedUpdatePackets grows by the same amounts as transformUpdatedPieces,
        // so its per-second rate tracks transformUpdates/sec.
        lines.add(String.format(Locale.ROOT,
                "transformOps matrixApplications=%d metadataSetterOps=%d estimatedUpdatePackets=%d estimatedUpdatePackets/sec=%.2f",
                snapshot.matrixApplications,
                snapshot.metadataSetterOps,
                snapshot.estimatedUpdatePackets,
                snapshot.elapsedSeconds() <= 0.0 ? 0.0 : snapshot.estimatedUpdatePackets / snapshot.elapsedSeconds()));
        lines.add("activeModelBreakdown: " + snapshot.breakdown());
        lines.addAll(visibleEstimateLines(snapshot));
        lines.addAll(packetReportLines(snapshot.elapsedSeconds()));
        return lines;
    }

    /**
     * Projects raw-path costs for a number of models from the average size of the models
     * registered now and the measured update rates. The type is matched case-insensitively. "all"
     * recurses over a fixed set of static and animated counts, and any type other than static,
     * animated or anim yields a single error line.
     */
    public static List<String> simulationLines(String typeRaw, int models) {
        Snapshot snapshot = snapshot();
        List<String> lines = new ArrayList<>();
        String type = typeRaw == null ? "all" : typeRaw.toLowerCase(Locale.ROOT);
        if ("all".equals(type)) {
            lines.add("NRCP PERF SIMULATION (estimated from current measured baseline)");
            lines.addAll(simulationLines("static", 1));
            lines.addAll(simulationLines("animated", 1));
            lines.addAll(simulationLines("static", 50));
            lines.addAll(simulationLines("static", 200));
            lines.addAll(simulationLines("animated", 50));
            lines.addAll(simulationLines("animated", 200));
            lines.addAll(simulationLines("animated", 500));
            lines.addAll(simulationLines("animated", 1000));
            return lines;
        }

        boolean animated = "animated".equals(type) || "anim".equals(type);
        boolean staticType = "static".equals(type);
        if (!animated && !staticType) {
            lines.add("Unknown simulation type: " + typeRaw + " (use static, animated, or all)");
            return lines;
        }

        // A static projection falls back to the average of all registered models when none is
        // static, but an animated projection has no fallback and reports unavailable without an
        // animated model. For example, 2 animated models with 600 pieces in total give 300 per
        // model, so count=50 prints pieces≈15000.
        double piecesPerModel = animated ? snapshot.averageAnimatedPieces() : snapshot.averageStaticPieces();
        String source = animated ? snapshot.animatedSource() : snapshot.staticSource();
        if (piecesPerModel <= 0.0) {
            lines.add("SIM " + type + " count=" + models + " unavailable: spawn at least one matching baseline model first.");
            return lines;
        }
        // These rates are per animated model per second since reset, and for a static type the
        // line below prints zero instead. spawnOps and removeOps are both taken as equal to the
        // piece count, one operation per piece.
        double transformUpdatesPerModelPerSecond = snapshot.perAnimatedModelTransformUpdatesPerSecond();
        double estimatedPacketsPerModelPerSecond = snapshot.perAnimatedModelEstimatedPacketsPerSecond();
        lines.add(String.format(Locale.ROOT,
                "SIM %-8s count=%d source=%s pieces≈%.0f spawnOps≈%.0f removeOps≈%.0f updatePackets/sec≈%.1f transformUpdates/sec≈%.1f",
                type,
                models,
                source,
                piecesPerModel * models,
                piecesPerModel * models,
                piecesPerModel * models,
                animated ? estimatedPacketsPerModelPerSecond * models : 0.0,
                animated ? transformUpdatesPerModelPerSecond * models : 0.0));
        // With no measured frames both rates come out as zero, and this note says so in the
        // output.
        if (animated && snapshot.animationFrames == 0) {
            lines.add("SIM animated note: no animation frames measured yet; update/sec estimates are zero until an animation runs.");
        }
        return lines;
    }

    /**
     * Uses PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL as the animation cadence.
     */
    public static List<String> packetTextDisplayProjectionLines(String typeRaw, int models, int viewers) {
        return packetTextDisplayProjectionLines(typeRaw, models, viewers, PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL);
    }

    /**
     * Projects packet-path load for the given model and viewer counts without spawning anything.
     * Counts below 1 are raised to 1, a null type means animated, and any type other than animated
     * or anim is treated as static. For example, with a baseline of 200 pieces and 50 updates per
     * frame, 3 models, 4 viewers and an animtick of 4 (5 frames per second), the projection gives
     * 600 logical pieces, 2400 viewer pieces, 750 logical updates per second and 3000 viewer
     * metadata packets per second.
     */
    public static List<String> packetTextDisplayProjectionLines(String typeRaw, int models, int viewers, int animTickInterval) {
        String type = typeRaw == null ? "animated" : typeRaw.toLowerCase(Locale.ROOT);
        boolean animated = "animated".equals(type) || "anim".equals(type);
        int modelCount = Math.max(1, models);
        int viewerCount = Math.max(1, viewers);
        int tickInterval = PacketTextDisplayAnimator.clampTickInterval(animTickInterval);
        // Twenty ticks per second divided by the tick interval; an interval of 2 gives 10 frames
        // per second.
        double animationFramesPerSecond = 20.0 / tickInterval;
        PacketProjectionBaseline baseline = packetProjectionBaseline();
        double logicalPieces = baseline.piecesPerModel() * modelCount;
        double viewerTargetPieces = logicalPieces * viewerCount;
        double logicalTransformUpdatesPerSecond = animated ? baseline.logicalTransformUpdatesPerFrame() * animationFramesPerSecond * modelCount : 0.0;
        double viewerMetadataUpdatePacketsPerSecond = animated ? baseline.logicalTransformUpdatesPerFrame() * animationFramesPerSecond * modelCount * viewerCount : 0.0;
        List<String> lines = new ArrayList<>();
        lines.add("PACKETTD STRESS SIMULATION / projection only; no models were spawned");
        lines.add(String.format(Locale.ROOT,
                "type=%s models=%d viewers=%d animtick=%d targetAnimationFramesPerSecond=%.2f source=%s logicalPieces≈%.0f viewerPieces≈%.0f",
                animated ? "animated" : "static",
                modelCount,
                viewerCount,
                tickInterval,
                animationFramesPerSecond,
                baseline.source(),
                logicalPieces,
                viewerTargetPieces));
        // The spawn and metadata estimates both equal the viewer piece count: one spawn packet and
        // one metadata packet per fake piece per viewer.
        lines.add(String.format(Locale.ROOT,
                "estimatedSpawnPackets≈%.0f estimatedMetadataSpawnPackets≈%.0f realBukkitDisplayEntitiesCreated=0",
                viewerTargetPieces,
                viewerTargetPieces));
        lines.add(String.format(Locale.ROOT,
                "estimatedLogicalTransformUpdates/sec≈%.2f estimatedViewerMetadataUpdatePackets/sec≈%.2f transformUpdates/frame/model≈%.2f animationFrames/sec/model=%.2f",
                logicalTransformUpdatesPerSecond,
                viewerMetadataUpdatePacketsPerSecond,
                animated ? baseline.logicalTransformUpdatesPerFrame() : 0.0,
                animated ? animationFramesPerSecond : 0.0));
        // The note appears whenever no packet animation frame has been measured since reset, even
        // if registered sessions supplied the piece average.
        if (!baseline.measured()) {
            lines.add("projection note: using accepted packettd pinata fallback baseline because no measured packettd animation frames are available since reset.");
        }
        if (animated) {
            lines.add("cadence recommendation: " + cadenceRecommendation(tickInterval));
        }
        return lines;
    }

    /**
     * Compares the fixed animticks 2, 4, 6 and 10 against animtick 2 for one load of models and
     * viewers. The update rate scales with 20 / animtick, so the relative cost is 200 / animtick
     * percent: 100, 50, 33 and 20. For a static type the reference is zero and each relative value
     * prints 0.
     */
    public static List<String> packetTextDisplayCadenceComparisonLines(String typeRaw, int models, int viewers) {
        String type = typeRaw == null ? "animated" : typeRaw.toLowerCase(Locale.ROOT);
        boolean animated = "animated".equals(type) || "anim".equals(type);
        int modelCount = Math.max(1, models);
        int viewerCount = Math.max(1, viewers);
        PacketProjectionBaseline baseline = packetProjectionBaseline();
        double logicalPieces = baseline.piecesPerModel() * modelCount;
        double viewerTargetPieces = logicalPieces * viewerCount;
        // Reference rate at 10 frames per second, the frame rate of animtick 2.
        double baselineUpdatesPerSecond = animated ? baseline.logicalTransformUpdatesPerFrame() * 10.0 * modelCount * viewerCount : 0.0;
        List<String> lines = new ArrayList<>();
        lines.add("PACKETTD CADENCE COMPARISON / projection only; no models were spawned");
        lines.add(String.format(Locale.ROOT,
                "type=%s models=%d viewers=%d source=%s logicalPieces≈%.0f viewerPieces≈%.0f transformUpdates/frame/model≈%.2f",
                animated ? "animated" : "static",
                modelCount,
                viewerCount,
                baseline.source(),
                logicalPieces,
                viewerTargetPieces,
                animated ? baseline.logicalTransformUpdatesPerFrame() : 0.0));
        lines.add("columns: animtick, targetFPS, estimatedViewerMetadataUpdatePackets/sec, relativeCostVsAnimtick2, visualRecommendation");
        for (int animtick : new int[]{2, 4, 6, 10}) {
            double fps = 20.0 / animtick;
            double updatesPerSecond = animated ? baseline.logicalTransformUpdatesPerFrame() * fps * modelCount * viewerCount : 0.0;
            double relative = baselineUpdatesPerSecond <= 0.0 ? 0.0 : updatesPerSecond / baselineUpdatesPerSecond * 100.0;
            lines.add(String.format(Locale.ROOT,
                    "animtick=%d targetFPS=%.2f estimatedViewerMetadataUpdatePackets/sec≈%.2f relativeCostVsAnimtick2=%.0f%% visualRecommendation=%s",
                    animtick,
                    fps,
                    updatesPerSecond,
                    relative,
                    cadenceRecommendation(animtick)));
        }
        if (!animated) {
            lines.add("cadence note: static packettd models do not send animation update packets; cadence applies only to animated packettd.");
        }
        if (!baseline.measured()) {
            lines.add("projection note: using accepted packettd pinata fallback baseline because no measured packettd animation frames are available since reset.");
        }
        return lines;
    }

    /**
     * For each tracked player snapshot, estimates how many raw-path models and pieces lie within
     * view distance in blocks of the player. Only registered ExpModels with an anchor are counted;
     * packet sessions are not part of this estimate.
     */
    private static List<String> visibleEstimateLines(Snapshot snapshot) {
        List<String> lines = new ArrayList<>();
        int viewDistance = estimateViewDistanceBlocks();
        lines.add("visibleEstimate: distance-based, not exact client tracking, viewDistanceBlocks=" + viewDistance);
        // The snapshot collection is copied before the loop, so the loop runs over a fixed list.
        List<PlayerSnapshot> playerSnapshots = new ArrayList<>(PlayerSnapshotTracker.snapshots());
        for (PlayerSnapshot playerSnapshot : playerSnapshots) {
            Location playerLocation = playerSnapshot.location();
            int visibleModels = 0;
            int visiblePieces = 0;
            synchronized (ACTIVE) {
                for (ActiveModel activeModel : ACTIVE.values()) {
                    Location anchor = activeModel.anchor;
                    // Worlds are compared by reference. A model with no anchor, or an anchor with
                    // no world, is skipped rather than counted.
                    if (anchor == null || anchor.getWorld() == null || playerLocation.getWorld() != anchor.getWorld()) {
                        continue;
                    }
                    // Compares squared distances so no square root is needed; with a view distance
                    // of 160 blocks a model counts when its squared distance is at most 25600.
                    if (playerLocation.distanceSquared(anchor) <= ((double) viewDistance * viewDistance)) {
                        visibleModels++;
                        visiblePieces += activeModel.pieces;
                    }
                }
            }
            lines.add("- " + playerSnapshot.uuid() + ": models=" + visibleModels + ", pieces=" + visiblePieces);
        }
        // The per-player loop adds nothing when there are no snapshots, so this line keeps the
        // section from being empty.
        if (playerSnapshots.isEmpty()) {
            lines.add("- no player snapshots");
        }
        return lines;
    }

    /**
     * Builds the packet-path section from a copy of all registered sessions and the global packet
     * counters. One pass over the sessions sums current pieces and viewers, collects the tracking,
     * cadence and animation aggregates, and merges each session's viewer pieces into a per-player
     * load. The counters are then read one at a time, so when events arrive concurrently, totals
     * and per-session figures can come from slightly different moments.
     */
    private static List<String> packetReportLines(double elapsedSeconds) {
        List<PacketActiveModel> active = new ArrayList<>();
        // Copied under the map's lock so that formatting runs without holding it.
        synchronized (PACKET_ACTIVE) {
            active.addAll(PACKET_ACTIVE.values());
        }
        int activeLogicalPieces = 0;
        int maxLogicalPieces = 0;
        int currentTotalViewerPieces = 0;
        int currentViewers = 0;
        int originalSpawnViewers = 0;
        int originalTotalViewerPieces = 0;
        int activeRealBukkitDisplayEntities = 0;
        int stressModels = 0;
        int trackedModels = 0;
        int trackedAnimatedModels = 0;
        int distanceCadenceModels = 0;
        int trackerStoredCurrentViewers = 0;
        int trackedEligiblePlayers = 0;
        int trackedPlayersInsideShowRange = 0;
        int trackedHysteresisHeldViewers = 0;
        int activeAnimatedModels = 0;
        int activeAnimationViewers = 0;
        double activeAnimationLogicalUpdatesPerFrame = 0.0;
        double activeAnimationLogicalUpdatesPerSecond = 0.0;
        double activeAnimationViewerUpdatedFakePiecesPerFrame = 0.0;
        double activeAnimationMetadataUpdatePacketsPerSecond = 0.0;
        double activeAnimationSampleTimeSeconds = 0.0;
        double activeAnimationLoopProgress = 0.0;
        double activeAnimationSampledElapsedTicks = 0.0;
        double activeAnimationSampledDeltaTicks = 0.0;
        double activeAnimationEffectiveSpeedRatio = 0.0;
        // Maps each player UUID to the fake pieces summed over all sessions. Its size is the
        // number of distinct players, while currentViewers counts player-session pairs. A player
        // who sees two models of 100 pieces gives one key with 200 and adds 2 to currentViewers.
        Map<UUID, Integer> viewerLoad = new LinkedHashMap<>();
        Set<UUID> animationUniqueViewers = new LinkedHashSet<>();
        // TreeMaps keep the cadence and range buckets sorted, which fixes the order of entries in
        // the mixed[...] summaries.
        Map<Integer, Integer> animationTickIntervals = new TreeMap<>();
        Map<Integer, Integer> animationInterpolationDurations = new TreeMap<>();
        Map<Integer, Integer> activeViewerCadences = new TreeMap<>();
        Map<String, Integer> trackingRangeCounts = new TreeMap<>();
        Map<String, Integer> trackingHideRangeCounts = new TreeMap<>();
        Map<String, Integer> trackingHysteresisCounts = new TreeMap<>();
        Map<Integer, Integer> trackingIntervalCounts = new TreeMap<>();
        Map<String, Integer> trackedViewRangeCounts = new TreeMap<>();
        Map<String, Integer> trackedViewRangeBlockCounts = new TreeMap<>();
        for (PacketActiveModel model : active) {
            activeLogicalPieces += model.logicalPieces;
            maxLogicalPieces = Math.max(maxLogicalPieces, model.logicalPieces);
            currentTotalViewerPieces += model.totalViewerPieces();
            currentViewers += model.viewerCount();
            originalSpawnViewers += model.originalViewerCount;
            originalTotalViewerPieces += model.originalTotalViewerPieces;
            activeRealBukkitDisplayEntities += model.realBukkitDisplayEntities;
            if (model.stress) {
                stressModels++;
            }
            if (model.tracked) {
                trackedModels++;
                // The tracked aggregates include tracker-managed sessions only, and their eligible
                // and in-range figures come from each session's latest tracker tick.
                trackerStoredCurrentViewers += model.viewerCount();
                trackedEligiblePlayers += model.trackedEligiblePlayers;
                trackedPlayersInsideShowRange += model.trackedPlayersInsideShowRange;
                trackedHysteresisHeldViewers += model.trackedHysteresisHeldViewers;
                // Per-viewer send cadences are counted only for tracked sessions with distance
                // cadence on; each viewer with a stored cadence adds 1 to its tick bucket.
                if (model.distanceCadence) {
                    distanceCadenceModels++;
                    for (int viewerCadence : model.viewerCadencesSnapshot().values()) {
                        activeViewerCadences.merge(viewerCadence, 1, Integer::sum);
                    }
                }
                trackingIntervalCounts.merge(model.trackingIntervalTicks, 1, Integer::sum);
                trackingRangeCounts.merge(formatRangeKey(model.trackingRange), 1, Integer::sum);
                trackingHideRangeCounts.merge(formatRangeKey(model.trackingHideRange), 1, Integer::sum);
                trackingHysteresisCounts.merge(formatRangeKey(model.trackingHysteresis), 1, Integer::sum);
                // View ranges are bucketed twice: once as the raw value with two decimals, and
                // once multiplied by 64 for the blocks-approximation key. For example, 1.0 gives
                // "1.00" and "64.0".
                if (model.trackedDisplayViewRange > 0.0F) {
                    trackedViewRangeCounts.merge(formatViewRangeKey(model.trackedDisplayViewRange), 1, Integer::sum);
                    trackedViewRangeBlockCounts.merge(formatRangeKey(model.trackedDisplayViewRange * 64.0F), 1, Integer::sum);
                }
            }
            if (model.animated) {
                activeAnimatedModels++;
                if (model.tracked) {
                    trackedAnimatedModels++;
                }
                // These are per-session averages over the session's whole life, not since reset.
                // Combined with the session's cadence, they are summed over animated sessions into
                // the current per-frame and per-second estimates.
                double logicalPerFrame = model.averageLogicalTransformUpdatesPerFrame();
                double animationFramesPerSecond = model.targetAnimationFramesPerSecond();
                activeAnimationViewers += model.viewerCount();
                animationUniqueViewers.addAll(model.viewerPiecesSnapshot().keySet());
                activeAnimationLogicalUpdatesPerFrame += logicalPerFrame;
                activeAnimationLogicalUpdatesPerSecond += logicalPerFrame * animationFramesPerSecond;
                // Viewer updates per frame assume each viewer receives each logical update of a
                // frame; for example, 40 updates per frame and 3 viewers add 120.
                activeAnimationViewerUpdatedFakePiecesPerFrame += logicalPerFrame * model.viewerCount();
                activeAnimationMetadataUpdatePacketsPerSecond += model.estimatedViewerUpdatesPerSecond(logicalPerFrame);
                animationTickIntervals.merge(model.animTickInterval, 1, Integer::sum);
                animationInterpolationDurations.merge(model.interpolationDurationTicks, 1, Integer::sum);
                activeAnimationSampleTimeSeconds += model.lastSampleTimeSeconds;
                activeAnimationLoopProgress += model.lastLoopProgress;
                activeAnimationSampledElapsedTicks += model.lastSampledElapsedTicks;
                activeAnimationSampledDeltaTicks += model.lastSampledDeltaTicks;
                activeAnimationEffectiveSpeedRatio += model.effectiveAnimationSpeedRatio;
            }
            // Merged for every session, animated or not, so the per-player load covers static
            // sessions too.
            model.viewerPiecesSnapshot().forEach((playerUuid, pieces) -> viewerLoad.merge(playerUuid, pieces, Integer::sum));
        }
        long renderPasses = PACKET_RENDER_PASSES.get();
        long renderNanos = PACKET_RENDER_NANOS.get();
        long spawnedViewers = PACKET_SPAWNED_VIEWERS.get();
        long spawnPackets = PACKET_SPAWN_PACKETS.get();
        long metadataPackets = PACKET_METADATA_PACKETS.get();
        long destroyPackets = PACKET_DESTROY_PACKETS.get();
        long destroyedFakePiecesTotal = PACKET_DESTROYED_FAKE_PIECES.get();
        long viewerQuitDestroyPackets = PACKET_VIEWER_QUIT_DESTROY_PACKETS.get();
        long viewerQuitRemovedFakePieces = PACKET_VIEWER_QUIT_REMOVED_FAKE_PIECES.get();
        long animationFrames = PACKET_ANIMATION_FRAMES.get();
        long animationNanos = PACKET_ANIMATION_NANOS.get();
        long movingBoneSamples = PACKET_MOVING_BONE_SAMPLES.get();
        long transformUpdatedPieces = PACKET_TRANSFORM_UPDATED_PIECES.get();
        long viewerUpdatedFakePiecesTotal = PACKET_VIEWER_UPDATED_FAKE_PIECES.get();
        long matrixApplications = PACKET_MATRIX_APPLICATIONS.get();
        long metadataUpdatePacketsTotal = PACKET_METADATA_UPDATE_PACKETS.get();
        long animationTicksSkippedNoViewers = PACKET_NO_VIEWER_ANIMATION_TICKS_SKIPPED.get();
        long realBukkitDisplayEntitiesCreated = PACKET_REAL_BUKKIT_DISPLAY_ENTITIES.get();
        long trackerTicks = PACKET_TRACKER_TICKS.get();
        long trackerNanos = PACKET_TRACKER_NANOS.get();
        long trackedViewerSpawns = PACKET_TRACKED_VIEWER_SPAWNS.get();
        long trackedViewerDespawns = PACKET_TRACKED_VIEWER_DESPAWNS.get();
        long trackedViewerQuitRemovals = PACKET_TRACKED_VIEWER_QUIT_REMOVALS.get();
        long trackedViewerWorldChangeRemovals = PACKET_TRACKED_VIEWER_WORLD_CHANGE_REMOVALS.get();
        long trackedViewerImmediatePoseApplies = PACKET_TRACKED_VIEWER_IMMEDIATE_POSES.get();
        long distanceCadenceViewerSends = PACKET_DISTANCE_CADENCE_VIEWER_SENDS.get();
        long distanceCadenceViewerSendSkips = PACKET_DISTANCE_CADENCE_VIEWER_SEND_SKIPS.get();
        long packetPayloadCacheHits = PACKET_PAYLOAD_CACHE_HITS.get();
        long packetPayloadCacheMisses = PACKET_PAYLOAD_CACHE_MISSES.get();
        long packetPayloadCachePuts = PACKET_PAYLOAD_CACHE_PUTS.get();
        long packetPayloadCacheEvictions = PACKET_PAYLOAD_CACHE_EVICTIONS.get();
        long packetPayloadCacheLiveHits = PACKET_PAYLOAD_CACHE_LIVE_HITS.get();
        long packetPayloadCacheLiveMisses = PACKET_PAYLOAD_CACHE_LIVE_MISSES.get();
        long packetPayloadCacheProbeHits = PACKET_PAYLOAD_CACHE_PROBE_HITS.get();
        long packetPayloadCacheProbeMisses = PACKET_PAYLOAD_CACHE_PROBE_MISSES.get();
        long packetPayloadCacheEstimatedSavedNanos = PACKET_PAYLOAD_CACHE_ESTIMATED_SAVED_NANOS.get();
        List<String> lines = new ArrayList<>();
        lines.add("PACKETTD FAKE TextDisplay path");
        lines.add("scope=dev-only, staticAndAnimated=true, packetBytes=unavailable(logical packet counts)");
        // The static model count is the session count minus the animated sessions.
        // currentLogicalFakePieces and currentLogicalFakePiecesTotal print the same sum, and
        // averageFakePiecesPerPacketModel is 0 when there are no sessions.
        lines.add(String.format(Locale.ROOT,
                "activePacketModels=%d activePacketStaticModels=%d activePacketAnimatedModels=%d packettdStressModels=%d packettdTrackedModels=%d currentLogicalFakePieces=%d currentLogicalFakePiecesTotal=%d averageFakePiecesPerPacketModel=%.2f maxFakePiecesInOnePacketModel=%d currentViewersWithPackettd=%d currentPacketViewerSessions=%d currentTotalFakePiecesAcrossViewers=%d activeOriginalSpawnViewers=%d activeOriginalTotalFakePiecesAcrossViewers=%d activeRealBukkitDisplayEntities=%d realBukkitDisplayEntitiesCreated=%d",
                active.size(),
                active.size() - activeAnimatedModels,
                activeAnimatedModels,
                stressModels,
                trackedModels,
                activeLogicalPieces,
                activeLogicalPieces,
                active.isEmpty() ? 0.0 : (double) activeLogicalPieces / active.size(),
                maxLogicalPieces,
                viewerLoad.size(),
                currentViewers,
                currentTotalViewerPieces,
                originalSpawnViewers,
                originalTotalViewerPieces,
                activeRealBukkitDisplayEntities,
                realBukkitDisplayEntitiesCreated));
        // trackingEnabled is true when at least one session is tracked. trackedCurrentViewers and
        // trackedViewerHandles both print the viewer count summed over tracked sessions, and the
        // average tracker time is 0 when no tick has been recorded.
        lines.add(String.format(Locale.ROOT,
                "packettdTracking trackingEnabled=%s packettdTrackedModels=%d packettdTrackedAnimatedModels=%d trackingRange=%s trackingHideRange=%s trackingHysteresis=%s trackingIntervalTicks=%s trackerTicks=%d trackerTotalMs=%.3f trackerAvgMs=%.3f trackedEligiblePlayers=%d trackedPlayersInsideShowRange=%d trackedCurrentViewers=%d trackedHysteresisHeldViewers=%d trackedViewerHandles=%d trackedViewerSpawns=%d trackedViewerDespawns=%d trackedViewerQuitRemovals=%d trackedViewerWorldChangeRemovals=%d trackedViewerImmediatePoseApplies=%d",
                trackedModels > 0,
                trackedModels,
                trackedAnimatedModels,
                summarizeStringCounts(trackingRangeCounts),
                summarizeStringCounts(trackingHideRangeCounts),
                summarizeStringCounts(trackingHysteresisCounts),
                summarizeIntCounts(trackingIntervalCounts),
                trackerTicks,
                nanosToMillis(trackerNanos),
                trackerTicks == 0 ? 0.0 : nanosToMillis(trackerNanos) / trackerTicks,
                trackedEligiblePlayers,
                trackedPlayersInsideShowRange,
                trackerStoredCurrentViewers,
                trackedHysteresisHeldViewers,
                trackerStoredCurrentViewers,
                trackedViewerSpawns,
                trackedViewerDespawns,
                trackedViewerQuitRemovals,
                trackedViewerWorldChangeRemovals,
                trackedViewerImmediatePoseApplies));
        lines.add("packettdTrackingSemantics trackedEligiblePlayers=insideShowRangeOnly trackedPlayersInsideShowRange=insideShowRangeOnly trackedHysteresisHeldViewers=liveViewersOutsideShowRangeInsideHideRange note=trackedCurrentViewers may include viewers outside trackingRange but inside trackingHideRange");
        lines.add("packettdTrackedDisplayViewRange=" + summarizeStringCounts(trackedViewRangeCounts)
                + " packettdTrackedDisplayViewRangeBlocksApprox=" + summarizeStringCounts(trackedViewRangeBlockCounts)
                + " note=tracked packettd spawn metadata index 17; tracker still destroys fake ids outside trackingHideRange");
        // Both cadence fields print the same per-viewer bucket summary, and the tier text is a
        // fixed string rather than something computed here.
        lines.add("packettdDistanceCadence enabled=" + (distanceCadenceModels > 0)
                + " distanceCadenceModels=" + distanceCadenceModels
                + " activeViewerSendCadenceTicks=" + summarizeIntCounts(activeViewerCadences)
                + " activeViewerAnimTicks=" + summarizeIntCounts(activeViewerCadences)
                + " distanceCadenceViewerSends=" + distanceCadenceViewerSends
                + " distanceCadenceViewerSendSkips=" + distanceCadenceViewerSendSkips
                + " tiers=close<=25%:2,mid<=50%:4,far<=75%:6,edge>75%:10"
                + " note=activeViewerAnimTicks is the per-viewer metadata send cadence, not the global animator sample cadence");
        lines.add(String.format(Locale.ROOT,
                "packettdPayloadCache enabled=%s scope=dev-only entries=%d maxEntries=%d hits=%d misses=%d puts=%d evictions=%d liveHits=%d liveMisses=%d lodProbeHits=%d lodProbeMisses=%d estimatedSavedRenderMs=%.3f lastResult=%s lastKey=%s",
                packetPayloadCacheUsedSinceReset,
                packetPayloadCacheEntries,
                packetPayloadCacheMaxEntries,
                packetPayloadCacheHits,
                packetPayloadCacheMisses,
                packetPayloadCachePuts,
                packetPayloadCacheEvictions,
                packetPayloadCacheLiveHits,
                packetPayloadCacheLiveMisses,
                packetPayloadCacheProbeHits,
                packetPayloadCacheProbeMisses,
                nanosToMillis(packetPayloadCacheEstimatedSavedNanos),
                packetPayloadCacheLastResult,
                packetPayloadCacheLastKey));
        lines.add("packettdPayloadCacheNote caches=immutableGeometryTemplatesOnly excludes=fakeEntityIds,viewerHandles,sessions,trackers,animatorState,nmsPackets note=lodprobe cache lookups are reported separately and do not create live packettd models");
        // The cumulative rate adds spawn, metadata and destroy packets and divides by the window;
        // for example, 500 + 500 + 100 over 55 s gives 20.00 per second.
        lines.add(String.format(Locale.ROOT,
                "render passes=%d total=%.3fms avg=%.3fms cumulativeSpawnPackets=%d cumulativeMetadataPackets=%d cumulativeDestroyPackets=%d cumulativeSpawnedViewers=%d cumulativeSpawnPacketsPerSpawnedViewer=%s cumulativeMetadataPacketsPerSpawnedViewer=%s cumulativePackets/sec=%.2f",
                renderPasses,
                nanosToMillis(renderNanos),
                renderPasses == 0 ? 0.0 : nanosToMillis(renderNanos) / renderPasses,
                spawnPackets,
                metadataPackets,
                destroyPackets,
                spawnedViewers,
                perViewerPacketString(spawnPackets, spawnedViewers),
                perViewerPacketString(metadataPackets, spawnedViewers),
                elapsedSeconds <= 0.0 ? 0.0 : (spawnPackets + metadataPackets + destroyPackets) / elapsedSeconds));
        // Entity ids are reported as equal to destroyed pieces, one id per fake piece.
        lines.add("cleanup cumulativeDestroyedFakePieces=" + destroyedFakePiecesTotal
                + " cumulativeDestroyedEntityIds=" + destroyedFakePiecesTotal
                + " viewerQuitRemovedFakePieces=" + viewerQuitRemovedFakePieces
                + " viewerQuitRemovedEntityIds=" + viewerQuitRemovedFakePieces
                + " viewerQuitDestroyPackets=" + viewerQuitDestroyPackets
                + " note=destroyPackets may be one batched remove-entities packet");
        lines.add(String.format(Locale.ROOT,
                "packettdAnimation packettdAnimatedModels=%d packettdAnimationFrames=%d packettdAnimationTotalMs=%.3f packettdAnimationAvgFrameMs=%.3f packettdMovingBonesPerFrame=%.2f packettdTransformUpdatesPerFrame=%.2f packettdTransformUpdatesPerSecond=%.2f",
                activeAnimatedModels,
                animationFrames,
                nanosToMillis(animationNanos),
                animationFrames == 0 ? 0.0 : nanosToMillis(animationNanos) / animationFrames,
                animationFrames == 0 ? 0.0 : (double) movingBoneSamples / animationFrames,
                animationFrames == 0 ? 0.0 : (double) transformUpdatedPieces / animationFrames,
                elapsedSeconds <= 0.0 ? 0.0 : transformUpdatedPieces / elapsedSeconds));
        // The sample intervals come from the sessions' stored animTickInterval. The actual send
        // rate divides all packet animation frames since reset by the window and, for the
        // per-model figure, by the number of sessions animated now.
        lines.add(String.format(Locale.ROOT,
                "packettdAnimationCadence globalAnimatorSampleTickInterval=%s globalAnimatorSampleFramesPerSecond=%s actualPackettdAnimationSendFramesPerSecond=%.2f actualPackettdAnimationSendFramesPerSecondPerModel=%.2f interpolationDurationTicks=%s globalAnimatorCadenceMode=%s",
                summarizeIntCounts(animationTickIntervals),
                summarizeTargetFramesPerSecond(animationTickIntervals),
                elapsedSeconds <= 0.0 ? 0.0 : animationFrames / elapsedSeconds,
                elapsedSeconds <= 0.0 || activeAnimatedModels == 0 ? 0.0 : animationFrames / elapsedSeconds / activeAnimatedModels,
                summarizeIntCounts(animationInterpolationDurations),
                cadenceMode(animationTickIntervals)));
        lines.add("packettdCadenceGuide animtick2=baseline/close quality; animtick4=throttled/likely acceptable; animtick6=candidate/needs visual validation; animtick10=far or emergency only, visually too sparse close-up");
        lines.add("packettdCadenceRecommendation current=" + cadenceRecommendation(animationTickIntervals));
        // Timing fields are averaged over animated sessions, with the divisor raised to 1 so that
        // the line prints zeros when no session is animated.
        lines.add(String.format(Locale.ROOT,
                "packettdAnimationTiming animationSampleTimeSeconds=%.3f animationLoopProgress=%.3f sampledElapsedTicksSinceStart=%.2f sampledDeltaTicksBetweenAnimatorFrames=%.2f effectiveAnimationSpeedRatio=%.2f note=packettd samples elapsed real time; distance cadence may skip viewer metadata sends between animator samples",
                activeAnimationSampleTimeSeconds / Math.max(1, activeAnimatedModels),
                activeAnimationLoopProgress / Math.max(1, activeAnimatedModels),
                activeAnimationSampledElapsedTicks / Math.max(1, activeAnimatedModels),
                activeAnimationSampledDeltaTicks / Math.max(1, activeAnimatedModels),
                activeAnimationEffectiveSpeedRatio / Math.max(1, activeAnimatedModels)));
        lines.add(String.format(Locale.ROOT,
                "packettdAnimationUpdates cumulativePackettdUpdatedFakePiecesPerFrame=%.2f cumulativePackettdUpdatedFakePiecesPerSecond=%.2f cumulativePackettdMetadataUpdatePackets=%d cumulativePackettdMetadataUpdatePacketsPerSecond=%.2f packettdMatrixApplications=%d noViewerAnimationTicksSkipped=%d packetBytes=unavailable",
                animationFrames == 0 ? 0.0 : (double) viewerUpdatedFakePiecesTotal / animationFrames,
                elapsedSeconds <= 0.0 ? 0.0 : viewerUpdatedFakePiecesTotal / elapsedSeconds,
                metadataUpdatePacketsTotal,
                elapsedSeconds <= 0.0 ? 0.0 : metadataUpdatePacketsTotal / elapsedSeconds,
                matrixApplications,
                animationTicksSkippedNoViewers));
        // The current estimates come from the live sessions rather than the cumulative counters,
        // so they change as soon as viewers join or leave.
        lines.add(String.format(Locale.ROOT,
                "packettdAnimationCurrent currentUniqueAnimationViewers=%d currentAnimationViewerSessions=%d animatorLiveViewerTargets=%d currentEstimatedLogicalTransformUpdatesPerFrame=%.2f currentEstimatedLogicalTransformUpdatesPerSecond=%.2f currentEstimatedViewerUpdatesPerFrame=%.2f currentEstimatedMetadataUpdatePacketsPerSecond=%.2f currentEstimatedMetadataUpdatePacketsPerSecondPerModel=%.2f note=current estimate uses active model-viewer sessions and per-viewer send cadence when present, not only globalAnimatorSampleTickInterval",
                animationUniqueViewers.size(),
                activeAnimationViewers,
                activeAnimationViewers,
                activeAnimationLogicalUpdatesPerFrame,
                activeAnimationLogicalUpdatesPerSecond,
                activeAnimationViewerUpdatedFakePiecesPerFrame,
                activeAnimationMetadataUpdatePacketsPerSecond,
                activeAnimatedModels == 0 ? 0.0 : activeAnimationMetadataUpdatePacketsPerSecond / activeAnimatedModels));
        // The probe sections follow in a fixed order; each prints a single enabled=false line when
        // no session has that probe on.
        lines.addAll(packetDirtyProbeLines(active, elapsedSeconds));
        lines.add("packettdGeometry: " + packetGeometryBreakdown(active));
        lines.addAll(packetFaceCostLines(active));
        lines.addAll(packetAxisProbeLines(active));
        lines.addAll(packetSparseVisualLines(active));
        lines.addAll(packetSparseProbeLines(active));
        lines.addAll(packetLodProbeLines(active));
        // When viewers are present, the same per-player list is printed under two labels.
        if (viewerLoad.isEmpty()) {
            lines.add("currentFakePiecesPerViewer: none");
        } else {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<UUID, Integer> entry : viewerLoad.entrySet()) {
                parts.add(entry.getKey() + "=" + entry.getValue());
            }
            lines.add("currentFakePiecesPerViewer: " + String.join(", ", parts));
            lines.add("visibleFakePiecesPerPlayer: " + String.join(", ", parts));
        }
        lines.add("activePacketBreakdown: " + packetBreakdown(active));
        return lines;
    }

    /**
     * Summarises dirty-probe data over every session with the probe on, or prints a single
     * disabled line. Session totals are summed and per-bone stats are merged by bone name across
     * sessions. The output gives totals, savings per epsilon, a static-piece summary, a
     * recommendation and the ten bones with the most skippable updates at 1e-5.
     */
    private static List<String> packetDirtyProbeLines(List<PacketActiveModel> active, double elapsedSeconds) {
        List<PacketActiveModel> probed = new ArrayList<>();
        for (PacketActiveModel model : active) {
            if (model.dirtyProbe) probed.add(model);
        }
        if (probed.isEmpty()) {
            return List.of("packettdDirtyProbe enabled=false");
        }
        long frames = 0;
        long dueViewerSamples = 0;
        long bonesEvaluated = 0;
        long comparisons = 0;
        long exact = 0;
        long eps6 = 0;
        long eps5 = 0;
        long eps4 = 0;
        long eps3 = 0;
        long currentTransformUpdates = 0;
        long wouldSkipExact = 0;
        long wouldSkipEps6 = 0;
        long wouldSkipEps5 = 0;
        long wouldSkipEps4 = 0;
        long wouldSkipEps3 = 0;
        long logicalPieces = 0;
        int viewerSessions = 0;
        // A TreeMap keyed by normalised bone name, so same-named bones from two models merge into
        // one row with their pieces added.
        Map<String, DirtyProbeBoneStats> byBone = new TreeMap<>();
        Set<String> modelLabels = new TreeSet<>();
        for (PacketActiveModel model : probed) {
            modelLabels.add(reportLabel(model.dirtyProbeLastModelId));
            logicalPieces += Math.max(0, model.logicalPieces);
            viewerSessions += model.viewerCount();
            frames += model.dirtyProbeFrames;
            dueViewerSamples += model.dirtyProbeDueViewers;
            bonesEvaluated += model.dirtyProbeBonesEvaluated;
            comparisons += model.dirtyProbeBoneViewerComparisons;
            exact += model.dirtyProbeBonesExactUnchanged;
            eps6 += model.dirtyProbeBonesEps1e6Unchanged;
            eps5 += model.dirtyProbeBonesEps1e5Unchanged;
            eps4 += model.dirtyProbeBonesEps1e4Unchanged;
            eps3 += model.dirtyProbeBonesEps1e3Unchanged;
            currentTransformUpdates += model.dirtyProbeCurrentTransformUpdates;
            wouldSkipExact += model.dirtyProbeWouldSkipExact;
            wouldSkipEps6 += model.dirtyProbeWouldSkipEps1e6;
            wouldSkipEps5 += model.dirtyProbeWouldSkipEps1e5;
            wouldSkipEps4 += model.dirtyProbeWouldSkipEps1e4;
            wouldSkipEps3 += model.dirtyProbeWouldSkipEps1e3;
            // Each session's per-bone stats are merged into fresh objects, so the session's own
            // stats are not changed by the report.
            model.dirtyProbeByBone.forEach((bone, stats) -> byBone.computeIfAbsent(bone, DirtyProbeBoneStats::new).add(stats));
        }

        // Static pieces are judged over the merged bones against the summed logical pieces of the
        // probed sessions.
        DirtyProbeStaticSummary staticSummary = dirtyProbeStaticSummary(byBone, logicalPieces);
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT,
                "packettdDirtyProbe enabled=true model=%s models=%d frames=%d viewers=%d dueViewerSamples=%d viewerCadenceAware=true bonesEvaluated=%d boneViewerComparisons=%d bonesExactUnchanged=%d bonesEps1e6Unchanged=%d bonesEps1e5Unchanged=%d bonesEps1e4Unchanged=%d bonesEps1e3Unchanged=%d note=metrics-only-after-viewer-cadence-filter-send-behavior-unchanged",
                modelLabels.isEmpty() ? "unknown" : String.join(",", modelLabels),
                probed.size(),
                frames,
                viewerSessions,
                dueViewerSamples,
                bonesEvaluated,
                comparisons,
                exact,
                eps6,
                eps5,
                eps4,
                eps3));
        lines.add(String.format(Locale.ROOT,
                "packettdDirtyProbeUpdates currentTransformUpdates=%d wouldSkipExact=%d wouldSkipEps1e6=%d wouldSkipEps1e5=%d wouldSkipEps1e4=%d wouldSkipEps1e3=%d currentUpdatesPerSecond=%.2f",
                currentTransformUpdates,
                wouldSkipExact,
                wouldSkipEps6,
                wouldSkipEps5,
                wouldSkipEps4,
                wouldSkipEps3,
                elapsedSeconds <= 0.0 ? 0.0 : currentTransformUpdates / elapsedSeconds));
        lines.add(dirtyProbeSavingsLine("exact", wouldSkipExact, currentTransformUpdates, elapsedSeconds));
        lines.add(dirtyProbeSavingsLine("1e-6", wouldSkipEps6, currentTransformUpdates, elapsedSeconds));
        lines.add(dirtyProbeSavingsLine("1e-5", wouldSkipEps5, currentTransformUpdates, elapsedSeconds));
        lines.add(dirtyProbeSavingsLine("1e-4", wouldSkipEps4, currentTransformUpdates, elapsedSeconds));
        lines.add(dirtyProbeSavingsLine("1e-3", wouldSkipEps3, currentTransformUpdates, elapsedSeconds));
        lines.add(String.format(Locale.ROOT,
                "packettdDirtyProbeStatic piecesNeverChanged=%d percentPiecesNeverChanged=%s bonesNeverChanged=%d staticEpsilon=1e-5 staticPiecesByBone=%s note=observed-after-first-comparison; pieces-with-no-animated-ancestor-are-already-not-enqueued",
                staticSummary.piecesNeverChanged(),
                percentLabelLong(staticSummary.piecesNeverChanged(), logicalPieces),
                staticSummary.bonesNeverChanged(),
                staticSummary.staticPiecesByBone()));
        lines.add("packettdDirtyProbeRecommendation " + dirtyProbeRecommendation(wouldSkipEps5, wouldSkipEps4, currentTransformUpdates, staticSummary.piecesNeverChanged(), logicalPieces));

        // Ranks bones by would-skip count at 1e-5, then by current updates, then by name, so ties
        // resolve the same way in every report; at most ten rows are printed.
        List<DirtyProbeBoneStats> topRows = new ArrayList<>(byBone.values());
        topRows.sort((a, b) -> {
            int bySavings = Long.compare(b.wouldSkipEps1e5, a.wouldSkipEps1e5);
            if (bySavings != 0) return bySavings;
            int byUpdates = Long.compare(b.currentTransformUpdates, a.currentTransformUpdates);
            if (byUpdates != 0) return byUpdates;
            return a.boneName.compareTo(b.boneName);
        });
        int limit = Math.min(10, topRows.size());
        for (int i = 0; i < limit; i++) {
            DirtyProbeBoneStats stats = topRows.get(i);
            lines.add(String.format(Locale.ROOT,
                    "packettdDirtyProbeByBone rank=%d bone=%s pieces=%d frames=%d dueViewerSamples=%d comparedSamples=%d currentTransformUpdates=%d unchangedExact=%d unchangedEps1e5=%d wouldSkipPiecesEps1e5=%d skipPercentEps1e5=%s maxPosDelta=%.8f maxRotDeg=%.6f maxScaleDelta=%.8f maxMatrixAbsDelta=%.8f",
                    i + 1,
                    stats.boneName,
                    stats.pieces,
                    stats.frames,
                    stats.dueViewerSamples,
                    stats.comparedSamples,
                    stats.currentTransformUpdates,
                    stats.unchangedExact,
                    stats.unchangedEps1e5,
                    stats.wouldSkipEps1e5,
                    percentLabelLong(stats.wouldSkipEps1e5, stats.currentTransformUpdates),
                    stats.maxPositionDelta,
                    stats.maxRotationDeltaDegrees,
                    stats.maxScaleDelta,
                    stats.maxMatrixAbsDelta));
        }
        return lines;
    }

    /**
     * For each session with axis probe data, prints the projected piece count if each face used
     * its best axis strategy, win counts per strategy, and savings grouped by bone, direction and
     * size class, followed by the ten faces with the largest savings. For example, 400 current
     * pieces and 120 summed savings give projectedAxisBestPieces=280 and 30.0%.
     */
    private static List<String> packetAxisProbeLines(List<PacketActiveModel> active) {
        List<PacketActiveModel> probed = new ArrayList<>();
        for (PacketActiveModel model : active) {
            if (model.axisProbe) probed.add(model);
        }
        if (probed.isEmpty()) {
            return List.of("packettdAxisProbe enabled=false");
        }
        List<String> lines = new ArrayList<>();
        for (PacketActiveModel model : probed) {
            // Copied into an ArrayList because the stored list is unmodifiable and is sorted
            // below.
            List<OptimizedGreedyRenderer.FaceCost> entries = new ArrayList<>(model.axisProbeEntries);
            int totalPieces = Math.max(0, model.logicalPieces);
            int projectedSavings = 0;
            int columnWins = 0;
            int rowWins = 0;
            int combinedWins = 0;
            int adaptiveHeld = 0;
            int savingsFaces = 0;
            Map<String, Integer> byBone = new TreeMap<>();
            Map<String, Integer> byFace = new TreeMap<>();
            Map<String, Integer> bySizeClass = new TreeMap<>();
            for (OptimizedGreedyRenderer.FaceCost entry : entries) {
                // A negative saving counts as zero, so a face whose best axis strategy costs more
                // pieces cannot lower the projected total.
                int savings = Math.max(0, entry.axisPotentialSavings());
                projectedSavings += savings;
                String best = reportLabel(entry.axisBestStrategy());
                // Labels other than the recognised strategy names land in no win column, and
                // adaptiveLod4 and lod4 both count as adaptive held.
                switch (best) {
                    case "columnMultichar" -> columnWins++;
                    case "rowMultichar" -> rowWins++;
                    case "combined" -> combinedWins++;
                    case "adaptiveLod4", "lod4" -> adaptiveHeld++;
                    default -> {
                    }
                }
                if (savings > 0) {
                    savingsFaces++;
                    byBone.merge(reportLabel(entry.boneName()), savings, Integer::sum);
                    byFace.merge(reportLabel(entry.faceName()), savings, Integer::sum);
                    bySizeClass.merge(reportLabel(entry.sizeClass()), savings, Integer::sum);
                }
            }
            // Floored at zero, so savings larger than the session's piece count print 0 rather
            // than a negative count.
            int axisBestPieces = Math.max(0, totalPieces - projectedSavings);
            lines.add("packettdAxisProbe enabled=true model=" + model.modelId
                    + " currentPieces=" + totalPieces
                    + " projectedAxisBestPieces=" + axisBestPieces
                    + " projectedSavings=" + projectedSavings
                    + " projectedSavingsPercent=" + percentLabel(projectedSavings, totalPieces)
                    + " note=diagnostic-only-column-multichar-estimate-renderer-output-unchanged");
            lines.add("packettdAxisProbeSummary model=" + model.modelId
                    + " facesWhereColumnWins=" + columnWins
                    + " facesWhereRowWins=" + rowWins
                    + " facesWhereCombinedWins=" + combinedWins
                    + " facesWhereAdaptiveLodHeld=" + adaptiveHeld
                    + " facesWithSavings=" + savingsFaces
                    + " adaptivePolicy=respect-current-adaptiveLod4 backfacePolicy=estimate-current-down-face-duplicates");
            lines.add("packettdAxisProbeByBone model=" + model.modelId + " savings=" + summarizePieceTotals(byBone));
            lines.add("packettdAxisProbeByDirection model=" + model.modelId + " savings=" + summarizePieceTotals(byFace));
            lines.add("packettdAxisProbeBySizeClass model=" + model.modelId + " savings=" + summarizePieceTotals(bySizeClass));

            // Orders faces by savings, then by current pieces, then by grid area, all descending.
            entries.sort((a, b) -> {
                int bySavingsOrder = Integer.compare(Math.max(0, b.axisPotentialSavings()), Math.max(0, a.axisPotentialSavings()));
                if (bySavingsOrder != 0) return bySavingsOrder;
                int byCurrent = Integer.compare(b.chosenPieces(), a.chosenPieces());
                if (byCurrent != 0) return byCurrent;
                return Integer.compare(b.gridArea(), a.gridArea());
            });
            int top = Math.min(10, entries.size());
            for (int i = 0; i < top; i++) {
                OptimizedGreedyRenderer.FaceCost entry = entries.get(i);
                lines.add("packettdAxisProbeTop rank=" + (i + 1)
                        + " model=" + model.modelId
                        + " bone=" + reportLabel(entry.boneName())
                        + " cubeOrder=" + entry.cubeOrder()
                        + " face=" + reportLabel(entry.faceName())
                        + " grid=" + entry.gridWidth() + "x" + entry.gridHeight()
                        + " currentStrategy=" + reportLabel(entry.chosenStrategy())
                        + " currentPieces=" + entry.chosenPieces()
                        + " combinedEst=" + entry.combinedCandidatePieces()
                        + " rowMcEst=" + entry.multicharCandidatePieces()
                        + " columnMcEst=" + entry.columnMulticharCandidatePieces()
                        + " axisBestStrategy=" + reportLabel(entry.axisBestStrategy())
                        + " axisBestPieces=" + entry.axisBestPieces()
                        + " savings=" + Math.max(0, entry.axisPotentialSavings())
                        + " percentOfTotal=" + percentLabel(Math.max(0, entry.axisPotentialSavings()), totalPieces));
            }
        }
        return lines;
    }

    /**
     * Prints each session's stored sparse visual report: its totals, savings per direction and
     * bone, and every face of the report sorted by savings, with no row limit.
     */
    private static List<String> packetSparseVisualLines(List<PacketActiveModel> active) {
        List<PacketActiveModel> visual = new ArrayList<>();
        for (PacketActiveModel model : active) {
            if (model.sparseVisual && model.sparseVisualReport != null) visual.add(model);
        }
        if (visual.isEmpty()) {
            return List.of("packettdSparseVisual enabled=false");
        }
        List<String> lines = new ArrayList<>();
        for (PacketActiveModel model : visual) {
            OptimizedGreedyRenderer.SparseVisualReport report = model.sparseVisualReport;
            lines.add("packettdSparseVisual enabled=true model=" + model.modelId
                    + " profile=" + report.profile()
                    + " selectedFaces=" + report.selectedFaces()
                    + " fallbackFaces=" + report.fallbackFaces()
                    + " baselinePieces=" + report.baselinePieces()
                    + " projectedPieces=" + report.projectedPieces()
                    + " actualPieces=" + report.actualPieces()
                    + " projectedSavings=" + report.projectedSavings()
                    + " actualSavings=" + report.actualSavings()
                    + " actualSavingsPercent=" + percentLabel(report.actualSavings(), report.baselinePieces())
                    + " note=dev-only-opt-in-active-renderer-output-changed-for-selected-down-faces");
            Map<String, Integer> byFace = new TreeMap<>();
            Map<String, Integer> byBone = new TreeMap<>();
            for (OptimizedGreedyRenderer.SparseVisualFace face : report.faces()) {
                // A face's savings are its current pieces minus the pieces it actually produced,
                // floored at zero.
                int savings = Math.max(0, face.currentPieces() - face.actualPieces());
                byFace.merge(reportLabel(face.faceName()), savings, Integer::sum);
                byBone.merge(reportLabel(face.boneName()), savings, Integer::sum);
            }
            lines.add("packettdSparseVisualByDirection model=" + model.modelId + " profile=" + report.profile() + " savings=" + summarizePieceTotals(byFace));
            lines.add("packettdSparseVisualByBone model=" + model.modelId + " profile=" + report.profile() + " savings=" + summarizePieceTotals(byBone));
            // A copy is sorted, so the report's own face list keeps its order.
            List<OptimizedGreedyRenderer.SparseVisualFace> faces = new ArrayList<>(report.faces());
            faces.sort((a, b) -> {
                int bySavings = Integer.compare(Math.max(0, b.currentPieces() - b.actualPieces()), Math.max(0, a.currentPieces() - a.actualPieces()));
                if (bySavings != 0) return bySavings;
                return Integer.compare(b.currentPieces(), a.currentPieces());
            });
            for (int i = 0; i < faces.size(); i++) {
                OptimizedGreedyRenderer.SparseVisualFace face = faces.get(i);
                lines.add("packettdSparseVisualTop rank=" + (i + 1)
                        + " model=" + model.modelId
                        + " profile=" + report.profile()
                        + " bone=" + reportLabel(face.boneName())
                        + " cube=" + face.cubeOrder()
                        + " face=" + reportLabel(face.faceName())
                        + " currentPieces=" + face.currentPieces()
                        + " sparsePieces=" + face.projectedPieces()
                        + " actualPieces=" + face.actualPieces()
                        + " savings=" + Math.max(0, face.currentPieces() - face.actualPieces())
                        + " method=" + face.method()
                        + " threshold=" + face.threshold()
                        + " averageError=" + String.format(Locale.ROOT, "%.1f", face.averageError())
                        + " maxError=" + face.maxError()
                        + " highErrorCellPercent=" + percentLabel(face.highErrorCells(), face.opaqueCells()));
            }
        }
        return lines;
    }

    /**
     * For each session with sparse probe data, groups the entries by method@threshold and finds
     * the single setting with the fewest total projected pieces. It also keeps the best entry per
     * face for the per-bone and per-face savings, and then runs the selective profiles, which may
     * pick a different setting for each face. A session with an empty entry list gets one n/a
     * line.
     */
    private static List<String> packetSparseProbeLines(List<PacketActiveModel> active) {
        List<PacketActiveModel> probed = new ArrayList<>();
        for (PacketActiveModel model : active) {
            if (model.sparseProbe) probed.add(model);
        }
        if (probed.isEmpty()) {
            return List.of("packettdSparseProbe enabled=false");
        }
        List<String> lines = new ArrayList<>();
        for (PacketActiveModel model : probed) {
            List<OptimizedGreedyRenderer.SparseProbeEntry> entries = new ArrayList<>(model.sparseProbeEntries);
            int currentPieces = Math.max(0, model.logicalPieces);
            if (entries.isEmpty()) {
                lines.add("packettdSparseProbe enabled=true model=" + model.modelId
                        + " currentPieces=" + currentPieces
                        + " sparseProjectedPieces=n/a note=no-face-grid-entries-available-renderer-output-unchanged");
                continue;
            }
            // A method total includes only the faces that have an entry for that method and
            // threshold, so its projectedPieces sums those faces alone.
            Map<String, SparseMethodTotals> totalsByMethod = new TreeMap<>();
            Map<String, OptimizedGreedyRenderer.SparseProbeEntry> bestByFace = new LinkedHashMap<>();
            Map<String, List<OptimizedGreedyRenderer.SparseProbeEntry>> entriesByFace = new LinkedHashMap<>();
            for (OptimizedGreedyRenderer.SparseProbeEntry entry : entries) {
                // Method and threshold together form the key, so the same method at two thresholds
                // gives two separate totals.
                String key = entry.method() + "@" + entry.errorThreshold();
                totalsByMethod.computeIfAbsent(key, k -> new SparseMethodTotals(entry.method(), entry.errorThreshold())).add(entry);
                String faceKey = sparseFaceKey(entry);
                entriesByFace.computeIfAbsent(faceKey, k -> new ArrayList<>()).add(entry);
                // keep the entry with the fewest projected pieces per face, ties broken by larger savings
                OptimizedGreedyRenderer.SparseProbeEntry existing = bestByFace.get(faceKey);
                if (existing == null
                        || entry.projectedPieces() < existing.projectedPieces()
                        || (entry.projectedPieces() == existing.projectedPieces() && entry.estimatedSavings() > existing.estimatedSavings())) {
                    bestByFace.put(faceKey, entry);
                }
            }
            List<SparseMethodTotals> totals = new ArrayList<>(totalsByMethod.values());
            // Sorts by fewest projected pieces, then by lowest opaque-cell-weighted average error,
            // then by method name. The list is non-empty here because each entry created or
            // extended a total, so get(0) always finds an element.
            totals.sort((a, b) -> {
                int byPieces = Integer.compare(a.projectedPieces, b.projectedPieces);
                if (byPieces != 0) return byPieces;
                int byError = Double.compare(a.averageError(), b.averageError());
                if (byError != 0) return byError;
                return a.method.compareTo(b.method);
            });
            SparseMethodTotals best = totals.get(0);
            int savings = Math.max(0, currentPieces - best.projectedPieces);
            // Promising needs savings of at least 25 pieces or 15 percent of the current count,
            // whichever is larger, and a projected count of at most 85 percent of current. For
            // example, 300 current pieces give a threshold of 45 and a cap of 255, so a best
            // projection of 240 (savings 60) is promising.
            boolean promising = savings >= Math.max(25, Math.round(currentPieces * 0.15F)) && best.projectedPieces <= Math.round(currentPieces * 0.85F);
            String reason = promising
                    ? "meaningful-projected-savings-visual-poc-required"
                    : "projected-savings-too-small-or-error-too-high";
            lines.add("packettdSparseProbe enabled=true model=" + model.modelId
                    + " currentPieces=" + currentPieces
                    + " bestMethod=" + best.method
                    + " bestThreshold=" + best.threshold
                    + " sparseProjectedPieces=" + best.projectedPieces
                    + " sparseEstimatedSavings=" + savings
                    + " sparseEstimatedSavingsPercent=" + percentLabel(savings, currentPieces)
                    + " promising=" + promising
                    + " note=metrics-only-sparse-underlay-overlay-estimate-renderer-output-unchanged");
            lines.add("packettdSparseProbeErrorSummary model=" + model.modelId
                    + " method=" + best.method
                    + " threshold=" + best.threshold
                    + " averageError=" + String.format(Locale.ROOT, "%.1f", best.averageError())
                    + " maxError=" + best.maxError
                    + " highErrorCells=" + best.highErrorCells
                    + " opaqueCells=" + best.opaqueCells
                    + " highErrorCellPercent=" + percentLabel(best.highErrorCells, best.opaqueCells)
                    + " edgeCellsPreserved=" + best.edgeCellsPreserved
                    + " edgePolicy=transparent-neighbor-or-high-contrast-neighbor");
            // At most twelve method settings are listed, in the ranking order above.
            int candidateLimit = Math.min(12, totals.size());
            for (int i = 0; i < candidateLimit; i++) {
                SparseMethodTotals total = totals.get(i);
                int methodSavings = Math.max(0, currentPieces - total.projectedPieces);
                lines.add("packettdSparseProbeCandidate model=" + model.modelId
                        + " method=" + total.method
                        + " threshold=" + total.threshold
                        + " projectedPieces=" + total.projectedPieces
                        + " estimatedSavings=" + methodSavings
                        + " estimatedSavingsPercent=" + percentLabel(methodSavings, currentPieces)
                        + " averageError=" + String.format(Locale.ROOT, "%.1f", total.averageError())
                        + " maxError=" + total.maxError
                        + " highErrorCells=" + total.highErrorCells
                        + " opaqueCells=" + total.opaqueCells
                        + " highErrorCellPercent=" + percentLabel(total.highErrorCells, total.opaqueCells)
                        + " edgeCellsPreserved=" + total.edgeCellsPreserved
                        + " faces=" + total.faces);
            }
            // The per-bone and per-direction savings come from each face's single best entry, and
            // faces without positive savings are left out.
            Map<String, Integer> savingsByBone = new TreeMap<>();
            Map<String, Integer> savingsByFace = new TreeMap<>();
            List<OptimizedGreedyRenderer.SparseProbeEntry> bestEntries = new ArrayList<>(bestByFace.values());
            for (OptimizedGreedyRenderer.SparseProbeEntry entry : bestEntries) {
                int entrySavings = Math.max(0, entry.estimatedSavings());
                if (entrySavings <= 0) continue;
                savingsByBone.merge(reportLabel(entry.boneName()), entrySavings, Integer::sum);
                savingsByFace.merge(reportLabel(entry.faceName()), entrySavings, Integer::sum);
            }
            lines.add("packettdSparseProbeByBone model=" + model.modelId + " savings=" + summarizePieceTotals(savingsByBone));
            lines.add("packettdSparseProbeByDirection model=" + model.modelId + " savings=" + summarizePieceTotals(savingsByFace));
            bestEntries.sort((a, b) -> {
                int bySavings = Integer.compare(Math.max(0, b.estimatedSavings()), Math.max(0, a.estimatedSavings()));
                if (bySavings != 0) return bySavings;
                int byCurrent = Integer.compare(b.currentPieces(), a.currentPieces());
                if (byCurrent != 0) return byCurrent;
                return Integer.compare(b.gridArea(), a.gridArea());
            });
            int topLimit = Math.min(10, bestEntries.size());
            for (int i = 0; i < topLimit; i++) {
                OptimizedGreedyRenderer.SparseProbeEntry entry = bestEntries.get(i);
                lines.add("packettdSparseProbeTop rank=" + (i + 1)
                        + " model=" + model.modelId
                        + " bone=" + reportLabel(entry.boneName())
                        + " cubeOrder=" + entry.cubeOrder()
                        + " face=" + reportLabel(entry.faceName())
                        + " naturalPixels=" + entry.naturalPixelWidth() + "x" + entry.naturalPixelHeight()
                        + " grid=" + entry.gridWidth() + "x" + entry.gridHeight()
                        + " currentStrategy=" + reportLabel(entry.currentStrategy())
                        + " currentPieces=" + entry.currentPieces()
                        + " bestSparseMethod=" + entry.method()
                        + " threshold=" + entry.errorThreshold()
                        + " projectedPieces=" + entry.projectedPieces()
                        + " estimatedSavings=" + Math.max(0, entry.estimatedSavings())
                        + " basePieces=" + entry.basePieces()
                        + " overlayPieces=" + entry.overlayPieces()
                        + " overlayStrategy=" + reportLabel(entry.overlayStrategy())
                        + " combinedOverlayPieces=" + entry.combinedOverlayPieces()
                        + " multicharOverlayPieces=" + entry.multicharOverlayPieces()
                        + " averageError=" + String.format(Locale.ROOT, "%.1f", entry.averageError())
                        + " maxError=" + entry.maxError()
                        + " highErrorCells=" + entry.highErrorCells()
                        + " opaqueCells=" + entry.opaqueCells()
                        + " highErrorCellPercent=" + percentLabel(entry.highErrorCells(), entry.opaqueCells())
                        + " edgeCellsPreserved=" + entry.edgeCellsPreserved()
                        + " percentOfTotal=" + percentLabel(Math.max(0, entry.estimatedSavings()), currentPieces));
            }
            lines.add("packettdSparseRecommendation model=" + model.modelId
                    + " promising=" + promising
                    + " reason=" + reason
                    + " decision=metrics-only-not-visual-acceptance");
            // The selective profiles use every entry per face, not just the best one chosen above.
            lines.addAll(packetSparseSelectiveLines(model, entriesByFace, currentPieces));
        }
        return lines;
    }

    /**
     * Evaluates four fixed acceptance profiles over the same per-face entries. For each profile it
     * prints the projection, its savings by bone, direction and chosen strategy, and its ten face
     * decisions with the highest savings. The profiles differ in their high-error percent, max
     * error and average error limits, in the savings they need to be called promising, and, for
     * downOnly, in a restriction to faces labelled down.
     */
    private static List<String> packetSparseSelectiveLines(PacketActiveModel model, Map<String, List<OptimizedGreedyRenderer.SparseProbeEntry>> entriesByFace, int currentPieces) {
        List<SparseProfile> profiles = List.of(
                new SparseProfile("strict", 5.0, 64, 32.0, null, 15),
                new SparseProfile("moderate", 10.0, 80, 40.0, null, 20),
                new SparseProfile("lenient", 20.0, 96, 48.0, null, 25),
                new SparseProfile("downOnly", 10.0, 80, 40.0, "down", 8)
        );
        List<String> lines = new ArrayList<>();
        lines.add("packettdSparseSelective enabled=true model=" + model.modelId
                + " currentPieces=" + currentPieces
                + " note=selective-fallback-projection-current-renderer-kept-for-rejected-faces");
        for (SparseProfile profile : profiles) {
            SparseProfileResult result = evaluateSparseProfile(profile, entriesByFace, currentPieces);
            lines.add("packettdSparseSelectiveProfile name=" + profile.name
                    + " model=" + model.modelId
                    + " projectedPieces=" + result.projectedPieces
                    + " savings=" + result.savings
                    + " savingsPercent=" + percentLabel(result.savings, currentPieces)
                    + " selectedFaces=" + result.selectedFaces
                    + " fallbackFaces=" + result.fallbackFaces
                    + " avgError=" + String.format(Locale.ROOT, "%.1f", result.averageError())
                    + " maxError=" + result.maxError
                    + " highErrorCellPercent=" + percentLabel(result.highErrorCells, result.opaqueCells)
                    + " highErrorLimit=" + String.format(Locale.ROOT, "%.1f%%", profile.highErrorPercentLimit)
                    + " maxErrorLimit=" + profile.maxErrorLimit
                    + " averageErrorLimit=" + String.format(Locale.ROOT, "%.1f", profile.averageErrorLimit)
                    + " allowedDirection=" + (profile.allowedDirection == null ? "any" : profile.allowedDirection)
                    + " promising=" + result.promising);
            lines.add("packettdSparseSelectiveByBone profile=" + profile.name + " model=" + model.modelId + " savings=" + summarizePieceTotals(result.savingsByBone));
            lines.add("packettdSparseSelectiveByDirection profile=" + profile.name + " model=" + model.modelId + " savings=" + summarizePieceTotals(result.savingsByDirection));
            lines.add("packettdSparseSelectiveByStrategy profile=" + profile.name + " model=" + model.modelId + " selected=" + summarizePieceTotals(result.selectedByStrategy));
            List<SparseFaceDecision> topDecisions = new ArrayList<>(result.decisions);
            // Ties on savings and current pieces fall back to the face key, so the ranking is
            // stable between reports.
            topDecisions.sort((a, b) -> {
                int bySavings = Integer.compare(b.savings(), a.savings());
                if (bySavings != 0) return bySavings;
                int byCurrent = Integer.compare(b.currentPieces(), a.currentPieces());
                if (byCurrent != 0) return byCurrent;
                return sparseFaceKey(a.entry()).compareTo(sparseFaceKey(b.entry()));
            });
            int topLimit = Math.min(10, topDecisions.size());
            for (int i = 0; i < topLimit; i++) {
                SparseFaceDecision decision = topDecisions.get(i);
                OptimizedGreedyRenderer.SparseProbeEntry entry = decision.entry();
                lines.add("packettdSparseSelectiveTop profile=" + profile.name
                        + " rank=" + (i + 1)
                        + " model=" + model.modelId
                        + " bone=" + reportLabel(entry.boneName())
                        + " cube=" + entry.cubeOrder()
                        + " face=" + reportLabel(entry.faceName())
                        + " currentPieces=" + entry.currentPieces()
                        + " sparsePieces=" + entry.projectedPieces()
                        + " savings=" + decision.savings()
                        + " method=" + entry.method()
                        + " threshold=" + entry.errorThreshold()
                        + " averageError=" + String.format(Locale.ROOT, "%.1f", entry.averageError())
                        + " maxError=" + entry.maxError()
                        + " highErrorCellPercent=" + percentLabel(entry.highErrorCells(), entry.opaqueCells())
                        + " selected=" + decision.selected()
                        + " rejectionReason=" + decision.rejectionReason());
            }
        }
        return lines;
    }

    /**
     * Decides each face independently. A selected face adds its savings and error figures; a
     * rejected face keeps the current renderer's pieces and counts only as a fallback. Projected
     * pieces are current pieces minus the summed savings, floored at zero. Each list in
     * entriesByFace holds at least one entry, since a list is created only when an entry is added
     * to it, so chooseSparseFace never returns null here.
     */
    private static SparseProfileResult evaluateSparseProfile(SparseProfile profile, Map<String, List<OptimizedGreedyRenderer.SparseProbeEntry>> entriesByFace, int currentPieces) {
        SparseProfileResult result = new SparseProfileResult();
        for (List<OptimizedGreedyRenderer.SparseProbeEntry> faceEntries : entriesByFace.values()) {
            SparseFaceDecision decision = chooseSparseFace(profile, faceEntries);
            result.decisions.add(decision);
            if (!decision.selected()) {
                result.fallbackFaces++;
                continue;
            }
            OptimizedGreedyRenderer.SparseProbeEntry entry = decision.entry();
            result.selectedFaces++;
            int savings = decision.savings();
            result.savings += savings;
            result.highErrorCells += Math.max(0, entry.highErrorCells());
            result.opaqueCells += Math.max(0, entry.opaqueCells());
            result.maxError = Math.max(result.maxError, Math.max(0, entry.maxError()));
            // Weights each face's average error by its opaque cells, so averageError() is a mean
            // per cell; for example, faces with error 4.0 over 10 cells and 10.0 over 30 cells
            // average 8.5.
            result.weightedError += Math.max(0.0, entry.averageError()) * Math.max(0, entry.opaqueCells());
            result.savingsByBone.merge(reportLabel(entry.boneName()), savings, Integer::sum);
            result.savingsByDirection.merge(reportLabel(entry.faceName()), savings, Integer::sum);
            result.selectedByStrategy.merge(entry.method() + "@" + entry.errorThreshold(), 1, Integer::sum);
        }
        result.projectedPieces = Math.max(0, currentPieces - result.savings);
        // A profile is promising only when it selected at least one face and its total savings
        // reach its promisingSavings value.
        result.promising = result.savings >= profile.promisingSavings && result.selectedFaces > 0;
        return result;
    }

    /**
     * Returns the best entry that passes the profile or, when none passes, the entry with the
     * largest savings together with its own rejection reason. The diagnostic pick is tracked over
     * all entries, accepted ones included, but it is used only when nothing was accepted. Returns
     * null only for a null or empty list.
     */
    private static SparseFaceDecision chooseSparseFace(SparseProfile profile, List<OptimizedGreedyRenderer.SparseProbeEntry> entries) {
        if (entries == null || entries.isEmpty()) return null;
        OptimizedGreedyRenderer.SparseProbeEntry bestSelected = null;
        OptimizedGreedyRenderer.SparseProbeEntry bestRejected = null;
        String rejectionReason = "missing-data";
        for (OptimizedGreedyRenderer.SparseProbeEntry entry : entries) {
            String rejection = sparseRejectionReason(profile, entry);
            if ("selected".equals(rejection)) {
                if (bestSelected == null || sparseBetter(entry, bestSelected)) {
                    bestSelected = entry;
                }
            }
            if (bestRejected == null || sparseDiagnosticBetter(entry, bestRejected)) {
                bestRejected = entry;
                rejectionReason = rejection;
            }
        }
        if (bestSelected != null) {
            return new SparseFaceDecision(bestSelected, true, "selected");
        }
        return bestRejected == null ? null : new SparseFaceDecision(bestRejected, false, rejectionReason);
    }

    /**
     * Order for accepted entries: fewer projected pieces first, then more savings, then lower
     * average error, then the lower error threshold.
     */
    private static boolean sparseBetter(OptimizedGreedyRenderer.SparseProbeEntry candidate, OptimizedGreedyRenderer.SparseProbeEntry current) {
        int byPieces = Integer.compare(candidate.projectedPieces(), current.projectedPieces());
        if (byPieces != 0) return byPieces < 0;
        int bySavings = Integer.compare(candidate.estimatedSavings(), current.estimatedSavings());
        if (bySavings != 0) return bySavings > 0;
        int byError = Double.compare(candidate.averageError(), current.averageError());
        if (byError != 0) return byError < 0;
        return candidate.errorThreshold() < current.errorThreshold();
    }

    /**
     * Order for reporting a rejected face: most savings first, then fewer projected pieces, then
     * lower average error. The printed rejection therefore belongs to the candidate with the
     * largest savings.
     */
    private static boolean sparseDiagnosticBetter(OptimizedGreedyRenderer.SparseProbeEntry candidate, OptimizedGreedyRenderer.SparseProbeEntry current) {
        int bySavings = Integer.compare(candidate.estimatedSavings(), current.estimatedSavings());
        if (bySavings != 0) return bySavings > 0;
        int byPieces = Integer.compare(candidate.projectedPieces(), current.projectedPieces());
        if (byPieces != 0) return byPieces < 0;
        return candidate.averageError() < current.averageError();
    }

    /**
     * The checks run in a fixed order and the first failure names the reason: direction, then
     * savings, then high-error percentage, max error and average error. For example, under strict
     * (5.0 percent) 3 high-error cells out of 40 opaque is 7.5 percent and is rejected as
     * error-too-high, while moderate (10.0) lets it through to the remaining checks. A face with
     * no opaque cells has a high-error percentage of 0.
     */
    private static String sparseRejectionReason(SparseProfile profile, OptimizedGreedyRenderer.SparseProbeEntry entry) {
        if (entry == null) return "missing-data";
        if (profile.allowedDirection != null && !profile.allowedDirection.equals(reportLabel(entry.faceName()))) {
            return "not-allowed-direction";
        }
        if (entry.projectedPieces() >= entry.currentPieces()) {
            return "no-savings";
        }
        double highErrorPercent = entry.opaqueCells() <= 0 ? 0.0 : 100.0 * entry.highErrorCells() / entry.opaqueCells();
        if (highErrorPercent > profile.highErrorPercentLimit) {
            return "error-too-high";
        }
        if (entry.maxError() > profile.maxErrorLimit) {
            return "max-error-too-high";
        }
        if (entry.averageError() > profile.averageErrorLimit) {
            return "average-error-too-high";
        }
        return "selected";
    }

    /**
     * Identifies a face by normalised bone name, cube order and normalised face name, for example
     * "arm#2#down".
     */
    private static String sparseFaceKey(OptimizedGreedyRenderer.SparseProbeEntry entry) {
        return reportLabel(entry.boneName()) + "#" + entry.cubeOrder() + "#" + reportLabel(entry.faceName());
    }

    /**
     * Limits for one selective profile. A face passes when its high-error cell percentage, max
     * error and average error are each at or below the limits and, if allowedDirection is set, its
     * normalised face name equals that value. promisingSavings is the total savings the profile
     * needs to be called promising.
     */
    private record SparseProfile(
            String name,
            double highErrorPercentLimit,
            int maxErrorLimit,
            double averageErrorLimit,
            String allowedDirection,
            int promisingSavings
    ) {
    }

    /**
     * Outcome for one face under one profile. Savings count only for selected decisions, so a
     * rejected face adds 0 even when its entry would save pieces.
     */
    private record SparseFaceDecision(OptimizedGreedyRenderer.SparseProbeEntry entry, boolean selected, String rejectionReason) {
        private int currentPieces() {
            return entry == null ? 0 : Math.max(0, entry.currentPieces());
        }

        private int savings() {
            return selected && entry != null ? Math.max(0, entry.currentPieces() - entry.projectedPieces()) : 0;
        }
    }

    /**
     * Mutable accumulator filled by evaluateSparseProfile. averageError() divides the
     * opaque-cell-weighted error sum by the opaque cells of the selected faces, and returns 0 when
     * they have no cells.
     */
    private static final class SparseProfileResult {
        private final List<SparseFaceDecision> decisions = new ArrayList<>();
        private final Map<String, Integer> savingsByBone = new TreeMap<>();
        private final Map<String, Integer> savingsByDirection = new TreeMap<>();
        private final Map<String, Integer> selectedByStrategy = new TreeMap<>();
        private int projectedPieces;
        private int savings;
        private int selectedFaces;
        private int fallbackFaces;
        private int highErrorCells;
        private int opaqueCells;
        private int maxError;
        private double weightedError;
        private boolean promising;

        private double averageError() {
            return opaqueCells <= 0 ? 0.0 : weightedError / opaqueCells;
        }
    }

    /**
     * Running totals for one method@threshold across the faces that reported it. Error is weighted
     * by opaque cells as in SparseProfileResult, and maxError keeps the largest value from any
     * single face.
     */
    private static final class SparseMethodTotals {
        private final String method;
        private final int threshold;
        private int projectedPieces;
        private int highErrorCells;
        private int opaqueCells;
        private int edgeCellsPreserved;
        private int maxError;
        private int faces;
        private double weightedError;

        private SparseMethodTotals(String method, int threshold) {
            this.method = method;
            this.threshold = threshold;
        }

        private void add(OptimizedGreedyRenderer.SparseProbeEntry entry) {
            projectedPieces += Math.max(0, entry.projectedPieces());
            highErrorCells += Math.max(0, entry.highErrorCells());
            opaqueCells += Math.max(0, entry.opaqueCells());
            edgeCellsPreserved += Math.max(0, entry.edgeCellsPreserved());
            maxError = Math.max(maxError, Math.max(0, entry.maxError()));
            weightedError += Math.max(0.0, entry.averageError()) * Math.max(0, entry.opaqueCells());
            faces++;
        }

        private double averageError() {
            return opaqueCells <= 0 ? 0.0 : weightedError / opaqueCells;
        }
    }

    /**
     * For each session with face-cost data, prints the faces ranked by chosen pieces and the share
     * of the session's logical pieces taken by the top five and top ten faces. It then prints
     * totals per bone, direction, strategy and size class, and the ten costliest faces.
     */
    private static List<String> packetFaceCostLines(List<PacketActiveModel> active) {
        List<PacketActiveModel> enabled = new ArrayList<>();
        for (PacketActiveModel model : active) {
            if (model.faceCosts) enabled.add(model);
        }
        if (enabled.isEmpty()) {
            return List.of("packettdFaceCosts enabled=false");
        }
        List<String> lines = new ArrayList<>();
        for (PacketActiveModel model : enabled) {
            List<OptimizedGreedyRenderer.FaceCost> entries = new ArrayList<>(model.faceCostEntries);
            entries.sort((a, b) -> {
                int byChosen = Integer.compare(b.chosenPieces(), a.chosenPieces());
                if (byChosen != 0) return byChosen;
                return Integer.compare(b.gridArea(), a.gridArea());
            });
            int totalActivePieces = Math.max(0, model.logicalPieces);
            int reportLimit = Math.min(10, entries.size());
            // The top sums rely on the sort above; with fewer than five entries, top5Pieces is the
            // sum of all of them.
            int top5Pieces = sumTopPieces(entries, 5);
            int top10Pieces = sumTopPieces(entries, 10);
            int fragmentedFaces = 0;
            Map<String, Integer> byBone = new TreeMap<>();
            Map<String, Integer> byFace = new TreeMap<>();
            Map<String, Integer> byStrategy = new TreeMap<>();
            Map<String, Integer> bySizeClass = new TreeMap<>();
            for (OptimizedGreedyRenderer.FaceCost entry : entries) {
                int chosen = Math.max(0, entry.chosenPieces());
                byBone.merge(reportLabel(entry.boneName()), chosen, Integer::sum);
                byFace.merge(reportLabel(entry.faceName()), chosen, Integer::sum);
                byStrategy.merge(reportLabel(entry.chosenStrategy()), chosen, Integer::sum);
                bySizeClass.merge(reportLabel(entry.sizeClass()), chosen, Integer::sum);
                // A face counts as highly fragmented when it has at least one fragmented row.
                if (entry.fragmentedRows() > 0) fragmentedFaces++;
            }
            lines.add("packettdFaceCosts enabled=true model=" + model.modelId
                    + " totalActivePieces=" + totalActivePieces
                    + " totalFaces=" + entries.size()
                    + " topN=" + reportLimit
                    + " note=diagnostic-only-active-renderer-output-unchanged");
            lines.add("packettdFaceCostSummary model=" + model.modelId
                    + " top5Pieces=" + top5Pieces
                    + " top5Percent=" + percentLabel(top5Pieces, totalActivePieces)
                    + " top10Pieces=" + top10Pieces
                    + " top10Percent=" + percentLabel(top10Pieces, totalActivePieces)
                    + " highFragmentationFaces=" + fragmentedFaces);
            lines.add("packettdFaceCostByBone model=" + model.modelId + " " + summarizePieceTotals(byBone));
            lines.add("packettdFaceCostByDirection model=" + model.modelId + " " + summarizePieceTotals(byFace));
            lines.add("packettdFaceCostByStrategy model=" + model.modelId + " " + summarizePieceTotals(byStrategy));
            lines.add("packettdFaceCostBySizeClass model=" + model.modelId + " " + summarizePieceTotals(bySizeClass));
            for (int i = 0; i < reportLimit; i++) {
                OptimizedGreedyRenderer.FaceCost entry = entries.get(i);
                lines.add("packettdFaceCostTop rank=" + (i + 1)
                        + " model=" + model.modelId
                        + " bone=" + reportLabel(entry.boneName())
                        + " cubeOrder=" + entry.cubeOrder()
                        + " face=" + reportLabel(entry.faceName())
                        + " naturalPixels=" + entry.naturalPixelWidth() + "x" + entry.naturalPixelHeight()
                        + " grid=" + entry.gridWidth() + "x" + entry.gridHeight()
                        + " gridArea=" + entry.gridArea()
                        + " sizeClass=" + reportLabel(entry.sizeClass())
                        + " strategy=" + reportLabel(entry.chosenStrategy())
                        + " chosenPieces=" + entry.chosenPieces()
                        + " backfacePieces=" + entry.backfacePieces()
                        + " combinedCandidatePieces=" + entry.combinedCandidatePieces()
                        + " multicharCandidatePieces=" + entry.multicharCandidatePieces()
                        + " uniqueOpaqueColors=" + entry.uniqueOpaqueColors()
                        + " rectangleCount=" + entry.rectangleCount()
                        + " uniformRows=" + entry.uniformRows()
                        + " fragmentedRows=" + entry.fragmentedRows()
                        + " adaptiveLod4=" + entry.adaptiveLod4Applied()
                        + " thresholdBoosted=" + entry.thresholdBoosted()
                        + " percentOfTotal=" + percentLabel(entry.chosenPieces(), totalActivePieces));
            }
        }
        return lines;
    }

    /**
     * For each session with LOD probe data, prints the active tier, each candidate tier's piece
     * and packet counts, and the piece savings of the mid, far, edge and floor tiers relative to
     * close.
     */
    private static List<String> packetLodProbeLines(List<PacketActiveModel> active) {
        List<PacketActiveModel> enabled = new ArrayList<>();
        for (PacketActiveModel model : active) {
            if (model.lodProbe) enabled.add(model);
        }
        if (enabled.isEmpty()) {
            return List.of("packettdLodProbe enabled=false");
        }
        List<String> lines = new ArrayList<>();
        for (PacketActiveModel model : enabled) {
            lines.add("packettdLodProbe enabled=true model=" + model.modelId
                    + " activeTier=" + model.lodProbeActiveTier
                    + " activePieces=" + model.lodProbeActivePieces
                    + " note=dev-only candidate counts only; active packettdFakePieces/current viewer pieces are unchanged");
            for (PacketTextDisplayLodProbeCandidate candidate : model.lodProbeCandidates) {
                lines.add("packettdLodProbeCandidates model=" + model.modelId
                        + " " + candidate.tier() + "=" + candidate.geometry()
                        + " pieces=" + candidate.pieces()
                        + " spawnPackets=" + candidate.spawnPackets()
                        + " metadataPacketsOnSpawn=" + candidate.metadataPacketsOnSpawn()
                        + " sendCadenceTicks=" + cadenceLabel(candidate.viewerSendCadenceTicks())
                        + " estimatedViewerMetadataPacketsPerSecond=" + estimatedPacketRateLabel(candidate.estimatedViewerMetadataPacketsPerSecond())
                        + " note=candidate-only-not-live-viewer-fake-pieces");
            }
            // Each saving compares a tier with the close candidate; a tier missing from the
            // candidates prints n/a.
            lines.add("packettdLodProbeSavings model=" + model.modelId
                    + " midVsClose=" + lodProbeSavings(model, "mid")
                    + " farVsClose=" + lodProbeSavings(model, "far")
                    + " edgeVsClose=" + lodProbeSavings(model, "edge")
                    + " floorVsClose=" + lodProbeSavings(model, "floor")
                    + " note=piece-count-savings-only; active renderer output unchanged");
        }
        return lines;
    }

    /**
     * One bracketed summary per session, in registration order, or "none" when no session is
     * registered.
     */
    private static String packetBreakdown(List<PacketActiveModel> active) {
        if (active.isEmpty()) return "none";
        List<String> parts = new ArrayList<>();
        for (PacketActiveModel model : active) {
            parts.add("[" + model.summary() + "]");
        }
        return String.join(" ", parts);
    }

    /**
     * One bracketed geometry summary per session, in the same order as the breakdown.
     */
    private static String packetGeometryBreakdown(List<PacketActiveModel> active) {
        if (active.isEmpty()) return "none";
        List<String> parts = new ArrayList<>();
        for (PacketActiveModel model : active) {
            parts.add("[" + model.geometrySummary() + "]");
        }
        return String.join(" ", parts);
    }

    /**
     * Returns none when no viewer was spawned; for example, 900 spawn packets over 6 viewers gives
     * avg=150.0.
     */
    private static String perViewerPacketString(long packets, long viewers) {
        if (viewers <= 0) return "none";
        return String.format(Locale.ROOT, "avg=%.1f", (double) packets / viewers);
    }

    /**
     * A cadence of zero or less prints as none.
     */
    private static String cadenceLabel(int cadenceTicks) {
        return cadenceTicks <= 0 ? "none" : String.valueOf(cadenceTicks);
    }

    /**
     * A negative rate prints as n/a; zero prints as 0.00.
     */
    private static String estimatedPacketRateLabel(double packetsPerSecond) {
        return packetsPerSecond < 0.0 ? "n/a" : String.format(Locale.ROOT, "%.2f", packetsPerSecond);
    }

    /**
     * Percentage of close-tier pieces a tier saves. For example, 300 close pieces and 120 far
     * pieces give 60.0%, and a missing close or target tier, or a close count of zero, gives n/a.
     * A tier with more pieces than close prints a negative percentage.
     */
    private static String lodProbeSavings(PacketActiveModel model, String tier) {
        int closePieces = lodProbePieces(model, "close");
        int targetPieces = lodProbePieces(model, tier);
        if (closePieces <= 0 || targetPieces < 0) return "n/a";
        double savings = 100.0 * (closePieces - targetPieces) / closePieces;
        return String.format(Locale.ROOT, "%.1f%%", savings);
    }

    /**
     * Returns the pieces of the first candidate with that tier name, or -1 when none matches.
     */
    private static int lodProbePieces(PacketActiveModel model, String tier) {
        for (PacketTextDisplayLodProbeCandidate candidate : model.lodProbeCandidates) {
            if (tier.equals(candidate.tier())) return candidate.pieces();
        }
        return -1;
    }

    /**
     * A single bucket prints just its key; several print as mixed with key x count in ascending
     * key order. For example, {2=3, 4=1} gives "mixed[2x3,4x1]".
     */
    private static String summarizeIntCounts(Map<Integer, Integer> counts) {
        if (counts == null || counts.isEmpty()) {
            return "none";
        }
        if (counts.size() == 1) {
            return String.valueOf(counts.keySet().iterator().next());
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((key, count) -> parts.add(key + "x" + count));
        return "mixed[" + String.join(",", parts) + "]";
    }

    /**
     * Same as summarizeIntCounts for string keys, which a TreeMap caller keeps in lexical order.
     */
    private static String summarizeStringCounts(Map<String, Integer> counts) {
        if (counts == null || counts.isEmpty()) {
            return "none";
        }
        if (counts.size() == 1) {
            return counts.keySet().iterator().next();
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((key, count) -> parts.add(key + "x" + count));
        return "mixed[" + String.join(",", parts) + "]";
    }

    /**
     * Lists the totals largest first, breaking ties by key. For example, {north=10, up=40,
     * down=40} prints "down=40,up=40,north=10".
     */
    private static String summarizePieceTotals(Map<String, Integer> totals) {
        if (totals == null || totals.isEmpty()) return "none";
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(totals.entrySet());
        entries.sort((a, b) -> {
            int bySize = Integer.compare(b.getValue(), a.getValue());
            if (bySize != 0) return bySize;
            return a.getKey().compareTo(b.getKey());
        });
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            parts.add(reportLabel(entry.getKey()) + "=" + entry.getValue());
        }
        return String.join(",", parts);
    }

    /**
     * Sums the chosen pieces of the first limit entries, so it depends on the caller having sorted
     * the list; negative entries count as zero.
     */
    private static int sumTopPieces(List<OptimizedGreedyRenderer.FaceCost> entries, int limit) {
        int total = 0;
        int clamped = Math.min(Math.max(0, limit), entries.size());
        for (int i = 0; i < clamped; i++) {
            total += Math.max(0, entries.get(i).chosenPieces());
        }
        return total;
    }

    /**
     * Zero or negative totals print 0.0% instead of dividing; for example, 45 of 300 prints 15.0%.
     */
    private static String percentLabel(int value, int total) {
        if (total <= 0) return "0.0%";
        return String.format(Locale.ROOT, "%.1f%%", 100.0 * value / total);
    }

    /**
     * Long form of percentLabel for the dirty-probe totals.
     */
    private static String percentLabelLong(long value, long total) {
        if (total <= 0) return "0.0%";
        return String.format(Locale.ROOT, "%.1f%%", 100.0 * value / total);
    }

    /**
     * savedPercent compares skippable updates with current updates; for example, 250 of 1000 gives
     * 25.0%, and 250 over 50 s gives 5.00 per second.
     */
    private static String dirtyProbeSavingsLine(String epsilon, long skipped, long current, double elapsedSeconds) {
        double packetsPerSecond = elapsedSeconds <= 0.0 ? 0.0 : skipped / elapsedSeconds;
        return String.format(Locale.ROOT,
                "packettdDirtyProbeSavings eps=%s skippedPackets=%d savedPercent=%s savedPacketsPerSecond=%.2f",
                epsilon,
                skipped,
                percentLabelLong(skipped, current),
                packetsPerSecond);
    }

    /**
     * Counts bones whose largest matrix change never exceeded 1e-5 across the compared samples,
     * and adds up their pieces.
     */
    private static DirtyProbeStaticSummary dirtyProbeStaticSummary(Map<String, DirtyProbeBoneStats> byBone, long logicalPieces) {
        if (byBone == null || byBone.isEmpty()) {
            return new DirtyProbeStaticSummary(0, 0, "none");
        }
        Map<String, Integer> staticByBone = new TreeMap<>();
        int piecesNeverChanged = 0;
        int bonesNeverChanged = 0;
        for (DirtyProbeBoneStats stats : byBone.values()) {
            // The negated comparison also skips a NaN delta, since NaN <= 1.0e-5 is false. A bone
            // needs at least one compared sample to count.
            if (stats.comparedSamples <= 0 || !(stats.maxMatrixAbsDelta <= 1.0e-5)) continue;
            int pieces = Math.max(0, stats.pieces);
            piecesNeverChanged += pieces;
            bonesNeverChanged++;
            staticByBone.merge(stats.boneName, pieces, Integer::sum);
        }
        // Capped at the summed logical pieces, so the count never exceeds the pieces of the probed
        // sessions even though merged bones add their pieces across models.
        return new DirtyProbeStaticSummary(
                Math.min(piecesNeverChanged, (int) Math.max(0L, logicalPieces)),
                bonesNeverChanged,
                summarizePieceTotals(staticByBone)
        );
    }

    /**
     * Classifies dirty-skip potential from the percentage of updates skippable at 1e-5 and 1e-4
     * and the share of never-changing pieces. The checks run in order, so a static share of at
     * least 20 percent wins over the savings checks and forces promising to true. For example,
     * 1000 updates with 150 skippable at 1e-5 and 250 at 1e-4 give 15 and 25 percent, which is
     * promising by the 1e-4 figure.
     */
    private static String dirtyProbeRecommendation(long wouldSkipEps5, long wouldSkipEps4, long currentUpdates, long piecesNeverChanged, long logicalPieces) {
        double saved5 = currentUpdates <= 0 ? 0.0 : 100.0 * wouldSkipEps5 / currentUpdates;
        double saved4 = currentUpdates <= 0 ? 0.0 : 100.0 * wouldSkipEps4 / currentUpdates;
        double staticNeverChanged = logicalPieces <= 0 ? 0.0 : 100.0 * piecesNeverChanged / logicalPieces;
        boolean promising = saved5 >= 20.0 || saved4 >= 20.0;
        String reason;
        if (currentUpdates <= 0) {
            reason = "no-due-transform-updates-observed";
        } else if (staticNeverChanged >= 20.0) {
            reason = "static-never-changed-pieces-dominate-consider-static-piece-split-before-dirty-skip";
            promising = true;
        } else if (promising) {
            reason = "epsilon-1e-5-or-1e-4-saves-at-least-20-percent";
        } else if (saved5 < 5.0 && saved4 < 5.0) {
            reason = "epsilon-savings-below-5-percent";
        } else if (saved5 < 10.0 && saved4 < 10.0) {
            reason = "epsilon-savings-below-10-percent";
        } else {
            reason = "midrange-savings-needs-runtime-visual-risk-review";
        }
        return String.format(Locale.ROOT,
                "promising=%s reason=%s eps1e5SavedPercent=%.1f%% eps1e4SavedPercent=%.1f%% staticNeverChangedPercent=%.1f%%",
                promising,
                reason,
                saved5,
                saved4,
                staticNeverChanged);
    }

    /**
     * Null or blank becomes "unknown" and each run of whitespace becomes one underscore, so "left
     * arm" turns into "left_arm" and the report stays space-separated.
     */
    private static String reportLabel(String value) {
        if (value == null || value.isBlank()) return "unknown";
        return value.replaceAll("\\s+", "_");
    }

    /**
     * One decimal, so 48.0 and 48.04 fall into the same bucket "48.0".
     */
    private static String formatRangeKey(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Two decimals, for the view-range buckets.
     */
    private static String formatViewRangeKey(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Whitespace is replaced as in reportLabel. Keys of up to 220 characters are kept whole; a
     * 300-character key is cut to its first 220 characters plus "...".
     */
    private static String cacheKeyForReport(String key) {
        if (key == null || key.isBlank()) return "none";
        String clean = key.replaceAll("\\s+", "_");
        int maxLength = 220;
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength) + "...";
    }

    /**
     * Converts each tick interval to frames per second at 20 ticks per second; a single interval
     * of 2 prints "10.00", and several print as mixed entries of fps x count.
     */
    private static String summarizeTargetFramesPerSecond(Map<Integer, Integer> counts) {
        if (counts == null || counts.isEmpty()) {
            return "none";
        }
        if (counts.size() == 1) {
            int tickInterval = counts.keySet().iterator().next();
            return String.format(Locale.ROOT, "%.2f", 20.0 / tickInterval);
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((tickInterval, count) -> parts.add(String.format(Locale.ROOT, "%.2fx%d", 20.0 / tickInterval, count)));
        return "mixed[" + String.join(",", parts) + "]";
    }

    /**
     * Classifies by the interval value: exactly 2 is baseline, below 2 is high-rate, above 2 is
     * throttled, and more than one distinct interval is mixed.
     */
    private static String cadenceMode(Map<Integer, Integer> counts) {
        if (counts == null || counts.isEmpty()) return "none";
        if (counts.size() > 1) return "mixed";
        int tickInterval = counts.keySet().iterator().next();
        if (tickInterval == 2) return "baseline";
        if (tickInterval < 2) return "high-rate";
        return "throttled";
    }

    /**
     * With several intervals, each gets its own recommendation inside mixed[...].
     */
    private static String cadenceRecommendation(Map<Integer, Integer> counts) {
        if (counts == null || counts.isEmpty()) {
            return "none";
        }
        if (counts.size() > 1) {
            List<String> parts = new ArrayList<>();
            counts.forEach((tickInterval, count) -> parts.add(tickInterval + "x" + count + "=" + cadenceRecommendation(tickInterval)));
            return "mixed[" + String.join(",", parts) + "]";
        }
        return cadenceRecommendation(counts.keySet().iterator().next());
    }

    /**
     * Clamps the interval first and then picks the band: up to 2, up to 4, up to 6, 10 and above,
     * with 7 to 9 falling through to the far-candidate text. For example, 8 gives "far candidate /
     * validate visually".
     */
    private static String cadenceRecommendation(int animTickInterval) {
        int tickInterval = PacketTextDisplayAnimator.clampTickInterval(animTickInterval);
        if (tickInterval <= 2) return "baseline / close quality";
        if (tickInterval <= 4) return "throttled / likely acceptable";
        if (tickInterval <= 6) return "candidate / needs visual validation";
        if (tickInterval >= 10) return "far or emergency only / visually too sparse close-up";
        return "far candidate / validate visually";
    }

    /**
     * Averages logical pieces over the sessions registered now, and takes updates per frame from
     * the global packet counters since reset. Each falls back to a fixed constant when it has no
     * data. measured depends on frames alone, while source reports current-metrics if either value
     * came from live data.
     */
    private static PacketProjectionBaseline packetProjectionBaseline() {
        double currentPieceSum = 0.0;
        int currentPacketModels = 0;
        synchronized (PACKET_ACTIVE) {
            for (PacketActiveModel model : PACKET_ACTIVE.values()) {
                currentPieceSum += model.logicalPieces;
                currentPacketModels++;
            }
        }

        boolean currentActivePackettd = currentPacketModels > 0;
        double piecesPerModel = currentPacketModels > 0 ? currentPieceSum / currentPacketModels : 258.0;
        long frames = PACKET_ANIMATION_FRAMES.get();
        double logicalTransformUpdatesPerFrame = frames == 0 ? 77.0 : (double) PACKET_TRANSFORM_UPDATED_PIECES.get() / frames;
        boolean measured = frames > 0;
        String source = currentActivePackettd || measured ? "current-metrics" : "fallback-accepted-pinata-baseline";
        return new PacketProjectionBaseline(piecesPerModel, logicalTransformUpdatesPerFrame, measured, source);
    }

    /**
     * Converts the server view distance in chunks to blocks at 16 per chunk, with a floor of 16.
     * Any Throwable, for example from calling outside a running server, yields 160.
     */
    private static int estimateViewDistanceBlocks() {
        try {
            return Math.max(16, Bukkit.getViewDistance() * 16);
        } catch (Throwable ignored) {
            return 160;
        }
    }

    /**
     * Copies the raw-path registry under its lock and then reads the counters. Models and pieces
     * are split into animated and static by each model's animated flag at this moment.
     */
    private static Snapshot snapshot() {
        long now = System.currentTimeMillis();
        List<ActiveModel> active = new ArrayList<>();
        synchronized (ACTIVE) {
            active.addAll(ACTIVE.values());
        }
        int activePieces = 0;
        int activeBones = 0;
        int staticModels = 0;
        int animatedModels = 0;
        int staticPieces = 0;
        int animatedPieces = 0;
        for (ActiveModel model : active) {
            activePieces += model.pieces;
            activeBones += model.bones;
            if (model.animated) {
                animatedModels++;
                animatedPieces += model.pieces;
            } else {
                staticModels++;
                staticPieces += model.pieces;
            }
        }
        return new Snapshot(
                now,
                resetAtMillis,
                active,
                activePieces,
                activeBones,
                staticModels,
                animatedModels,
                staticPieces,
                animatedPieces,
                RENDER_PASSES.get(),
                RENDER_NANOS.get(),
                SPAWN_OPS.get(),
                REMOVE_OPS.get(),
                ANIMATION_FRAMES.get(),
                ANIMATION_NANOS.get(),
                MOVING_BONE_SAMPLES.get(),
                TRANSFORM_UPDATED_PIECES.get(),
                MATRIX_APPLICATIONS.get(),
                METADATA_SETTER_OPS.get(),
                ESTIMATED_UPDATE_PACKETS.get()
        );
    }

    /**
     * Divides by one million as a double, so sub-millisecond values keep their fraction.
     */
    private static double nanosToMillis(long nanos) {
        return nanos / 1_000_000.0;
    }

    /**
     * Per-instance record for a raw-path model. Spawn-time geometry counts and render cost are
     * final. The animation fields are updated by recordAnimationStarted and recordAnimationFrame,
     * and reset() clears their counters but not the animated flag, name or bone counts.
     */
    private static final class ActiveModel {
        private final UUID owner;
        private final String modelId;
        private final String renderer;
        private final int pieces;
        private final int rectangles;
        private final int bones;
        private final long renderNanos;
        private final Location anchor;
        private boolean animated;
        private String animationName = "";
        private int keyedAnimationBones;
        private int directAnimatedPieces;
        private long animationFrames;
        private long animationNanos;
        private long movingBoneSamples;
        private long transformUpdatedPieces;
        private long matrixApplications;

        private ActiveModel(UUID owner, String modelId, String renderer, int pieces, int rectangles, int bones, long renderNanos, Location anchor) {
            this.owner = owner;
            this.modelId = modelId;
            this.renderer = renderer;
            this.pieces = pieces;
            this.rectangles = rectangles;
            this.bones = bones;
            this.renderNanos = renderNanos;
            this.anchor = anchor;
        }

        /**
         * Clears only the cumulative counts, so a model keeps reporting as animated after a reset.
         */
        private void resetAnimationCounters() {
            animationFrames = 0;
            animationNanos = 0;
            movingBoneSamples = 0;
            transformUpdatedPieces = 0;
            matrixApplications = 0;
        }

        /**
         * A model counts as static in the breakdown until an animation call marks it animated.
         */
        private String summary() {
            return renderer + "/" + modelId
                    + " pieces=" + pieces
                    + " rects=" + rectangles
                    + " bones=" + bones
                    + " renderMs=" + String.format(Locale.ROOT, "%.3f", nanosToMillis(renderNanos))
                    + (animated
                    ? " anim=" + animationName + " keyedBones=" + keyedAnimationBones + " directAnimPieces=" + directAnimatedPieces
                    : " static")
                    + " owner=" + owner;
        }
    }

    /**
     * State of one packet session: spawn-time figures that never change, the current viewers with
     * their piece counts and send cadences, and per-session counters for tracking, animation and
     * each opt-in probe. reset() never clears these counters, so they cover the session's whole
     * life.
     */
    private static final class PacketActiveModel {
        private final UUID sessionId;
        private final UUID owner;
        private final String modelId;
        private final int logicalPieces;
        /**
         * Current viewers and the fake pieces each receives; every entry has a non-null viewer and
         * a positive piece count.
         */
        private final Map<UUID, Integer> piecesByViewer;
        /**
         * Fixed at construction from the filtered viewer map; later joins and leaves do not change
         * them.
         */
        private final int originalViewerCount;
        private final int originalTotalViewerPieces;
        /**
         * Per-viewer send cadence in clamped ticks. A viewer without an entry uses the session's
         * animTickInterval in estimatedViewerUpdatesPerSecond.
         */
        private final Map<UUID, Integer> viewerCadenceTicks = new LinkedHashMap<>();
        private final int realBukkitDisplayEntities;
        private final int spawnPackets;
        private final int metadataPackets;
        private final long renderNanos;
        private final Location anchor;
        private final String geometrySource;
        private final int rawHybridExpectedPieces;
        private final int combinedCandidatePieces;
        private final int multicharCandidatePieces;
        private final boolean stress;
        private boolean lodProbe;
        private String lodProbeActiveTier = "none";
        private int lodProbeActivePieces;
        private List<PacketTextDisplayLodProbeCandidate> lodProbeCandidates = List.of();
        private boolean faceCosts;
        private List<OptimizedGreedyRenderer.FaceCost> faceCostEntries = List.of();
        private boolean axisProbe;
        private List<OptimizedGreedyRenderer.FaceCost> axisProbeEntries = List.of();
        private boolean sparseProbe;
        private List<OptimizedGreedyRenderer.SparseProbeEntry> sparseProbeEntries = List.of();
        private boolean sparseVisual;
        private OptimizedGreedyRenderer.SparseVisualReport sparseVisualReport;
        private boolean dirtyProbe;
        private String dirtyProbeLastModelId = "";
        private long dirtyProbeFrames;
        private long dirtyProbeDueViewers;
        private long dirtyProbeBonesEvaluated;
        private long dirtyProbeBoneViewerComparisons;
        private long dirtyProbeBonesExactUnchanged;
        private long dirtyProbeBonesEps1e6Unchanged;
        private long dirtyProbeBonesEps1e5Unchanged;
        private long dirtyProbeBonesEps1e4Unchanged;
        private long dirtyProbeBonesEps1e3Unchanged;
        private long dirtyProbeCurrentTransformUpdates;
        private long dirtyProbeWouldSkipExact;
        private long dirtyProbeWouldSkipEps1e6;
        private long dirtyProbeWouldSkipEps1e5;
        private long dirtyProbeWouldSkipEps1e4;
        private long dirtyProbeWouldSkipEps1e3;
        private final Map<String, DirtyProbeBoneStats> dirtyProbeByBone = new TreeMap<>();
        private boolean tracked;
        private boolean distanceCadence;
        private double trackingRange;
        private double trackingHideRange;
        private double trackingHysteresis;
        private float trackedDisplayViewRange;
        private int trackingIntervalTicks;
        private int trackedEligiblePlayers;
        private int trackedPlayersInsideShowRange;
        private int trackedHysteresisHeldViewers;
        private long trackerTicks;
        private long trackerNanos;
        private long trackedViewerDespawns;
        private long trackedViewerQuitRemovals;
        private long trackedViewerWorldChangeRemovals;
        private long trackedViewerImmediatePoses;
        private long distanceCadenceViewerSends;
        private long distanceCadenceViewerSendSkips;
        private boolean animated;
        private String animationName = "";
        private int keyedAnimationBones;
        private int directAnimatedPieces;
        private int animTickInterval = PacketTextDisplayAnimator.DEFAULT_TICK_INTERVAL;
        private int interpolationDurationTicks = 2;
        private long animationFrames;
        private long animationNanos;
        private long movingBoneSamples;
        private long transformUpdatedPieces;
        private long viewerUpdatedFakePieces;
        private long matrixApplications;
        private long metadataUpdatePackets;
        private long noViewerAnimationTicksSkipped;
        private double lastSampleTimeSeconds;
        private double lastLoopProgress;
        private double lastSampledElapsedTicks;
        private double lastSampledDeltaTicks;
        private double effectiveAnimationSpeedRatio = 1.0;

        /**
         * Copies only entries with a non-null viewer and a positive piece count into the session's
         * own map.
         */
        private PacketActiveModel(UUID sessionId, UUID owner, String modelId, int logicalPieces, Map<UUID, Integer> viewerPieces, int realBukkitDisplayEntities, int spawnPackets, int metadataPackets, long renderNanos, Location anchor, String geometrySource, int rawHybridExpectedPieces, int combinedCandidatePieces, int multicharCandidatePieces, boolean stress) {
            this.sessionId = sessionId;
            this.owner = owner;
            this.modelId = modelId;
            this.logicalPieces = logicalPieces;
            this.piecesByViewer = new LinkedHashMap<>();
            if (viewerPieces != null) {
                viewerPieces.forEach((viewer, pieces) -> {
                    if (viewer != null && pieces != null && pieces > 0) {
                        this.piecesByViewer.put(viewer, pieces);
                    }
                });
            }
            this.originalViewerCount = this.piecesByViewer.size();
            // Computed after the copy loop, so the original total counts the filtered entries; for
            // example, {A=100, B=0} gives one original viewer and 100 pieces.
            this.originalTotalViewerPieces = totalViewerPieces();
            this.realBukkitDisplayEntities = realBukkitDisplayEntities;
            this.spawnPackets = spawnPackets;
            this.metadataPackets = metadataPackets;
            this.renderNanos = renderNanos;
            this.anchor = anchor;
            this.geometrySource = geometrySource;
            this.rawHybridExpectedPieces = rawHybridExpectedPieces;
            this.combinedCandidatePieces = combinedCandidatePieces;
            this.multicharCandidatePieces = multicharCandidatePieces;
            this.stress = stress;
        }

        /**
         * The tracking and animation parts are printed only when their flags are set, and the
         * world name only when the anchor has a world.
         */
        private String summary() {
            return "PACKETTD/" + modelId
                    + " logicalPieces=" + logicalPieces
                    + " currentViewers=" + viewerCount()
                    + " stress=" + stress
                    + " tracked=" + tracked
                    + " currentTotalViewerPieces=" + totalViewerPieces()
                    + " originalSpawnViewers=" + originalViewerCount
                    + " originalTotalViewerPieces=" + originalTotalViewerPieces
                    + " realBukkit=" + realBukkitDisplayEntities
                    + " cumulativeSpawnPacketsAtSpawn=" + spawnPackets
                    + " cumulativeMetadataPacketsAtSpawn=" + metadataPackets
                    + " renderMs=" + String.format(Locale.ROOT, "%.3f", nanosToMillis(renderNanos))
                    + (lodProbe ? " lodProbe=on lodProbeActiveTier=" + lodProbeActiveTier + " lodProbeActivePieces=" + lodProbeActivePieces : "")
                    + (tracked
                    ? " trackingRange=" + String.format(Locale.ROOT, "%.1f", trackingRange)
                    + " trackingHideRange=" + String.format(Locale.ROOT, "%.1f", trackingHideRange)
                    + " trackedDisplayViewRange=" + String.format(Locale.ROOT, "%.2f", trackedDisplayViewRange)
                    + " distanceCadence=" + distanceCadence
                    + " viewerAnimTicks=" + viewerCadencesSnapshot()
                    + " trackingIntervalTicks=" + trackingIntervalTicks
                    + " trackerTicks=" + trackerTicks
                    + " trackedEligiblePlayers=" + trackedEligiblePlayers
                    + " trackedPlayersInsideShowRange=" + trackedPlayersInsideShowRange
                    + " trackedHysteresisHeldViewers=" + trackedHysteresisHeldViewers
                    + " trackedViewerDespawns=" + trackedViewerDespawns
                    + " trackedViewerQuitRemovals=" + trackedViewerQuitRemovals
                    + " trackedViewerWorldChangeRemovals=" + trackedViewerWorldChangeRemovals
                    + " trackedViewerImmediatePoseApplies=" + trackedViewerImmediatePoses
                    + " distanceCadenceViewerSends=" + distanceCadenceViewerSends
                    + " distanceCadenceViewerSendSkips=" + distanceCadenceViewerSendSkips
                    : "")
                    + (animated
                    ? " anim=" + animationName
                    + " keyedBones=" + keyedAnimationBones
                    + " directAnimPieces=" + directAnimatedPieces
                    + " frames=" + animationFrames
                    + (dirtyProbe
                    ? " dirtyProbe=on dirtyProbeFrames=" + dirtyProbeFrames
                    + " dirtyProbeWouldSkipEps1e-5=" + dirtyProbeWouldSkipEps1e5
                    : "")
                    + " transformUpdates=" + transformUpdatedPieces
                    + " viewerUpdatedFakePieces=" + viewerUpdatedFakePieces
                    + " metadataUpdatePackets=" + metadataUpdatePackets
                    + " noViewerAnimationTicksSkipped=" + noViewerAnimationTicksSkipped
                    + " sampleTimeSeconds=" + String.format(Locale.ROOT, "%.3f", lastSampleTimeSeconds)
                    + " loopProgress=" + String.format(Locale.ROOT, "%.3f", lastLoopProgress)
                    + " sampledDeltaTicks=" + String.format(Locale.ROOT, "%.2f", lastSampledDeltaTicks)
                    + " animMs=" + String.format(Locale.ROOT, "%.3f", nanosToMillis(animationNanos))
                    + " movingBoneSamples=" + movingBoneSamples
                    + " matrixApplications=" + matrixApplications
                    : " static")
                    + " owner=" + owner
                    + " session=" + sessionId
                    + (anchor == null || anchor.getWorld() == null ? "" : " world=" + anchor.getWorld().getName());
        }

        private String geometrySummary() {
            return "model=" + modelId
                    + " packettdGeometrySource=" + geometrySource
                    + " rawHybridExpectedPieces=" + rawHybridExpectedPieces
                    + " packettdFakePieces=" + logicalPieces
                    + " combinedCandidatePieces=" + combinedCandidatePieces
                    + " multicharCandidatePieces=" + multicharCandidatePieces;
        }

        /**
         * Returns a copy, so the report iterates over a fixed view of the viewers.
         */
        private Map<UUID, Integer> viewerPiecesSnapshot() {
            return new LinkedHashMap<>(piecesByViewer);
        }

        private Map<UUID, Integer> viewerCadencesSnapshot() {
            return new LinkedHashMap<>(viewerCadenceTicks);
        }

        /**
         * put replaces an earlier count for the same viewer; null viewers and non-positive counts
         * are ignored.
         */
        private void addViewer(UUID viewer, int logicalPieces) {
            if (viewer == null || logicalPieces <= 0) return;
            piecesByViewer.put(viewer, logicalPieces);
        }

        /**
         * A cadence of zero or less removes the viewer's entry, so that viewer falls back to the
         * session's animation interval; positive values are clamped before they are stored.
         */
        private void updateViewerCadence(UUID viewer, int sendCadenceTicks) {
            if (viewer == null) return;
            if (sendCadenceTicks <= 0) {
                viewerCadenceTicks.remove(viewer);
                return;
            }
            viewerCadenceTicks.put(viewer, PacketTextDisplayAnimator.clampTickInterval(sendCadenceTicks));
        }

        private int viewerCount() {
            return piecesByViewer.size();
        }

        private int totalViewerPieces() {
            int total = 0;
            for (Integer pieces : piecesByViewer.values()) {
                total += pieces;
            }
            return total;
        }

        /**
         * Average transform updates per frame over the session's whole life, 0 before the first
         * frame.
         */
        private double averageLogicalTransformUpdatesPerFrame() {
            if (animationFrames <= 0L) return 0.0;
            return (double) transformUpdatedPieces / animationFrames;
        }

        /**
         * Twenty ticks per second over the clamped animation interval; an interval of 2 gives 10
         * frames per second.
         */
        private double targetAnimationFramesPerSecond() {
            return 20.0 / PacketTextDisplayAnimator.clampTickInterval(animTickInterval);
        }

        /**
         * Without stored cadences, every viewer is assumed to receive every animator frame.
         * Otherwise each viewer adds the per-frame updates times its own sends per second. For
         * example, with 50 updates per frame, an interval of 2 and viewers at cadences 4 and none,
         * the clamp keeping both intervals gives 250 + 500 = 750 per second.
         */
        private double estimatedViewerUpdatesPerSecond(double averageLogicalTransformUpdatesPerFrame) {
            if (viewerCadenceTicks.isEmpty()) {
                return averageLogicalTransformUpdatesPerFrame * viewerCount() * targetAnimationFramesPerSecond();
            }
            double total = 0.0;
            for (UUID viewer : piecesByViewer.keySet()) {
                total += averageLogicalTransformUpdatesPerFrame
                        * (20.0 / PacketTextDisplayAnimator.clampTickInterval(viewerCadenceTicks.getOrDefault(viewer, animTickInterval)));
            }
            return total;
        }

        /**
         * The cadence entry is dropped together with the viewer, so a viewer who rejoins starts
         * without a stored cadence.
         */
        private void removeViewer(UUID viewer) {
            piecesByViewer.remove(viewer);
            viewerCadenceTicks.remove(viewer);
        }
    }

    /**
     * One LOD candidate tier as reported by the probe. A non-positive viewerSendCadenceTicks
     * prints as none, and a negative packet rate prints as n/a.
     */
    public record PacketTextDisplayLodProbeCandidate(
            String tier,
            String geometry,
            int pieces,
            int spawnPackets,
            int metadataPacketsOnSpawn,
            int viewerSendCadenceTicks,
            double estimatedViewerMetadataPacketsPerSecond
    ) {
    }

    /**
     * Per-bone dirty-probe totals, built from frame samples within one session and then merged
     * across sessions in the report.
     */
    private static final class DirtyProbeBoneStats {
        private final String boneName;
        private int pieces;
        private long frames;
        private long dueViewerSamples;
        private long comparedSamples;
        private long currentTransformUpdates;
        private long unchangedExact;
        private long unchangedEps1e6;
        private long unchangedEps1e5;
        private long unchangedEps1e4;
        private long unchangedEps1e3;
        private long wouldSkipExact;
        private long wouldSkipEps1e6;
        private long wouldSkipEps1e5;
        private long wouldSkipEps1e4;
        private long wouldSkipEps1e3;
        private double maxPositionDelta;
        private double maxRotationDeltaDegrees;
        private double maxScaleDelta;
        private double maxMatrixAbsDelta;

        private DirtyProbeBoneStats(String boneName) {
            this.boneName = reportLabel(boneName);
        }

        /**
         * Within a session each sample is one frame of the same bone, so pieces keeps the largest
         * count seen rather than summing frame by frame, while counts add up and the max deltas
         * keep the largest.
         */
        private void add(PacketTextDisplayDirtyProbeBoneSample sample) {
            frames++;
            pieces = Math.max(pieces, Math.max(0, sample.pieces()));
            dueViewerSamples += Math.max(0, sample.dueViewerSamples());
            comparedSamples += Math.max(0, sample.comparedSamples());
            currentTransformUpdates += Math.max(0, sample.currentTransformUpdates());
            unchangedExact += Math.max(0, sample.unchangedExact());
            unchangedEps1e6 += Math.max(0, sample.unchangedEps1e6());
            unchangedEps1e5 += Math.max(0, sample.unchangedEps1e5());
            unchangedEps1e4 += Math.max(0, sample.unchangedEps1e4());
            unchangedEps1e3 += Math.max(0, sample.unchangedEps1e3());
            wouldSkipExact += Math.max(0, sample.wouldSkipExact());
            wouldSkipEps1e6 += Math.max(0, sample.wouldSkipEps1e6());
            wouldSkipEps1e5 += Math.max(0, sample.wouldSkipEps1e5());
            wouldSkipEps1e4 += Math.max(0, sample.wouldSkipEps1e4());
            wouldSkipEps1e3 += Math.max(0, sample.wouldSkipEps1e3());
            maxPositionDelta = Math.max(maxPositionDelta, sample.maxPositionDelta());
            maxRotationDeltaDegrees = Math.max(maxRotationDeltaDegrees, sample.maxRotationDeltaDegrees());
            maxScaleDelta = Math.max(maxScaleDelta, sample.maxScaleDelta());
            maxMatrixAbsDelta = Math.max(maxMatrixAbsDelta, sample.maxMatrixAbsDelta());
        }

        /**
         * Across sessions pieces are summed, since each session's stats already hold that bone's
         * own piece count; for example, two models with a 12-piece arm give 24.
         */
        private void add(DirtyProbeBoneStats other) {
            if (other == null) return;
            pieces += Math.max(0, other.pieces);
            frames += other.frames;
            dueViewerSamples += other.dueViewerSamples;
            comparedSamples += other.comparedSamples;
            currentTransformUpdates += other.currentTransformUpdates;
            unchangedExact += other.unchangedExact;
            unchangedEps1e6 += other.unchangedEps1e6;
            unchangedEps1e5 += other.unchangedEps1e5;
            unchangedEps1e4 += other.unchangedEps1e4;
            unchangedEps1e3 += other.unchangedEps1e3;
            wouldSkipExact += other.wouldSkipExact;
            wouldSkipEps1e6 += other.wouldSkipEps1e6;
            wouldSkipEps1e5 += other.wouldSkipEps1e5;
            wouldSkipEps1e4 += other.wouldSkipEps1e4;
            wouldSkipEps1e3 += other.wouldSkipEps1e3;
            maxPositionDelta = Math.max(maxPositionDelta, other.maxPositionDelta);
            maxRotationDeltaDegrees = Math.max(maxRotationDeltaDegrees, other.maxRotationDeltaDegrees);
            maxScaleDelta = Math.max(maxScaleDelta, other.maxScaleDelta);
            maxMatrixAbsDelta = Math.max(maxMatrixAbsDelta, other.maxMatrixAbsDelta);
        }
    }

    /**
     * One bone's figures for a single dirty-probe frame, as passed to
     * recordPacketTextDisplayDirtyProbeFrame.
     */
    public record PacketTextDisplayDirtyProbeBoneSample(
            String boneName,
            int pieces,
            int dueViewerSamples,
            int comparedSamples,
            int unchangedExact,
            int unchangedEps1e6,
            int unchangedEps1e5,
            int unchangedEps1e4,
            int unchangedEps1e3,
            int currentTransformUpdates,
            int wouldSkipExact,
            int wouldSkipEps1e6,
            int wouldSkipEps1e5,
            int wouldSkipEps1e4,
            int wouldSkipEps1e3,
            double maxPositionDelta,
            double maxRotationDeltaDegrees,
            double maxScaleDelta,
            double maxMatrixAbsDelta
    ) {
    }

    /**
     * Inputs for the packet projections: the average pieces per model, updates per frame, whether
     * frames were measured, and a label for where the values came from.
     */
    private record PacketProjectionBaseline(
            double piecesPerModel,
            double logicalTransformUpdatesPerFrame,
            boolean measured,
            String source
    ) {
    }

    /**
     * Result of dirtyProbeStaticSummary, with the piece count already capped at the probed
     * sessions' logical pieces.
     */
    private record DirtyProbeStaticSummary(
            int piecesNeverChanged,
            int bonesNeverChanged,
            String staticPiecesByBone
    ) {
    }

    /**
     * Fixed copy of the raw-path registry and counters taken at one moment, so every line of a
     * report uses the same values.
     */
    private record Snapshot(
            long nowMillis,
            long resetMillis,
            List<ActiveModel> active,
            int activePieces,
            int activeBones,
            int staticModels,
            int animatedModels,
            int staticPieces,
            int animatedPieces,
            long renderPasses,
            long renderNanos,
            long spawnOps,
            long removeOps,
            long animationFrames,
            long animationNanos,
            long movingBoneSamples,
            long transformUpdatedPieces,
            long matrixApplications,
            long metadataSetterOps,
            long estimatedUpdatePackets
    ) {
        /**
         * Number of raw-path models registered when the snapshot was taken.
         */
        private int activeModels() {
            return active.size();
        }

        /**
         * Raised to one millisecond, so rates never divide by zero, even right after a reset.
         */
        private double elapsedSeconds() {
            return Math.max(0.001, (nowMillis - resetMillis) / 1000.0);
        }

        /**
         * Average over static models, falling back to all models when none is static, and 0 when
         * nothing is registered.
         */
        private double averageStaticPieces() {
            if (staticModels > 0) return (double) staticPieces / staticModels;
            if (activeModels() > 0) return (double) activePieces / activeModels();
            return 0.0;
        }

        /**
         * No fallback: 0 when no model is animated, which makes simulationLines report
         * unavailable.
         */
        private double averageAnimatedPieces() {
            if (animatedModels > 0) return (double) animatedPieces / animatedModels;
            return 0.0;
        }

        /**
         * Names the average that averageStaticPieces used.
         */
        private String staticSource() {
            return staticModels > 0 ? "active-static-average" : "active-all-average";
        }

        /**
         * Names the average that averageAnimatedPieces used, or none.
         */
        private String animatedSource() {
            return animatedModels > 0 ? "active-animated-average" : "none";
        }

        /**
         * Total updates per second since reset, shared evenly across the animated models
         * registered now; for example, 6000 updates over 60 s with 2 animated models give 50 per
         * model.
         */
        private double perAnimatedModelTransformUpdatesPerSecond() {
            if (animatedModels <= 0 || elapsedSeconds() <= 0.0) return 0.0;
            return (transformUpdatedPieces / elapsedSeconds()) / animatedModels;
        }

        /**
         * Same division as the transform rate, applied to the estimated packet count.
         */
        private double perAnimatedModelEstimatedPacketsPerSecond() {
            if (animatedModels <= 0 || elapsedSeconds() <= 0.0) return 0.0;
            return (estimatedUpdatePackets / elapsedSeconds()) / animatedModels;
        }

        /**
         * One bracketed summary per model, in the snapshot's copy order, or "none" when no model
         * is registered.
         */
        private String breakdown() {
            if (active.isEmpty()) {
                return "none";
            }
            List<String> parts = new ArrayList<>();
            for (ActiveModel model : active) {
                parts.add("[" + model.summary() + "]");
            }
            return String.join(" ", parts);
        }
    }
}
