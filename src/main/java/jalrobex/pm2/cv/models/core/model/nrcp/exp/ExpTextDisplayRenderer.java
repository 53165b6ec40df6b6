/*
 * Turns a Blockbench model into spawned text displays whose solid background colours form
 * rectangles, and packages them into an ExpModel. renderModel collects the spawned displays by
 * innermost group name, along with a copy of each display's base transform matrix. render can also
 * run with null sinks and only return counts. For each cube face, three corners are carried from
 * cube space into world space. Then either one averaged rectangle or many merged pixel runs are
 * spawned through FoliaTextDisplayAccess and positioned with MatrixUtil, within the MAX_SPAWNS
 * budget.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Builds TextDisplay rectangles for an EXP/NRCP model from its Blockbench cube faces.
 * LOD 4 and below draw one rectangle per face in the face's average colour; higher
 * LODs rasterize each face's UV region, merging horizontal runs of similar colours
 * into a single TextDisplay.
 */
public final class ExpTextDisplayRenderer {

    /**
     * Default pixel step for rasterized faces; with 1 every texel column and row of the UV region
     * is sampled, while 2 would cover 2x2 texels per block using the block's top-left texel.
     */
    private static final int LOD5_PIXEL_STEP = 1;
    /**
     * Largest per-channel difference, on a 0 to 255 scale, that still lets a neighbouring texel
     * join the current run; with 5, a run starting at red 100 accepts 95 to 105 but not 106.
     */
    private static final int COLOR_MERGE_THRESHOLD = 5;
    /**
     * Cap on displays per render call; the face loop stops once it is reached, and rasterizeMerged
     * is handed only the remaining budget.
     */
    private static final int MAX_SPAWNS = 20000;

    /**
     * Overlap factor for interior tile sides: (1.01 - 1) * 0.5 = 0.005 of the run length is added
     * per side, so a 4-texel run grows by 0.02 texel steps on each interior side.
     */
    private static final float TILE_OVERLAP = 1.01f;
    /**
     * Expansion in texel steps (multiples of du or dv) for any tile side lying on the face border,
     * pushing it 0.15 of a texel beyond the edge.
     */
    private static final float EDGE_EXPAND = 0.15f;

    /**
     * When true, every down face also gets a second rectangle facing the opposite way, sitting
     * slightly further back along the normal.
     */
    private static final boolean RENDER_BACKFACE_DOWN = true;
    /**
     * Extra distance against the face normal for that backface, on top of the front layer's own
     * offset.
     */
    private static final float BACKFACE_PUSH = 0.0015f;
    /**
     * Small offset along the face normal: the whole lift for averaged faces, and for rasterized
     * interior tiles either this or twice this.
     */
    private static final float LOD4_Z_PUSH = 0.0001f;

    /**
     * Both fields receive the same increments in this class, so displays and rectangles come out
     * equal.
     */
    public record ResultCounts(int displays, int rectangles) {
    }

    public ExpModel renderModel(Model raw, int lod) {
        return renderModel(raw, lod, LOD5_PIXEL_STEP);
    }

    /**
     * Spawns the displays, then builds an ExpModel from them. The LinkedHashMap keeps groups in
     * the order their first display was spawned, and the identity map keys base transforms by
     * display instance. When render returns early the model gets empty groups and zero counts; the
     * anchor is set only if a location exists.
     */
    public ExpModel renderModel(Model raw, int lod, int pixelStep) {
        LinkedHashMap<String, List<TextDisplay>> groups = new LinkedHashMap<>();
        Map<TextDisplay, Matrix4f> baseTransforms = new IdentityHashMap<>();
        ResultCounts counts = render(raw, lod, groups, baseTransforms, pixelStep);
        ExpModel model = new ExpModel(raw.getName(), groups, counts);
        model.setBlockbenchModel(raw.getBlockbenchModel());
        model.setRootOrigin(FaceGeometry.rootOrigin(raw.getBlockbenchModel()));

        Location location = raw.getLocation();
        if (location != null) {
            model.setAnchor(location, location.getYaw());
        }

        // One base transform per spawned display is copied into the model after construction.
        for (Map.Entry<TextDisplay, Matrix4f> entry : baseTransforms.entrySet()) {
            model.storeBaseTransform(entry.getKey(), entry.getValue());
        }
        return model;
    }

    /**
     * Passes null sinks, so displays are spawned but not gathered into groups or base transforms
     * here; only the counts come back.
     */
    public ResultCounts render(Model raw, int lod) {
        return render(raw, lod, null, null, LOD5_PIXEL_STEP);
    }

    /**
     * Walks every cube and spawns displays for each textured face. Returns zero counts without
     * spawning when the location, its world or the Blockbench model is missing, or when canTouch
     * refuses the location. outGroups and outBaseTransforms may be null.
     */
    private ResultCounts render(Model raw, int lod,
            Map<String, List<TextDisplay>> outGroups,
            Map<TextDisplay, Matrix4f> outBaseTransforms,
            int pixelStep) {
        // Runs before any early return, so the sampler cache is cleared even when nothing is
        // spawned.
        TextureSampler.clearCache();

        Location iloc = raw.getLocation();
        if (iloc == null || iloc.getWorld() == null) {
            return new ResultCounts(0, 0);
        }
        if (!FoliaTextDisplayAccess.canTouch(iloc, "EXP TextDisplay render")) {
            return new ResultCounts(0, 0);
        }

        World iworld = iloc.getWorld();
        // World position of the model; added to every corner last and also given to
        // TextDisplayGeom.rectangle.
        final Vector3f place = new Vector3f((float) iloc.getX(), (float) iloc.getY(), (float) iloc.getZ());

        BlockbenchModel blockbench = raw.getBlockbenchModel();
        if (blockbench == null) {
            return new ResultCounts(0, 0);
        }

        BlockbenchModel.Resolution res = blockbench.getResolution();
        // Declared texture resolution; 0 when missing or not positive, which turns off the UV
        // rescaling further down.
        final float texW = res != null && res.getWidth() != null && res.getWidth() > 0 ? res.getWidth() : 0f;
        final float texH = res != null && res.getHeight() != null && res.getHeight() > 0 ? res.getHeight() : 0f;

        // Yaw snapped to a quarter turn, e.g. 100 degrees gives -90 and 200 gives 180, so the
        // whole model only turns in 90-degree steps about rootOrigin.
        final float yawSnapped = snapCardinal(iloc.getYaw());
        final Quaternionf rootRot = new Quaternionf().rotateY((float) Math.toRadians(yawSnapped));

        Vector3f rootOrigin = FaceGeometry.rootOrigin(blockbench);
        // Group lookup by UUID is built once per render; ancestry chains are then cached per cube
        // UUID.
        Map<UUID, GroupInfo> groupIndex = buildGroupIndex(blockbench);
        Map<UUID, List<GroupInfo>> ancestryCache = new HashMap<>();

        int spawned = 0;
        int rectsTotal = 0;
        int faceCount = 0;

        for (BlockbenchModel.Element el : blockbench.getElements().values()) {
            // Only cubes are drawn; every other element type is skipped.
            if (!(el instanceof BlockbenchModel.Cube cube)) {
                continue;
            }

            // Chain runs outermost group first and innermost last, and is empty when the cube sits
            // in no group.
            List<GroupInfo> ancestry = ancestryCache.computeIfAbsent(
                    cube.getUuid(), cu -> ancestryForCube(blockbench, groupIndex, cu));

            // Displays are filed under the innermost group's name, so cubes in different groups
            // that share a name end up in one list.
            String groupName = ancestry.isEmpty() ? "_ungrouped"
                    : ancestry.get(ancestry.size() - 1).name();

            // vec divides by 16 to turn Blockbench units into blocks; from and to are made
            // relative to the cube's pivot so cubeRot turns them about it.
            Vector3f cubeOrigin = vec(cube.getOrigin());
            Vector3f from = vec(cube.getFrom()).sub(cubeOrigin);
            Vector3f to = vec(cube.getTo()).sub(cubeOrigin);

            // Min and max make the box independent of which of from and to is the larger corner.
            float minX = Math.min(from.x, to.x);
            float maxX = Math.max(from.x, to.x);
            float minY = Math.min(from.y, to.y);
            float maxY = Math.max(from.y, to.y);
            float minZ = Math.min(from.z, to.z);
            float maxZ = Math.max(from.z, to.z);

            // Cube Euler angles in degrees, converted by quat; identity when absent.
            Quaternionf cubeRot = quat(cube.getRotation());

            for (Map.Entry<String, BlockbenchModel.Face> fe : cube.getFaces().entrySet()) {
                // Checked before each face; rasterized faces also watch the remaining budget
                // inside their own loops.
                if (spawned >= MAX_SPAWNS) {
                    break;
                }
                String faceName = fe.getKey();
                BlockbenchModel.Face f = fe.getValue();

                // Faces without a texture or marked empty are skipped before faceCount is
                // incremented.
                if (f == null || f.isEmpty() || f.getTexture() == null) {
                    continue;
                }
                faceCount++;

                // corner00 is the face origin, cornerX0 the end of its U edge and corner0Y the end
                // of its V edge; for the four side faces V runs from maxY down to minY.
                Vector3f corner00;
                Vector3f cornerX0;
                Vector3f corner0Y;
                switch (faceName) {
                    case "north" -> {
                        corner00 = v(minX, maxY, minZ);
                        cornerX0 = v(maxX, maxY, minZ);
                        corner0Y = v(minX, minY, minZ);
                    }
                    case "south" -> {
                        corner00 = v(maxX, maxY, maxZ);
                        cornerX0 = v(minX, maxY, maxZ);
                        corner0Y = v(maxX, minY, maxZ);
                    }
                    case "west" -> {
                        corner00 = v(minX, maxY, maxZ);
                        cornerX0 = v(minX, maxY, minZ);
                        corner0Y = v(minX, minY, maxZ);
                    }
                    case "east" -> {
                        corner00 = v(maxX, maxY, minZ);
                        cornerX0 = v(maxX, maxY, maxZ);
                        corner0Y = v(maxX, minY, minZ);
                    }
                    case "up" -> {
                        corner00 = v(minX, maxY, maxZ);
                        cornerX0 = v(maxX, maxY, maxZ);
                        corner0Y = v(minX, maxY, minZ);
                    }
                    case "down" -> {
                        corner00 = v(minX, minY, minZ);
                        cornerX0 = v(maxX, minY, minZ);
                        corner0Y = v(minX, minY, maxZ);
                    }
                    // Any other face key is skipped, though it has already been counted in
                    // faceCount.
                    default -> {
                        continue;
                    }
                }

                // The order matters. The cube is rotated about its own origin, moved back to that
                // origin, then rotated by each group against chain order with the innermost group
                // first, then by the snapped yaw about rootOrigin, and finally moved to the world
                // location.
                cubeRot.transform(corner00);
                cubeRot.transform(cornerX0);
                cubeRot.transform(corner0Y);

                corner00.add(cubeOrigin);
                cornerX0.add(cubeOrigin);
                corner0Y.add(cubeOrigin);

                for (int gi = ancestry.size() - 1; gi >= 0; gi--) {
                    GroupInfo g = ancestry.get(gi);
                    rotateAround(corner00, g.origin, g.rot);
                    rotateAround(cornerX0, g.origin, g.rot);
                    rotateAround(corner0Y, g.origin, g.rot);
                }

                rotateAround(corner00, rootOrigin, rootRot);
                rotateAround(cornerX0, rootOrigin, rootRot);
                rotateAround(corner0Y, rootOrigin, rootRot);

                corner00.add(place);
                cornerX0.add(place);
                corner0Y.add(place);

                // The cross product of the U and V edges gives the panel normal; for a zero-area
                // face it stays zero, so the normal offsets below then add nothing.
                Vector3f edgeX = new Vector3f(cornerX0).sub(corner00);
                Vector3f edgeY = new Vector3f(corner0Y).sub(corner00);
                Vector3f npanel = new Vector3f(edgeX).cross(edgeY);
                if (npanel.lengthSquared() > 0f) {
                    npanel.normalize();
                }

                // Each face samples its own UV region from its own texture file.
                BlockbenchModel.Texture tex = blockbench.getTextures().get(f.getTexture());
                // Keyed by the face's texture id as text, with the texture source when the model
                // declares it and null otherwise.
                TextureSampler sampler = TextureSampler.from(String.valueOf(f.getTexture()),
                        tex != null ? tex.getSource() : null);

                // UV holds u0, v0, u1, v1 in texture pixels; faces with fewer than four values are
                // dropped after already being counted.
                Float[] uvt = f.getUv();
                if (uvt == null || uvt.length < 4) {
                    continue;
                }

                // Rescales UVs from the declared resolution to the sampler's image size, e.g.
                // 16x16 declared and 32x32 loaded gives rw = rh = 2, so UV 4,4,8,8 becomes
                // 8,8,16,16; writing a new array leaves the array from getUv untouched.
                if (texW > 0 && texH > 0) {
                    float rw = sampler.getWidth() / texW;
                    float rh = sampler.getHeight() / texH;
                    if (rw != 1f || rh != 1f) {
                        uvt = new Float[] { uvt[0] * rw, uvt[1] * rh, uvt[2] * rw, uvt[3] * rh };
                    }
                }

                // LOD 4 and below draw one rectangle per face in the average colour of its UV
                // region; a null average skips the face.
                if (lod <= 4) {
                    Color avg = sampler.average(uvt[0], uvt[1], uvt[2], uvt[3]);
                    if (avg == null) {
                        continue;
                    }

                    // All three corners shift by the same amount along the normal, keeping the
                    // rectangle's shape while lifting it just off the cube surface.
                    Vector3f av0 = new Vector3f(corner00).add(new Vector3f(npanel).mul(LOD4_Z_PUSH));
                    Vector3f av1 = new Vector3f(cornerX0).add(new Vector3f(npanel).mul(LOD4_Z_PUSH));
                    Vector3f av2 = new Vector3f(corner0Y).add(new Vector3f(npanel).mul(LOD4_Z_PUSH));

                    // When rectangle returns null, the face is skipped without spawning anything.
                    TextDisplayGeom.Rect rr = TextDisplayGeom.rectangle(av0, av1, av2, place);
                    if (rr == null) {
                        continue;
                    }

                    TextDisplay td;
                    // A failed spawn is logged and the face skipped, leaving both counts
                    // unchanged.
                    try {
                        td = FoliaTextDisplayAccess.spawn(iloc);
                    } catch (Exception ex) {
                        Bukkit.getLogger().warning("NRCP: Failed to spawn TextDisplay at " + iloc + ": " + ex.getMessage());
                        continue;
                    }

                    configureTextDisplay(td, avg);
                    MatrixUtil.apply(td, rr.paper(), rr.spigot());

                    if (outGroups != null) {
                        outGroups.computeIfAbsent(groupName, k -> new ArrayList<>()).add(td);
                    }
                    if (outBaseTransforms != null) {
                        // Stored as a copy, so later changes to rr's matrix cannot reach the base
                        // transform.
                        outBaseTransforms.put(td, new Matrix4f(rr.paper()));
                    }
                    spawned++;
                    rectsTotal++;

                    // The down face's second layer sits at -(LOD4_Z_PUSH + BACKFACE_PUSH) =
                    // -0.0016 blocks along the normal, 0.0017 behind the front layer.
                    if (RENDER_BACKFACE_DOWN && "down".equals(faceName)) {
                        Vector3f v0b = new Vector3f(corner00).add(new Vector3f(npanel).mul(-LOD4_Z_PUSH - BACKFACE_PUSH));
                        Vector3f v1b = new Vector3f(cornerX0).add(new Vector3f(npanel).mul(-LOD4_Z_PUSH - BACKFACE_PUSH));
                        Vector3f v2b = new Vector3f(corner0Y).add(new Vector3f(npanel).mul(-LOD4_Z_PUSH - BACKFACE_PUSH));

                        // Second and third corners swapped so the backface points the other way.
                        TextDisplayGeom.Rect rb = TextDisplayGeom.rectangle(v0b, v2b, v1b, place);
                        if (rb != null) {
                            // Backface failures are only logged; the front rectangle has already
                            // been counted.
                            try {
                                TextDisplay tdb = FoliaTextDisplayAccess.spawn(iloc);
                                configureTextDisplay(tdb, avg);
                                MatrixUtil.apply(tdb, rb.paper(), rb.spigot());

                                if (outGroups != null) {
                                    outGroups.computeIfAbsent(groupName, k -> new ArrayList<>()).add(tdb);
                                }
                                if (outBaseTransforms != null) {
                                    outBaseTransforms.put(tdb, new Matrix4f(rb.paper()));
                                }
                                spawned++;
                                rectsTotal++;
                            } catch (Exception ex) {
                                Bukkit.getLogger().warning("NRCP: Failed to spawn backface TextDisplay at " + iloc + ": " + ex.getMessage());
                            }
                        }
                    }
                } else {
                    // Higher LODs rasterize. MAX_SPAWNS - spawned is passed as the budget so the
                    // cap holds across faces, and the returned count adds to both totals.
                    int n = rasterizeMerged(iworld, iloc, place, sampler, uvt, f,
                            corner00, cornerX0, corner0Y, pixelStep, COLOR_MERGE_THRESHOLD,
                            TILE_OVERLAP, MAX_SPAWNS - spawned, faceName,
                            faceCount, outGroups, outBaseTransforms, groupName);
                    spawned += n;
                    rectsTotal += n;
                }
            }
        }

        // One summary line per render, written after all cubes are processed.
        Bukkit.getLogger().info("EXP: spawned " + spawned + " displays for " + faceCount + " faces (LOD " + lod + ", cap " + MAX_SPAWNS + ")");

        return new ResultCounts(spawned, rectsTotal);
    }

    /**
     * Splits one face into texel rows and walks each row from the left. It merges neighbouring
     * opaque texels whose colour stays within mergeThreshold of the run's first texel into one
     * rectangle. Face rotation and reversed UVs decide which corner starts the walk and which edge
     * U follows. Stops at maxBudget and returns how many displays it spawned, backfaces included.
     */
    private int rasterizeMerged(World iworld, Location iloc, Vector3f place,
            TextureSampler sampler, Float[] uvt, BlockbenchModel.Face face,
            Vector3f origin, Vector3f uEnd, Vector3f vEnd,
            int pixelStep, int mergeThreshold, float tileOverlap, int maxBudget,
            String faceName, int faceCount,
            Map<String, List<TextDisplay>> outGroups, Map<TextDisplay, Matrix4f> outBaseTransforms, String groupName) {
        int spawned = 0;

        // uEnd and vEnd are corners, so these subtractions produce the two edge vectors.
        Vector3f BU = new Vector3f(uEnd).sub(origin);
        Vector3f BV = new Vector3f(vEnd).sub(origin);
        Vector3f NP = new Vector3f(BU).cross(BV);
        if (NP.lengthSquared() > 0f) {
            NP.normalize();
        }

        // pw and ph are the region's size in whole texels, rounded up and at least 1, e.g. u from
        // 3.5 to 8 gives pw = 5.
        float u0 = uvt[0], v0 = uvt[1], u1 = uvt[2], v1 = uvt[3];
        int rot = face.getRotation() == null ? 0 : face.getRotation().intValue();
        int pw = Math.max(1, (int) Math.ceil(Math.abs(u1 - u0)));
        int ph = Math.max(1, (int) Math.ceil(Math.abs(v1 - v0)));

        Vector3f asu, asv;
        int rotU = 1, rotV = 1;
        // Rotation is normalised first, so -90 becomes 270 and 450 becomes 90. 90 and 270 swap
        // which edge follows U, and rotU and rotV mark edges walked backwards; angles that are not
        // multiples of 90 are treated as 0.
        switch (((rot % 360) + 360) % 360) {
            case 0 -> {
                asu = new Vector3f(BU);
                asv = new Vector3f(BV);
            }
            case 90 -> {
                asu = new Vector3f(BV);
                asv = new Vector3f(BU);
                rotV = -1;
            }
            case 180 -> {
                asu = new Vector3f(BU);
                asv = new Vector3f(BV);
                rotU = -1;
                rotV = -1;
            }
            case 270 -> {
                asu = new Vector3f(BV);
                asv = new Vector3f(BU);
                rotU = -1;
            }
            default -> {
                asu = new Vector3f(BU);
                asv = new Vector3f(BV);
            }
        }

        // A reversed UV (u1 < u0 or v1 < v0) mirrors the texture, flipping the walk on that axis
        // on top of the rotation.
        boolean flipU = u1 < u0;
        boolean flipV = v1 < v0;
        if (flipU) {
            rotU *= -1;
        }
        if (flipV) {
            rotV *= -1;
        }

        // An edge walked backwards starts from its far end: off moves to that end and the step
        // vector is negated, so off plus ustep lands back on the opposite corner.
        Vector3f off = new Vector3f(origin);
        if (rotU < 0) {
            off.add(asu);
        }
        if (rotV < 0) {
            off.add(asv);
        }
        Vector3f ustep = new Vector3f(asu).mul(rotU);
        Vector3f vstep = new Vector3f(asv).mul(rotV);

        // One texel along U is du and one along V is dv, in world space.
        Vector3f du = new Vector3f(ustep).div(pw);
        Vector3f dv = new Vector3f(vstep).div(ph);

        float uFrom = Math.min(u0, u1);
        float vFrom = Math.min(v0, v1);
        // Texel coordinates start at the floor of the smaller UV bound, so a start of 3.5 samples
        // texel 3 first.
        int uPixelStart = (int) Math.floor(uFrom);
        int vPixelStart = (int) Math.floor(vFrom);

        int step = Math.max(1, pixelStep);

        outer:
        for (int y = 0; y < ph; y += step) {
            if (spawned >= maxBudget) {
                break;
            }

            int runVh = step;
            if (y + runVh > ph) {
                runVh = ph - y;
            }
            if (runVh < 1) {
                break;
            }

            int x = 0;
            while (x < pw) {
                if (spawned >= maxBudget) {
                    break outer;
                }

                int pxU = uPixelStart + x;
                int pxV = vPixelStart + y;
                // Each block is represented by its top-left texel; a fully transparent one (alpha
                // 0) is skipped by one step.
                int argb = sampler.argb(pxU, pxV);
                int a = (argb >>> 24) & 0xFF;

                if (a == 0) {
                    x += step;
                    continue;
                }

                // The run grows one step at a time while the next block is opaque and within
                // mergeThreshold of the run's first texel, not its latest one, so a slow gradient
                // cannot drift along a long run.
                int runUw = step;
                int nx = x + step;
                while (nx < pw) {
                    int argb2 = sampler.argb(uPixelStart + nx, vPixelStart + y);
                    int a2 = (argb2 >>> 24) & 0xFF;
                    if (a2 == 0) {
                        break;
                    }
                    if (colorDistance(argb, argb2) > mergeThreshold) {
                        break;
                    }
                    runUw += step;
                    nx += step;
                }

                // A run can overshoot the width when pw is not a multiple of step, so it is
                // clipped, e.g. pw = 5, step 2, x = 4 gives runUw 1.
                if (x + runUw > pw) {
                    runUw = pw - x;
                }

                // o is the run's start corner, right its end along U and down its end along V;
                // unexpanded copies are kept for the backface.
                Vector3f o = new Vector3f(off)
                        .add(new Vector3f(du).mul(x))
                        .add(new Vector3f(dv).mul(y));

                Vector3f right = new Vector3f(o).add(new Vector3f(du).mul(runUw));
                Vector3f down = new Vector3f(o).add(new Vector3f(dv).mul(runVh));

                Vector3f SAVE_O = new Vector3f(o);
                Vector3f SAVE_R = new Vector3f(right);
                Vector3f SAVE_B = new Vector3f(down);

                // Sides on the face border get EDGE_EXPAND; interior sides get the small overlap,
                // so neighbouring tiles meet without visible gaps.
                boolean left = x == 0;
                boolean rightEdge = x + runUw >= pw;
                boolean top = y == 0;
                boolean bot = y + runVh >= ph;

                float pushOverlap = (tileOverlap - 1f) * 0.5f;
                float lL = left ? EDGE_EXPAND : (pushOverlap > 0 ? runUw * pushOverlap : 0f);
                float lR = rightEdge ? EDGE_EXPAND : (pushOverlap > 0 ? runUw * pushOverlap : 0f);
                float lT = top ? EDGE_EXPAND : (pushOverlap > 0 ? runVh * pushOverlap : 0f);
                float lB = bot ? EDGE_EXPAND : (pushOverlap > 0 ? runVh * pushOverlap : 0f);

                Vector3f preL = new Vector3f(du).mul(lL);
                Vector3f preR = new Vector3f(du).mul(lR);
                Vector3f preT = new Vector3f(dv).mul(lT);
                Vector3f preB = new Vector3f(dv).mul(lB);

                // o moves back along both axes, right moves forward along U and back along V, and
                // down moves back along U and forward along V, keeping the three corners a
                // parallelogram.
                o.sub(preL).sub(preT);
                right.add(preR).sub(preT);
                down.sub(preL).add(preB);

                boolean edge = left || rightEdge || top || bot;

                // Interior blocks alternate between two small offsets to avoid z-fighting.
                int blockIdx = x / step + y / step;
                // Parity of the block index makes a checkerboard, e.g. with step 1 a tile at x 2,
                // y 1 has index 3, odd, so it gets twice LOD4_Z_PUSH; border tiles stay at zero.
                boolean even = (blockIdx % 2) == 0;
                float z = edge ? 0.0f : (even ? LOD4_Z_PUSH : LOD4_Z_PUSH * 2f);
                Vector3f zh = new Vector3f(NP).mul(z);
                o.add(zh);
                right.add(zh);
                down.add(zh);

                // Alpha is dropped here, so any tile that passed the alpha check is drawn in its
                // plain RGB colour.
                int rr = (argb >> 16) & 0xFF;
                int gg = (argb >> 8) & 0xFF;
                int bb = argb & 0xFF;
                Color c = Color.fromRGB(rr, gg, bb);

                TextDisplayGeom.Rect rect = TextDisplayGeom.rectangle(o, right, down, place);
                // When no rectangle can be formed the whole run is skipped, as with a failed
                // spawn.
                if (rect == null) {
                    x += runUw;
                    continue;
                }

                TextDisplay td;
                try {
                    td = FoliaTextDisplayAccess.spawn(iloc);
                } catch (Exception ex) {
                    Bukkit.getLogger().warning("NRCP: Failed to spawn TextDisplay at " + iloc + ": " + ex.getMessage());
                    x += runUw;
                    continue;
                }

                configureTextDisplay(td, c);
                MatrixUtil.apply(td, rect.paper(), rect.spigot());

                if (outGroups != null) {
                    outGroups.computeIfAbsent(groupName, k -> new ArrayList<>()).add(td);
                }
                if (outBaseTransforms != null) {
                    outBaseTransforms.put(td, new Matrix4f(rect.paper()));
                }
                spawned++;

                // The backface starts from the unexpanded, unlifted corners pushed back by z plus
                // BACKFACE_PUSH, and is spawned only while budget remains after the front tile.
                if (RENDER_BACKFACE_DOWN && "down".equals(faceName) && spawned < maxBudget) {
                    Vector3f pushDown = new Vector3f(NP).mul(-(z + BACKFACE_PUSH));
                    Vector3f v0b = new Vector3f(SAVE_O).add(pushDown);
                    Vector3f v1b = new Vector3f(SAVE_R).add(pushDown);
                    Vector3f v2b = new Vector3f(SAVE_B).add(pushDown);

                    // Second and third corners swapped so the backface points the other way.
                    TextDisplayGeom.Rect rb = TextDisplayGeom.rectangle(v0b, v2b, v1b, place);
                    if (rb != null) {
                        try {
                            TextDisplay tdb = FoliaTextDisplayAccess.spawn(iloc);
                            configureTextDisplay(tdb, c);
                            MatrixUtil.apply(tdb, rb.paper(), rb.spigot());

                            if (outGroups != null) {
                                outGroups.computeIfAbsent(groupName, k -> new ArrayList<>()).add(tdb);
                            }
                            if (outBaseTransforms != null) {
                                outBaseTransforms.put(tdb, new Matrix4f(rb.paper()));
                            }
                            spawned++;
                        } catch (Exception ex) {
                            Bukkit.getLogger().warning("NRCP: Failed to spawn backface TextDisplay at " + iloc + ": " + ex.getMessage());
                        }
                    }
                }

                // Advances past the whole run, so merged texels are not visited again in this row.
                x += runUw;
            }
        }

        return spawned;
    }

    /**
     * Each display shows only its background: one space with fully transparent text, the given
     * colour as background, fixed orientation and full block and sky light.
     */
    private static void configureTextDisplay(TextDisplay td, Color color) {
        td.setDefaultBackground(false);
        td.setBackgroundColor(color);
        td.setText(" ");
        td.setTextOpacity((byte) 0);
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        td.setViewRange(0.5f);
        td.setInterpolationDuration(2);
        td.setInterpolationDelay(0);
    }

    /**
     * Largest single-channel RGB difference, with alpha ignored, e.g. 0x102030 against 0x152533
     * gives max(5, 5, 3) = 5.
     */
    private static int colorDistance(int argb1, int argb2) {
        int r = Math.abs(((argb1 >> 16) & 0xFF) - ((argb2 >> 16) & 0xFF));
        int g = Math.abs(((argb1 >> 8) & 0xFF) - ((argb2 >> 8) & 0xFF));
        int b = Math.abs((argb1 & 0xFF) - (argb2 & 0xFF));
        return Math.max(r, Math.max(g, b));
    }

    private static Vector3f v(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    /**
     * Divides by 16 to convert Blockbench units to blocks, so 8 becomes 0.5; a missing or short
     * array gives the zero vector.
     */
    private static Vector3f vec(Float[] a) {
        if (a == null || a.length < 3) {
            return new Vector3f();
        }
        return new Vector3f(a[0] / 16f, a[1] / 16f, a[2] / 16f);
    }

    /**
     * Degrees to radians per axis; a missing or short array gives no rotation.
     */
    private static Quaternionf quat(Float[] deg) {
        if (deg == null || deg.length < 3) {
            return new Quaternionf();
        }
        float z = (float) Math.toRadians(deg[2]);
        float y = (float) Math.toRadians(deg[1]);
        float x = (float) Math.toRadians(deg[0]);
        return new Quaternionf().rotationZYX(z, y, x);
    }

    private static void rotateAround(Vector3f p, Vector3f pivot, Quaternionf q) {
        TextDisplayGeom.rotateAround(p, pivot, q);
    }

    /**
     * Brings yaw into 0 to 360 first, since % keeps the sign, so -30 becomes 330 and maps to 0. Up
     * to 45 or above 315 gives 0, up to 135 gives -90, up to 225 gives 180, and the rest gives 90.
     */
    private static float snapCardinal(float yawDeg) {
        float y = yawDeg % 360f;
        if (y < 0f) {
            y += 360f;
        }
        if (y <= 45f || y > 315f) {
            return 0f;
        }
        if (y <= 135f) {
            return -90f;
        }
        if (y <= 225f) {
            return 180f;
        }
        return 90f;
    }

    /**
     * parentId links each group to its parent and is followed upward by ancestryForCube.
     */
    private record GroupInfo(java.util.UUID id, String name, Vector3f origin, Quaternionf rot, java.util.UUID parentId) {}

    /**
     * Indexes every group in the outliner tree by UUID, recursing through child groups; with a
     * duplicate UUID the last one visited stays.
     */
    private static Map<java.util.UUID, GroupInfo> buildGroupIndex(BlockbenchModel bb) {
        Map<java.util.UUID, GroupInfo> map = new HashMap<>();
        for (BlockbenchModel.Group g : bb.getOutliner().values()) {
            buildRec(map, g);
        }
        return map;
    }

    private static void buildRec(Map<java.util.UUID, GroupInfo> map, BlockbenchModel.Group g) {
        java.util.UUID id = g.getUuid();
        java.util.UUID pid = g.getParentGroup();
        GroupInfo info = new GroupInfo(id, g.getName(), vec(g.getOrigin()), quat(g.getRotation()), pid);
        map.put(id, info);
        for (BlockbenchModel.Group child : g.getChildGroup().values()) {
            buildRec(map, child);
        }
    }

    /**
     * Finds the group holding the cube, follows parent ids upward, then reverses so the outermost
     * group comes first; a cube in no group gives an empty chain, and a parent id missing from the
     * index ends it.
     */
    private static List<GroupInfo> ancestryForCube(BlockbenchModel bb, Map<java.util.UUID, GroupInfo> idx, java.util.UUID cubeUuid) {
        GroupInfo leaf = findGroupOfCube(bb, idx, cubeUuid);
        List<GroupInfo> chain = new ArrayList<>();
        GroupInfo cur = leaf;
        while (cur != null) {
            chain.add(cur);
            cur = cur.parentId == null ? null : idx.get(cur.parentId);
        }
        Collections.reverse(chain);
        return chain;
    }

    /**
     * Depth-first search over the outliner; the first group, in map order, whose element list
     * contains the cube is returned.
     */
    private static GroupInfo findGroupOfCube(BlockbenchModel bb, Map<java.util.UUID, GroupInfo> idx, java.util.UUID cubeUuid) {
        for (BlockbenchModel.Group g : bb.getOutliner().values()) {
            GroupInfo found = findGroupOfCubeRec(g, idx, cubeUuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * This group's own elements are checked before its children are searched.
     */
    private static GroupInfo findGroupOfCubeRec(BlockbenchModel.Group g, Map<java.util.UUID, GroupInfo> idx, java.util.UUID cubeUuid) {
        if (g.getElement().contains(cubeUuid)) {
            return idx.get(g.getUuid());
        }
        for (BlockbenchModel.Group child : g.getChildGroup().values()) {
            GroupInfo found = findGroupOfCubeRec(child, idx, cubeUuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
