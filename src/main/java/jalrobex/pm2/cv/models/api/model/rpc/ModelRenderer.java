package jalrobex.pm2.cv.models.api.model.rpc;

/**
 * Draws one visual model in the world and moves it when an animation plays.
 */
public interface ModelRenderer {

    /** Spawns the model on its container's base entity. */
    void initialize();

    /** Plays speed times as fast; loop repeats the animation whatever its own loop mode. */
    void playAnimation(String name, double speed, boolean loop);

    /** Stops the animation and puts the model back in its rest pose. */
    void stopAnimations();

    /** Removes everything spawned. */
    void destroy();
}
