/*
 * Runs the plug-in's start and stop. Enabling publishes the plug-in through ModelAPI, copies the
 * bundled sample into the data folder, loads the blueprints beside it, starts the snapshot tracker
 * and hands /imodel to one ModelCommand that both runs and completes it. A player's quit clears
 * that player's dev models, and disabling clears all of them.
 */
package jalrobex.pm2.cv.models;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshotTracker;
import jalrobex.pm2.cv.models.core.command.ModelCommand;
import jalrobex.pm2.cv.models.core.command.sub.DevCommand;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: loads the model blueprints, registers /imodel, and clears the dev
 * models of a player who quits and all of them on disable.
 */
public final class InfiniteModel extends JavaPlugin implements Listener {

    /**
     * A path inside the jar that saveResource reuses under the data folder, so the copy lands in
     * the models folder that is loaded next.
     */
    static final String SAMPLE_MODEL = "models/pinata.bbmodel";

    @Override
    public void onEnable() {
        ModelAPI.PLUGIN = this;
        InfiniteVehicles.init(this);
        File models = new File(getDataFolder(), "models");
        // False keeps an existing copy untouched; this must come before the load so the sample is
        // counted on the very first start.
        saveResource(SAMPLE_MODEL, false);
        int loaded = ModelAPI.loadBlueprints(models);
        getLogger().info("Loaded " + loaded + " model blueprint(s) from " + models.getPath());
        PlayerSnapshotTracker.start(this);

        ModelCommand root = new ModelCommand();
        PluginCommand command = getCommand("imodel");
        command.setExecutor(root);
        command.setTabCompleter(root);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        DevCommand.cleanupAll();
        PlayerSnapshotTracker.stop();
    }

    /** A leaving player's dev models go with them. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        DevCommand.cleanupPlayer(event.getPlayer().getUniqueId());
    }
}
