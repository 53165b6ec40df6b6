/*
 * A model is created, added to a container, has its renderer initialised there or later, and is
 * finally destroyed; animations reach the renderer through its AnimationHandler.
 */
package jalrobex.pm2.cv.models.api.model.rpc;

/**
 * A blueprint drawn by a renderer on the base entity of the container it is added to.
 */
public interface IVisualModel {

    /** The blueprint's name. */
    String getName();

    /** The container the model was added to, or null before that. */
    IModelContainer getContainer();

    /** When false, adding the model to a container leaves the renderer for initializeRenderer. */
    void setAutoRendererInitialization(boolean auto);

    /** Lets the renderer spawn the model; later calls do nothing. */
    void initializeRenderer();

    /**
     * Plays and stops the blueprint's animations by name through this model's renderer.
     */
    AnimationHandler getAnimationHandler();

    /** Removes what the renderer spawned. */
    void destroy();
}
