/*
 * Bundles the settings for drawing a model from packet-only TextDisplay pieces, with two presets:
 * a baseline, and the same baseline with a different sparse visual layout. Both take level of
 * detail and step from the caller; every other setting is fixed by the preset.
 */
package jalrobex.pm2.cv.models.api.model.rpc.render.nopack;

import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;

/**
 * How a model is rendered into packet-only TextDisplay pieces without a resource pack: the
 * level of detail and texture step, the greedy render settings and the sparse visual layout.
 */
public record NoPackRenderProfile(String mode, int lod, int step, OptimizedGreedyRenderer.RenderConfig renderConfig,
                                  boolean hybrid, float charScale,
                                  OptimizedGreedyRenderer.SparseVisualConfig sparseVisual) {

    /** Combined greedy (threshold 31, 5 quantize bits) with hybrid multichar at char scale 0.55. */
    public static NoPackRenderProfile packetTdBaseline(int lod, int step) {
        // The mode string names the preset, and the sparse visual layout is turned off.
        return new NoPackRenderProfile("packettd-combined-hybrid", lod, step,
                OptimizedGreedyRenderer.RenderConfig.combined(31, 5), true, 0.55f,
                OptimizedGreedyRenderer.SparseVisualConfig.disabled());
    }

    /** The baseline with the sparse visual "downOnly" layout. */
    public static NoPackRenderProfile sparseVisualDownOnly(int lod, int step) {
        NoPackRenderProfile baseline = packetTdBaseline(lod, step);
        // Copies every baseline field, so the two presets differ only in sparseVisual.
        return new NoPackRenderProfile(baseline.mode(), lod, step, baseline.renderConfig(), baseline.hybrid(),
                baseline.charScale(), OptimizedGreedyRenderer.SparseVisualConfig.downOnly());
    }
}
