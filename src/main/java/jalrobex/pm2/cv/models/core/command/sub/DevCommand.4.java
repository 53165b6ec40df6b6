package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.model.rpc.IVisualModel;
import jalrobex.pm2.cv.models.api.model.rpc.entity.BukkitEntity;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.utils.logger.LogUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODManager;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODModelInstance;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MapFaceRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MultiCharRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MultiLineRenderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.RenderStrategy;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.TextDisplayRendererImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;

/**
 * {@code /imodel dev <name> <mode> [options]}: developer command that spawns a
 * model through one of several experimental rendering paths.
 */
public class DevCommand extends AbstractCommand {

    /**
     * Active NRPC {@link Model} instances per player.
     */
    private static final Map<UUID, List<Model>> ACTIVE_NRPC_MODELS =
            new ConcurrentHashMap<>();

    /**
     * Active TextDisplay pipeline containers per player.
     */
    private static final Map<UUID, List<IModelContainer>> ACTIVE_TD_PIPELINE =
            new ConcurrentHashMap<>();

    /**
     * Active MAPFACE2 dev models per player, holding the spawned item displays.
     */
    private static final Map<UUID, List<MapFaceModel>> ACTIVE_MAPFACE_MODELS =
            new ConcurrentHashMap<>();

    /**
     * Pairs the blueprint name with the item displays the map-face renderer spawned, so that one
     * invocation's displays can be found again as a group.
     */
    private record MapFaceModel(String modelId, List<ItemDisplay> displays) {}

    /**
     * Dev {@code mapface2}: renders the model's faces as map canvases on item
     * displays using persistent Bukkit map IDs.
     */
    private boolean handleMapface2(CommandSender sender, UUID player, Location anchor,
                                    String modelName, String[] strings) {
        int step = 1;
        float mapScale = 1.0f;
        boolean cull = true;
        int mapRot = 0;
        String mapFlip = "off";
        boolean faceStats = false;

        // Options start at index 2, after the model name and mode. An option that is repeated
        // takes its last value, and unrecognised tokens are ignored.
        for (int i = 2; i < strings.length; i++) {
            // Lower-casing makes both keys and values case-insensitive, so mapflip=XY matches "xy"
            // below.
            String arg = strings[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("step=")) {
                // A number that fails to parse keeps the default or the earlier value instead of
                // aborting the command.
                try { step = Integer.parseInt(arg.substring("step=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mapscale=")) {
                try { mapScale = Float.parseFloat(arg.substring("mapscale=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("maprot=")) {
                try { mapRot = Integer.parseInt(arg.substring("maprot=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mapflip=")) {
                mapFlip = arg.substring("mapflip=".length());
            } else if ("cull=off".equals(arg)) {
                cull = false;
            } else if ("cull=on".equals(arg)) {
                cull = true;
            } else if ("facestats".equals(arg)) {
                faceStats = true;
            }
        }

        // Step is clamped to 1..8, so step=0 becomes 1 and step=20 becomes 8.
        if (step < 1) step = 1;
        if (step > 8) step = 8;
        // Map scale is clamped to 0.1..8.0.
        if (mapScale < 0.1f) mapScale = 0.1f;
        if (mapScale > 8.0f) mapScale = 8.0f;
        // Only quarter turns are accepted; anything else falls back to no rotation.
        int rotDeg = ((mapRot % 360) + 360) % 360;
        // Worked examples: -90 normalises to 270, 450 to 90, and 45 is not a quarter turn, so it
        // becomes 0.
        if (rotDeg % 90 != 0) rotDeg = 0;
        // Any flip value other than off, x, y or xy is treated as off rather than rejected.
        if (!"off".equals(mapFlip) && !"x".equals(mapFlip) && !"y".equals(mapFlip)
                && !"xy".equals(mapFlip)) {
            mapFlip = "off";
        }

        ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
        if (blueprint == null) {
            sender.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        // The model is only given a location here, not spawned. The map-face renderer spawns the
        // item displays itself.
        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(anchor);

        MapFaceRenderer.MapFaceResult result = new MapFaceRenderer().renderModel(model,
                new MapFaceRenderer.MapFaceConfig(step, mapScale, cull, rotDeg, mapFlip, faceStats));

        // When nothing spawned, the result is not recorded, so there is nothing to remove later.
        if (result.spawned() == 0) {
            sender.sendMessage(ChatColor.RED + "MAPFACE2: nothing spawned (see console).");
            return true;
        }

        // Each invocation appends another entry, so one player can hold several map-face models at
        // once.
        ACTIVE_MAPFACE_MODELS
                .computeIfAbsent(player, k -> new ArrayList<>())
                .add(new MapFaceModel(blueprint.getName(), result.displays()));

        // maprot, mapflip and cull only appear in the summary when they differ from their
        // defaults.
        String msg = "MAPFACE2: spawned " + result.spawned() + " item displays for "
                + result.faces() + " faces (" + result.uniqueMaps() + " unique maps, step="
                + step + ", mapscale=" + mapScale + (rotDeg != 0 ? ", maprot=" + rotDeg : "")
                + (!"off".equals(mapFlip) ? ", mapflip=" + mapFlip : "")
                + (cull ? "" : ", cull=off") + ")";
        sender.sendMessage(ChatColor.GRAY + msg);
        Bukkit.getLogger().info(msg);
        sender.sendMessage(ChatColor.GRAY
                + "MAPFACE2: static experiment (no animation). Wrong orientation? Try maprot=90/180/270 or mapflip=x|y|xy. Wrong size? mapscale=.");
        sender.sendMessage(ChatColor.GRAY
                + "MAPFACE2: if faces show the flat map ITEM sprite instead of the image, vanilla clients can't paint map canvases on item displays — experiment falsified.");
        sender.sendMessage(ChatColor.GRAY + "Note: uses persistent Bukkit map IDs (dev only). "
                + "Use '/imodel dev destroy " + modelName + "' or 'destroy all' to remove.");
        return true;
    }

    /**
     * Dev {@code nrpc}: spawns the model through the fake display entity manager,
     * optionally playing {@code anim <name>}.
     */
    private boolean handleNrpc(Player player, String modelName, String[] strings) {
        // Without a handler or a fake display entity manager, control falls through to the "not
        // available" message at the end.
        if (ModelAPI.getNMSHandler() != null && ModelAPI.getNMSHandler().getFakeDisplayEntityManager() != null) {
            ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
            if (blueprint == null) {
                player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
                return true;
            }
            Location anchor = anchorLocation(player);
            Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
            model.setLocation(anchor);
            // A spawn failure is reported and the model is not recorded.
            try {
                model.spawn();
            } catch (Exception e) {
                player.sendMessage(ChatColor.RED + "NRPC spawn failed: " + e.getMessage());
                Bukkit.getLogger().warning("NRPC spawn failed for " + modelName + ": " + e.getMessage());
                return true;
            }
            // The model is recorded only after spawn() succeeded.
            ACTIVE_NRPC_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(model);
            int partCount = model.getParts().size();
            int animationCount = model.getAnimations().size();
            player.sendMessage(ChatColor.GRAY + "NRPC: spawned " + partCount + " block displays, "
                    + animationCount + " animations available");
            String animName = null;
            // Stopping one short of the end guarantees strings[i + 1] exists. A trailing "anim"
            // with no name is ignored, and the first "anim" wins.
            for (int i = 2; i < strings.length - 1; i++) {
                if ("anim".equalsIgnoreCase(strings[i])) {
                    animName = strings[i + 1];
                    break;
                }
            }
            if (animName != null) {
                // A false return means no animation with that name exists, so the available names
                // are listed.
                if (model.playAnimation(animName)) {
                    player.sendMessage(ChatColor.GRAY + "NRPC: playing animation '" + animName + "'");
                } else {
                    player.sendMessage(ChatColor.RED + "NRPC: animation '" + animName + "' not found");
                    player.sendMessage(ChatColor.GRAY + "Available: "
                            + model.getAnimations().stream()
                            .map(animation -> animation.getAnimationName()).toList());
                }
            }
            player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelName + "' to remove.");
            return true;
        }
        player.sendMessage(ChatColor.RED
                + "NRPC is not available on this server version (no FakeDisplayEntityManager).");
        player.sendMessage(ChatColor.GRAY + "Try 'exp' mode instead: /imodel dev " + modelName + " exp");
        return true;
    }

    /**
     * Dev {@code multichar}: renders the model with {@link MultiCharRenderer}.
     */
    private boolean handleMultichar(Player player, String modelName, String[] strings) {
        // Defaults are used when an option is absent or cannot be parsed.
        int step = 1;
        float charScale = 0.55f;
        int bits = 5;
        boolean geomDebug = false;

        for (int i = 2; i < strings.length; i++) {
            String arg = strings[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("step=")) {
                try { step = Integer.parseInt(arg.substring("step=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("charscale=")) {
                try { charScale = Float.parseFloat(arg.substring("charscale=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("bits=")) {
                try { bits = Integer.parseInt(arg.substring("bits=".length())); }
                catch (NumberFormatException ignored) {}
            } else if ("geomdebug=on".equals(arg)) {
                geomDebug = true;
            }
        }

        // step is clamped to 1..8, charscale to 0.1..4.0 and bits to 0..8.
        if (step < 1) step = 1;
        if (step > 8) step = 8;
        if (charScale < 0.1f) charScale = 0.1f;
        if (charScale > 4.0f) charScale = 4.0f;
        if (bits < 0) bits = 0;
        if (bits > 8) bits = 8;

        ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
        if (blueprint == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        Location anchor = anchorLocation(player);
        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(anchor);
        MultiCharRenderer renderer = new MultiCharRenderer();
        // The start time is taken just before rendering and handed to trackExpModel.
        long startNanos = System.nanoTime();
        ExpModel expModel = renderer.renderModel(model, step, charScale, bits, geomDebug);
        trackExpModel(player, expModel, "MULTICHAR", startNanos);

        String msg = "MULTICHAR: spawned " + expModel.getCounts().displays() + " displays (step=" + step
                + ", charscale=" + charScale + ", bits=" + bits + ", " + expModel.boneCount() + " bones)";
        player.sendMessage(ChatColor.GRAY + msg);
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelName
                + "' or '/imodel dev destroy all' to remove.");
        Bukkit.getLogger().info(msg);
        tryPlayAnimation(player, expModel, parseAnimName(strings), "MULTICHAR");
        return true;
    }

    /**
     * Dev {@code multiline}: renders the model with {@link MultiLineRenderer}.
     */
    private boolean handleMultiline(Player player, String modelName, String[] strings) {
        int step = 1;
        float charScale = 0.55f;
        float lineScale = 1.0f;
        int bits = 5;
        boolean faceStats = false;

        for (int i = 2; i < strings.length; i++) {
            String arg = strings[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("step=")) {
                try { step = Integer.parseInt(arg.substring("step=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("charscale=")) {
                try { charScale = Float.parseFloat(arg.substring("charscale=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("linescale=")) {
                try { lineScale = Float.parseFloat(arg.substring("linescale=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("bits=")) {
                try { bits = Integer.parseInt(arg.substring("bits=".length())); }
                catch (NumberFormatException ignored) {}
            } else if ("facestats".equals(arg)) {
                faceStats = true;
            }
        }

        // step is clamped to 1..8, charscale and linescale to 0.1..4.0, and bits to 0..8.
        if (step < 1) step = 1;
        if (step > 8) step = 8;
        if (charScale < 0.1f) charScale = 0.1f;
        if (charScale > 4.0f) charScale = 4.0f;
        if (lineScale < 0.1f) lineScale = 0.1f;
        if (lineScale > 4.0f) lineScale = 4.0f;
        if (bits < 0) bits = 0;
        if (bits > 8) bits = 8;

        ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
        if (blueprint == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        Location anchor = anchorLocation(player);
        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(anchor);
        // setFaceStats returns the renderer, so configuration and construction happen in one
        // expression.
        MultiLineRenderer renderer = new MultiLineRenderer(bits, charScale, lineScale).setFaceStats(faceStats);
        long startNanos = System.nanoTime();
        ExpModel expModel = renderer.renderModel(model, step);
        trackExpModel(player, expModel, "MULTILINE", startNanos);

        String msg = "MULTILINE: spawned " + expModel.getCounts().displays() + " displays (step=" + step
                + ", charscale=" + charScale + ", linescale=" + lineScale + ", bits=" + bits + ", "
                + expModel.boneCount() + " bones)";
        player.sendMessage(ChatColor.GRAY + msg);
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelName
                + "' or '/imodel dev destroy all' to remove.");
        Bukkit.getLogger().info(msg);
        tryPlayAnimation(player, expModel, parseAnimName(strings), "MULTILINE");
        return true;
    }

    /**
     * Dev {@code lod}: registers a {@link LODModelInstance} with the
     * {@link LODManager}, starting the manager if needed.
     */
    private boolean handleLod(Player player, String modelName, String[] strings) {
        int threshold = 31;
        int bits = 5;
        float charScale = 0.55f;
        int step = 1;

        // Unlike the other modes, these values are not clamped here and reach LODModelInstance
        // exactly as parsed.
        for (int i = 2; i < strings.length; i++) {
            String arg = strings[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("threshold=")) {
                try { threshold = Integer.parseInt(arg.substring("threshold=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("bits=")) {
                try { bits = Integer.parseInt(arg.substring("bits=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("charscale=")) {
                try { charScale = Float.parseFloat(arg.substring("charscale=".length())); }
                catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("step=")) {
                try { step = Integer.parseInt(arg.substring("step=".length())); }
                catch (NumberFormatException ignored) {}
            }
        }

        // This only checks that the blueprint exists. LODModelInstance receives the model name,
        // not the blueprint.
        if (ModelAPI.getBlueprint(modelName) == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        Location anchor = anchorLocation(player);
        LODModelInstance lodModel = new LODModelInstance(modelName, anchor, threshold, bits, charScale, step);
        LODManager lodManager = LODManager.getInstance();
        // The shared LOD manager is started on first use, with the plugin looked up by the name
        // "InfiniteModel".
        if (!lodManager.isRunning()) {
            lodManager.start(Bukkit.getPluginManager().getPlugin("InfiniteModel"));
        }
        // The instance is moved to FULL before it is registered, so it starts at the most detailed
        // tier.
        lodModel.transitionTo(LODModelInstance.Tier.FULL);
        lodManager.addModel(lodModel);

        int entityCount = 0;
        ExpModel currentExpModel = lodModel.getCurrentExpModel();
        // With no current ExpModel, the reported entity count stays 0.
        if (currentExpModel != null) {
            entityCount = currentExpModel.size();
        }
        player.sendMessage(ChatColor.GREEN + "[LOD] Registered " + modelName + " at FULL tier (" + entityCount
                + " entities).");
        player.sendMessage(ChatColor.GRAY
                + "  LOD transitions active. FULL<20b, REDUCED<40b, NONE beyond.");
        player.sendMessage(ChatColor.GRAY + "  Use '/imodel dev removelod' to remove all LOD models.");
        return true;
    }

    /**
     * Dev {@code pipeline_td}: parses options and dispatches to the raw or full
     * TextDisplay pipeline.
     */
    private boolean handlePipelineTd(Player player, String modelName, String[] strings) {
        boolean raw = false;
        boolean loop = false;
        int step = 5;
        double speed = 1.0;
        String animName = null;
        RenderStrategy strategy = RenderStrategy.HYBRID;

        // These are independent ifs rather than else-ifs, so several flags can be combined. The
        // token after "anim" is checked as an option too, so an animation named raw or loop also
        // sets that flag.
        for (int i = 2; i < strings.length; i++) {
            String arg = strings[i].toLowerCase(Locale.ROOT);
            if ("raw".equals(arg)) {
                raw = true;
            }
            if ("loop".equals(arg)) {
                loop = true;
            }
            if (arg.startsWith("step=")) {
                try { step = Integer.parseInt(arg.substring("step=".length())); }
                catch (NumberFormatException ignored) {}
            }
            if (arg.startsWith("speed=")) {
                try { speed = Double.parseDouble(arg.substring("speed=".length())); }
                catch (NumberFormatException ignored) {}
            }
            // An unknown mode is reported to the player but does not stop the command. The
            // previous strategy, HYBRID by default, stays in effect.
            if (arg.startsWith("mode=")) {
                try {
                    strategy = RenderStrategy.valueOf(arg.substring("mode=".length()).toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Unknown mode: " + arg.substring("mode=".length())
                            + " (valid: hybrid, greedy, multichar, multiline)");
                }
            }
            // The animation name is taken from the original token, keeping its case. Unlike nrpc,
            // the last "anim" wins.
            if ("anim".equalsIgnoreCase(strings[i]) && i + 1 < strings.length) {
                animName = strings[i + 1];
            }
        }

        // step defaults to 5 here and is clamped to 1..8. speed is not clamped.
        if (step < 1) step = 1;
        if (step > 8) step = 8;

        if (raw) {
            // The raw path receives only the step. anim, speed, loop and mode are ignored.
            return handlePipelineTdRaw(player, modelName, step);
        }
        return handlePipelineTdFull(player, modelName, step, animName, speed, loop, strategy);
    }

    /**
     * Builds a full model container on a hidden pig using
     * {@link TextDisplayRendererImpl} with the given strategy.
     */
    private boolean handlePipelineTdFull(Player player, String modelName, int step, String animName,
                                         double speed, boolean loop, RenderStrategy strategy) {
        try {
            ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
            if (blueprint == null) {
                player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
                return true;
            }

            // The Model sits at the world origin. The container's world position comes from the
            // pig spawned at the anchor.
            Location origin = new Location(player.getWorld(), 0.0, 0.0, 0.0);
            Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
            model.setLocation(origin);
            player.sendMessage(ChatColor.GRAY + "[PIPELINE-TD] Computing LOD tile sets...");

            Location anchor = anchorLocation(player);
            // Under Folia, the pig may only be spawned by the region that owns the anchor.
            // Otherwise the exception is caught below and reported.
            if (!FoliaTextDisplayAccess.canTouch(anchor, "PIPELINE-TD pig spawn")) {
                throw new IllegalStateException("Pipeline TextDisplay spawn must run on the owning Folia region");
            }
            Pig pig = player.getWorld().spawn(anchor, Pig.class);
            BukkitEntity entity = new BukkitEntity(pig);
            // The body yaw is matched to the anchor, so the model faces the same way as the anchor
            // location.
            entity.getBodyRotationController().setYBodyRot(anchor.getYaw());
            IModelContainer container = ModelAPI.create(entity);
            // Hiding the pig leaves only the rendered model visible.
            container.setBaseEntityVisible(false);

            IVisualModel visualModel = ModelAPI.create(blueprint,
                    created -> new TextDisplayRendererImpl(created, model, strategy, step), null);
            // Automatic initialisation is turned off so the renderer is only initialised after the
            // model has been added to the container.
            visualModel.setAutoRendererInitialization(false);
            // Any model that addModel hands back is destroyed, so it does not stay in the world.
            container.addModel(visualModel, true).ifPresent(IVisualModel::destroy);
            visualModel.initializeRenderer();
            // The container is recorded only once its renderer has been initialised.
            ACTIVE_TD_PIPELINE.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(container);

            if (animName != null) {
                // All running animations are stopped first, so only the requested one plays.
                visualModel.getAnimationHandler().forceStopAllAnimations();
                // A null return means the name is unknown, and the available animation names are
                // listed.
                if (visualModel.getAnimationHandler().playAnimation(animName, 0.0, 0.0, speed, loop) != null) {
                    player.sendMessage(ChatColor.GREEN + "[PIPELINE-TD] Playing animation: " + animName
                            + " (speed=" + speed + ")");
                } else {
                    player.sendMessage(ChatColor.RED + "[PIPELINE-TD] Animation '" + animName + "' not found");
                    player.sendMessage(ChatColor.GRAY + "Available: "
                            + visualModel.getAnimationHandler().getAnimations().keySet());
                }
            }

            player.sendMessage(ChatColor.GREEN
                    + "[PIPELINE-TD] Full pipeline created with LOD (strategy=" + strategy.name()
                    + ", see console for per-tier tile counts)");
            player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy all' to remove.");
        } catch (Throwable t) {
            player.sendMessage(ChatColor.RED + "[PIPELINE-TD] Error: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
            LogUtil.errorAlways("Dev pipeline TextDisplay test failed.", t);
        }
        return true;
    }
}
