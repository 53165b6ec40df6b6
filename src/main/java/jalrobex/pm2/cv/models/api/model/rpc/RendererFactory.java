/*
 * Lets callers choose how a visual model is drawn, one renderer per model.
 */
package jalrobex.pm2.cv.models.api.model.rpc;

/**
 * Makes the renderer for a visual model as it is being created.
 */
@FunctionalInterface
public interface RendererFactory {

    ModelRenderer create(IVisualModel model);
}
