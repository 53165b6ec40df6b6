package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Implementation of the /imodel dev command.
 * Experimental commands for testing features before they become fully supported.
 */
public class DevCommand extends AbstractCommand {

    /**
     * Spawns a model through OptimizedGreedyRenderer, using mode as the base config and the
     * key=value arguments as overrides. Unknown or malformed arguments are ignored, and when a key
     * repeats, the last occurrence wins.
     */
    private boolean handleOptimized(Player player, String modelName, String[] args, String mode) {
        int lod = 5;
        int step = 1;
        int mergeThreshold = 31;
        int quantizeBits = 5;
        // -1 means no smallface override was given, and any non-negative value replaces the
        // config's own.
        int smallFacePixels = -1;
        // -1 means autostep was not given, while 0 and 1 record off and on.
        int autoStep = -1;
        float cellScale = -1.0f; // -1 = keep config default
        int foreground = -1; // -1 = keep config default
        boolean hybrid = false;
        boolean geomDebug = false;
        boolean faceStats = false;

        // Parse arguments
        for (int i = 2; i < args.length; i++) {
            // Locale.ROOT keeps key matching independent of the server's default locale.
            String arg = args[i].toLowerCase(Locale.ROOT);

            if (arg.startsWith("lod=")) {
                try {
                    // An unparsable number leaves the previous value unchanged.
                    lod = Integer.parseInt(arg.substring("lod=".length()));
                } catch (NumberFormatException e) {
                    // Ignore invalid LOD
                }
            }

            else if (arg.startsWith("step=")) {
                try {
                    step = Integer.parseInt(arg.substring("step=".length()));
                } catch (NumberFormatException e) {
                    // Ignore invalid step
                }
            }

            else if (arg.startsWith("threshold=")) {
                try {
                    mergeThreshold = Integer.parseInt(arg.substring("threshold=".length()));
                } catch (NumberFormatException e) {
                    // Ignore invalid threshold
                }
            }

            else if (arg.startsWith("bits=")) {
                try {
                    quantizeBits = Integer.parseInt(arg.substring("bits=".length()));
                } catch (NumberFormatException e) {
                    // Ignore invalid bits
                }
            }

            else if (arg.startsWith("smallface=")) {
                try {
                    smallFacePixels = Integer.parseInt(arg.substring("smallface=".length()));
                } catch (NumberFormatException e) {
                    // Ignore invalid
                }
            }

            else if ("autostep=on".equals(arg)) {
                autoStep = 1;
            }

            else if ("autostep=off".equals(arg)) {
                autoStep = 0;
            }

            else if (arg.startsWith("cellscale=")) {
                try {
                    cellScale = Float.parseFloat(arg.substring("cellscale=".length()));
                } catch (NumberFormatException e) {
                    // Ignore invalid
                }
            }

            else if ("fg=on".equals(arg)) {
                foreground = 1;
            }

            else if ("fg=off".equals(arg)) {
                foreground = 0;
            }

            else if ("hybrid=on".equals(arg)) {
                hybrid = true;
            }

            else if ("geomdebug=on".equals(arg)) {
                geomDebug = true;
            }

            else if ("facestats".equals(arg)) {
                faceStats = true;
            }
        }

        // Clamp values
        if (lod < 4) lod = 4;

        // Together with the line above, this leaves LOD at either 4 or 5.
        if (lod > 5) lod = 5;

        // Step is kept within 1..8.
        if (step < 1) step = 1;

        if (step > 8) step = 8;

        // The merge threshold is kept within 0..128.
        if (mergeThreshold < 0) mergeThreshold = 0;

        if (mergeThreshold > 128) mergeThreshold = 128;

        // Quantize bits are kept within 1..8.
        if (quantizeBits < 1) quantizeBits = 1;

        if (quantizeBits > 8) quantizeBits = 8;

        // Only an upper bound is applied, so a negative smallface value stays below zero and no
        // override is made.
        if (smallFacePixels > 256) smallFacePixels = 256;

        // A negative cellscale, e.g. cellscale=-2, is treated like the -1 default and changes
        // nothing, while 0 up to 2.0 is applied.
        if (cellScale > 2.0f) cellScale = 2.0f;

        // Build config based on mode
        var config = switch (mode) {
            case "threshold" -> OptimizedGreedyRenderer.RenderConfig.threshold(mergeThreshold);
            case "quantize" -> OptimizedGreedyRenderer.RenderConfig.quantize(quantizeBits);
            case "cull" -> OptimizedGreedyRenderer.RenderConfig.cull();
            case "combined" -> OptimizedGreedyRenderer.RenderConfig.combined(mergeThreshold, quantizeBits);
            // Unrecognised modes fall back to a threshold config, but the description below shows
            // the raw mode name instead of "threshold=".
            default -> OptimizedGreedyRenderer.RenderConfig.threshold(mergeThreshold);
        };

        // Apply overrides if specified
        if (smallFacePixels >= 0) {
            // RenderConfig is rebuilt with one field replaced and every other field copied, label
            // included, so the overrides below stack in any combination.
            config = new OptimizedGreedyRenderer.RenderConfig(config.mergeThreshold(),
                    config.quantizeBits(), config.occlusionCull(), smallFacePixels, config.autoStep(),
                    config.cellScale(), config.foreground(), config.label());
        }
        if (autoStep >= 0) {
            config = new OptimizedGreedyRenderer.RenderConfig(config.mergeThreshold(),
                    config.quantizeBits(), config.occlusionCull(), config.smallFacePixels(), autoStep == 1,
                    config.cellScale(), config.foreground(), config.label());
        }
        if (cellScale >= 0) {
            config = new OptimizedGreedyRenderer.RenderConfig(config.mergeThreshold(),
                    config.quantizeBits(), config.occlusionCull(), config.smallFacePixels(), config.autoStep(),
                    cellScale, config.foreground(), config.label());
        }
        if (foreground >= 0) {
            config = new OptimizedGreedyRenderer.RenderConfig(config.mergeThreshold(),
                    config.quantizeBits(), config.occlusionCull(), config.smallFacePixels(), config.autoStep(),
                    config.cellScale(), foreground == 1, config.label());
        }

        // Find model blueprint
        var blueprint = ModelAPI.getBlueprint(modelName);

        // An unknown model is reported to the player, and the method still returns true.
        if (blueprint == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        // Get position
        Location loc = anchorLocation(player);

        // Spawn using OptimizedGreedyRenderer
        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(loc);

        // 0.55f is the same character scale that the hybrid command uses by default.
        var renderer = new OptimizedGreedyRenderer(config, hybrid, 0.55f, geomDebug).setFaceStats(faceStats);
        // The start time is taken just before rendering and passed to trackExpModel along with the
        // result.
        long spawnStartNs = System.nanoTime();
        var expModel = renderer.renderModel(model, lod, step);
        trackExpModel(player, expModel, mode.toUpperCase(), spawnStartNs);

        var counts = expModel.getCounts();
        int modelSize = expModel.boneCount();

        // Build config description
        String configDesc = switch (mode) {
            case "threshold" -> "threshold=" + mergeThreshold;
            case "quantize" -> "bits=" + quantizeBits;
            case "cull" -> "cull=on";
            case "combined" -> "threshold=" + mergeThreshold + ", bits=" + quantizeBits + ", cull=on";
            default -> mode;
        };

        // Append extra config if set
        if (smallFacePixels > 0) {
            configDesc += ", smallface=" + smallFacePixels;
        }

        if (config.autoStep()) {
            configDesc += ", autostep=on";
        }

        // This is an exact float comparison, so any cell scale other than 1.06f is listed,
        // including one that came from the base config.
        if (config.cellScale() != 1.06f) {
            configDesc += ", cellscale=" + config.cellScale();
        }

        if (config.foreground()) {
            configDesc += ", fg=on";
        }

        if (hybrid) {
            configDesc += ", hybrid=on";
        }

        if (geomDebug) {
            configDesc += ", geomdebug=on";
        }

        if (faceStats) {
            configDesc += ", facestats=on";
        }

        // Step appears only at LOD 5, e.g. "LOD 4, threshold=31" versus "LOD 5, step=1,
        // threshold=31".
        String msg = mode.toUpperCase() + ": spawned " + counts.displays() + " displays"
                + " (LOD " + lod + (lod >= 5 ? ", step=" + step : "") + ", " + configDesc + ", "
                + counts.rectangles() + " rects, " + modelSize + " bones)";

        player.sendMessage(ChatColor.GRAY + msg);
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelName + "' or '/imodel dev destroy all' to remove.");
        Bukkit.getLogger().info(msg);
        String animName = parseAnimName(args);
        tryPlayAnimation(player, expModel, animName, mode.toUpperCase());
        return true;
    }

    /**
     * Hybrid variant that always uses the combined threshold and quantize config with hybrid
     * rendering on. Its options mirror handleOptimized but are fewer.
     */
    private boolean handleHybrid(Player player, String modelName, String[] args) {
        // Parse options
        int lod = 5;
        int step = 1;
        int mergeThreshold = 31;
        int quantizeBits = 5;
        float charScale = 0.55f;
        boolean geomDebug = false;
        boolean faceStats = false;

        for (int i = 2; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ROOT);

            if (arg.startsWith("lod=")) {
                try {
                    lod = Integer.parseInt(arg.substring("lod=".length()));
                } catch (NumberFormatException ignored) {}
            }

            else if (arg.startsWith("step=")) {
                try {
                    step = Integer.parseInt(arg.substring("step=".length()));
                } catch (NumberFormatException ignored) {}
            }

            else if (arg.startsWith("threshold=")) {
                try {
                    mergeThreshold = Integer.parseInt(arg.substring("threshold=".length()));
                } catch (NumberFormatException ignored) {}
            }

            else if (arg.startsWith("bits=")) {
                try {
                    quantizeBits = Integer.parseInt(arg.substring("bits=".length()));
                } catch (NumberFormatException ignored) {}
            }

            else if (arg.startsWith("charscale=")) {
                // charscale is passed to the renderer without clamping.
                try {
                    charScale = Float.parseFloat(arg.substring("charscale=".length()));
                } catch (NumberFormatException ignored) {}
            }

            else if ("geomdebug=on".equals(arg)) {
                geomDebug = true;
            }

            else if ("facestats".equals(arg)) {
                faceStats = true;
            }
        }

        // Clamp
        if (lod < 4) lod = 4;

        if (lod > 5) lod = 5;

        if (step < 1) step = 1;

        if (step > 8) step = 8;

        if (mergeThreshold < 0) mergeThreshold = 0;

        if (mergeThreshold > 128) mergeThreshold = 128;

        if (quantizeBits < 1) quantizeBits = 1;

        if (quantizeBits > 8) quantizeBits = 8;

        var blueprint = ModelAPI.getBlueprint(modelName);

        if (blueprint == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        Location loc = anchorLocation(player);

        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(loc);

        // This is the same config that the "combined" mode builds in handleOptimized.
        var config = OptimizedGreedyRenderer.RenderConfig.combined(mergeThreshold, quantizeBits);
        var renderer = new OptimizedGreedyRenderer(config, true, charScale, geomDebug).setFaceStats(faceStats);

        long spawnStartNs = System.nanoTime();
        var expModel = renderer.renderModel(model, lod, step);
        trackExpModel(player, expModel, "HYBRID", spawnStartNs);

        var counts = expModel.getCounts();
        int modelSize = expModel.boneCount();

        // Unlike handleOptimized, step is always shown here, even at LOD 4, and geomdebug is never
        // listed.
        String msg = "HYBRID: spawned " + counts.displays() + " displays"
                + " (LOD " + lod + ", step=" + step
                + ", threshold=" + mergeThreshold
                + ", bits=" + quantizeBits
                + ", charscale=" + charScale
                + (faceStats ? ", facestats=on" : "")
                + ", " + modelSize + " bones)";

        player.sendMessage(ChatColor.GRAY + msg);
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelName + "' or '/imodel dev destroy all' to remove.");
        Bukkit.getLogger().info(msg);
        String animName = parseAnimName(args);
        tryPlayAnimation(player, expModel, animName, "HYBRID");
        return true;
    }


}
