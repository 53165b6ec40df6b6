/*
 * Renders a model as TextDisplays at the location of its container's base entity. `initialize`
 * places a copy of the model there, logs how many tiles two LOD tiers would give, then hands the
 * copy to the renderer that the strategy selects. It keeps the resulting ExpModel for the
 * animation and teardown calls. Those calls do nothing before `initialize` or after `destroy`,
 * because `rendered` is null then.
 */
package jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay;

import jalrobex.pm2.cv.models.api.model.rpc.IVisualModel;
import jalrobex.pm2.cv.models.api.model.rpc.ModelRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODModelInstance;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.GreedyExpRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MultiCharRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MultiLineRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Draws a visual model with live TextDisplays on its container's base entity, through the
 * renderer of the chosen strategy, and animates them as its animation handler asks.
 */
public final class TextDisplayRendererImpl implements ModelRenderer {

    private final IVisualModel visualModel;
    private final Model model;
    private final RenderStrategy strategy;
    /**
     * Sampling step given to every renderer and to the FULL tier's tile count; the REDUCED count
     * uses twice this value.
     */
    private final int step;
    /**
     * Null until `initialize` and again after `destroy`; the three lifecycle methods below check
     * for null before use.
     */
    private ExpModel rendered;

    public TextDisplayRendererImpl(IVisualModel visualModel, Model model, RenderStrategy strategy, int step) {
        this.visualModel = visualModel;
        this.model = model;
        this.strategy = strategy;
        this.step = step;
    }

    /**
     * The model's geometry is placed on the base entity, facing its body yaw, wherever the model
     * itself is located.
     */
    @Override
    public void initialize() {
        // The location is set on this new Model, not on the one passed in, so the caller's model
        // keeps its own location.
        Model placed = new Model(model.getName(), model.getBlockbenchModel());
        placed.setLocation(visualModel.getContainer().getBaseEntity().getEntity().getLocation());

        // These counts only go to the log and do not affect what is rendered. With step 2, FULL is
        // counted at step 2 and REDUCED at step 4.
        logTileCount(placed, LODModelInstance.Tier.FULL, step);
        // REDUCED samples at twice FULL's step, as LODModelInstance does from its default step of 1.
        logTileCount(placed, LODModelInstance.Tier.REDUCED, step * 2);

        // A switch expression over the enum with no default must cover every constant, so adding a
        // RenderStrategy constant stops this from compiling until a case is added.
        rendered = switch (strategy) {
            // The settings of the dev command's hybrid mode.
            case HYBRID -> new OptimizedGreedyRenderer(OptimizedGreedyRenderer.RenderConfig.combined(31, 5), true, 0.55f)
                    .renderModel(placed, 5, step);
            // GREEDY passes the same 5 as HYBRID; MULTICHAR and MULTILINE take only the step.
            case GREEDY -> new GreedyExpRenderer().renderModel(placed, 5, step);
            case MULTICHAR -> new MultiCharRenderer().renderModel(placed, step);
            case MULTILINE -> new MultiLineRenderer().renderModel(placed, step);
        };
        // The count is read from the rendered result, so it is the number of displays actually
        // spawned.
        Bukkit.getLogger().info("[PIPELINE-TD] " + model.getName() + " " + strategy.name() + ": spawned "
                + rendered.size() + " displays (step=" + step + ")");
    }

    /**
     * Computes every bone's tiles at the given step and sums the list sizes. For example, three
     * bones holding 4, 0 and 2 tiles log "6 tiles in 3 bones".
     */
    private static void logTileCount(Model placed, LODModelInstance.Tier tier, int tierStep) {
        Map<String, List<FaceTileData>> tiles = TextDisplayFaceComputer.computeAllTiles(placed, tierStep);
        int count = tiles.values().stream().mapToInt(List::size).sum();
        Bukkit.getLogger().info("[PIPELINE-TD] " + placed.getName() + " tier " + tier + " (step=" + tierStep + "): "
                + count + " tiles in " + tiles.size() + " bones");
    }

    @Override
    public void playAnimation(String name, double speed, boolean loop) {
        // The speed is narrowed to float for ExpModel.
        if (rendered != null) rendered.playAnimation(name, (float) speed, loop);
    }

    @Override
    public void stopAnimations() {
        if (rendered != null) rendered.stopAnimation();
    }

    @Override
    public void destroy() {
        if (rendered != null) {
            rendered.destroy();
            // Clearing the field makes a second `destroy` a no-op and turns later animation calls
            // into no-ops.
            rendered = null;
        }
    }
}
