/*
 * Groups visual models on one base entity. addModel ties each model to the container and settles a
 * clash of names, and destroy tears down the models and the entity together, so the container owns
 * the entity's lifetime.
 */
package jalrobex.pm2.cv.models.api.model.rpc;

import jalrobex.pm2.cv.models.api.model.rpc.entity.BukkitEntity;

import java.util.Optional;

/**
 * Visual models standing on one base entity, at most one per blueprint name.
 */
public interface IModelContainer {

    BukkitEntity getBaseEntity();

    /** Shows or hides the base entity itself; the models stay visible. */
    void setBaseEntityVisible(boolean visible);

    /**
     * Adds the model, which initialises its renderer unless that was turned off. When a model of
     * the same name is held already, replace swaps the new one in and hands back the old one;
     * without replace the new one is left out and handed back. The caller destroys what comes back.
     */
    Optional<IVisualModel> addModel(IVisualModel model, boolean replace);

    /** Destroys every model and removes the base entity. */
    void destroy();
}
