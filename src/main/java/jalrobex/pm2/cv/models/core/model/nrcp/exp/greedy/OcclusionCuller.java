package jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.joml.Vector3f;

/**
 * Detects and culls faces that are fully covered by opaque faces on the opposite
 * side of the same bone.
 */
public final class OcclusionCuller {

    private OcclusionCuller() {}

    // Faces whose normals dot <= this threshold are considered opposing
    private static final float NORMAL_DOT_THRESHOLD = -0.99f;

    // Plane-offset tolerance for parallel-plane detection
    private static final float PLANE_EPSILON = 0.002f;

    // Containment tolerance (slightly generous for edge-touching faces)
    private static final float CONTAIN_EPSILON = 0.01f;

    /**
     * Removes opposing faces that are fully covered by a larger/equal face on the other side.
     * A face is removed only if the other face has opaque pixels in its UV region.
     */
    public static List<FaceGeometry.FaceData> cull(List<FaceGeometry.FaceData> faces) {
        // Pairwise comparison, O(n²) over all faces, restricted to faces of the same bone.
        int n = faces.size();
        boolean[] cull = new boolean[n];

        for (int i = 0; i < n; i++) {
            // A face already culled neither culls others nor is examined again.
            if (cull[i]) continue;
            FaceGeometry.FaceData a = faces.get(i);

            for (int j = i + 1; j < n; j++) {
                if (cull[j]) continue;
                FaceGeometry.FaceData b = faces.get(j);

                if (!a.boneName().equals(b.boneName())) continue;

                // Must be opposing normals (dot <= -0.99)
                float dot = a.faceNormal().dot(b.faceNormal());
                // Faces pass only if their normals are within about 8 degrees of exactly opposite.
                if (dot > NORMAL_DOT_THRESHOLD) continue;

                // Must be on the same plane (parallel planes, not just opposing normals)
                Vector3f aCenter = center(a);
                Vector3f bCenter = center(b);
                // Distance between the two centers measured along a's normal. Above 0.002 the
                // faces lie on different planes.
                float planeDist = Math.abs(new Vector3f(aCenter).sub(bCenter).dot(a.faceNormal()));
                if (planeDist > PLANE_EPSILON) continue;

                // Check containment: smaller face must be fully inside larger face's projected bounds
                boolean aInsideB = isContained(a, b);
                boolean bInsideA = isContained(b, a);

                // Cull the contained face only if the container has opaque pixels. Two faces of one
                // cube that contain each other are the sides of a flat element: only the first is
                // culled, so the element stays visible.
                if (aInsideB && hasOpaquePixels(b)) cull[i] = true;
                if (bInsideA && !(cull[i] && a.cubeOrder() == b.cubeOrder()) && hasOpaquePixels(a)) cull[j] = true;
            }
        }

        int culled = 0;
        for (boolean c : cull) if (c) culled++;
        if (!FaceGeometry.isQuietLogs()) Bukkit.getLogger().info("CULL: removed " + culled + " opposing faces from " + n + " total");

        List<FaceGeometry.FaceData> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            if (!cull[i]) out.add(faces.get(i));
        }
        return out;
    }

    /**
     * Checks whether face 'a' lies entirely within the bounds of face 'b'
     * (projected onto b's edge vectors).
     */
    private static boolean isContained(FaceGeometry.FaceData a, FaceGeometry.FaceData b) {
        // Compute b's edge vectors and lengths
        Vector3f o = b.A();
        Vector3f bU = new Vector3f(b.B()).sub(o);
        Vector3f bV = new Vector3f(b.D()).sub(o);
        float lenU2 = bU.lengthSquared();
        float lenV2 = bV.lengthSquared();
        // A degenerate container with a near-zero edge contains nothing.
        if (lenU2 < 1e-10f || lenV2 < 1e-10f) return false;

        // Test all corners of a
        Vector3f c = new Vector3f(a.B()).add(new Vector3f(a.D()).sub(a.A()));
        Vector3f[] corners = {a.A(), a.B(), a.D(), c};

        for (Vector3f pt : corners) {
            Vector3f rel = new Vector3f(pt).sub(o);
            // Only in-plane position is tested here; distance from b's plane is checked by
            // callers.
            float u = rel.dot(bU) / lenU2; // normalized [0,1]
            float v = rel.dot(bV) / lenV2;
            // The tolerance is a fraction of b's edge length, so 0.01 allows 1% overhang on each
            // side.
            if (u < -CONTAIN_EPSILON || u > 1f + CONTAIN_EPSILON ||
                v < -CONTAIN_EPSILON || v > 1f + CONTAIN_EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether this face has any non-transparent pixels in its mapped UV region.
     * A fully transparent face cannot occlude anything.
     */
    private static boolean hasOpaquePixels(FaceGeometry.FaceData fd) {
        // Use the 4 UV corners to check alpha through existing sampler API
        if (fd.sampler() == null) return true; // conservative
        Float[] uv = fd.uv();
        if (uv == null) return true;
        // Check average color — null means fully transparent
        var avg = fd.sampler().average(uv[0], uv[1], uv[2], uv[3]);
        return avg != null;
    }

    // ==================== Backface pass detection ====================

    /**
     * Returns a per-face boolean array: true if that face should be a backface pass.
     * Currently: down-face is always a backface pass UNLESS another part
     * occludes it from the bottom (e.g. needles stacked on a bed base).
     */
    public static boolean[] computeBackfaceNeeded(List<FaceGeometry.FaceData> faces) {
        int n = faces.size();
        boolean[] needsBackface = new boolean[n];
        for (int i = 0; i < n; i++) {
            FaceGeometry.FaceData fd = faces.get(i);
            if (!"down".equals(fd.faceName())) continue;
            if (!hasOpaquePixels(fd)) continue;

            boolean covered = false;
            for (int j = 0; j < n; j++) {
                if (i == j) continue;
                FaceGeometry.FaceData other = faces.get(j);
                if (!fd.boneName().equals(other.boneName())) continue;

                // Another face with the SAME or OPPOSING normal
                // acting as a ceiling/lid from below (e.g. needle stack on bed base)
                float dot = fd.faceNormal().dot(other.faceNormal());
                if (!(dot > 0.99f || dot < -0.99f)) continue; // not same/opposite normal

                Vector3f fdCenter = center(fd);
                Vector3f otherCenter = center(other);
                // Other face must not lie behind this face's plane (along its normal)
                if (!(new Vector3f(otherCenter).sub(fdCenter).dot(fd.faceNormal()) < -CONTAIN_EPSILON)) {
                    if (isContained(fd, other) && hasOpaquePixels(other)) {
                        covered = true;
                        break;
                    }
                }
            }
            needsBackface[i] = !covered;
        }
        return needsBackface;
    }

    /**
     * Mean of the four corners, with the fourth corner taken as B + D - A.
     */
    private static Vector3f center(FaceGeometry.FaceData fd) {
        return new Vector3f(fd.A())
                .add(fd.B()).add(fd.D())
                .add(new Vector3f(fd.B()).add(new Vector3f(fd.D()).sub(fd.A())))
                .mul(0.25f);
    }
}
