package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshot;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshotTracker;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformTask;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;

public class DevCommand extends AbstractCommand {

    /**
     * Tracker and animator are cancelled before any viewer is removed, so a pending tick cannot
     * spawn a viewer again during teardown.
     */
    private static void destroyPacketTdSession(PacketTdSession session, UUID skipViewer) {
        session.cancelTracker();
        session.cancelAnimator();
        // Iterates over a copy because destroyPacketTdViewer removes entries from this map.
        for (UUID viewer : new ArrayList<>(session.handlesByViewer().keySet())) {
            // A null skipViewer means every viewer gets destroy packets. The skipped viewer gets
            // none and is recorded as a QUIT removal.
            boolean sendDestroy = skipViewer == null || !skipViewer.equals(viewer);
            destroyPacketTdViewer(session, viewer, sendDestroy, sendDestroy ? PacketTdRemovalReason.NONE : PacketTdRemovalReason.QUIT);
        }
        // Only tracked sessions unregister the display metrics here.
        if (session.tracker() != null) {
            ExpMetrics.unregisterPacketTextDisplay(session.metricsId(), 0, 0);
        }
    }

    private static void destroyPacketTdViewer(PacketTdSession session, UUID viewer, boolean sendDestroy) {
        destroyPacketTdViewer(session, viewer, sendDestroy, PacketTdRemovalReason.NONE);
    }

    private static void destroyPacketTdViewer(PacketTdSession session, UUID viewer, boolean sendDestroy,
                                              PacketTdRemovalReason reason) {
        // Removing first makes a repeat call for the same viewer a no-op, so the tracker and
        // session teardown may both call this without double counting.
        PacketTextDisplayHandle handle = session.handlesByViewer().remove(viewer);
        if (handle == null) {
            return;
        }
        if (session.animator() != null) {
            session.animator().removeViewer(viewer);
            // A removed viewer's cadence is reported as 0.
            ExpMetrics.updatePacketTextDisplayViewerCadence(session.metricsId(), viewer, 0);
        }
        // If no destroy is sent, or no packet controller is available, metrics are recorded from
        // the original spawn handle.
        PacketTextDisplayHandle cleanupHandle = handle;
        if (sendDestroy && ModelAPI.getNMSHandler() != null && ModelAPI.getNMSHandler().getPacketTextDisplayController() != null) {
            cleanupHandle = ModelAPI.getNMSHandler().getPacketTextDisplayController().destroy(viewer, handle);
        }
        ExpMetrics.unregisterPacketTextDisplayViewer(session.metricsId(), viewer, cleanupHandle.destroyPackets(), cleanupHandle.pieces(), !sendDestroy);
        if (session.tracker() != null) {
            switch (reason) {
                case RANGE -> ExpMetrics.recordPacketTextDisplayTrackedViewerDespawn(session.metricsId());
                case QUIT -> ExpMetrics.recordPacketTextDisplayTrackedViewerQuitRemoval(session.metricsId());
                case WORLD_CHANGE -> ExpMetrics.recordPacketTextDisplayTrackedViewerWorldChangeRemoval(session.metricsId());
                default -> {
                }
            }
        }
        // An untracked session stops animating once its last viewer is gone. A tracked session
        // keeps its animator, because the tracker may spawn new viewers later.
        if (session.handlesByViewer().isEmpty() && session.tracker() == null) {
            session.cancelAnimator();
        }
    }

    private static Set<UUID> selectPacketTdViewers(Player caller, Location location, PacketTdViewerSelection selection) {
        Set<UUID> viewers = new LinkedHashSet<>();
        // The caller is always a viewer and comes first in iteration order. The set drops the
        // caller's duplicate from the snapshots.
        viewers.add(caller.getUniqueId());
        if (selection.mode() == PacketTdViewerMode.SENDER) {
            return viewers;
        }

        for (PlayerSnapshot snapshot : PlayerSnapshotTracker.snapshots()) {
            // Worlds are compared by reference. If the location has no world, only the caller is
            // selected.
            if (snapshot.uuid() == null || snapshot.location() == null || location.getWorld() == null || snapshot.world() != location.getWorld()) {
                continue;
            }
            // Compares squared distances, so no square root is needed. A radius of 8 admits
            // players up to 64 squared blocks away.
            if (selection.mode() == PacketTdViewerMode.NEARBY && snapshot.location().distanceSquared(location) > (selection.radius() * selection.radius())) {
                continue;
            }
            viewers.add(snapshot.uuid());
        }

        return viewers;
    }

    private static void removeTextDisplay(TextDisplay textDisplay) {
        if (textDisplay == null) {
            return;
        }

        Runnable removeTask = () -> {
            // The entity may already be gone by the time a scheduled task runs.
            if (textDisplay.isValid()) {
                textDisplay.remove();
            }
        };

        // On Folia an entity may only be touched from the region that owns it, so removal is
        // handed to that entity's scheduler. Elsewhere it runs at once.
        if (ServerInfo.IS_FOLIA && !ServerInfo.isOwnedByCurrentRegion(textDisplay)) {
            ModelAPI.getScheduler().tryExecute(ModelAPI.PLUGIN, textDisplay, removeTask);
            return;
        }

        removeTask.run();
    }

    private record PacketTdSession(
            String modelId,
            UUID ownerId,
            Map<UUID, PacketTextDisplayHandle> handlesByViewer,
            UUID metricsId,
            PacketTextDisplayAnimator animator,
            PacketTdTracker tracker
    ) {
        private PacketTdSession(
                String modelId,
                UUID ownerId,
                Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                UUID metricsId,
                PacketTextDisplayAnimator animator
        ) {
            // Builds an untracked session, whose tracker is null.
            this(modelId, ownerId, handlesByViewer, metricsId, animator, null);
        }

        private void cancelAnimator() {
            if (this.animator != null) {
                this.animator.cancel();
            }
        }

        private void cancelTracker() {
            if (this.tracker != null) {
                this.tracker.cancel();
            }
        }
    }

    private record PacketTdPayload(
            List<PacketTextDisplayPiece> pieces,
            List<PacketTextDisplayAnimator.Piece> animatedPieces,
            OptimizedGreedyRenderer.RenderedPieces rendered
    ) {
    }

    private record PacketTdPayloadCacheKey(
            int cacheVersion,
            String modelName,
            int blueprintIdentity,
            int blockbenchModelIdentity,
            String filePath,
            long fileLastModified,
            long fileLength,
            int lod,
            int step,
            int threshold,
            int bits,
            float multicharScale,
            boolean occlusionCull,
            int smallFacePixels,
            boolean autoStep,
            float cellScale,
            boolean foreground,
            boolean hybrid,
            String rendererMode,
            String geometrySource,
            float geometryYaw,
            String sparseVisualProfile
    ) {
        private String summary() {
            String cacheFile = "none";
            // "none" is kept as a marker. Otherwise only the file name goes into the summary, not
            // the full path.
            if (filePath != null && !"none".equals(filePath)) {
                cacheFile = new File(filePath).getName();
            }
            return "v" + cacheVersion
                    + "|model=" + modelName
                    + "|lod=" + lod
                    + "|step=" + step
                    + "|threshold=" + threshold
                    + "|bits=" + bits
                    + "|charscale=" + String.format(Locale.ROOT, "%.2f", multicharScale)
                    + "|cull=" + occlusionCull
                    + "|adapt=" + smallFacePixels
                    + "|autostep=" + autoStep
                    + "|cellscale=" + String.format(Locale.ROOT, "%.2f", cellScale)
                    + "|foreground=" + foreground
                    + "|hybrid=" + hybrid
                    + "|mode=" + rendererMode
                    + "|source=" + geometrySource
                    + "|yaw=" + String.format(Locale.ROOT, "%.1f", geometryYaw)
                    + "|sparsevisual=" + sparseVisualProfile
                    + "|blueprint=" + blueprintIdentity
                    + "|bb=" + blockbenchModelIdentity
                    + "|file=" + cacheFile
                    + "@" + fileLastModified
                    + ":" + fileLength;
        }
    }

    private record PacketTdCachedPiece(
            String boneName,
            Matrix4f transform,
            Component text,
            int backgroundColor,
            byte textOpacity,
            int lineWidth,
            float viewRange,
            int interpolationDuration,
            int interpolationDelay
    ) {
        private PacketTdCachedPiece(
                String boneName,
                Matrix4f transform,
                Component text,
                int backgroundColor,
                byte textOpacity,
                int lineWidth,
                float viewRange,
                int interpolationDuration,
                int interpolationDelay
        ) {
            this.boneName = boneName;
            // Matrix4f is mutable, so the cache keeps its own copy. Each materialize method also
            // hands out a new copy.
            this.transform = new Matrix4f(transform);
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.textOpacity = textOpacity;
            this.lineWidth = lineWidth;
            this.viewRange = viewRange;
            this.interpolationDuration = interpolationDuration;
            this.interpolationDelay = interpolationDelay;
        }

        private PacketTextDisplayPiece materializePacketPiece() {
            return new PacketTextDisplayPiece(
                    new Matrix4f(this.transform),
                    this.text,
                    this.backgroundColor,
                    this.textOpacity,
                    this.lineWidth,
                    this.viewRange,
                    this.interpolationDuration,
                    this.interpolationDelay
            );
        }

        private PacketTextDisplayAnimator.Piece materializeAnimatorPiece() {
            return new PacketTextDisplayAnimator.Piece(this.boneName, new Matrix4f(this.transform));
        }

        private TextDisplayRenderPiece materializeRenderPiece() {
            return new TextDisplayRenderPiece(
                    this.boneName,
                    new Matrix4f(this.transform),
                    null,
                    this.text,
                    this.backgroundColor,
                    this.textOpacity,
                    this.lineWidth,
                    this.viewRange,
                    this.interpolationDuration,
                    this.interpolationDelay
            );
        }
    }

    private record PacketTdPayloadTemplate(
            List<PacketTdCachedPiece> pieces,
            int faces,
            int rectangles,
            int combinedCandidatePieces,
            int multicharCandidatePieces,
            int hybridSelectedPieces,
            String geometrySource,
            List<OptimizedGreedyRenderer.FaceCost> faceCosts,
            List<OptimizedGreedyRenderer.SparseProbeEntry> sparseProbeEntries,
            OptimizedGreedyRenderer.SparseVisualReport sparseVisualReport,
            long renderNanos
    ) {
        private static PacketTdPayloadTemplate from(PacketTdPayload payload, long renderNanos) {
            List<PacketTdCachedPiece> cached = new ArrayList<>(payload.pieces().size());
            for (int i = 0; i < payload.pieces().size(); i++) {
                PacketTextDisplayPiece renderPiece = payload.pieces().get(i);
                // Bone names are paired with render pieces by index. Pieces beyond the animated
                // list are grouped under "_ungrouped".
                String boneName = i < payload.animatedPieces().size()
                        ? payload.animatedPieces().get(i).boneName()
                        : "_ungrouped";
                cached.add(new PacketTdCachedPiece(
                        boneName,
                        renderPiece.transform(),
                        renderPiece.text(),
                        renderPiece.backgroundColor(),
                        renderPiece.textOpacity(),
                        renderPiece.lineWidth(),
                        renderPiece.viewRange(),
                        renderPiece.interpolationDuration(),
                        renderPiece.interpolationDelay()
                ));
            }
            OptimizedGreedyRenderer.RenderedPieces rendered = payload.rendered();
            return new PacketTdPayloadTemplate(
                    List.copyOf(cached),
                    rendered.faces(),
                    rendered.rectangles(),
                    rendered.combinedCandidatePieces(),
                    rendered.multicharCandidatePieces(),
                    rendered.hybridSelectedPieces(),
                    rendered.geometrySource(),
                    rendered.faceCosts(),
                    rendered.sparseProbeEntries(),
                    rendered.sparseVisualReport(),
                    Math.max(0L, renderNanos)
            );
        }

        private PacketTdPayload materialize() {
            List<PacketTextDisplayPiece> renderPieces = new ArrayList<>(this.pieces.size());
            List<PacketTextDisplayAnimator.Piece> animatorPieces = new ArrayList<>(this.pieces.size());
            List<TextDisplayRenderPiece> detailedPieces = new ArrayList<>(this.pieces.size());
            for (PacketTdCachedPiece piece : this.pieces) {
                renderPieces.add(piece.materializePacketPiece());
                animatorPieces.add(piece.materializeAnimatorPiece());
                detailedPieces.add(piece.materializeRenderPiece());
            }
            OptimizedGreedyRenderer.RenderedPieces rendered = new OptimizedGreedyRenderer.RenderedPieces(
                    List.copyOf(detailedPieces),
                    this.faces,
                    this.rectangles,
                    this.combinedCandidatePieces,
                    this.multicharCandidatePieces,
                    this.hybridSelectedPieces,
                    this.geometrySource,
                    this.faceCosts,
                    this.sparseProbeEntries,
                    this.sparseVisualReport
            );
            return new PacketTdPayload(
                    List.copyOf(renderPieces),
                    List.copyOf(animatorPieces),
                    rendered
            );
        }
    }

    private static final class PacketTdPayloadTemplateCache {

        private final int maxEntries;

        // Access-ordered, so the first key is always the least recently used one.
        private final LinkedHashMap<PacketTdPayloadCacheKey, PacketTdPayloadTemplate> entries;

        private PacketTdPayloadTemplateCache(int capacity) {
            // Capacity is at least one entry. Zero or a negative value becomes 1.
            this.maxEntries = Math.max(1, capacity);
            // The final true selects access order, not insertion order.
            this.entries = new LinkedHashMap<>(16, 0.75f, true);
            ExpMetrics.recordPacketTextDisplayPayloadCacheState(0, this.maxEntries);
        }

        private PacketTdPayload getOrBuild(
                PacketTdPayloadCacheKey key,
                Supplier<PacketTdPayload> builder,
                boolean allowCachedGeometry
        ) {
            PacketTdPayloadTemplate hit;
            // The lookup must hold the lock: in an access-ordered LinkedHashMap, get moves the
            // entry to the tail and so changes the map's structure.
            synchronized (this) {
                hit = this.entries.get(key);
                if (hit != null) {
                    ExpMetrics.recordPacketTextDisplayPayloadCacheLookup(true, allowCachedGeometry, hit.renderNanos(), this.entries.size(), this.maxEntries, key.summary());
                }
            }
            if (hit != null) {
                // Every hit builds fresh pieces and matrices from the template, so callers may
                // change what they get without touching the cached copy.
                return hit.materialize();
            }

            long builderStarted = System.nanoTime();
            PacketTdPayloadTemplate built = PacketTdPayloadTemplate.from(builder.get(), System.nanoTime() - builderStarted);
            int evictions = 0;
            int size;
            // The builder runs outside the lock, so two threads can build the same key at once.
            // Only the first result is stored; a later one is still returned to its caller but
            // never replaces the cached template.
            synchronized (this) {
                if (!this.entries.containsKey(key)) {
                    this.entries.put(key, built);
                    // Evicts from the head of the access-ordered map, which is the least recently
                    // used key, until the size is back within maxEntries. With maxEntries 1,
                    // inserting a second key evicts the first.
                    while (this.entries.size() > this.maxEntries) {
                        var iterator = this.entries.keySet().iterator();
                        if (!iterator.hasNext()) {
                            break;
                        }
                        iterator.next();
                        iterator.remove();
                        evictions++;
                    }
                }
                size = this.entries.size();
            }
            // Metrics are reported outside the lock. A miss records 0 build nanos.
            ExpMetrics.recordPacketTextDisplayPayloadCacheLookup(false, allowCachedGeometry, 0L, size, this.maxEntries, key.summary());
            ExpMetrics.recordPacketTextDisplayPayloadCachePut(size, this.maxEntries, key.summary(), evictions);
            return built.materialize();
        }

        private synchronized void clear() {
            this.entries.clear();
            ExpMetrics.recordPacketTextDisplayPayloadCacheState(0, this.maxEntries);
        }
    }

    private record PacketTdSpawnResult(
            PacketTdSession session,
            int logicalPieces,
            int totalViewerPieces,
            int viewerCount,
            int spawnPackets,
            int metadataPackets
    ) {
    }

    private record PacketTdStressOptions(
            boolean animated,
            int count,
            int lod,
            int step,
            String animName,
            int animTickInterval,
            int interpolationTicks,
            double spacing,
            PacketTdViewerSelection viewerSelection
    ) {
    }

    private record PacketTdTrackingOptions(
            double range,
            double hysteresis,
            int intervalTicks,
            boolean distanceCadence
    ) {
    }

    private record ParsedTrackingOptions(
            PacketTdTrackingOptions options,
            int nextIndex
    ) {
    }

    private enum PacketTdRemovalReason {
        NONE,
        RANGE,
        QUIT,
        WORLD_CHANGE
    }

    private static final class PacketTdTracker {

        private final PacketTextDisplayController controller;

        private final Location anchor;

        private final List<PacketTextDisplayPiece> pieces;

        private final double range;

        private final double hideRange;

        private final int intervalTicks;

        private final boolean distanceCadence;

        private PacketTdSession session;

        private PlatformTask task;

        private boolean running;

        private PacketTdTracker(
                PacketTextDisplayController controller,
                Location anchor,
                List<PacketTextDisplayPiece> spawnPieces,
                double rangeBlocks,
                double hysteresisBlocks,
                int intervalTicks,
                boolean adaptiveCadence
        ) {
            this.controller = controller;
            // The anchor is cloned because Location is mutable.
            this.anchor = anchor.clone();
            this.pieces = List.copyOf(spawnPieces);
            // Range is at least one block. The hide range adds the non-negative hysteresis, so
            // range 32 with hysteresis 4 spawns within 32 blocks and despawns beyond 36.
            this.range = Math.max(1.0d, rangeBlocks);
            this.hideRange = this.range + Math.max(0.0d, hysteresisBlocks);
            this.intervalTicks = Math.max(1, intervalTicks);
            this.distanceCadence = adaptiveCadence;
        }

        private void attach(PacketTdSession session) {
            this.session = session;
        }

        /**
         * running is set before the first tick, which runs immediately instead of after
         * intervalTicks. The repeating task is scheduled at the anchor's location.
         */
        private void start() {
            this.running = true;
            tick();
            this.task = ModelAPI.getScheduler().scheduleRepeating(
                    ModelAPI.PLUGIN,
                    this.anchor,
                    this::tick,
                    this.intervalTicks,
                    this.intervalTicks
            );
        }

        private void cancel() {
            // Clearing running makes a tick that is already queued return without doing anything.
            this.running = false;
            if (this.task != null) {
                this.task.cancel();
                this.task = null;
            }
        }

        private void tick() {
            // Reads the session once, so a whole tick works against one session.
            PacketTdSession currentSession = this.session;
            if (!this.running || currentSession == null) {
                return;
            }

            long started = System.nanoTime();
            int visibleViewers = 0;
            int hysteresisViewers = 0;
            Map<UUID, PlayerSnapshot> snapshotsByUuid = new LinkedHashMap<>();
            for (PlayerSnapshot snapshot : PlayerSnapshotTracker.snapshots()) {
                if (snapshot.uuid() == null || snapshot.location() == null) {
                    continue;
                }
                // Keyed by UUID; a later snapshot for the same player replaces an earlier one.
                snapshotsByUuid.put(snapshot.uuid(), snapshot);
            }
            double rangeSquared = this.range * this.range;
            double hideRangeSquared = this.hideRange * this.hideRange;

            for (PlayerSnapshot snapshot : snapshotsByUuid.values()) {
                UUID uuid = snapshot.uuid();
                boolean alreadyVisible = currentSession.handlesByViewer().containsKey(uuid);
                // A viewer in another world, or any viewer when the anchor has no world, loses its
                // displays with a destroy packet.
                if (this.anchor.getWorld() == null || snapshot.world() != this.anchor.getWorld()) {
                    if (alreadyVisible) {
                        destroyPacketTdViewer(currentSession, uuid, true, PacketTdRemovalReason.WORLD_CHANGE);
                    }
                    continue;
                }

                double distanceSquared = snapshot.location().distanceSquared(this.anchor);
                // Inside the spawn range, a new viewer is spawned and an existing one only has its
                // cadence refreshed.
                if (distanceSquared <= rangeSquared) {
                    visibleViewers++;
                    double distance = Math.sqrt(distanceSquared);
                    int cadenceTicks = cadenceForDistance(currentSession, distance);
                    if (!alreadyVisible) {
                        spawnViewer(currentSession, uuid, cadenceTicks);
                    } else {
                        updateViewerCadence(currentSession, uuid, cadenceTicks);
                    }
                    continue;
                }

                // Viewers between the spawn range and the hide range keep their displays.
                if (alreadyVisible && distanceSquared <= hideRangeSquared) {
                    hysteresisViewers++;
                    continue;
                }

                if (alreadyVisible && distanceSquared > hideRangeSquared) {
                    destroyPacketTdViewer(currentSession, uuid, true, PacketTdRemovalReason.RANGE);
                }
            }

            // Viewers without a snapshot are treated as having quit. No destroy packet is sent to
            // a player who is no longer present.
            for (UUID existingViewer : new ArrayList<>(currentSession.handlesByViewer().keySet())) {
                if (!snapshotsByUuid.containsKey(existingViewer)) {
                    destroyPacketTdViewer(currentSession, existingViewer, false, PacketTdRemovalReason.QUIT);
                }
            }
            ExpMetrics.recordPacketTextDisplayTrackerTick(currentSession.metricsId(), visibleViewers, hysteresisViewers, System.nanoTime() - started);
        }

        private void spawnViewer(PacketTdSession currentSession, UUID viewer, int cadenceTicks) {
            if (currentSession.handlesByViewer().containsKey(viewer)) {
                return;
            }
            PacketTextDisplayHandle handle = this.controller.spawn(viewer, this.anchor, pieces);
            // A failed or empty spawn is not recorded, so the next tick tries again.
            if (handle == null || handle.pieces() <= 0) {
                return;
            }
            currentSession.handlesByViewer().put(viewer, handle);
            updateViewerCadence(currentSession, viewer, cadenceTicks);
            ExpMetrics.registerPacketTextDisplayViewer(currentSession.metricsId(), viewer, handle.pieces(), handle.spawnPackets(), handle.metadataPackets(), true);
            // Pushes the animator's current pose to the new viewer right away, rather than leaving
            // it on the spawn pose.
            if (currentSession.animator() != null && currentSession.animator().applyCurrentPoseNow()) {
                ExpMetrics.recordPacketTextDisplayTrackedViewerImmediatePose(currentSession.metricsId());
            }
        }

        private void updateViewerCadence(PacketTdSession currentSession, UUID viewer, int cadenceTicks) {
            if (currentSession.animator() == null) {
                return;
            }
            currentSession.animator().setViewerTickInterval(viewer, cadenceTicks);
            ExpMetrics.updatePacketTextDisplayViewerCadence(currentSession.metricsId(), viewer, cadenceTicks);
        }

        /**
         * With distance cadence and range 32, viewers within 8 blocks update every 2 ticks, within
         * 16 every 4, within 24 every 6, and beyond that every 10.
         */
        private int cadenceForDistance(PacketTdSession currentSession, double distance) {
            if (!this.distanceCadence) {
                // Without distance cadence, every viewer uses the animator's interval, or 2 when
                // there is no animator.
                return currentSession.animator() == null ? 2 : currentSession.animator().tickInterval();
            }
            if (distance <= this.range * 0.25d) {
                return 2;
            }
            if (distance <= this.range * 0.50d) {
                return 4;
            }
            if (distance <= this.range * 0.75d) {
                return 6;
            }
            return 10;
        }
    }

    private enum PacketTdViewerMode {
        SENDER,
        NEARBY,
        ALL
    }

    private record PacketTdViewerSelection(
            PacketTdViewerMode mode,
            double radius
    ) {

        private static PacketTdViewerSelection sender() {
            return new PacketTdViewerSelection(PacketTdViewerMode.SENDER, 0.0d);
        }

        /**
         * Mode names ignore case. Anything other than "nearby" or "all" falls back to sender only.
         * The nearby radius is at least one block.
         */
        private static PacketTdViewerSelection of(String rawMode, double nearbyRadius) {
            if ("nearby".equalsIgnoreCase(rawMode)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.NEARBY, Math.max(1.0d, nearbyRadius));
            }
            if ("all".equalsIgnoreCase(rawMode)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.ALL, 0.0d);
            }
            return sender();
        }

        private String description() {
            if (this.mode == PacketTdViewerMode.NEARBY) {
                // A nearby radius of 12 is shown as "nearby:12.0".
                return "nearby:" + String.format(Locale.ROOT, "%.1f", this.radius);
            }
            return this.mode.name().toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public String getPermissionNode() {
        return "infinitemodel.command.dev";
    }

    @Override
    public boolean isConsoleFriendly() {
        return true;
    }

    @Override
    public String getName() {
        return "dev";
    }
}
