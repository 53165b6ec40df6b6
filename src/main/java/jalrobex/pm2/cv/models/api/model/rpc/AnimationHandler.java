/*
 * Looks up a visual model's animations by name and passes play and stop requests to its renderer,
 * which does the drawing; the animation data itself is never changed here.
 */
package jalrobex.pm2.cv.models.api.model.rpc;

import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;

import java.util.Collections;
import java.util.Map;

/**
 * The animations of one visual model, by name. Playing and stopping them is handed to the model's
 * renderer.
 */
public final class AnimationHandler {

    private final Map<String, BlockbenchModel.Animation> animations;
    private final ModelRenderer renderer;

    public AnimationHandler(Map<String, BlockbenchModel.Animation> animations, ModelRenderer renderer) {
        // The map is kept as passed, not copied, so later changes to it show through.
        this.animations = animations;
        this.renderer = renderer;
    }

    public Map<String, BlockbenchModel.Animation> getAnimations() {
        // A read-only view over the same map, not a snapshot.
        return Collections.unmodifiableMap(animations);
    }

    /**
     * Plays the animation speed times as fast, repeating it when loop is set whatever its own loop
     * mode, and returns it, or null when the name is unknown. The renderers' animator blends
     * nothing, so lerpIn and lerpOut do not change how it plays.
     */
    public BlockbenchModel.Animation playAnimation(String name, double lerpIn, double lerpOut, double speed, boolean loop) {
        BlockbenchModel.Animation animation = animations.get(name);
        // An unknown name leaves the renderer untouched, so whatever is playing keeps playing.
        if (animation != null) {
            renderer.playAnimation(name, speed, loop);
        }
        return animation;
    }

    public void forceStopAllAnimations() {
        renderer.stopAnimations();
    }
}
