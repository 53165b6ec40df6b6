package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpTextDisplayRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.GreedyExpRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.render.DefaultNoPackTextDisplayRenderCore;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackTextDisplayRenderCore;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

/**
 * /imodel dev &lt;modelid&gt; exp | greedy [lod=N] [step=N] [anim &lt;name&gt;]
 * /imodel dev destroy [&lt;modelid|all&gt;]
 *
 * <p><b>Console support:</b> {@code /imodel dev &lt;modelid&gt; hybrid2|mapface2 ... at=x,y,z[,world]|at=spawn}
 * spawns at an explicit location (no player), and {@code /imodel dev destroy [&lt;id|all&gt;]} clears them. A
 * console owner uses the nil-UUID as its tracking key. Player-only modes are rejected with a clear message.</p>
 *
 * <p>The EXP and GREEDY summaries are sent to chat AND written to the server log; with {@code anim}
 * the named animation is played on the spawned model.</p>
 */
public class DevCommand extends AbstractCommand {

    private record MapFaceModel(String modelId, List<ItemDisplay> displays) {}

    private record CubeDisplayBatch(String modelId, List<BlockDisplay> displays) {}

    /** {@code tracker} is non-null only for distance-tracked sessions (see {@link PacketTdTracker}). */
    private record PacketTdSession(String modelId, UUID ownerId, Map<UUID, PacketTextDisplayHandle> handlesByViewer,
            UUID metricsId, PacketTextDisplayAnimator animator, PacketTdTracker tracker) {
        /**
         * This constructor is for sessions without distance tracking and leaves the tracker null,
         * which is why cancelTracker checks for null.
         */
        private PacketTdSession(String modelId, UUID ownerId,
                                Map<UUID, PacketTextDisplayHandle> handlesByViewer, UUID metricsId,
                                PacketTextDisplayAnimator animator) {
            this(modelId, ownerId, handlesByViewer, metricsId, animator, null);
        }

        /**
         * Cancelling is a no-op when no animator was attached.
         */
        private void cancelAnimator() {
            if (animator != null) {
                animator.cancel();
            }
        }

        private void cancelTracker() {
            if (tracker != null) {
                tracker.cancel();
            }
        }
    }

    /**
     * Every active-model registry is keyed by owner UUID, either a player or CONSOLE_OWNER_ID.
     * Under Folia, commands for players in different regions run on different region threads,
     * hence the concurrent maps.
     */
    private static final Map<UUID, List<ExpModel>> ACTIVE_EXP_MODELS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<Model>> ACTIVE_NRPC_MODELS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<TextDisplay>> ACTIVE_TD_ENTITIES = new ConcurrentHashMap<>();
    private static final Map<UUID, List<IModelContainer>> ACTIVE_TD_PIPELINE = new ConcurrentHashMap<>();
    private static final Map<UUID, List<PacketTdSession>> ACTIVE_PACKET_TD_MODELS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<MapFaceModel>> ACTIVE_MAPFACE_MODELS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<CubeDisplayBatch>> ACTIVE_CUBE_DISPLAYS = new ConcurrentHashMap<>();
    private static final String PACKETTD_STRESS_MODEL_ID = "pinata";
    private static final int PACKETTD_STRESS_DEFAULT_COUNT = 5;
    private static final int PACKETTD_STRESS_HARD_MAX_COUNT = 25;
    private static final double PACKETTD_STRESS_DEFAULT_SPACING = 4.0D;
    private static final double PACKETTD_TRACK_DEFAULT_RANGE = 64.0D;
    private static final double PACKETTD_TRACK_DEFAULT_HYSTERESIS = 16.0D;
    private static final int PACKETTD_TRACK_DEFAULT_INTERVAL = 20;
    private static final double PACKETTD_TRACK_CLOSE_FRACTION = 0.25D;
    private static final double PACKETTD_TRACK_MID_FRACTION = 0.50D;
    private static final double PACKETTD_TRACK_FAR_FRACTION = 0.75D;
    private static final float PACKETTD_TRACK_VIEW_RANGE_MARGIN = 0.25F;
    private static final float PACKETTD_TRACK_MIN_VIEW_RANGE = 1.5F;
    private static final int PACKETTD_PAYLOAD_CACHE_VERSION = 2;
    private static final int PACKETTD_PAYLOAD_CACHE_MAX_ENTRIES = 32;
    private static final int PACKETTD_RENDER_THRESHOLD = 31;
    private static final int PACKETTD_RENDER_BITS = 5;
    private static final float PACKETTD_RENDER_MULTICHAR_SCALE = 0.55F;

    private static final String PACKETTD_RENDER_MODE = "packettd-combined-hybrid";

    private static final NoPackTextDisplayRenderCore NO_PACK_RENDER_CORE = new DefaultNoPackTextDisplayRenderCore();
    private static final PacketTdPayloadTemplateCache PACKETTD_PAYLOAD_CACHE = new PacketTdPayloadTemplateCache(PACKETTD_PAYLOAD_CACHE_MAX_ENTRIES);

    public DevCommand(AbstractCommand parent) {
        super(parent);
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        // Every non-player sender goes through the console path, which requires an explicit
        // anchor.
        if (!(sender instanceof Player player)) {
            return handleConsoleCommand(sender, args);
        }
        // Under Folia, a player owned by another region is re-run on that player's scheduler and
        // true is returned at once. A false from the deferred handleCommand never reaches the
        // caller, so no usage text follows.
        if (ServerInfo.IS_FOLIA && !ServerInfo.isOwnedByCurrentRegion(player)) {
            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, player,
                    () -> handleCommand(player, args));
            return true;
        }
        return handleCommand(player, args);
    }

    private boolean handleCommand(Player player, String[] args) {
        if (args.length < 1) {
            return false;
        }
        // These subcommands are matched by the first argument before any model lookup. A model
        // whose id equals one of these words cannot be spawned through this path.
        if ("destroy".equalsIgnoreCase(args[0])) {
            return handleDestroy(player, args);
        }
        if ("blockchartest".equalsIgnoreCase(args[0])) {
            return handleBlockCharTest(player);
        }
        if ("removelod".equalsIgnoreCase(args[0])) {
            return handleRemoveLod(player);
        }
        if ("packettdproof".equalsIgnoreCase(args[0])) {
            return handlePacketTdProof(player);
        }
        // This is matched before the generic model path. Otherwise "packettd" in the first slot
        // would be read as a model id, with "stress" as an unknown mode.
        if (args.length >= 2 && "packettd".equalsIgnoreCase(args[0]) && "stress".equalsIgnoreCase(args[1])) {
            return handlePacketTdStress(player, args);
        }
        if (args.length < 2) {
            return false;
        }
        String modelId = args[0];
        // Locale.ROOT keeps mode matching stable under locales such as Turkish, where lowercasing
        // "I" would not give "i".
        String mode = args[1].toLowerCase(Locale.ROOT);
        if ("exp".equals(mode)) {
            return handleExp(player, modelId, args);
        }
        if ("greedy".equals(mode)) {
            return handleGreedy(player, modelId, args);
        }
        if ("threshold".equals(mode)) {
            return handleOptimized(player, modelId, args, mode);
        }
        if ("quantize".equals(mode)) {
            return handleOptimized(player, modelId, args, mode);
        }
        if ("cull".equals(mode)) {
            return handleOptimized(player, modelId, args, mode);
        }
        if ("combined".equals(mode)) {
            return handleOptimized(player, modelId, args, mode);
        }
        if ("nrpc".equals(mode)) {
            return handleNrpc(player, modelId, args);
        }
        if ("hybrid".equals(mode)) {
            return handleHybrid(player, modelId, args);
        }
        if ("hybrid2".equals(mode)) {
            return handleHybrid2(player, player.getUniqueId(), anchorLocation(player), modelId, args);
        }
        if ("mapface2".equals(mode)) {
            return handleMapface2(player, player.getUniqueId(), anchorLocation(player), modelId, args);
        }
        if ("multichar".equals(mode)) {
            return handleMultichar(player, modelId, args);
        }
        if ("multichartest".equals(mode)) {
            return handleMulticharTest(player);
        }
        if ("multiline".equals(mode)) {
            return handleMultiline(player, modelId, args);
        }
        if ("lod".equals(mode)) {
            return handleLod(player, modelId, args);
        }
        if ("pipeline-td".equals(mode)) {
            return handlePipelineTd(player, modelId, args);
        }
        if ("packettd".equals(mode)) {
            return handlePacketTd(player, modelId, args);
        }
        // Quality tiers map onto the existing renderers with preset flags.
        if (isQualityTier(mode)) {
            return handleQualityTier(player, modelId, mode, args);
        }
        return false;
    }

    // ---------------------- quality tiers ----------------------

    private static final Set<String> QUALITY_TIERS = Set.of(
            "performance", "balanced", "quality", "hd", "lossless");

    /**
     * Tier names are matched only after every explicit mode has failed. QUALITY_TIERS must not
     * overlap those mode names, or the tier would never be reached.
     */
    private static boolean isQualityTier(String mode) {
        return QUALITY_TIERS.contains(mode);
    }

    /**
     * Build-quality presets: performance/balanced use hybrid2, quality uses hybrid, hd uses combined
     * and lossless uses greedy. Passthrough flags ride along: lod=, step=, facestats, anim, and at=.
     */
    private boolean handleQualityTier(Player player, String modelId, String tier, String[] args) {
        // For players, at= is forwarded along with the other flags.
        List<String> passthrough = collectTierPassthrough(args, true);
        switch (tier) {
            case "performance":
            case "balanced":
                return handleHybrid2(player, player.getUniqueId(), anchorLocation(player), modelId,
                        hybrid2TierArgs(modelId, tier, passthrough));
            case "quality":
                return handleHybrid(player, modelId, tierArgs(modelId, "hybrid", passthrough));
            case "hd":
                return handleOptimized(player, modelId,
                        tierArgs(modelId, "combined", passthrough), "combined");
            case "lossless":
                return handleGreedy(player, modelId, tierArgs(modelId, "greedy", passthrough));
            default:
                return false;
        }
    }

    /** Both tiers turn ML bands off and enable ul-fill, shadow-fill and bold; balanced also adds corner-fill. */
    private static String[] hybrid2TierArgs(String modelId, String tier, List<String> passthrough) {
        if ("balanced".equals(tier)) {
            return tierArgs(modelId, "hybrid2", passthrough,
                    "mlbands=off", "ulfill=on", "shadowfill=on", "bold=on", "cornerfill=on");
        }
        return tierArgs(modelId, "hybrid2", passthrough,
                "mlbands=off", "ulfill=on", "shadowfill=on", "bold=on");
    }

    /** Copies the flag tokens a tier can forward: anim/lod=/step=/facestats, plus at= when
     *  {@code includeAt} is set. */
    private static List<String> collectTierPassthrough(String[] args, boolean includeAt) {
        List<String> passthrough = new ArrayList<>();
        // Scanning starts at index 2, skipping the model id and the mode.
        for (int i = 2; i < args.length; i++) {
            String t = args[i].toLowerCase(Locale.ROOT);
            // "anim" consumes the following token as the animation name, even if that token looks
            // like a flag. A trailing "anim" with no name after it is dropped.
            if (t.equals("anim") && i + 1 < args.length) {
                passthrough.add(args[i]);
                passthrough.add(args[++i]);
            } else if (t.startsWith("lod=") || t.startsWith("step=")
                    || t.equals("facestats") || (includeAt && t.startsWith("at="))) {
                passthrough.add(args[i]);
            }
        }
        return passthrough;
    }

    private static String[] tierArgs(String modelId, String tier, List<String> passthrough,
                                     String... extra) {
        List<String> out = new ArrayList<>();
        out.add(modelId);
        out.add(tier);
        // Tier presets come before the user's forwarded tokens. For example, balanced with lod=5
        // becomes [id, hybrid2, mlbands=off, ulfill=on, shadowfill=on, bold=on, cornerfill=on,
        // lod=5].
        Collections.addAll(out, extra);
        out.addAll(passthrough);
        return out.toArray(new String[0]);
    }

    // ---------------------- console support ----------------------

    /** Owner key used for console-spawned displays. The nil-UUID can never collide with a player. */
    private static final UUID CONSOLE_OWNER_ID = new UUID(0L, 0L);

    /**
     * Console entry point. Supports {@code hybrid2}, {@code mapface2} and the performance/balanced
     * tiers, plus {@code destroy}. The spawners require an explicit anchor via
     * {@code at=x,y,z[,world]} or {@code at=spawn}. Everything else is rejected with a message.
     */
    private boolean handleConsoleCommand(CommandSender sender, String[] args) {
        if (args.length >= 1 && "destroy".equalsIgnoreCase(args[0])) {
            return handleDestroyOwned(sender, CONSOLE_OWNER_ID, args);
        }
        if (args.length >= 2) {
            String modelId = args[0];
            String mode = args[1].toLowerCase(Locale.ROOT);
            if ("hybrid2".equals(mode) || "mapface2".equals(mode)) {
                Location anchor = parseConsoleAnchor(args);
                if (anchor == null) {
                    sender.sendMessage(ChatColor.RED + "Console needs an anchor: add at=x,y,z[,world] or at=spawn");
                    return true;
                }
                // The full args array is passed on, so mode flags after the mode token still reach
                // the spawner unchanged.
                return "hybrid2".equals(mode)
                        ? handleHybrid2(sender, CONSOLE_OWNER_ID, anchor, modelId, args)
                        : handleMapface2(sender, CONSOLE_OWNER_ID, anchor, modelId, args);
            }
            if ("performance".equals(mode) || "balanced".equals(mode)) {
                Location anchor = parseConsoleAnchor(args);
                if (anchor == null) {
                    sender.sendMessage(ChatColor.RED + "Console needs an anchor: add at=x,y,z[,world] or at=spawn");
                    return true;
                }
                // The console anchor is already parsed and passed in explicitly, so at= is not
                // forwarded a second time.
                List<String> passthrough = collectTierPassthrough(args, false);
                return handleHybrid2(sender, CONSOLE_OWNER_ID, anchor, modelId,
                        hybrid2TierArgs(modelId, mode, passthrough));
            }
            // These tiers route to player-only renderers, so they get a specific explanation
            // instead of the generic console usage line.
            if ("quality".equals(mode) || "hd".equals(mode) || "lossless".equals(mode)) {
                // Clear reason instead of looking like a syntax error.
                sender.sendMessage(ChatColor.RED
                        + "Tier '" + mode + "' uses a player-only renderer; run it in-game (or use hybrid2 ml=off for the 258 quality count).");
                return true;
            }
        }
        sender.sendMessage(ChatColor.RED
                + "Console supports: /imodel dev <model> hybrid2|mapface2 [...] at=x,y,z[,world]|at=spawn \u2014 and /imodel dev destroy [id|all]");
        return true;
    }

    /** Parses {@code at=x,y,z[,world]} or {@code at=spawn}; null when absent/invalid, so the
     *  caller can reject it (no player to borrow a position from). The result is snapped to the
     *  block above, with yaw and pitch reset. */
    private static Location parseConsoleAnchor(String[] args) {
        // Only the first at= token is considered. If it is malformed, the method returns null even
        // when a later at= token would parse.
        for (int i = 2; i < args.length; i++) {
            String t = args[i].toLowerCase(Locale.ROOT);
            if (!t.startsWith("at=")) {
                continue;
            }
            // The token was lowercased above, so "spawn" matches case-insensitively, and a world
            // name reaches Bukkit.getWorld in lowercase.
            String v = t.substring("at=".length());
            // With no loaded worlds this stays null, and both at= forms then return null.
            World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            Location loc;
            if ("spawn".equals(v)) {
                loc = world == null ? null : world.getSpawnLocation();
            } else {
                String[] xyz = v.split(",");
                if (xyz.length < 3) {
                    // Fewer than three coordinates is rejected rather than defaulted, for example
                    // at=10,64.
                    return null;
                }
                try {
                    double x = Double.parseDouble(xyz[0]);
                    double y = Double.parseDouble(xyz[1]);
                    double z = Double.parseDouble(xyz[2]);
                    // An unknown or missing world name leaves the first world from
                    // Bukkit.getWorlds() in place, with no error. With no worlds loaded at all,
                    // every at= form yields null.
                    if (xyz.length >= 4 && Bukkit.getWorld(xyz[3]) != null) {
                        world = Bukkit.getWorld(xyz[3]);
                    }
                    loc = world == null ? null : new Location(world, x, y, z);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
            if (loc == null) {
                return null;
            }
            // Snaps to the block's minimum corner one block up, so fractions are dropped by
            // flooring. For example, at=10.7,64.2,-3.4 gives block (10,64,-4) and an anchor of
            // (10,65,-4). Yaw and pitch are zeroed, so a spawn anchor's stored facing is
            // discarded.
            Location anchor = loc.getBlock().getLocation().add(0.0, 1.0, 0.0);
            anchor.setYaw(0.0F);
            anchor.setPitch(0.0F);
            return anchor;
        }
        return null;
    }

    private boolean handleExp(Player player, String modelId, String[] args) {
        int lod = 4;
        int step = 1;
        for (int i = 2; i < args.length; i++) {
            String t = args[i].toLowerCase(Locale.ROOT);
            if (t.startsWith("lod=")) {
                try { lod = Integer.parseInt(t.substring("lod=".length())); } catch (NumberFormatException ignored) {}
            } else if (t.startsWith("step=")) {
                try { step = Integer.parseInt(t.substring("step=".length())); } catch (NumberFormatException ignored) {}
            }
        }
        // Unparsable lod= or step= values keep their defaults without a message. Parsed values are
        // clamped, lod to 4..5 and step to 1..8, so lod=9 becomes 5 and step=0 becomes 1.
        if (lod < 4) lod = 4;
        if (lod > 5) lod = 5;
        if (step < 1) step = 1;
        if (step > 8) step = 8;

        ModelBlueprint bp = ModelAPI.getBlueprint(modelId);
        if (bp == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelId);
            return true;
        }
        Location loc = anchorLocation(player);
        Model model = new Model(bp.getName(), bp.getBlockbenchModel());
        model.setLocation(loc);

        ExpTextDisplayRenderer renderer = new ExpTextDisplayRenderer();
        // The start time is taken before rendering and handed to trackExpModel, so any timing
        // measured from t0 includes the render itself.
        long t0 = System.nanoTime();
        ExpModel em = renderer.renderModel(model, lod, step);
        trackExpModel(player, em, "EXP", t0);
        ExpTextDisplayRenderer.ResultCounts rc = em.getCounts();
        // Step only affects the summary at LOD 5. For example: "EXP: spawned 120 displays (LOD 5,
        // step=2, 40 rects, 6 bones)".
        String summary = "EXP: spawned " + rc.displays() + " displays (LOD " + lod
                + (lod >= 5 ? ", step=" + step : "") + ", "
                + rc.rectangles() + " rects, " + em.boneCount() + " bones)";
        player.sendMessage(ChatColor.GRAY + summary);
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelId + "' or '/imodel dev destroy all' to remove.");
        Bukkit.getLogger().info(summary);
        // Plays the animation named after "anim", if any.
        tryPlayAnimation(player, em, parseAnimName(args), "EXP");
        return true;
    }

    private boolean handleGreedy(Player player, String modelId, String[] args) {
        int lod = 5;
        int step = 1;
        for (int i = 2; i < args.length; i++) {
            String t = args[i].toLowerCase(Locale.ROOT);
            if (t.startsWith("lod=")) {
                try { lod = Integer.parseInt(t.substring("lod=".length())); } catch (NumberFormatException ignored) {}
            } else if (t.startsWith("step=")) {
                try { step = Integer.parseInt(t.substring("step=".length())); } catch (NumberFormatException ignored) {}
            }
        }
        // The clamping matches handleExp, but greedy defaults to LOD 5 rather than 4.
        if (lod < 4) lod = 4;
        if (lod > 5) lod = 5;
        if (step < 1) step = 1;
        if (step > 8) step = 8;

        ModelBlueprint bp = ModelAPI.getBlueprint(modelId);
        if (bp == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelId);
            return true;
        }
        Location loc = anchorLocation(player);
        Model model = new Model(bp.getName(), bp.getBlockbenchModel());
        model.setLocation(loc);

        GreedyExpRenderer renderer = new GreedyExpRenderer();
        long t0 = System.nanoTime();
        ExpModel em = renderer.renderModel(model, lod, step);
        trackExpModel(player, em, "GREEDY", t0);
        ExpTextDisplayRenderer.ResultCounts rc = em.getCounts();
        String summary = "GREEDY: spawned " + rc.displays() + " displays (LOD " + lod
                + (lod >= 5 ? ", step=" + step : "") + ", "
                + rc.rectangles() + " rects, " + em.boneCount() + " bones)";
        player.sendMessage(ChatColor.GRAY + summary);
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelId + "' or '/imodel dev destroy all' to remove.");
        Bukkit.getLogger().info(summary);
        // Plays the animation named after "anim", if any.
        tryPlayAnimation(player, em, parseAnimName(args), "GREEDY");
        return true;
    }
}
