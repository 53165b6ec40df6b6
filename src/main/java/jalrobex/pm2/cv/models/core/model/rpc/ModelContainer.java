/*
 * Keeps a base entity and its visual models by name, in insertion order. addModel attaches each
 * model it stores, which may initialise that model's renderer. destroy tears down every model,
 * then removes the base entity on a thread allowed to touch it.
 */
package jalrobex.pm2.cv.models.core.model.rpc;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.model.rpc.IVisualModel;
import jalrobex.pm2.cv.models.api.model.rpc.entity.BukkitEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Entity;

/**
 * The container made by {@link ModelAPI#create(BukkitEntity)}; it takes the models that
 * {@link ModelAPI} creates.
 */
public final class ModelContainer implements IModelContainer {

    private final BukkitEntity baseEntity;
    private final Map<String, IVisualModel> models = new LinkedHashMap<>();

    public ModelContainer(BukkitEntity baseEntity) {
        this.baseEntity = baseEntity;
    }

    @Override
    public BukkitEntity getBaseEntity() {
        return baseEntity;
    }

    @Override
    public void setBaseEntityVisible(boolean visible) {
        baseEntity.getEntity().setInvisible(!visible);
    }

    @Override
    public Optional<IVisualModel> addModel(IVisualModel model, boolean replace) {
        IVisualModel held = models.get(model.getName());
        // With replace false and the name already taken, nothing changes and the passed model
        // itself comes back.
        if (held != null && !replace) {
            return Optional.of(model);
        }
        models.put(model.getName(), model);
        ((VisualModel) model).attach(this);
        // Returns the model that was replaced, or empty when the name was new.
        return Optional.ofNullable(held);
    }

    @Override
    public void destroy() {
        // Models are destroyed before the map is cleared, and the base entity goes last.
        models.values().forEach(IVisualModel::destroy);
        models.clear();
        Entity entity = baseEntity.getEntity();
        Runnable remove = () -> {
            // Skips an entity that is no longer valid by the time this runs.
            if (entity.isValid()) entity.remove();
        };
        // On Folia the entity may only be touched from the region that owns it.
        if (ServerInfo.IS_FOLIA && !ServerInfo.isOwnedByCurrentRegion(entity)) {
            ModelAPI.getScheduler().tryExecute(ModelAPI.PLUGIN, entity, remove);
        } else {
            remove.run();
        }
    }
}
