/*
 * Wraps a single payload holding the two index-aligned lists produced by a render, plus the
 * renderer's raw output. The lists are copied into unmodifiable lists when the payload is built,
 * so callers can keep and share them.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.render;

import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;

import java.util.List;

/**
 * The rendered payload of one no-pack render.
 */
public final class NoPackRenderResult {

    private final Payload payload;

    public NoPackRenderResult(Payload payload) {
        this.payload = payload;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * The packet pieces in spawn order, and for each, at the same index, its bone and base
     * transform for the animator and the renderer's piece.
     */
    public static final class Payload {

        private final List<PacketTextDisplayPiece> pieces;
        private final List<PacketTextDisplayAnimator.Piece> fullPosePieces;
        private final OptimizedGreedyRenderer.RenderedPieces renderedPieces;

        public Payload(List<PacketTextDisplayPiece> pieces, List<PacketTextDisplayAnimator.Piece> fullPosePieces,
                       OptimizedGreedyRenderer.RenderedPieces renderedPieces) {
            // List.copyOf throws NullPointerException for a null list or a null element, so every
            // piece must be present.
            this.pieces = List.copyOf(pieces);
            this.fullPosePieces = List.copyOf(fullPosePieces);
            // Not copied: changes made through the renderer's object remain visible here.
            this.renderedPieces = renderedPieces;
        }

        public List<PacketTextDisplayPiece> getPieces() {
            return pieces;
        }

        public List<PacketTextDisplayAnimator.Piece> getFullPosePieces() {
            return fullPosePieces;
        }

        public OptimizedGreedyRenderer.RenderedPieces getRenderedPieces() {
            return renderedPieces;
        }
    }
}
