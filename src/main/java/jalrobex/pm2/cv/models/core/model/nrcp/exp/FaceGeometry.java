/*
 * Turns a placed model's cubes into world-space face parallelograms, then helps draw them with
 * text displays. computeFaces reads the model's location and Blockbench data. It builds a group
 * index and each cube's group chain, and moves three corners of every textured face through cube,
 * group and yaw rotations into world space. Each face also gets a texture sampler, UVs rescaled to
 * the sampler's size, and a per-cube ordinal. computeCoplanarMask takes that list and flags
 * overlapping coplanar faces from different cubes. withQuietLogs sets a per-thread flag that
 * silences computeFaces' logging for the length of one action.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FaceGeometry {

    /**
     * Per-thread and false by default, so computeFaces logs unless it runs inside withQuietLogs on
     * the same thread.
     */
    private static final ThreadLocal<Boolean> QUIET_LOGS = ThreadLocal.withInitial(() -> false);

    /**
     * Shared by both configure methods, so foreground and plane displays use the same view range
     * and spawn interpolation.
     */
    private static final float MODEL_VIEW_RANGE = 0.5f;
    private static final int SPAWN_INTERPOLATION_TICKS = 2;

    private FaceGeometry() {}

    /**
     * The previous value is restored in finally, so nested calls keep the outer setting and an
     * exception from the action cannot leave logging silenced.
     */
    public static <T> T withQuietLogs(Supplier<T> action) {
        boolean previous = QUIET_LOGS.get();
        QUIET_LOGS.set(true);
        try {
            return action.get();
        } finally {
            QUIET_LOGS.set(previous);
        }
    }

    public static boolean isQuietLogs() {
        return QUIET_LOGS.get();
    }

    /**
     * Returns null when the location or its world is missing, so callers must check. The anchor is
     * a float copy of the location's coordinates.
     */
    public static ModelContext contextFor(Model model) {
        Location loc = model.getLocation();
        if (loc == null || loc.getWorld() == null) {
            return null;
        }
        World world = loc.getWorld();
        Vector3f anchor = new Vector3f((float) loc.getX(), (float) loc.getY(), (float) loc.getZ());
        return new ModelContext(world, loc, anchor);
    }

    /**
     * Returns an empty list when the model has no location, world or Blockbench data. Each face
     * corner goes through the same transforms in order: cube rotation about the cube origin, then
     * group rotations from the innermost group out, then model yaw about the root origin, then
     * translation to the world position.
     */
    public static List<FaceData> computeFaces(Model model) {
        Location loc = model.getLocation();
        if (loc == null || loc.getWorld() == null) return Collections.emptyList();
        // Added to every corner last, after all rotations.
        Vector3f world = new Vector3f((float) loc.getX(), (float) loc.getY(), (float) loc.getZ());

        BlockbenchModel bb = model.getBlockbenchModel();
        if (bb == null) return Collections.emptyList();

        if (!isQuietLogs() && bb.getTextures() != null) {
            Bukkit.getLogger().info("EXP: model has " + bb.getTextures().size() + " texture(s)");
            for (var e : bb.getTextures().entrySet()) {
                BlockbenchModel.Texture t = e.getValue();
                String srcInfo = t.getSource() == null ? "NULL" :
                        (t.getSource().isEmpty() ? "EMPTY" : "len=" + t.getSource().length());
                Bukkit.getLogger().info("EXP:   texture[" + e.getKey() + "] name=" + t.getName()
                        + " source=" + srcInfo);
            }
        } else if (!isQuietLogs()) {
            Bukkit.getLogger().warning("EXP: model textures map is NULL!");
        }

        // Runs before any sampler is built below.
        TextureSampler.clearCache();

        BlockbenchModel.Resolution res = bb.getResolution();
        // A missing or non-positive resolution becomes 0, which turns off the UV rescaling further
        // down.
        float resW = (res != null && res.getWidth() != null && res.getWidth() > 0) ? res.getWidth() : 0f;
        float resH = (res != null && res.getHeight() != null && res.getHeight() > 0) ? res.getHeight() : 0f;
        if (!isQuietLogs()) Bukkit.getLogger().info("EXP: model resolution = " + (int) resW + "x" + (int) resH);

        // For example, yaw 100 snaps to -90, so modelRot turns every corner -90 degrees about Y.
        float snappedYaw = snapCardinal(loc.getYaw());
        Quaternionf modelRot = new Quaternionf().rotateY((float) Math.toRadians(snappedYaw));
        Vector3f root = firstRootOrigin(bb);

        Map<UUID, GroupInfo> groupIndex = buildGroupIndex(bb);
        // Keyed by cube UUID, so a repeated UUID reuses the chain found first.
        Map<UUID, List<GroupInfo>> ancestryCache = new HashMap<>();

        List<FaceData> out = new ArrayList<>();
        // Counts only Cube elements and goes up once per cube, even when none of its faces is
        // added. Faces of one cube therefore share a value, which computeCoplanarMask uses to skip
        // same-cube pairs.
        int cubeOrder = 0;
        for (BlockbenchModel.Element el : bb.getElements().values()) {
            if (!(el instanceof BlockbenchModel.Cube cube)) continue;
            List<GroupInfo> ancestry = ancestryCache.computeIfAbsent(
                    cube.getUuid(), id -> ancestryForCube(bb, groupIndex, id));
            // The chain is root-first, so its last entry is the group that directly holds the
            // cube.
            String boneName = ancestry.isEmpty() ? "_ungrouped" : ancestry.get(ancestry.size() - 1).name();

            Vector3f cubeOrigin = vec(cube.getOrigin());
            // Corners are kept relative to the cube origin so cubeRot turns them about that point,
            // and min/max makes the order of from and to irrelevant. For example, from 0 to 16
            // with origin 8 becomes -0.5 to 0.5 blocks.
            Vector3f fromC = vec(cube.getFrom()).sub(cubeOrigin);
            Vector3f toC = vec(cube.getTo()).sub(cubeOrigin);
            float x0 = Math.min(fromC.x, toC.x), x1 = Math.max(fromC.x, toC.x);
            float y0 = Math.min(fromC.y, toC.y), y1 = Math.max(fromC.y, toC.y);
            float z0 = Math.min(fromC.z, toC.z), z1 = Math.max(fromC.z, toC.z);

            Quaternionf cubeRot = quat(cube.getRotation());

            for (var fe : cube.getFaces().entrySet()) {
                String faceName = fe.getKey();
                BlockbenchModel.Face face = fe.getValue();
                // Faces with no data, no texture reference, or marked empty produce no FaceData.
                if (face == null || face.getTexture() == null || face.isEmpty()) continue;

                // A = top-left corner, B = top-right corner, D = bottom-left corner of the face
                Vector3f A, B, D;
                // Corners are picked so B−A runs along the face's top edge and D−A down its left
                // edge. For north at z0 that gives u along +x and v along −y, so u×v points toward
                // −z, out of the cube. Unknown face names continue with the next face.
                switch (faceName) {
                    case "north" -> { A = v(x0, y1, z0); B = v(x1, y1, z0); D = v(x0, y0, z0); }
                    case "south" -> { A = v(x1, y1, z1); B = v(x0, y1, z1); D = v(x1, y0, z1); }
                    case "west" -> { A = v(x0, y1, z1); B = v(x0, y1, z0); D = v(x0, y0, z1); }
                    case "east" -> { A = v(x1, y1, z0); B = v(x1, y1, z1); D = v(x1, y0, z0); }
                    case "up" -> { A = v(x0, y1, z1); B = v(x1, y1, z1); D = v(x0, y1, z0); }
                    case "down" -> { A = v(x0, y0, z0); B = v(x1, y0, z0); D = v(x0, y0, z1); }
                    default -> { continue; }
                }

                // Cube rotation acts on the origin-relative corners, and the origin is added back
                // only afterwards.
                cubeRot.transform(A);
                cubeRot.transform(B);
                cubeRot.transform(D);
                A.add(cubeOrigin);
                B.add(cubeOrigin);
                D.add(cubeOrigin);

                // Applied against list order, the cube's own group first and the root group last.
                for (int gi = ancestry.size() - 1; gi >= 0; gi--) {
                    GroupInfo g = ancestry.get(gi);
                    rotateAround(A, g.origin, g.rot);
                    rotateAround(B, g.origin, g.rot);
                    rotateAround(D, g.origin, g.rot);
                }

                // Yaw turns the model about its root origin, not about the world anchor, which is
                // added next.
                rotateAround(A, root, modelRot);
                rotateAround(B, root, modelRot);
                rotateAround(D, root, modelRot);

                A.add(world);
                B.add(world);
                D.add(world);

                // The normal is unit length unless the face has zero area; then it stays the zero
                // vector, and computeCoplanarMask never pairs such a face.
                Vector3f u = new Vector3f(B).sub(A);
                Vector3f vv = new Vector3f(D).sub(A);
                Vector3f n = new Vector3f(u).cross(vv);
                if (n.lengthSquared() > 0f) n.normalize();

                // The texture is looked up by the face's texture key. With no map or no entry, the
                // sampler gets a null source.
                BlockbenchModel.Texture texRef = bb.getTextures() != null
                        ? bb.getTextures().get(face.getTexture())
                        : null;
                TextureSampler sampler = TextureSampler.from(
                        String.valueOf(face.getTexture()),
                        texRef != null ? texRef.getSource() : null);

                int rotation = face.getRotation() == null ? 0 : face.getRotation();

                Float[] uv = face.getUv();
                // Faces with fewer than four UV values are dropped after their sampler has already
                // been built.
                if (uv == null || uv.length < 4) continue;

                // Rescale UVs when the actual texture size differs from the model's declared resolution
                Float[] effectiveUv = uv;
                // For example, a declared 16x16 resolution with a 32x32 sampler gives a scale of
                // 2, turning UVs 0,0,8,8 into 0,0,16,16. Only the first four values are carried
                // into the copy.
                if (resW > 0 && resH > 0) {
                    float scaleU = sampler.getWidth() / resW;
                    float scaleV = sampler.getHeight() / resH;
                    if (scaleU != 1f || scaleV != 1f) {
                        effectiveUv = new Float[]{
                                uv[0] * scaleU, uv[1] * scaleV,
                                uv[2] * scaleU, uv[3] * scaleV
                        };
                    }
                }

                out.add(new FaceData(A, B, D, n, boneName, faceName, sampler, effectiveUv, rotation, cubeOrder));
            }
            cubeOrder++;
        }
        return out;
    }

    /**
     * Makes the display a flat plane of planeColor. The text is one space at opacity 0, with a
     * fixed billboard, full block and sky light, and a 2-tick interpolation with no delay.
     */
    public static void configureTextDisplay(TextDisplay display, Color planeColor) {
        display.setDefaultBackground(false);
        display.setBackgroundColor(planeColor);
        display.setText(" ");
        display.setTextOpacity((byte) 0);
        display.setBillboard(Display.Billboard.FIXED);
        display.setShadowed(false);
        display.setBrightness(new Display.Brightness(15, 15));
        display.setSeeThrough(false);
        display.setViewRange(MODEL_VIEW_RANGE);
        display.setInterpolationDuration(SPAWN_INTERPOLATION_TICKS);
        display.setInterpolationDelay(0);
    }

    /**
     * The inverse of the plane setup: the text glyph takes the pixel's RGB, with alpha not used,
     * over a fully transparent background. A text opacity of (byte) -1 is 0xFF, which is fully
     * opaque.
     */
    public static void configureTextDisplayForeground(TextDisplay display, Color sampledPixel) {
        display.text(Component.text("\u2588")
                .color(TextColor.color(sampledPixel.getRed(), sampledPixel.getGreen(), sampledPixel.getBlue())));
        display.setDefaultBackground(false);
        display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        display.setTextOpacity((byte) -1);
        display.setBillboard(Display.Billboard.FIXED);
        display.setShadowed(false);
        display.setBrightness(new Display.Brightness(15, 15));
        display.setSeeThrough(false);
        display.setViewRange(MODEL_VIEW_RANGE);
        display.setInterpolationDuration(SPAWN_INTERPOLATION_TICKS);
        display.setInterpolationDelay(0);
    }

    /**
     * Checks every pair once, in O(n²). A pair is flagged when the normals point nearly the same
     * way (dot at least 0.99), their plane offsets differ by at most 0.002, they come from
     * different cubes, and their outlines overlap. Both faces of the pair are flagged.
     * Opposite-facing faces, with dot −1, never flag each other. The result is index-aligned with
     * faces and empty for an empty list.
     */
    public static boolean[] computeCoplanarMask(List<FaceData> faces) {
        int n = faces.size();
        boolean[] hidden = new boolean[n];
        final float normalEpsilon = 0.99f;
        final float planeEpsilon = 0.002f;

        for (int i = 0; i < n; i++) {
            FaceData a = faces.get(i);
            // This is the plane's offset along its normal. For example, normal (0,0,-1) with A.z =
            // 2 gives -2.
            float aPlane = a.A().dot(a.faceNormal());
            for (int j = i + 1; j < n; j++) {
                FaceData b = faces.get(j);
                if (a.faceNormal().dot(b.faceNormal()) < normalEpsilon) continue;
                float bPlane = b.A().dot(b.faceNormal());
                if (Math.abs(aPlane - bPlane) > planeEpsilon) continue;
                if (a.cubeOrder() == b.cubeOrder()) continue;
                if (!facesOverlap2D(a, b)) continue;
                hidden[i] = true;
                hidden[j] = true;
            }
        }
        return hidden;
    }

    // Separating-axis test of the two face parallelograms, projected into the plane of face a
    private static boolean facesOverlap2D(FaceData a, FaceData b) {
        // Face a's top edge and normal×edge form an orthonormal 2D basis in a's plane. A
        // zero-length edge or zero normal counts as no overlap.
        Vector3f uAxis = new Vector3f(a.B()).sub(a.A());
        float uLen = uAxis.length();
        if (uLen < 1.0e-6f) return false;
        uAxis.div(uLen);
        Vector3f vAxis = new Vector3f(a.faceNormal()).cross(uAxis);
        float vLenSq = vAxis.lengthSquared();
        if (vLenSq < 1.0e-12f) return false;
        vAxis.normalize();

        float[] aU = new float[4], aV = new float[4];
        float[] bU = new float[4], bV = new float[4];
        Vector3f origin = a.A();

        // Corners go in the order A, B, B+D−A (the fourth corner), D, so indices 0→1 and 0→3 are
        // the two edges used as axes below.
        proj2D(a.A(), origin, uAxis, vAxis, aU, aV, 0);
        proj2D(a.B(), origin, uAxis, vAxis, aU, aV, 1);
        {
            Vector3f c = new Vector3f(a.B()).add(a.D()).sub(a.A());
            proj2D(c, origin, uAxis, vAxis, aU, aV, 2);
        }
        proj2D(a.D(), origin, uAxis, vAxis, aU, aV, 3);

        proj2D(b.A(), origin, uAxis, vAxis, bU, bV, 0);
        proj2D(b.B(), origin, uAxis, vAxis, bU, bV, 1);
        {
            Vector3f c = new Vector3f(b.B()).add(b.D()).sub(b.A());
            proj2D(c, origin, uAxis, vAxis, bU, bV, 2);
        }
        proj2D(b.D(), origin, uAxis, vAxis, bU, bV, 3);

        // These are the edge directions of both parallelograms. The test projects onto their
        // perpendiculars, (−y, x) at the loop head.
        float[][] axes = new float[][]{
                {aU[1] - aU[0], aV[1] - aV[0]},
                {aU[3] - aU[0], aV[3] - aV[0]},
                {bU[1] - bU[0], bV[1] - bV[0]},
                {bU[3] - bU[0], bV[3] - bV[0]}
        };

        float eps = 0.002f;
        // The axes are not normalized, so eps is measured in units scaled by each axis's length.
        for (float[] ax : axes) {
            float nu = -ax[1];
            float nv = ax[0];
            float len2 = nu * nu + nv * nv;
            if (len2 < 1.0e-12f) continue;

            float aMin = Float.MAX_VALUE, aMax = -Float.MAX_VALUE;
            float bMin = Float.MAX_VALUE, bMax = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                float pa = aU[k] * nu + aV[k] * nv;
                if (pa < aMin) aMin = pa;
                if (pa > aMax) aMax = pa;
                float pb = bU[k] * nu + bV[k] * nv;
                if (pb < bMin) bMin = pb;
                if (pb > bMax) bMax = pb;
            }
            // Intervals that only touch, or overlap by no more than eps, count as separated. Faces
            // that share just an edge are therefore not flagged.
            if (aMax <= bMin + eps || bMax <= aMin + eps) {
                return false;
            }
        }
        return true;
    }

    private static void proj2D(Vector3f p, Vector3f origin, Vector3f uAxis, Vector3f vAxis,
                               float[] outU, float[] outV, int idx) {
        // Writes the 2D coordinates of p, taken relative to origin, as dot products with each axis
        // at slot idx of the output arrays.
        float dx = p.x - origin.x;
        float dy = p.y - origin.y;
        float dz = p.z - origin.z;
        outU[idx] = dx * uAxis.x + dy * uAxis.y + dz * uAxis.z;
        outV[idx] = dx * vAxis.x + dy * vAxis.y + dz * vAxis.z;
    }

    private static Vector3f v(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    // Blockbench units (1/16 block) to blocks
    private static Vector3f vec(Float[] a) {
        // A missing or short array gives the zero vector. For example, 8,16,0 becomes 0.5,1,0.
        if (a == null || a.length < 3) return new Vector3f();
        return new Vector3f(a[0] / 16f, a[1] / 16f, a[2] / 16f);
    }

    private static Quaternionf quat(Float[] a) {
        // Angles are in degrees. A missing or short array gives the identity rotation, and the Z,
        // Y and X angles are passed to rotationZYX in that order.
        if (a == null || a.length < 3) return new Quaternionf();
        return new Quaternionf().rotationZYX(
                (float) Math.toRadians(a[2]),
                (float) Math.toRadians(a[1]),
                (float) Math.toRadians(a[0]));
    }

    private static void rotateAround(Vector3f p, Vector3f pivot, Quaternionf r) {
        // Changes p in place, which is why computeFaces can chain the steps on A, B and D.
        p.sub(pivot).rotate(r).add(pivot);
    }

    // Snaps a yaw to the nearest cardinal direction and returns the matching model rotation
    public static float snapCardinal(float yaw) {
        // Java's % keeps the sign, so -30 gives -30, which is shifted to 330 and returns 0.
        // Exactly 45 also returns 0, while 45.01 returns -90.
        float norm = yaw % 360f;
        if (norm < 0f) norm += 360f;
        if (norm <= 45f || norm > 315f) return 0f;
        if (norm <= 135f) return -90f;
        if (norm <= 225f) return 180f;
        return 90f;
    }

    public static Vector3f rootOrigin(BlockbenchModel bb) {
        return firstRootOrigin(bb);
    }

    /**
     * Returns the origin of the first parentless group in the outliner's iteration order. Zero is
     * returned when there is none or when the scan throws, for example on a null outliner, which
     * is logged.
     */
    static Vector3f firstRootOrigin(BlockbenchModel bb) {
        try {
            for (var go : bb.getOutliner().values()) {
                if (go.getParentGroup() == null) return vec(go.getOrigin());
            }
        } catch (Exception e) {
            Bukkit.getLogger().warning("NRCP: Failed to find root origin: " + e.getMessage());
        }
        return new Vector3f(0, 0, 0);
    }

    /**
     * The origin is in blocks, and parentId is null for a root group.
     */
    private record GroupInfo(UUID id, String name, Vector3f origin, Quaternionf rot, UUID parentId) {}

    /**
     * Indexes every group reachable through the outliner and its child groups. A repeated UUID is
     * overwritten by the last one visited.
     */
    private static Map<UUID, GroupInfo> buildGroupIndex(BlockbenchModel bb) {
        Map<UUID, GroupInfo> map = new HashMap<>();
        if (bb.getOutliner() == null) return map;
        for (BlockbenchModel.Group g : bb.getOutliner().values()) {
            buildRec(map, g);
        }
        return map;
    }

    private static void buildRec(Map<UUID, GroupInfo> map, BlockbenchModel.Group g) {
        UUID id = g.getUuid();
        UUID parent = g.getParentGroup();
        map.put(id, new GroupInfo(id, g.getName(), vec(g.getOrigin()), quat(g.getRotation()), parent));
        if (g.getChildGroup() != null) {
            for (BlockbenchModel.Group c : g.getChildGroup().values()) buildRec(map, c);
        }
    }

    // Group chain from the root down to the group that directly owns the cube
    private static List<GroupInfo> ancestryForCube(BlockbenchModel bb,
                                                   Map<UUID, GroupInfo> index,
                                                   UUID cubeId) {
        GroupInfo owner = findGroupOfCube(bb, index, cubeId);
        List<GroupInfo> chain = new ArrayList<>();
        GroupInfo cur = owner;
        // Walks parent links upward until a parent is null or missing from the index, then
        // reverses to get root-first order. A cube in no group gets an empty chain.
        while (cur != null) {
            chain.add(cur);
            cur = cur.parentId != null ? index.get(cur.parentId) : null;
        }
        Collections.reverse(chain);
        return chain;
    }

    /**
     * Searches depth-first in outliner order and returns the first group whose element list holds
     * the cube, or null if none does.
     */
    private static GroupInfo findGroupOfCube(BlockbenchModel bb,
                                             Map<UUID, GroupInfo> index,
                                             UUID cubeId) {
        if (bb.getOutliner() == null) return null;
        for (BlockbenchModel.Group g : bb.getOutliner().values()) {
            GroupInfo hit = findGroupOfCubeRec(g, index, cubeId);
            if (hit != null) return hit;
        }
        return null;
    }

    private static GroupInfo findGroupOfCubeRec(BlockbenchModel.Group g,
                                                Map<UUID, GroupInfo> index,
                                                UUID cubeId) {
        // A group's own elements are checked before its children.
        if (g.getElement() != null && g.getElement().contains(cubeId)) {
            return index.get(g.getUuid());
        }
        if (g.getChildGroup() != null) {
            for (BlockbenchModel.Group c : g.getChildGroup().values()) {
                GroupInfo hit = findGroupOfCubeRec(c, index, cubeId);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    public record ModelContext(World world, Location anchorLoc, Vector3f anchor) {}
    /**
     * A, B and D are world-space corners; the fourth corner is B+D−A. textureRotation defaults to
     * 0 when the face has none, and uv may be a rescaled copy.
     */
    public record FaceData(Vector3f A, Vector3f B, Vector3f D, Vector3f faceNormal,
                           String boneName, String faceName,
                           TextureSampler sampler, Float[] uv, int textureRotation,
                           int cubeOrder) {}
}
