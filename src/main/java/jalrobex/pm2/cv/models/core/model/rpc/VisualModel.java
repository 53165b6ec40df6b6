/*
 * Ties a blueprint to a renderer made by the given factory, and to an animation handler over the
 * blueprint's animations and that renderer. The renderer is initialised at most once. That happens
 * when a container attaches the model, if auto initialisation is on, or on an explicit
 * initializeRenderer call. destroy only destroys the renderer.
 */
package jalrobex.pm2.cv.models.core.model.rpc;

import jalrobex.pm2.cv.models.api.model.rpc.AnimationHandler;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.model.rpc.IVisualModel;
import jalrobex.pm2.cv.models.api.model.rpc.ModelRenderer;
import jalrobex.pm2.cv.models.api.model.rpc.RendererFactory;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;

/**
 * The visual model made by {@code ModelAPI.create(blueprint, rendererFactory, setup)}.
 */
public final class VisualModel implements IVisualModel {

    private final ModelBlueprint blueprint;
    private final ModelRenderer renderer;
    private final AnimationHandler animationHandler;
    private IModelContainer container;
    private boolean autoRendererInitialization = true;
    private boolean rendererInitialized;

    public VisualModel(ModelBlueprint blueprint, RendererFactory rendererFactory) {
        this.blueprint = blueprint;
        // The factory receives this model before the animation handler is assigned, so it must not
        // use getAnimationHandler yet.
        this.renderer = rendererFactory.create(this);
        this.animationHandler = new AnimationHandler(blueprint.getBlockbenchModel().getAnimations(), renderer);
    }

    @Override
    public String getName() {
        return blueprint.getName();
    }

    @Override
    public IModelContainer getContainer() {
        return container;
    }

    /** Called by the container that takes the model. */
    void attach(IModelContainer container) {
        this.container = container;
        // Turn auto initialisation off before adding the model to a container to delay rendering
        // until initializeRenderer is called.
        if (autoRendererInitialization) {
            initializeRenderer();
        }
    }

    @Override
    public void setAutoRendererInitialization(boolean auto) {
        this.autoRendererInitialization = auto;
    }

    @Override
    public void initializeRenderer() {
        if (rendererInitialized) return;
        // The flag is set before initialize runs, so a re-entrant call returns early.
        rendererInitialized = true;
        renderer.initialize();
    }

    @Override
    public AnimationHandler getAnimationHandler() {
        return animationHandler;
    }

    @Override
    public void destroy() {
        renderer.destroy();
    }
}
