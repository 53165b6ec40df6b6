/*
 * Tracks a model made of text displays grouped by bone name in insertion order, together with a
 * copied base transform per display, the anchor location and yaw, a root origin and the Blockbench
 * data that animations are looked up in. Only one animator is held at a time: a successful play
 * request stops the current one before starting the next, and destruction cancels it before
 * removing entities. Destruction runs on the anchor's region thread under Folia, then removes the
 * valid displays, reports how many were removed to the metrics and clears the maps.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ExpModel {

    private final String modelId;
    private final Map<String, List<TextDisplay>> boneEntities = new LinkedHashMap<>();
    private final ExpTextDisplayRenderer.ResultCounts counts;
    /**
     * Keyed by object identity, so a lookup matches only the very same TextDisplay instance, not
     * an equal one.
     */
    private final Map<TextDisplay, Matrix4f> baseTransforms = new IdentityHashMap<>();
    private BlockbenchModel blockbenchModel;
    private Location anchorLocation;
    private float yaw;
    private Vector3f rootOrigin = new Vector3f(0, 0, 0);
    private ExpModelAnimator activeAnimator;

    public ExpModel(String modelId, Map<String, List<TextDisplay>> boneEntities, ExpTextDisplayRenderer.ResultCounts counts) {
        this.modelId = modelId;
        // Copies the entries so later changes to the caller's map add or drop no bones here,
        // though each bone's list is the caller's own list object.
        this.boneEntities.putAll(boneEntities);
        this.counts = counts;
    }

    public String getModelId() {
        return modelId;
    }

    public ExpTextDisplayRenderer.ResultCounts getCounts() {
        return counts;
    }

    public Map<String, List<TextDisplay>> getBoneEntities() {
        // The map is read-only, but the lists it returns are the live per-bone lists.
        return Collections.unmodifiableMap(boneEntities);
    }

    /**
     * Builds a new flat list on each call, ordered bone by bone in insertion order.
     */
    public List<TextDisplay> getEntities() {
        List<TextDisplay> all = new ArrayList<>();
        boneEntities.values().forEach(all::addAll);
        return Collections.unmodifiableList(all);
    }

    public int size() {
        int n = 0;
        for (List<TextDisplay> list : boneEntities.values()) {
            n += list.size();
        }
        return n;
    }

    public int boneCount() {
        return boneEntities.size();
    }

    public void storeBaseTransform(TextDisplay display, Matrix4f matrix) {
        // Stores a copy, so later changes to the caller's matrix leave the base untouched; the
        // getter returns that stored copy itself, or null for a display never stored.
        baseTransforms.put(display, new Matrix4f(matrix));
    }

    public Matrix4f getBaseTransform(TextDisplay display) {
        return baseTransforms.get(display);
    }

    public void setBlockbenchModel(BlockbenchModel model) {
        this.blockbenchModel = model;
    }

    public BlockbenchModel getBlockbenchModel() {
        return blockbenchModel;
    }

    public void setAnchor(Location location, float yaw) {
        this.anchorLocation = location;
        this.yaw = yaw;
    }

    public Location getAnchorLocation() {
        return anchorLocation;
    }

    public float getYaw() {
        return yaw;
    }

    public void setRootOrigin(Vector3f origin) {
        // Copied on the way in, while the getter hands back the stored vector itself.
        this.rootOrigin = new Vector3f(origin);
    }

    public Vector3f getRootOrigin() {
        return rootOrigin;
    }

    public boolean playAnimation(String animationName) {
        return playAnimation(animationName, 1f, false);
    }

    /** Plays speed times as fast; loop repeats the animation whatever its own loop mode. */
    public boolean playAnimation(String animationName, float speed, boolean loop) {
        // Each early return leaves any running animator as it is, so a request for a missing
        // animation does not stop the current one.
        if (blockbenchModel == null) return false;
        if (blockbenchModel.getAnimations() == null) return false;
        BlockbenchModel.Animation anim = blockbenchModel.getAnimations().get(animationName);
        if (anim == null) return false;
        // Stopping first keeps two animators from driving the same displays at once.
        stopAnimation();
        activeAnimator = new ExpModelAnimator(this, anim, speed, loop);
        activeAnimator.start();
        return true;
    }

    public void stopAnimation() {
        if (activeAnimator != null) {
            activeAnimator.stop();
            activeAnimator = null;
        }
    }

    public List<String> getAnimationNames() {
        if (blockbenchModel == null || blockbenchModel.getAnimations() == null) return Collections.emptyList();
        return new ArrayList<>(blockbenchModel.getAnimations().keySet());
    }

    public void destroy() {
        // On Folia, entities must be removed on the thread owning the anchor's region
        if (ServerInfo.IS_FOLIA && anchorLocation != null && !ServerInfo.isOwnedByCurrentRegion(anchorLocation)) {
            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, anchorLocation, this::destroyInternal);
        } else {
            destroyInternal();
        }
    }

    private void destroyInternal() {
        if (activeAnimator != null) {
            activeAnimator.cancel();
            activeAnimator = null;
        }
        int removed = 0;
        for (List<TextDisplay> list : boneEntities.values()) {
            for (TextDisplay display : list) {
                // Displays that are already invalid are skipped and not counted: with 5 displays
                // of which 2 are invalid, 3 are removed and 3 is reported.
                if (display.isValid()) {
                    display.remove();
                    removed++;
                }
            }
        }
        ExpMetrics.unregister(this, removed);
        // After clearing, size and boneCount return 0, and a second destroy removes nothing and
        // reports 0.
        boneEntities.clear();
        baseTransforms.clear();
        TextureSampler.clearCache();
    }
}
