/*
 * For each face from the face geometry, takes the greedy renderers' texel basis and walks the
 * face's texels in step-sized blocks. It averages each block's colour and turns the block's three
 * corners into a display rectangle relative to the model's anchor. Each block that survives
 * becomes a background-coloured render piece. That piece's text, colours and paper transform are
 * copied into a tile filed under the face's bone name.
 */
package jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayGeom;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.GreedyExpRenderer;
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
        // A step of 0 or less is treated as 1, giving one tile per texel.
        int s = Math.max(1, step);

        for (FaceGeometry.FaceData face : FaceGeometry.computeFaces(model)) {
            // The greedy renderers' per-texel basis: texture rotation and mirrored UVs included.
            GreedyExpRenderer.FaceBasis basis = GreedyExpRenderer.computeBasis(face);
            int pw = basis.pw(), ph = basis.ph(), uMin = basis.uMin(), vMin = basis.vMin();
            Vector3f uStep = basis.Ustep(), vStep = basis.Vstep(), origin = basis.O();

            for (int row = 0; row < ph; row += s) {
                for (int col = 0; col < pw; col += s) {
                    // Edge blocks shrink to fit: a face 5 texels wide with step 2 gives blocks of
                    // width 2, 2 and 1.
                    int w = Math.min(s, pw - col);
                    int h = Math.min(s, ph - row);
                    Color color = face.sampler().average(uMin + col, vMin + row, uMin + col + w, vMin + row + h);
                    if (color == null) continue;

                    // Top-left is the origin plus col texel steps along u and row steps along v;
                    // the other two corners add the block's own width or height.
                    Vector3f topLeft = new Vector3f(uStep).mul(col).add(new Vector3f(vStep).mul(row)).add(origin);
                    Vector3f topRight = new Vector3f(uStep).mul(w).add(topLeft);
                    Vector3f bottomLeft = new Vector3f(vStep).mul(h).add(topLeft);
                    TextDisplayGeom.Rect rect = TextDisplayGeom.rectangle(topLeft, topRight, bottomLeft, ctx.anchor());
                    // No tile is made when no rectangle comes back for these corners.
                    if (rect == null) continue;

                    // The spigot transform goes into the piece, but only the paper transform is
                    // kept in the tile.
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
