/*
 * On spawn, builds one box transform per cube from the face geometry and sends each player in the
 * world packet-only displays. For each viewer it keeps a handle whose ids line up with the parts
 * list. Playing an animation hands these parts and handles to a packet animator. The animator's
 * transform updates pass through a small adapter that splits them by interpolation duration for
 * the fake display manager. The manager is fetched only in spawn, so an adapter built by
 * playAnimation before any spawn holds null.
 */
package jalrobex.pm2.cv.models.core.model.nrpc;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.model.nrpc.AbstractModel;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.nms.FakeDisplayEntityManager;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayTransform;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayUpdateResult;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.Hybrid2Renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A model made from a blueprint's name and parsed .bbmodel, placed at an anchor. The renderers
 * read its geometry and anchor. Spawned, it shows one packet-only BlockDisplay per cube to the
 * players in its world, and moves them by bone when it plays an animation.
 */
public class Model extends AbstractModel {

    private final BlockbenchModel blockbenchModel;
    /**
     * Set by setLocation; spawn and playAnimation read its world, coordinates and yaw.
     */
    private Location location;
    /** One per cube: its bone and its box relative to the anchor, indexed like each viewer's ids. */
    private final List<PacketTextDisplayAnimator.Piece> parts = new ArrayList<>();
    /** The fake entity ids each viewer was sent, indexed like parts. */
    private final Map<UUID, PacketTextDisplayHandle> handlesByViewer = new ConcurrentHashMap<>();
    /**
     * Fetched on every spawn; null before the first spawn.
     */
    private FakeDisplayEntityManager manager;
    /**
     * The running animator, or null; the old one is cancelled before playAnimation replaces it.
     */
    private PacketTextDisplayAnimator animator;

    public Model(String name, BlockbenchModel blockbenchModel) {
        super(name);
        this.blockbenchModel = blockbenchModel;
    }

    public BlockbenchModel getBlockbenchModel() {
        return blockbenchModel;
    }

    /** The anchor: world position and yaw. Null until set. */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Sends each player now in the model's world one BlockDisplay per cube, with the cube-display
     * block and box of the cube's faces.
     */
    public void spawn() {
        if (location == null || location.getWorld() == null) {
            throw new IllegalStateException("model " + getName() + " has no location or world");
        }
        // A missing NMS handler and a handler without the manager both leave the manager null, so
        // both fail with the same exception below.
        manager = ModelAPI.getNMSHandler() == null ? null : ModelAPI.getNMSHandler().getFakeDisplayEntityManager();
        if (manager == null) {
            throw new IllegalStateException("no FakeDisplayEntityManager on this server version");
        }
        List<FaceGeometry.FaceData> faces = FaceGeometry.computeFaces(this);
        // Groups face indexes by cube order. The LinkedHashMap keeps cubes in the order their
        // first face appears, and that order fixes the order of parts and of each viewer's ids.
        // For example, faces with cube orders 0, 0, 1, 0 give {0: [0, 1, 3], 1: [2]}.
        Map<Integer, List<Integer>> cubes = new LinkedHashMap<>();
        for (int i = 0; i < faces.size(); i++)
            cubes.computeIfAbsent(faces.get(i).cubeOrder(), k -> new ArrayList<>()).add(i);
        // Float copy of the anchor position, passed to cubeBox with each cube's face indexes.
        Vector3f anchor = new Vector3f((float) location.getX(), (float) location.getY(), (float) location.getZ());
        List<BlockData> blocks = new ArrayList<>();
        for (List<Integer> cube : cubes.values()) {
            Hybrid2Renderer.CubeBox box = Hybrid2Renderer.cubeBox(
                    cube.stream().mapToInt(Integer::intValue).toArray(), faces, anchor);
            // A cube with no box is skipped in both parts and blocks, so the two lists stay the
            // same length and index-aligned.
            if (box == null) continue;
            Transformation t = box.transformation();
            // Folds the Transformation into one matrix in the order translation, left rotation,
            // scale, right rotation. The cube's bone is the bone of its first face.
            parts.add(new PacketTextDisplayAnimator.Piece(faces.get(cube.get(0)).boneName(), new Matrix4f()
                    .translation(t.getTranslation()).rotate(t.getLeftRotation())
                    .scale(t.getScale()).rotate(t.getRightRotation())));
            blocks.add(box.block().createBlockData());
        }
        // Only players in the world at this moment get displays; a player who arrives later is
        // sent nothing.
        for (Player viewer : location.getWorld().getPlayers()) {
            List<Integer> ids = new ArrayList<>(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                // spawnBlockDisplay returns -1 for a viewer who is not online. That id is still
                // stored, which keeps the indexes aligned with parts.
                ids.add(manager.spawnBlockDisplay(viewer.getUniqueId(), location, blocks.get(i),
                        parts.get(i).baseTransform()));
            }
            // The spawn and metadata counts both equal the number of ids, and no destroy packets
            // have been counted yet.
            handlesByViewer.put(viewer.getUniqueId(), new PacketTextDisplayHandle(ids, ids.size(), ids.size(), 0));
        }
    }

    /** The spawned parts, one per cube. */
    public List<PacketTextDisplayAnimator.Piece> getParts() {
        // Returns the live list, not a copy; spawn and destroy change it.
        return parts;
    }

    public Collection<ModelAnimation> getAnimations() {
        // Makes one fresh entry per animation name on every call; the list is empty when the model
        // has no animations map.
        List<ModelAnimation> animations = new ArrayList<>();
        if (blockbenchModel.getAnimations() != null) {
            blockbenchModel.getAnimations().keySet().forEach(name -> animations.add(new ModelAnimation(name)));
        }
        return animations;
    }

    /**
     * Replaces the running animation with the named one, sampled by the packet animator; false
     * when the model has no animation of that name.
     */
    public boolean playAnimation(String name) {
        BlockbenchModel.Animation animation = blockbenchModel.getAnimations() == null
                ? null : blockbenchModel.getAnimations().get(name);
        if (animation == null) return false;
        // Cancels any previous animator before the new one starts, so only one animator drives the
        // displays at a time.
        stopAnimation();
        // No metrics session is registered for the model, so the animator's metrics calls only
        // add to the global totals.
        animator = new PacketTextDisplayAnimator(null, getName(), blockbenchModel, animation, location,
                location.getYaw(), FaceGeometry.rootOrigin(blockbenchModel), parts, handlesByViewer,
                new TransformsToManager(manager));
        animator.start();
        return true;
    }

    /** Stops the animation and removes the parts from every viewer. */
    public void destroy() {
        // Stops the animation first, so no transform update follows the destroy packets.
        stopAnimation();
        handlesByViewer.forEach((viewer, handle) -> manager.destroy(viewer, handle.entityIds()));
        // Clearing both collections lets a later spawn rebuild the parts and handles from scratch.
        handlesByViewer.clear();
        parts.clear();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Hands the animator's transform batches to the fake display entity manager, one batch per
     * interpolation duration; the animator calls nothing else.
     */
    private record TransformsToManager(FakeDisplayEntityManager manager) implements PacketTextDisplayController {

        @Override
        public PacketTextDisplayUpdateResult updateTransforms(UUID viewer, List<PacketTextDisplayTransform> transforms) {
            // Groups transforms by interpolation duration, because the manager takes one duration
            // per batch, and drops each interpolation delay. For example, ids 5 and 6 at duration
            // 2 and id 7 at duration 0 become batch {5, 6} at 2 and then batch {7} at 0. A second
            // transform for the same id and duration replaces the first.
            Map<Integer, Map<Integer, Matrix4f>> byDuration = new LinkedHashMap<>();
            for (PacketTextDisplayTransform t : transforms) {
                byDuration.computeIfAbsent(t.interpolationDuration(), k -> new LinkedHashMap<>())
                        .put(t.entityId(), t.transform());
            }
            byDuration.forEach((duration, batch) -> manager.updateTransforms(viewer, batch, duration));
            // Metadata packets counts the batches handed to the manager, and updated pieces counts
            // every transform received; in the example above that is 2 and 3.
            return new PacketTextDisplayUpdateResult(byDuration.size(), transforms.size());
        }

        @Override
        public PacketTextDisplayHandle spawn(UUID viewer, Location anchor, List<PacketTextDisplayPiece> pieces) {
            // Throws for any caller; spawning and destroying go through the manager in spawn and
            // destroy.
            throw new UnsupportedOperationException();
        }

        @Override
        public PacketTextDisplayHandle spawnProof(UUID viewer, Location anchor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PacketTextDisplayHandle destroy(UUID viewer, PacketTextDisplayHandle handle) {
            throw new UnsupportedOperationException();
        }
    }
}
