/*
 * Keeps LOD models keyed by UUID and, once start has scheduled it, re-tiers each one every 40
 * ticks. For each model it reads the squared distance to the nearest player and asks getTargetTier
 * for the tier that distance calls for from the current tier. It then calls transitionTo only when
 * the two tiers differ. A 2-block margin on each threshold keeps a model near a boundary from
 * flipping back and forth.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class LODManager {

    private static LODManager instance;

    /**
     * Used both as the initial delay and as the period of the repeating check.
     */
    static final int CHECK_INTERVAL_TICKS = 40;

    public static final double FULL_RANGE = 20;
    public static final double REDUCED_RANGE = 40;

    static final double HYSTERESIS = 2;

    /**
     * Squared so they compare directly with distanceSquared results: 18² = 324, 22² = 484, 38² =
     * 1444 and 42² = 1764.
     */
    private static final double FULL_UPGRADE_SQ = (FULL_RANGE - HYSTERESIS) * (FULL_RANGE - HYSTERESIS);
    private static final double FULL_DOWNGRADE_SQ = (FULL_RANGE + HYSTERESIS) * (FULL_RANGE + HYSTERESIS);
    private static final double REDUCED_UPGRADE_SQ = (REDUCED_RANGE - HYSTERESIS) * (REDUCED_RANGE - HYSTERESIS);
    private static final double REDUCED_DOWNGRADE_SQ = (REDUCED_RANGE + HYSTERESIS) * (REDUCED_RANGE + HYSTERESIS);

    /**
     * A concurrent map lets tick iterate while models are added or removed without a
     * ConcurrentModificationException.
     */
    private final Map<UUID, LODModelInstance> activeModels = new ConcurrentHashMap<>();
    private PlatformTask tickTask;

    private LODManager() {}

    public static LODManager getInstance() {
        if (instance == null) {
            instance = new LODManager();
        }
        return instance;
    }

    public void start(Plugin plugin) {
        // Returns early so a second start does not schedule a second repeating check.
        if (tickTask != null) return;
        tickTask = ModelAPI.getScheduler().scheduleRepeating(plugin, this::tick, CHECK_INTERVAL_TICKS, CHECK_INTERVAL_TICKS);
        Bukkit.getLogger().info("[LOD] Manager started (check every 40 ticks, FULL<20b, REDUCED<40b)");
    }

    public void stop() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    public UUID addModel(LODModelInstance model) {
        activeModels.put(model.getId(), model);
        return model.getId();
    }

    public void removeModel(UUID id) {
        LODModelInstance model = activeModels.remove(id);
        if (model != null) {
            model.despawnAll();
        }
    }

    public int removeAll() {
        int count = activeModels.size();
        int totalEntities = 0;
        // Entity counts are read before despawnAll, since despawnAll may clear the instance's
        // current ExpModel right away.
        for (LODModelInstance model : activeModels.values()) {
            ExpModel exp = model.getCurrentExpModel();
            if (exp != null) totalEntities += exp.size();
            model.despawnAll();
        }
        activeModels.clear();
        Bukkit.getLogger().info("[LOD] Removed " + count + " models, despawned " + totalEntities + " entities");
        return count;
    }

    public int modelCount() {
        return activeModels.size();
    }

    public boolean isRunning() {
        return tickTask != null;
    }

    private void tick() {
        for (LODModelInstance model : activeModels.values()) {
            double distSq = model.distanceSquaredToNearestPlayer();
            LODModelInstance.Tier current = model.getCurrentTier();
            LODModelInstance.Tier target = getTargetTier(current, distSq);

            if (target != current) {
                model.transitionTo(target);
            }
        }
    }

    /**
     * Entering a tier needs the lower threshold and leaving it needs the upper one. For example,
     * at 21 blocks (441) a FULL model stays FULL, while a NONE model becomes REDUCED, and a
     * REDUCED model stays until past 42 blocks (1764). Double.MAX_VALUE, used when no player is
     * found, gives NONE from every tier.
     */
    static LODModelInstance.Tier getTargetTier(LODModelInstance.Tier current, double distSq) {
        return switch (current) {
            case NONE -> distSq < REDUCED_UPGRADE_SQ
                    ? (distSq < FULL_UPGRADE_SQ ? LODModelInstance.Tier.FULL : LODModelInstance.Tier.REDUCED)
                    : LODModelInstance.Tier.NONE;
            case REDUCED -> {
                if (distSq < FULL_UPGRADE_SQ) yield LODModelInstance.Tier.FULL;
                if (distSq > REDUCED_DOWNGRADE_SQ) yield LODModelInstance.Tier.NONE;
                yield LODModelInstance.Tier.REDUCED;
            }
            case FULL -> {
                if (distSq > FULL_DOWNGRADE_SQ) {
                    yield distSq > REDUCED_DOWNGRADE_SQ ? LODModelInstance.Tier.NONE : LODModelInstance.Tier.REDUCED;
                }
                yield LODModelInstance.Tier.FULL;
            }
        };
    }
}
