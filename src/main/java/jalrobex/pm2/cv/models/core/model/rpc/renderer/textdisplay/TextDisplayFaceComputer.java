package jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayGeom;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.joml.Vector3f;

/**
 * Cuts a model's faces into TextDisplay tiles without spawning anything.
 */
public final class TextDisplayFaceComputer {

    private TextDisplayFaceComputer() {}

    /**
     * One tile per step x step texel region of every textured face, coloured with the region's
     * average and skipped when the region is fully transparent. Tiles are grouped by bone, and
     * the map is empty when the model has no location or world.
     */
    public static Map<String, List<FaceTileData>> computeAllTiles(Model model, int step) {
        Map<String, List<FaceTileData>> tiles = new LinkedHashMap<>();
        FaceGeometry.ModelContext ctx = FaceGeometry.contextFor(model);
        if (ctx == null) return tiles;
        int s = Math.max(1, step);

        for (FaceGeometry.FaceData face : FaceGeometry.computeFaces(model)) {
            Float[] uv = face.uv();
            int pw = Math.max(1, (int) Math.ceil(Math.abs(uv[2] - uv[0])));
            int ph = Math.max(1, (int) Math.ceil(Math.abs(uv[3] - uv[1])));
            int uMin = (int) Math.floor(Math.min(uv[0], uv[2]));
            int vMin = (int) Math.floor(Math.min(uv[1], uv[3]));

            // As in the greedy renderers: texture u and v run along the face edges the texture
            // rotation gives them, reversed where the rotation or a mirrored UV range turns them.
            Vector3f ab = new Vector3f(face.B()).sub(face.A());
            Vector3f ad = new Vector3f(face.D()).sub(face.A());
            int rotation = (face.textureRotation() % 360 + 360) % 360;
            boolean swap = rotation == 90 || rotation == 270;
            Vector3f uStep = new Vector3f(swap ? ad : ab);
            Vector3f vStep = new Vector3f(swap ? ab : ad);
            boolean flipU = (rotation == 180 || rotation == 270) != (uv[2] < uv[0]);
            boolean flipV = (rotation == 90 || rotation == 180) != (uv[3] < uv[1]);
            Vector3f origin = new Vector3f(face.A());
            if (flipU) origin.add(uStep);
            if (flipV) origin.add(vStep);
            uStep.mul(flipU ? -1f / pw : 1f / pw);
            vStep.mul(flipV ? -1f / ph : 1f / ph);

            for (int row = 0; row < ph; row += s) {
                for (int col = 0; col < pw; col += s) {
                    int w = Math.min(s, pw - col);
                    int h = Math.min(s, ph - row);
                    Color color = face.sampler().average(uMin + col, vMin + row, uMin + col + w, vMin + row + h);
                    if (color == null) continue;

                    Vector3f topLeft = new Vector3f(uStep).mul(col).add(new Vector3f(vStep).mul(row)).add(origin);
                    Vector3f topRight = new Vector3f(uStep).mul(w).add(topLeft);
                    Vector3f bottomLeft = new Vector3f(vStep).mul(h).add(topLeft);
                    TextDisplayGeom.Rect rect = TextDisplayGeom.rectangle(topLeft, topRight, bottomLeft, ctx.anchor());
                    if (rect == null) continue;

                    TextDisplayRenderPiece piece = TextDisplayRenderPiece.background(face.boneName(), rect.paper(),
                            rect.spigot(), color);
                    tiles.computeIfAbsent(face.boneName(), k -> new ArrayList<>()).add(new FaceTileData(piece.text(),
                            piece.backgroundColor(), piece.textOpacity(), piece.lineWidth(), piece.paperTransform()));
                }
            }
        }
        return tiles;
    }
}
