package jalrobex.pm2.cv.models;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshotTracker;
import jalrobex.pm2.cv.models.core.command.ModelCommand;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: loads the model blueprints and registers /imodel.
 */
public final class InfiniteModel extends JavaPlugin {

    static final String SAMPLE_MODEL = "models/pinata.bbmodel";

    @Override
    public void onEnable() {
        ModelAPI.PLUGIN = this;
        InfiniteVehicles.init(this);
        File models = new File(getDataFolder(), "models");
        saveResource(SAMPLE_MODEL, false);
        int loaded = ModelAPI.loadBlueprints(models);
        getLogger().info("Loaded " + loaded + " model blueprint(s) from " + models.getPath());
        PlayerSnapshotTracker.start(this);

        ModelCommand root = new ModelCommand();
        PluginCommand command = getCommand("imodel");
        command.setExecutor(root);
        command.setTabCompleter(root);
    }

    @Override
    public void onDisable() {
        PlayerSnapshotTracker.stop();
    }
}
