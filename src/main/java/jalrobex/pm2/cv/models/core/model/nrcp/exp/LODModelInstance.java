/*
 * Represents one placed model whose entities are rebuilt whenever its detail tier changes.
 * transitionTo destroys the current ExpModel and renders a new one from the model's blueprint:
 * FULL uses the configured pixelStep, REDUCED a step of 2, and NONE renders nothing. On Folia the
 * work is queued on the scheduler at baseLocation, and the pendingTier and despawned flags let a
 * queued task notice it has been overtaken; elsewhere the work runs inline. Distance to players is
 * taken from PlayerSnapshotTracker snapshots.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshot;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshotTracker;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class LODModelInstance {

    public enum Tier {
        FULL,
        REDUCED,
        NONE
    }

    private final UUID id = UUID.randomUUID();
    private final String modelId;
    /**
     * Cloned in the constructor so later changes to the caller's Location do not move the model.
     */
    private final Location baseLocation;
    private final int threshold;
    private final int bits;
    private final float charScale;

    private final int pixelStep;

    private Tier currentTier = Tier.NONE;
    /**
     * Volatile because it is written by the caller of transitionTo and read inside the queued
     * task; null means nothing is queued.
     */
    private volatile Tier pendingTier;
    /** Set by despawnAll, so a transition queued after it spawns nothing. */
    private volatile boolean despawned;
    private ExpModel currentExpModel;

    public LODModelInstance(String modelId, Location baseLocation, int threshold, int bits, float charScale, int pixelStep) {
        this.modelId = modelId;
        this.baseLocation = baseLocation.clone();
        this.threshold = threshold;
        this.bits = bits;
        this.charScale = charScale;
        this.pixelStep = pixelStep;
    }

    public UUID getId() {
        return id;
    }

    public String getModelId() {
        return modelId;
    }

    public Location getBaseLocation() {
        return baseLocation;
    }

    public Tier getCurrentTier() {
        return currentTier;
    }

    public void transitionTo(Tier target) {
        // Skips a request that is already met or already queued, so repeated checks asking for the
        // same tier queue only one task.
        if (target == currentTier || target == pendingTier) return;

        if (ServerInfo.IS_FOLIA) {
            pendingTier = target;

            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, baseLocation, () -> {
                // A later transitionTo or despawnAll may have replaced or cleared pendingTier
                // before this runs, or despawnAll may have run before this was queued. In that
                // case this stale task does nothing.
                if (pendingTier != target || despawned) {
                    return;
                }

                transitionToInternal(target);
            });
        } else {
            transitionToInternal(target);
        }
    }

    private void transitionToInternal(Tier target) {
        try {
            // Rechecked here since the tier may have changed between queuing and running.
            if (target == currentTier) return;

            Bukkit.getLogger().info("[LOD] Model " + modelId + " transitioning " + currentTier + " -> " + target);

            // The old entities are destroyed before new ones are spawned; for NONE nothing
            // replaces them.
            if (currentExpModel != null) {
                currentExpModel.destroy();
                currentExpModel = null;
            }

            if (target == Tier.FULL) {
                currentExpModel = spawnFull();
            } else if (target == Tier.REDUCED) {
                currentExpModel = spawnReduced();
            }

            // Set even when spawning returned null because the blueprint is missing; the log then
            // reports 0 entities.
            currentTier = target;
            int count = currentExpModel != null ? currentExpModel.size() : 0;
            Bukkit.getLogger().info("[LOD] Model " + modelId + " now at " + target + " tier (" + count + " entities)");
        } finally {
            // Cleared only if it still names this target, so a newer request made in the meantime
            // stays pending. The finally block also covers the early return and any exception.
            if (pendingTier == target) {
                pendingTier = null;
            }
        }
    }

    public void despawnAll() {
        despawned = true;
        if (ServerInfo.IS_FOLIA) {
            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, baseLocation, this::despawnAllInternal);
        } else {
            despawnAllInternal();
        }
    }

    private void despawnAllInternal() {
        // Clearing pendingTier makes any transition task still queued fail its pendingTier check
        // and do nothing.
        pendingTier = null;

        if (currentExpModel != null) {
            currentExpModel.destroy();
            currentExpModel = null;
        }
        currentTier = Tier.NONE;
    }

    public ExpModel getCurrentExpModel() {
        return currentExpModel;
    }

    public double distanceSquaredToNearestPlayer() {
        World world = baseLocation.getWorld();
        // Double.MAX_VALUE, also returned when no player shares the world, makes getTargetTier
        // choose NONE.
        if (world == null) return Double.MAX_VALUE;

        double minDist = Double.MAX_VALUE;
        for (PlayerSnapshot snapshot : PlayerSnapshotTracker.snapshots()) {
            if (snapshot.world() != world) continue;

            double dist = snapshot.location().distanceSquared(baseLocation);
            if (dist < minDist) {
                minDist = dist;
            }
        }
        return minDist;
    }

    private ExpModel spawnFull() {
        Model model = createModel();
        if (model == null) return null;

        var config = OptimizedGreedyRenderer.RenderConfig.combined(threshold, bits);
        var renderer = new OptimizedGreedyRenderer(config, true, charScale);
        return renderer.renderModel(model, 5, pixelStep);
    }

    private ExpModel spawnReduced() {
        Model model = createModel();
        if (model == null) return null;

        var config = OptimizedGreedyRenderer.RenderConfig.combined(threshold, bits);
        var renderer = new OptimizedGreedyRenderer(config, true, charScale);
        // Same renderer setup as spawnFull; only the last argument differs, a fixed 2 in place of
        // pixelStep.
        return renderer.renderModel(model, 5, 2);
    }

    private Model createModel() {
        ModelBlueprint blueprint = ModelAPI.getBlueprint(modelId);
        // A missing blueprint yields null, which both spawn methods pass on as a null ExpModel.
        if (blueprint == null) return null;

        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(baseLocation);
        return model;
    }
}
