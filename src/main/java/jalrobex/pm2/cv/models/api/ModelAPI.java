/*
 * Holds the plug-in's shared state in static fields: the owning plug-in, one scheduler and the
 * loaded blueprints by name. loadBlueprints fills the blueprint map from a folder, replacing what
 * was there, and getBlueprint reads it. The create methods build containers and visual models, and
 * getNMSHandler picks the handler for the running server version.
 */
package jalrobex.pm2.cv.models.api;

import implementation.v26_1.nms.NMSHandlerImpl;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.model.rpc.IVisualModel;
import jalrobex.pm2.cv.models.api.model.rpc.RendererFactory;
import jalrobex.pm2.cv.models.api.model.rpc.entity.BukkitEntity;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.nms.NMSHandler;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformScheduler;
import jalrobex.pm2.cv.models.core.model.rpc.ModelContainer;
import jalrobex.pm2.cv.models.core.model.rpc.VisualModel;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The plug-in's entry points for its own code: the owning plug-in, the scheduler, the loaded
 * model blueprints and the server version's handler.
 */
public final class ModelAPI {

    /** The owning plug-in, set when it is enabled. */
    public static Plugin PLUGIN;

    private static final PlatformScheduler SCHEDULER = new PlatformScheduler();
    /**
     * Keyed by blueprint name, which is the file name without .bbmodel, so models/pinata.bbmodel
     * is found as pinata.
     */
    private static final Map<String, ModelBlueprint> BLUEPRINTS = new ConcurrentHashMap<>();

    private ModelAPI() {}

    public static PlatformScheduler getScheduler() {
        return SCHEDULER;
    }

    /** The loaded blueprint with this name, or null. */
    public static ModelBlueprint getBlueprint(String id) {
        // ConcurrentHashMap throws on a null key, so a null id is answered with null here instead.
        return id == null ? null : BLUEPRINTS.get(id);
    }

    /** The handler for the running server version, or null when there is none. */
    public static NMSHandler getNMSHandler() {
        // V26_1 is only initialised when its field is first read, which happens only on the
        // matching version, so NMSHandlerImpl is not loaded elsewhere; every call shares the one
        // handler.
        return "26.1".equals(Bukkit.getMinecraftVersion()) ? V26_1.HANDLER : null;
    }

    /** Loaded only on 26.1, as its classes name that version's internals. */
    private static final class V26_1 {
        static final NMSHandler HANDLER = new NMSHandlerImpl();
    }

    /** A container for models standing on the base entity. */
    public static IModelContainer create(BukkitEntity baseEntity) {
        return new ModelContainer(baseEntity);
    }

    /**
     * A visual model of the blueprint, drawn by the renderer the factory makes for it. The setup,
     * when not null, runs on the new model before it is returned.
     */
    public static IVisualModel create(ModelBlueprint blueprint, RendererFactory rendererFactory, Consumer<IVisualModel> setup) {
        IVisualModel model = new VisualModel(blueprint, rendererFactory);
        if (setup != null) {
            // The setup runs before the model is returned, so it can, for example, turn off
            // automatic renderer initialisation before the model is added to a container.
            setup.accept(model);
        }
        return model;
    }

    /**
     * Replaces the loaded blueprints with every *.bbmodel in the folder. A file that cannot be
     * read is logged and skipped. Returns the number loaded.
     */
    public static int loadBlueprints(File folder) {
        // Cleared first, so a blueprint whose file is gone no longer resolves after a reload.
        BLUEPRINTS.clear();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".bbmodel"));
        // listFiles gives null when the folder is missing or unreadable, leaving the map empty.
        if (files == null) return 0;
        for (File file : files) {
            try {
                ModelBlueprint blueprint = ModelBlueprint.load(file);
                BLUEPRINTS.put(blueprint.getName(), blueprint);
            } catch (Exception e) {
                Bukkit.getLogger().log(Level.WARNING, "Could not load model " + file.getName(), e);
            }
        }
        return BLUEPRINTS.size();
    }
}
