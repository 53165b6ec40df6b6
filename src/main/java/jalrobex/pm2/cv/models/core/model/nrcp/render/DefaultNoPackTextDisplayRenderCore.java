/*
 * Builds a throwaway Model from the request's blueprint and anchor. It runs the greedy renderer
 * with the profile's settings, which collects pieces without spawning anything. Each rendered
 * piece becomes two entries at the same index: a packet piece for spawning and a bone-tagged base
 * transform for the animator. The renderer's own pieces travel with them in the payload.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.render;

import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.render.nopack.NoPackRenderProfile;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/**
 * Renders through the greedy renderer's collect-only pass, then turns each rendered piece into a
 * packet piece and an animator piece.
 */
public final class DefaultNoPackTextDisplayRenderCore implements NoPackTextDisplayRenderCore {

    @Override
    public NoPackRenderResult render(NoPackRenderRequest request) {
        ModelBlueprint blueprint = request.blueprint();
        NoPackRenderProfile profile = request.profile();
        // The model only holds geometry and the anchor here; spawn is never called on it.
        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(request.location());
        OptimizedGreedyRenderer.RenderedPieces rendered =
                new OptimizedGreedyRenderer(profile.renderConfig(), profile.hybrid(), profile.charScale())
                        .renderPieces(model, profile.lod(), profile.step(), profile.sparseVisual());
        List<PacketTextDisplayPiece> pieces = new ArrayList<>(rendered.size());
        List<PacketTextDisplayAnimator.Piece> fullPosePieces = new ArrayList<>(rendered.size());
        for (TextDisplayRenderPiece piece : rendered.pieces()) {
            // The packet piece gets a copy of the transform, so it and the animator piece do not
            // share one matrix.
            pieces.add(new PacketTextDisplayPiece(new Matrix4f(piece.paperTransform()), piece.text(), piece.backgroundColor(),
                    piece.textOpacity(), piece.lineWidth(), piece.viewRange(), piece.interpolationDuration(),
                    piece.interpolationDelay()));
            // The animator piece keeps the rendered matrix itself, at the same index as its packet
            // piece.
            fullPosePieces.add(new PacketTextDisplayAnimator.Piece(piece.boneName(), piece.paperTransform()));
        }
        return new NoPackRenderResult(new NoPackRenderResult.Payload(pieces, fullPosePieces, rendered));
    }
}
