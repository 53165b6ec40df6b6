/*
 * Parses the developer subcommand and spawns a model through one of many experimental rendering
 * paths, then records what was spawned so it can be destroyed later. Players reach handleCommand
 * and console senders reach handleConsoleCommand; both dispatch on the first one or two arguments
 * to a handler. Each handler parses key=value flags, clamps them, looks up the blueprint, renders
 * at an anchor and adds the result to one of seven static registries keyed by the owner's UUID.
 * The destroy, cleanupPlayer and cleanupAll paths read those same registries. Packet-only
 * TextDisplay sessions also use a shared payload template cache, per-viewer handles, an optional
 * animator and an optional distance tracker.
 */
package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.nrpc.AbstractModel;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.model.rpc.IVisualModel;
import jalrobex.pm2.cv.models.api.model.rpc.entity.BukkitEntity;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.model.rpc.render.nopack.NoPackRenderProfile;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.api.utils.logger.LogUtil;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshot;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshotTracker;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformTask;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpTextDisplayRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FaceGeometry;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODManager;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODModelInstance;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.TextDisplayRenderPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.GreedyExpRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.Hybrid2Renderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MapFaceRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MultiCharRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.MultiLineRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.OptimizedGreedyRenderer;
import jalrobex.pm2.cv.models.core.model.nrcp.render.DefaultNoPackTextDisplayRenderCore;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackRenderRequest;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackRenderResult;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackTextDisplayRenderCore;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.FaceTileData;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.RenderStrategy;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.TextDisplayFaceComputer;
import jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay.TextDisplayRendererImpl;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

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
 *
 * Implementation of the /imodel dev command.
 * Experimental commands for testing features before they become fully supported.
 *
 * /imodel dev — developer tools for model rendering comparison.
 *
 * {@code /imodel dev <name> <mode> [options]}: developer command that spawns a
 * model through one of several experimental rendering paths.
 *
 * Development/debug subcommand: /imodel dev
 *
 * Every registry is keyed by the owner's UUID, so destroy only ever affects models the given owner
 * spawned.
 */
public class DevCommand extends AbstractCommand {

    /**
     * Pairs a blueprint name with the item displays spawned by mapface2. A named destroy matches
     * modelId case-insensitively and then removes every display in the list.
     */
    private record MapFaceModel(String modelId, List<ItemDisplay> displays) {}

    // Block displays spawned for one model by the cubedisplay option.
    private record CubeDisplayBatch(String modelId, List<BlockDisplay> displays) {}

    /**
     * A session records its owner separately from its viewers. One handle is kept per viewing
     * player, so several players can see the same owner's model.
     * {@code tracker} is non-null only for distance-tracked sessions (see {@link PacketTdTracker}).
     */
    private record PacketTdSession(String modelId, UUID ownerId, Map<UUID, PacketTextDisplayHandle> handlesByViewer,
            UUID metricsId, PacketTextDisplayAnimator animator, PacketTdTracker tracker) {
        /**
         * This constructor is for sessions without distance tracking and leaves the tracker null,
         * which is why cancelTracker checks for null.
         * This is the untracked form: tracker is null, which later lets the session be dropped
         * once it has no viewers.
         */
        private PacketTdSession(String modelId, UUID ownerId,
                                Map<UUID, PacketTextDisplayHandle> handlesByViewer, UUID metricsId,
                                PacketTextDisplayAnimator animator) {
            // Delegates to the canonical constructor with a null tracker, so tracker() reports an
            // untracked session everywhere it is checked.
            this(modelId, ownerId, handlesByViewer, metricsId, animator, null);
        }

        /**
         * Cancelling is a no-op when no animator was attached.
         * Both cancel helpers accept a missing animator or tracker, so teardown can call them on
         * any session.
         */
        private void cancelAnimator() {
            // destroyPacketTdSession calls this before removing viewers, and destroyPacketTdViewer
            // calls it again once an untracked session runs out of viewers, so one animator can be
            // cancelled more than once.
            if (animator != null) {
                animator.cancel();
            }
        }

        /**
         * A tracker's cancel clears its running flag before cancelling the task, so a tick that
         * was already queued returns without touching the session.
         */
        private void cancelTracker() {
            if (tracker != null) {
                tracker.cancel();
            }
        }
    }

    /**
     * Filled by trackExpModel for every renderer that returns an ExpModel: exp, greedy, threshold,
     * quantize, cull, combined, hybrid, hybrid2, multichar and multiline. Each owner's list is an
     * ArrayList created on first use by computeIfAbsent.
     */
    private static final Map<UUID, List<ExpModel>> ACTIVE_EXP_MODELS = new ConcurrentHashMap<>();
    /**
     * Active NRPC {@link Model} instances per player.
     */
    private static final Map<UUID, List<Model>> ACTIVE_NRPC_MODELS = new ConcurrentHashMap<>();
    /**
     * Holds real TextDisplay entities from pipeline-td raw, multichartest and blockchartest. These
     * entities carry no model id, so only destroy all and the cleanup methods remove them.
     */
    private static final Map<UUID, List<TextDisplay>> ACTIVE_TD_ENTITIES = new ConcurrentHashMap<>();
    /**
     * Active TextDisplay pipeline containers per player.
     */
    private static final Map<UUID, List<IModelContainer>> ACTIVE_TD_PIPELINE = new ConcurrentHashMap<>();
    /** Active packet-only TextDisplay sessions, keyed by the owning player's UUID. */
    private static final Map<UUID, List<PacketTdSession>> ACTIVE_PACKET_TD_MODELS = new ConcurrentHashMap<>();
    /**
     * Active MAPFACE2 dev models per player, holding the spawned item displays.
     */
    private static final Map<UUID, List<MapFaceModel>> ACTIVE_MAPFACE_MODELS = new ConcurrentHashMap<>();
    /**
     * Filled only by hybrid2, and only when its renderer returned block displays. Each batch keeps
     * the blueprint name so that a named destroy can find it.
     */
    private static final Map<UUID, List<CubeDisplayBatch>> ACTIVE_CUBE_DISPLAYS = new ConcurrentHashMap<>();
    /**
     * The stress test always spawns this blueprint and ignores any model id in the arguments.
     */
    private static final String PACKETTD_STRESS_MODEL_ID = "pinata";
    /**
     * Instance count used when the stress command gives no count.
     */
    private static final int PACKETTD_STRESS_DEFAULT_COUNT = 5;
    /**
     * Requests for more instances than this are refused, and the reply points to the simulate form
     * instead.
     */
    private static final int PACKETTD_STRESS_HARD_MAX_COUNT = 25;
    /**
     * Default gap in blocks between grid cells in packetTdStressAnchor. parsePacketTdStressOptions
     * raises any smaller value to 1.
     */
    private static final double PACKETTD_STRESS_DEFAULT_SPACING = 4.0D;
    /**
     * Default spawn radius in blocks. Together with the default hysteresis this gives a hide
     * radius of 64 + 16 = 80 blocks.
     */
    private static final double PACKETTD_TRACK_DEFAULT_RANGE = 64.0D;
    private static final double PACKETTD_TRACK_DEFAULT_HYSTERESIS = 16.0D;
    /**
     * Default number of ticks between tracker scans. parsePacketTdTrackingOptions clamps it to the
     * range 1 to 200.
     */
    private static final int PACKETTD_TRACK_DEFAULT_INTERVAL = 20;
    /**
     * With the default range of 64, cadenceForDistance uses 2 ticks up to 16 blocks away, 4 up to
     * 32, 6 up to 48 and 10 beyond that.
     */
    private static final double PACKETTD_TRACK_CLOSE_FRACTION = 0.25D;
    private static final double PACKETTD_TRACK_MID_FRACTION = 0.50D;
    private static final double PACKETTD_TRACK_FAR_FRACTION = 0.75D;
    /**
     * packetTdTrackedDisplayViewRange adds this margin to the hide range measured in 64-block
     * units. For example, a hide range of 80 gives 80/64 + 0.25 = 1.5.
     */
    private static final float PACKETTD_TRACK_VIEW_RANGE_MARGIN = 0.25F;
    /**
     * Floor for the tracked view range, so short hide ranges still get at least 1.5.
     */
    private static final float PACKETTD_TRACK_MIN_VIEW_RANGE = 1.5F;
    /**
     * Part of every payload cache key, so raising it makes every key differ from those built
     * before.
     */
    private static final int PACKETTD_PAYLOAD_CACHE_VERSION = 2;
    /**
     * The LRU payload cache evicts its least recently used template once it holds more than this
     * many entries.
     */
    private static final int PACKETTD_PAYLOAD_CACHE_MAX_ENTRIES = 32;
    /**
     * The threshold, bit count and multichar scale below feed only the cache key built in
     * packetTdPayloadCacheKey. The render itself takes its settings from NoPackRenderProfile.
     */
    private static final int PACKETTD_RENDER_THRESHOLD = 31;
    private static final int PACKETTD_RENDER_BITS = 5;
    private static final float PACKETTD_RENDER_MULTICHAR_SCALE = 0.55F;

    /**
     * Stored in each cache key as its renderer mode.
     */
    private static final String PACKETTD_RENDER_MODE = "packettd-combined-hybrid";

    /**
     * One render core instance is shared by every packettd render through renderPacketTdPayload.
     */
    private static final NoPackTextDisplayRenderCore NO_PACK_RENDER_CORE = new DefaultNoPackTextDisplayRenderCore();
    /**
     * Shared by all players and commands, and emptied only by cleanupPacketTextDisplays.
     */
    private static final PacketTdPayloadTemplateCache PACKETTD_PAYLOAD_CACHE = new PacketTdPayloadTemplateCache(PACKETTD_PAYLOAD_CACHE_MAX_ENTRIES);

    public DevCommand(AbstractCommand parent) {
        super(parent);
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        // Any sender that is not a player takes the console path, which spawns only at an explicit
        // at= anchor.
        if (!(sender instanceof Player player)) {
            return handleConsoleCommand(sender, args);
        }
        // On Folia, when the player's region is not owned by the current thread, handleCommand is
        // scheduled on the player's scheduler. The method then returns true at once, so that
        // handler's own return value is never seen here.
        if (ServerInfo.IS_FOLIA && !ServerInfo.isOwnedByCurrentRegion(player)) {
            ModelAPI.getScheduler().execute(ModelAPI.PLUGIN, player,
                    () -> handleCommand(player, args));
            return true;
        }
        return handleCommand(player, args);
    }

    /**
     * Keyword subcommands are checked before the model-id form, so a model whose id equals one of
     * these keywords is routed to the keyword handler. After that, args[0] is the model id and
     * args[1] the mode, and every handler reads its options from index 2 onward.
     */
    private boolean handleCommand(Player player, String[] args) {
        if (args.length < 1) {
            return false;
        }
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
        // The stress form needs packettd and stress as the first two words. Plain packettd
        // followed by anything else falls through and is treated as a model id.
        if (args.length >= 2 && "packettd".equalsIgnoreCase(args[0]) && "stress".equalsIgnoreCase(args[1])) {
            return handlePacketTdStress(player, args);
        }
        // Too few arguments and, at the end, unknown modes both return false.
        if (args.length < 2) {
            return false;
        }
        String modelId = args[0];
        // Only the mode is lowercased with the root locale, so HYBRID2 matches hybrid2. The model
        // id keeps its original case for the blueprint lookup.
        String mode = args[1].toLowerCase(Locale.ROOT);
        if ("exp".equals(mode)) {
            return handleExp(player, modelId, args);
        }
        if ("greedy".equals(mode)) {
            return handleGreedy(player, modelId, args);
        }
        // threshold, quantize, cull and combined share one handler, and the mode string picks the
        // RenderConfig preset.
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
        // hybrid2 and mapface2 take the owner UUID and anchor as parameters, so the console path
        // can call them with the nil owner and a parsed location.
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

    private static boolean isQualityTier(String mode) {
        return QUALITY_TIERS.contains(mode);
    }

    /**
     * Build-quality presets: performance/balanced use hybrid2, quality uses hybrid, hd uses combined
     * and lossless uses greedy. Passthrough flags ride along: lod=, step=, facestats, anim, and at=.
     */
    private boolean handleQualityTier(Player player, String modelId, String tier, String[] args) {
        // includeAt is true here, so at= tokens are copied along with the other passthrough flags.
        List<String> passthrough = collectTierPassthrough(args, true);
        switch (tier) {
            case "performance":
            case "balanced":
                // For example, "foo balanced lod=4" becomes the arguments foo, hybrid2,
                // mlbands=off, ulfill=on, shadowfill=on, bold=on, cornerfill=on, lod=4, which
                // handleHybrid2 then parses from index 2 as if they had been typed.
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
        // Balanced differs from performance only by the extra cornerfill=on token.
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
        // Scanning starts at index 2, which skips the model id and the tier name. Any token that
        // is not listed is dropped, so tier-specific flags the user types are not forwarded.
        List<String> passthrough = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            String t = args[i].toLowerCase(Locale.ROOT);
            // anim takes the next token with its case unchanged and skips past it. An anim with no
            // following token is dropped.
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

    /**
     * Rebuilds an argument array in raw-command layout: index 0 is the model id, index 1 the mode,
     * then the preset extras, then the passthrough tokens. Handlers that scan from index 2
     * therefore see the presets first.
     */
    private static String[] tierArgs(String modelId, String tier, List<String> passthrough,
                                     String... extra) {
        List<String> out = new ArrayList<>();
        out.add(modelId);
        out.add(tier);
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
        // Console destroy uses the nil-UUID owner, so it reaches only what the console itself
        // spawned.
        if (args.length >= 1 && "destroy".equalsIgnoreCase(args[0])) {
            return handleDestroyOwned(sender, CONSOLE_OWNER_ID, args);
        }
        if (args.length >= 2) {
            String modelId = args[0];
            String mode = args[1].toLowerCase(Locale.ROOT);
            // The at= token stays in args. handleHybrid2 and handleMapface2 ignore tokens they do
            // not recognise, so it does no harm there.
            if ("hybrid2".equals(mode) || "mapface2".equals(mode)) {
                Location anchor = parseConsoleAnchor(args);
                if (anchor == null) {
                    sender.sendMessage(ChatColor.RED + "Console needs an anchor: add at=x,y,z[,world] or at=spawn");
                    return true;
                }
                return "hybrid2".equals(mode)
                        ? handleHybrid2(sender, CONSOLE_OWNER_ID, anchor, modelId, args)
                        : handleMapface2(sender, CONSOLE_OWNER_ID, anchor, modelId, args);
            }
            // includeAt is false because the anchor has already been parsed. The tier presets are
            // the same as on the player path.
            if ("performance".equals(mode) || "balanced".equals(mode)) {
                Location anchor = parseConsoleAnchor(args);
                if (anchor == null) {
                    sender.sendMessage(ChatColor.RED + "Console needs an anchor: add at=x,y,z[,world] or at=spawn");
                    return true;
                }
                List<String> passthrough = collectTierPassthrough(args, false);
                return handleHybrid2(sender, CONSOLE_OWNER_ID, anchor, modelId,
                        hybrid2TierArgs(modelId, mode, passthrough));
            }
            if ("quality".equals(mode) || "hd".equals(mode) || "lossless".equals(mode)) {
                // Clear reason instead of looking like a syntax error.
                sender.sendMessage(ChatColor.RED
                        + "Tier '" + mode + "' uses a player-only renderer; run it in-game (or use hybrid2 ml=off for the 258 quality count).");
                return true;
            }
        }
        // Every console outcome returns true, so errors reach the sender as messages rather than
        // as a false result.
        sender.sendMessage(ChatColor.RED
                + "Console supports: /imodel dev <model> hybrid2|mapface2 [...] at=x,y,z[,world]|at=spawn \u2014 and /imodel dev destroy [id|all]");
        return true;
    }

    /** Parses {@code at=x,y,z[,world]} or {@code at=spawn}; null when absent/invalid, so the
     *  caller can reject it (no player to borrow a position from). The result is snapped to the
     *  block above, with yaw and pitch reset. */
    private static Location parseConsoleAnchor(String[] args) {
        // Only the first at= token after index 1 is used; the method returns from inside the loop.
        for (int i = 2; i < args.length; i++) {
            String t = args[i].toLowerCase(Locale.ROOT);
            if (!t.startsWith("at=")) {
                continue;
            }
            // The whole token is lowercased before splitting, so a world name is looked up in
            // lowercase.
            String v = t.substring("at=".length());
            // The fallback world is the first loaded world, and with no worlds the result is null.
            World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            Location loc;
            if ("spawn".equals(v)) {
                loc = world == null ? null : world.getSpawnLocation();
            } else {
                // For example, at=10.7,64.2,-3.4 parses to x=10.7, y=64.2, z=-3.4. The snap below
                // puts it on block (10, 64, -4) and returns (10, 65, -4).
                String[] xyz = v.split(",");
                if (xyz.length < 3) {
                    return null;
                }
                try {
                    double x = Double.parseDouble(xyz[0]);
                    double y = Double.parseDouble(xyz[1]);
                    double z = Double.parseDouble(xyz[2]);
                    // A fourth part that names no loaded world is ignored, and the default world
                    // stays in place.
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
            // getBlock().getLocation() floors each coordinate to the block corner, and adding 1 to
            // Y places the anchor in the block above.
            Location anchor = loc.getBlock().getLocation().add(0.0, 1.0, 0.0);
            anchor.setYaw(0.0F);
            anchor.setPitch(0.0F);
            return anchor;
        }
        return null;
    }

    /**
     * Defaults to LOD 4 here, while greedy defaults to 5. Bad numbers are ignored, then lod is
     * clamped to 4 or 5 and step to 1 to 8; for example, lod=9 becomes 5 and step=0 becomes 1.
     */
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
        // The Model is only a geometry source at the anchor and is never spawned here. The
        // renderer creates the displays.
        Model model = new Model(bp.getName(), bp.getBlockbenchModel());
        model.setLocation(loc);

        ExpTextDisplayRenderer renderer = new ExpTextDisplayRenderer();
        // The start time is taken before rendering, and trackExpModel subtracts it when it is
        // called, so the recorded time covers the render.
        long t0 = System.nanoTime();
        ExpModel em = renderer.renderModel(model, lod, step);
        // Tracking happens before the summary and the animation attempt, so the spawned model can
        // be destroyed even if the animation is not found.
        trackExpModel(player, em, "EXP", t0);
        ExpTextDisplayRenderer.ResultCounts rc = em.getCounts();
        // The step value appears only at LOD 5 and above.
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

    /**
     * Same flow as handleExp but with the greedy renderer and a default LOD of 5.
     */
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

    /**
     * Defaults of -1 are sentinels meaning the preset's value is kept. autoStep works as a
     * tri-state: -1 keeps the preset, 0 forces it off and 1 forces it on.
     */
    private boolean handleOptimized(Player player, String modelName, String[] args, String mode) {
        int lod = 5;
        int step = 1;
        int mergeThreshold = 31;
        int quantizeBits = 5;
        int smallFacePixels = -1;
        int autoStep = -1;
        float cellScale = -1.0f; // -1 = keep config default
        int foreground = -1; // -1 = keep config default
        boolean hybrid = false;
        boolean geomDebug = false;
        boolean faceStats = false;

        // Parse arguments
        for (int i = 2; i < args.length; i++) {
            // Tokens are lowercased and unknown ones are ignored. When a key repeats, the later
            // token wins.
            String arg = args[i].toLowerCase(Locale.ROOT);

            if (arg.startsWith("lod=")) {
                try {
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

        if (lod > 5) lod = 5;

        if (step < 1) step = 1;

        if (step > 8) step = 8;

        // The merge threshold is clamped to 0 to 128 and quantize bits to 1 to 8.
        if (mergeThreshold < 0) mergeThreshold = 0;

        if (mergeThreshold > 128) mergeThreshold = 128;

        if (quantizeBits < 1) quantizeBits = 1;

        if (quantizeBits > 8) quantizeBits = 8;

        // smallface has only an upper bound. Any negative value keeps the sentinel meaning, and
        // the override below is skipped.
        if (smallFacePixels > 256) smallFacePixels = 256;

        // cellscale is capped at 2.0. A negative value keeps the preset and 0 is applied as given.
        if (cellScale > 2.0f) cellScale = 2.0f;

        // Build config based on mode
        var config = switch (mode) {
            case "threshold" -> OptimizedGreedyRenderer.RenderConfig.threshold(mergeThreshold);
            case "quantize" -> OptimizedGreedyRenderer.RenderConfig.quantize(quantizeBits);
            case "cull" -> OptimizedGreedyRenderer.RenderConfig.cull();
            case "combined" -> OptimizedGreedyRenderer.RenderConfig.combined(mergeThreshold, quantizeBits);
            default -> OptimizedGreedyRenderer.RenderConfig.threshold(mergeThreshold);
        };

        // Apply overrides if specified
        if (smallFacePixels >= 0) {
            // Each override rebuilds the record and copies every other component, so the four
            // overrides are independent and their order does not matter.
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

        if (blueprint == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        // Get position
        Location loc = anchorLocation(player);

        // Spawn using OptimizedGreedyRenderer
        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(loc);

        // Hybrid output is off unless hybrid=on is given, and the character scale is fixed at 0.55
        // in this mode.
        var renderer = new OptimizedGreedyRenderer(config, hybrid, 0.55f, geomDebug).setFaceStats(faceStats);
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

        // A cell scale equal to 1.06 is left out of the summary, and any other value is reported.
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
     * Always builds the combined preset with hybrid output forced on. Unlike handleOptimized it
     * accepts charscale, with no clamp on that value.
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

        var config = OptimizedGreedyRenderer.RenderConfig.combined(mergeThreshold, quantizeBits);
        var renderer = new OptimizedGreedyRenderer(config, true, charScale, geomDebug).setFaceStats(faceStats);

        long spawnStartNs = System.nanoTime();
        var expModel = renderer.renderModel(model, lod, step);
        trackExpModel(player, expModel, "HYBRID", spawnStartNs);

        var counts = expModel.getCounts();
        int modelSize = expModel.boneCount();

        // Unlike exp and greedy, this summary always shows the step and omits the rectangle count.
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

    /**
     * The sender, owner and origin are separate parameters so the console can spawn with the nil
     * owner at a parsed location. Every flag below feeds one Hybrid2Config, and the summary
     * repeats only values that differ from their defaults.
     */
    private boolean handleHybrid2(CommandSender sender, UUID ownerId, Location origin,
                                   String rawModelId, String[] args) {
        int lod = 5, step = 1, threshold = 31, bits = 5, smallFace = 16;
        float charScale = 0.55f, lineScale = 1.0f, mlYOffset = 0f;
        // Clamped below to 16 to 4096 characters.
        int mlChars = 1024; // per-model multichar glyph budget
        // ml mode/bands — held locally so we can pass them as one config and
        // log a faithful summary line.
        Hybrid2Renderer.MlMode mlMode = Hybrid2Renderer.MlMode.ON;
        Hybrid2Renderer.GlyphMode glyphsArg = Hybrid2Renderer.GlyphMode.FULL;
        boolean mlBands = true;
        // sandwich defaults: shift=0.5/0.5, anchor=0, flip=on, underbg=on, order=under.
        boolean sandwich = false;
        float shiftU = 0.5f, shiftV = 0.5f, anchor = 0.0f;
        boolean flip = true, underBg = true, orderUnder = true;
        boolean boldOn = false, ulFill = false, shadowFill = false;
        boolean cubeDisplayOn = false;
        int mlTol = 0;
        boolean strikeOn = false;
        boolean italicOn = false;
        // mlnudge: independent E/W and N/S under-layer bg push (0 = centered).
        float mlNudgeU = 0f, mlNudgeV = 0f;
        boolean cornerFillOn = false;
        float cornerShiftArg = 0.12f;
        Hybrid2Renderer.BgMode bgModeArg = Hybrid2Renderer.BgMode.MODE;
        float bgDarkenArg = 1.0f;
        boolean smartShadowOn = false, edgeSuppressOn = false;
        boolean faceMergeOn = false;
        boolean faceStatsOn = false;

        // The fixed substring offsets equal the prefix lengths, for example 4 for "lod=" and 10
        // for "threshold=". Bad numbers are ignored.
        for (int i = 2; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("lod=")) {
                try { lod = Integer.parseInt(arg.substring(4)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("step=")) {
                try { step = Integer.parseInt(arg.substring(5)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("threshold=")) {
                try { threshold = Integer.parseInt(arg.substring(10)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("bits=")) {
                try { bits = Integer.parseInt(arg.substring(5)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("smallface=")) {
                try { smallFace = Integer.parseInt(arg.substring(10)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("charscale=")) {
                try { charScale = Float.parseFloat(arg.substring(10)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("linescale=")) {
                try { lineScale = Float.parseFloat(arg.substring(10)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mlyoff=")) {
                try { mlYOffset = Float.parseFloat(arg.substring(7)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mlchars=")) {
                try { mlChars = Integer.parseInt(arg.substring(8)); } catch (NumberFormatException ignored) {}
            } else if ("ml=on".equals(arg)) { mlMode = Hybrid2Renderer.MlMode.ON;
            } else if ("ml=off".equals(arg)) { mlMode = Hybrid2Renderer.MlMode.OFF;
            } else if ("ml=only".equals(arg)) { mlMode = Hybrid2Renderer.MlMode.ONLY;
            } else if ("glyphs=half".equals(arg)) { glyphsArg = Hybrid2Renderer.GlyphMode.HALF;
            } else if ("glyphs=full".equals(arg)) { glyphsArg = Hybrid2Renderer.GlyphMode.FULL;
            } else if ("mlbands=off".equals(arg)) { mlBands = false;
            } else if ("mlbands=on".equals(arg)) { mlBands = true;
            } else if ("mlsandwich=on".equals(arg)) { sandwich = true;
            } else if ("mlsandwich=off".equals(arg)) { sandwich = false;
            } else if (arg.startsWith("mlshiftu=")) {
                try { shiftU = Float.parseFloat(arg.substring("mlshiftu=".length())); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mlshiftv=")) {
                try { shiftV = Float.parseFloat(arg.substring("mlshiftv=".length())); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mlshift=")) {   // both axes at once
                // Sets both axes. A later mlshiftu= or mlshiftv= token overrides one axis again,
                // because the last write wins.
                try { float s = Float.parseFloat(arg.substring("mlshift=".length())); shiftU = s; shiftV = s; } catch (NumberFormatException ignored) {}
            } else if ("mlanchor=center".equals(arg)) { anchor = 0.5f;
            } else if ("mlanchor=top".equals(arg)) { anchor = 1.0f;
            } else if ("mlanchor=off".equals(arg)) { anchor = 0.0f;
            } else if (arg.startsWith("mlanchor=")) {
                try { anchor = Float.parseFloat(arg.substring("mlanchor=".length())); } catch (NumberFormatException ignored) {}
            } else if ("mlflip=off".equals(arg)) { flip = false;
            } else if ("mlflip=on".equals(arg)) { flip = true;
            } else if ("mlunderbg=off".equals(arg)) { underBg = false;
            } else if ("mlunderbg=on".equals(arg)) { underBg = true;
            } else if ("mlorder=under".equals(arg)) { orderUnder = true;
            } else if ("mlorder=front".equals(arg)) { orderUnder = false;
            } else if ("bold=on".equals(arg)) { boldOn = true;
            } else if ("ulfill=on".equals(arg)) { ulFill = true;
            } else if ("ulfill=off".equals(arg)) { ulFill = false;
            } else if ("shadowfill=on".equals(arg)) { shadowFill = true;
            } else if ("shadowfill=off".equals(arg)) { shadowFill = false;
            } else if ("cubedisplay=on".equals(arg)) { cubeDisplayOn = true;     // glyph cells as block-display cuboids
            } else if ("cubedisplay=off".equals(arg)) { cubeDisplayOn = false;
            } else if (arg.startsWith("mltol=")) {                               // glyph match tolerance (0-64, default 0)
                try { mlTol = Integer.parseInt(arg.substring("mltol=".length())); } catch (NumberFormatException ignored) {}
            } else if ("strikethrough=on".equals(arg) || "strike=on".equals(arg)) { strikeOn = true;
            } else if ("italic=on".equals(arg)) { italicOn = true;
            } else if (arg.startsWith("mlnudgeu=")) {                              // horizontal under-layer bg push, 0 = centered
                try { mlNudgeU = Float.parseFloat(arg.substring("mlnudgeu=".length())); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mlnudgev=")) {                              // vertical under-layer bg push, 0 = centered
                try { mlNudgeV = Float.parseFloat(arg.substring("mlnudgev=".length())); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("mlnudge=")) {                                // both axes at once
                // Sets both nudge axes at once. A later single-axis token overrides its axis.
                try { float s = Float.parseFloat(arg.substring("mlnudge=".length())); mlNudgeU = s; mlNudgeV = s; } catch (NumberFormatException ignored) {}
            } else if ("cornerfill=on".equals(arg)) { cornerFillOn = true;
            } else if (arg.startsWith("cornershift=")) {                           // corner-fill shift, clamped to [0,1]
                try { cornerShiftArg = Float.parseFloat(arg.substring("cornershift=".length())); } catch (NumberFormatException ignored) {}
            } else if ("mlbg=junction".equals(arg)) { bgModeArg = Hybrid2Renderer.BgMode.JUNCTION;
            } else if ("mlbg=mode".equals(arg)) { bgModeArg = Hybrid2Renderer.BgMode.MODE;           // default
            } else if (arg.startsWith("bgdarken=")) {                              // bg multiplier in [0,1] (1.0 = unchanged)
                try { bgDarkenArg = Float.parseFloat(arg.substring("bgdarken=".length())); } catch (NumberFormatException ignored) {}
            } else if ("smartshadow=on".equals(arg)) { smartShadowOn = true;
            } else if ("edgesuppress=on".equals(arg)) { edgeSuppressOn = true;
            } else if ("facemerge=on".equals(arg)) { faceMergeOn = true;
            } else if ("facestats".equals(arg)) {
                faceStatsOn = true;
            }
        }
        // Each value is clamped to its documented range after parsing. For example, mltol=100
        // becomes 64, cornershift=-1 becomes 0 and mlanchor=3 becomes 2.
        if (lod < 4) lod = 4;
        if (lod > 5) lod = 5;
        if (step < 1) step = 1;
        if (step > 8) step = 8;
        if (threshold < 0) threshold = 0;
        if (threshold > 128) threshold = 128;
        if (bits < 1) bits = 1;
        if (bits > 8) bits = 8;
        if (smallFace < 0) smallFace = 0;
        if (smallFace > 256) smallFace = 256;
        if (charScale < 0.1f) charScale = 0.1f;
        if (charScale > 4.0f) charScale = 4.0f;
        if (lineScale < 0.1f) lineScale = 0.1f;
        if (lineScale > 4.0f) lineScale = 4.0f;
        if (mlYOffset < -2.0f) mlYOffset = -2.0f;
        if (mlYOffset > 2.0f) mlYOffset = 2.0f;
        if (mlChars < 16) mlChars = 16;
        if (mlChars > 4096) mlChars = 4096;
        if (shiftU < -0.8f) shiftU = -0.8f;
        if (shiftU > 0.8f) shiftU = 0.8f;
        if (shiftV < -0.8f) shiftV = -0.8f;
        if (shiftV > 0.8f) shiftV = 0.8f;
        if (mlTol < 0) mlTol = 0;
        if (mlTol > 64) mlTol = 64;
        if (mlNudgeU < -0.5f) mlNudgeU = -0.5f;
        if (mlNudgeU > 0.5f) mlNudgeU = 0.5f;
        if (mlNudgeV < -0.5f) mlNudgeV = -0.5f;
        if (mlNudgeV > 0.5f) mlNudgeV = 0.5f;
        if (cornerShiftArg < 0.0f) cornerShiftArg = 0.0f;
        if (cornerShiftArg > 1.0f) cornerShiftArg = 1.0f;
        if (bgDarkenArg < 0.0f) bgDarkenArg = 0.0f;
        if (bgDarkenArg > 1.0f) bgDarkenArg = 1.0f;
        if (anchor < -1.0f) anchor = -1.0f;
        if (anchor > 2.0f) anchor = 2.0f;

        ModelBlueprint blueprint = ModelAPI.getBlueprint(rawModelId);
        if (blueprint == null) {
            sender.sendMessage(ChatColor.RED + "Unknown model: " + rawModelId);
            return true;
        }

        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(origin);

        // Hybrid2Config takes all these values by position. Swapping two neighbouring booleans or
        // floats still compiles, so the order must match the record's component order.
        Hybrid2Renderer renderer = new Hybrid2Renderer(
                new Hybrid2Renderer.Hybrid2Config(threshold, bits, smallFace, charScale,
                        lineScale, mlYOffset, mlChars, mlMode,
                        glyphsArg,
                        mlBands, sandwich, shiftU, shiftV, anchor, flip,
                        underBg, orderUnder, boldOn, ulFill, shadowFill, faceMergeOn,
                        cubeDisplayOn, mlTol, strikeOn, italicOn, mlNudgeU, mlNudgeV,
                        cornerFillOn, cornerShiftArg, bgModeArg, bgDarkenArg,
                        smartShadowOn, edgeSuppressOn))
                .setFaceStats(faceStatsOn);
        long spawnStart = System.nanoTime();
        ExpModel expModel = renderer.renderModel(model, lod, step);
        // Registers the model under ownerId rather than a player, so console spawns are stored
        // under the nil UUID.
        trackExpModel(ownerId, expModel, "HYBRID2", spawnStart);

        // Block displays are copied into a new list for the batch, and they are removed only
        // through the cube registry, not through ExpModel.destroy.
        if (!renderer.cubeDisplays().isEmpty()) {
            ACTIVE_CUBE_DISPLAYS.computeIfAbsent(ownerId, k -> new ArrayList<>())
                    .add(new CubeDisplayBatch(blueprint.getName(), new ArrayList<>(renderer.cubeDisplays())));
            sender.sendMessage(ChatColor.YELLOW + "cubedisplay: " + renderer.cubeDisplays().size()
                    + " block displays (note: these don't animate yet)");
        }

        // Only non-default settings are appended. For example, mltol stays out at 0, and the
        // sandwich details appear only with mlsandwich=on.
        String summary = "HYBRID2: spawned " + expModel.getCounts().displays()
                + " displays (LOD " + lod + ", step=" + step
                + ", threshold=" + threshold + ", bits=" + bits
                + ", ml=" + mlMode.name().toLowerCase(Locale.ROOT)
                + (mlBands ? "" : ", mlbands=off")
                + (mlTol != 0 ? ", mltol=" + mlTol : "")
                + (sandwich ? ", mlsandwich=on, mlshift=" + shiftU + "/" + shiftV
                        + (underBg ? "" : ", mlunderbg=off")
                        + (orderUnder ? "" : ", mlorder=front") : "")
                + (anchor != 0.0f ? ", mlanchor=" + anchor : "")
                + (flip ? "" : ", mlflip=off")
                + (mlYOffset != 0.0f ? ", mlyoff=" + mlYOffset : "")
                + (charScale != 0.55f ? ", charscale=" + charScale : "")
                + (lineScale != 1.0f ? ", linescale=" + lineScale : "")
                + ", glyphs=" + glyphsArg.name().toLowerCase(Locale.ROOT)
                + ", mlchars=" + mlChars
                + (smallFace != 16 ? ", smallface=" + smallFace : "")
                + (boldOn ? ", bold=on" : "") + (ulFill ? ", ulfill=on" : "")
                + (shadowFill ? ", shadowfill=on" : "") + (strikeOn ? ", strikethrough=on" : "")
                + (italicOn ? ", italic=on" : "") + (mlNudgeU == 0f && mlNudgeV == 0f ? "" : ", mlnudge=" + mlNudgeU + "/" + mlNudgeV)
                + (cornerFillOn ? ", cornerfill=on, cornershift=" + cornerShiftArg : "")
                + (bgModeArg == Hybrid2Renderer.BgMode.JUNCTION ? ", mlbg=junction" : "")
                + (bgDarkenArg != 1.0f ? ", bgdarken=" + bgDarkenArg : "")
                + (smartShadowOn ? ", smartshadow=on" : "") + (edgeSuppressOn ? ", edgesuppress=on" : "")
                + (faceMergeOn ? ", facemerge=on" : "") + (cubeDisplayOn ? ", cubedisplay=on" : "")
                + ", " + expModel.boneCount() + " bones)";
        sender.sendMessage(ChatColor.GRAY + summary);
        Bukkit.getLogger().info(summary);

        Hybrid2Renderer.Hybrid2Stats s = renderer.lastStats();
        // The renderer may report no stats, and then both stats lines are skipped.
        if (s != null) {
            sender.sendMessage(ChatColor.GRAY + "HYBRID2 faces: combined=" + s.combinedFaces() + "f/" + s.combinedEntities() + "e"
                    + ", multichar=" + s.multicharFaces() + "f/" + s.multicharEntities() + "e"
                    + ", multiline=" + s.multilineFaces() + "f/" + s.multilineEntities() + "e"
                    + ", lod4=" + s.lod4Faces() + "f/" + s.lod4Entities() + "e"
                    + (faceMergeOn ? ", merged " + s.mergedGroupFaces() + "f->" + s.mergedGroups() + "g" : "")
                    + (sandwich ? ", sandwich=" + s.sandwichFaces() + "f" : "")
                    + (glyphsArg == Hybrid2Renderer.GlyphMode.HALF
                            ? ", half faces=" + s.halfPackedFaces() + " mcPairs=" + s.halfPackedPairs() : ""));
            // For example, hybridWouldBe=400 and spawned=300 give saved=100 and 25%. A zero
            // estimate prints n/a instead of dividing by zero.
            int saved = s.hybridWouldBe() - s.spawned();
            String pct = s.hybridWouldBe() > 0
                    ? String.format("%.0f%%", 100.0 * saved / s.hybridWouldBe()) : "n/a";
            sender.sendMessage(ChatColor.GRAY + "HYBRID2 vs hybrid: hybrid~" + s.hybridWouldBe()
                    + " -> hybrid2=" + s.spawned() + " (saved " + saved + ", " + pct + ")"
                    + " | mlSkips: transparency=" + s.mlSkippedTransparency()
                    + " budget=" + s.mlSkippedBudget()
                    + " height=" + s.mlSkippedHeight()
                    + " nogain=" + s.mlSkippedNoGain());
        }
        sender.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + rawModelId + "' or '/imodel dev destroy all' to remove.");

        String animName = parseAnimName(args);
        // tryPlayAnimation takes a CommandSender, so the console also gets the animation result
        // messages.
        tryPlayAnimation(sender, expModel, animName, "HYBRID2");
        return true;
    }

    /**
     * Dev {@code mapface2}: renders the model's faces as map canvases on item
     * displays using persistent Bukkit map IDs.
     */
    private boolean handleMapface2(CommandSender sender, UUID ownerId, Location anchor,
                                    String modelName, String[] strings) {
        int step = 1;
        float mapScale = 1.0f;
        boolean cull = true;
        int mapRot = 0;
        String mapFlip = "off";
        boolean faceStats = false;

        // Reads only step, mapscale, maprot, mapflip, cull and facestats. Any at= token and any
        // unknown token are ignored.
        for (int i = 2; i < strings.length; i++) {
            String arg = strings[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("step=")) {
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

        if (step < 1) step = 1;
        if (step > 8) step = 8;
        if (mapScale < 0.1f) mapScale = 0.1f;
        if (mapScale > 8.0f) mapScale = 8.0f;
        // Only quarter turns are accepted; anything else falls back to no rotation.
        int rotDeg = ((mapRot % 360) + 360) % 360;
        if (rotDeg % 90 != 0) rotDeg = 0;
        // Any mapflip value other than off, x, y or xy falls back to off.
        if (!"off".equals(mapFlip) && !"x".equals(mapFlip) && !"y".equals(mapFlip)
                && !"xy".equals(mapFlip)) {
            mapFlip = "off";
        }

        ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
        if (blueprint == null) {
            sender.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        model.setLocation(anchor);

        MapFaceRenderer.MapFaceResult result = new MapFaceRenderer().renderModel(model,
                new MapFaceRenderer.MapFaceConfig(step, mapScale, cull, rotDeg, mapFlip, faceStats));

        // A render that spawns nothing is not added to the registry, so destroy has nothing to
        // find for it.
        if (result.spawned() == 0) {
            sender.sendMessage(ChatColor.RED + "MAPFACE2: nothing spawned (see console).");
            return true;
        }

        ACTIVE_MAPFACE_MODELS
                .computeIfAbsent(ownerId, k -> new ArrayList<>())
                .add(new MapFaceModel(blueprint.getName(), result.displays()));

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
        // Spawning works only when both the NMS handler and its fake display entity manager exist.
        // Otherwise the fallback message at the end is sent.
        if (ModelAPI.getNMSHandler() != null && ModelAPI.getNMSHandler().getFakeDisplayEntityManager() != null) {
            ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
            if (blueprint == null) {
                player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
                return true;
            }
            Location anchor = anchorLocation(player);
            Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
            model.setLocation(anchor);
            try {
                // If spawn throws, the model is neither tracked nor destroyed here, and the error
                // is sent to both chat and the log.
                model.spawn();
            } catch (Exception e) {
                player.sendMessage(ChatColor.RED + "NRPC spawn failed: " + e.getMessage());
                Bukkit.getLogger().warning("NRPC spawn failed for " + modelName + ": " + e.getMessage());
                return true;
            }
            ACTIVE_NRPC_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(model);
            int partCount = model.getParts().size();
            int animationCount = model.getAnimations().size();
            player.sendMessage(ChatColor.GRAY + "NRPC: spawned " + partCount + " block displays, "
                    + animationCount + " animations available");
            String animName = null;
            // The loop stops one short of the end, so a trailing anim with no name is ignored. The
            // first anim found wins.
            for (int i = 2; i < strings.length - 1; i++) {
                if ("anim".equalsIgnoreCase(strings[i])) {
                    animName = strings[i + 1];
                    break;
                }
            }
            if (animName != null) {
                // playAnimation reports through its boolean whether the name was found. On a miss,
                // the available names are listed.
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

        // bits may be 0 here, while the optimized modes allow at least 1. This mode takes no lod
        // argument.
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
        long startNanos = System.nanoTime();
        // Step, character scale, bits and the debug flag are passed straight to the renderer. The
        // anim token is read later by parseAnimName.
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

        // Same clamps as multichar, plus line scale limited to 0.1 to 4.0.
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

        if (ModelAPI.getBlueprint(modelName) == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
            return true;
        }

        Location anchor = anchorLocation(player);
        LODModelInstance lodModel = new LODModelInstance(modelName, anchor, threshold, bits, charScale, step);
        LODManager lodManager = LODManager.getInstance();
        // Starts the shared manager once, using the plugin looked up by name, if it is not already
        // running.
        if (!lodManager.isRunning()) {
            lodManager.start(Bukkit.getPluginManager().getPlugin("InfiniteModel"));
        }
        // The FULL transition comes before registration, so the entity count read below reflects
        // the FULL tier.
        lodModel.transitionTo(LODModelInstance.Tier.FULL);
        lodManager.addModel(lodModel);

        int entityCount = 0;
        ExpModel currentExpModel = lodModel.getCurrentExpModel();
        // The current tier model may be null, and then the reported count stays 0.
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

        // Each option is tested in its own if, not an else-if chain. anim is matched on the
        // original token and takes the next token verbatim, and a later anim replaces an earlier
        // one.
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
            if (arg.startsWith("mode=")) {
                // An unknown mode= value is reported but does not stop the command; the previous
                // strategy, HYBRID by default, is kept.
                try {
                    strategy = RenderStrategy.valueOf(arg.substring("mode=".length()).toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Unknown mode: " + arg.substring("mode=".length())
                            + " (valid: hybrid, greedy, multichar, multiline)");
                }
            }
            if ("anim".equalsIgnoreCase(strings[i]) && i + 1 < strings.length) {
                animName = strings[i + 1];
            }
        }

        if (step < 1) step = 1;
        if (step > 8) step = 8;

        // The raw path uses only the step, so anim, speed, loop and mode= have no effect with raw.
        if (raw) {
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
        // pig and tracked let the catch block tell a spawned but untracked pig apart from one
        // already owned by a tracked container.
        Pig pig = null;
        boolean tracked = false;
        try {
            ModelBlueprint blueprint = ModelAPI.getBlueprint(modelName);
            if (blueprint == null) {
                player.sendMessage(ChatColor.RED + "Unknown model: " + modelName);
                return true;
            }

            // The geometry model sits at the world origin, while the pig carries the real
            // position, so the computed tiles are relative to the container.
            Location origin = new Location(player.getWorld(), 0.0, 0.0, 0.0);
            Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
            model.setLocation(origin);
            player.sendMessage(ChatColor.GRAY + "[PIPELINE-TD] Computing LOD tile sets...");

            Location anchor = anchorLocation(player);
            // Throws before any entity is spawned when the anchor's region cannot be touched from
            // here. The catch reports the error.
            if (!FoliaTextDisplayAccess.canTouch(anchor, "PIPELINE-TD pig spawn")) {
                throw new IllegalStateException("Pipeline TextDisplay spawn must run on the owning Folia region");
            }
            pig = player.getWorld().spawn(anchor, Pig.class);
            BukkitEntity entity = new BukkitEntity(pig);
            // Turns the pig's body to the anchor yaw, so the model faces the way the player was
            // looking.
            entity.getBodyRotationController().setYBodyRot(anchor.getYaw());
            IModelContainer container = ModelAPI.create(entity);
            container.setBaseEntityVisible(false);

            // The factory builds the TextDisplay renderer for the created model. Automatic
            // renderer initialization is turned off, so the renderer is initialized only after the
            // model is attached to the container.
            IVisualModel visualModel = ModelAPI.create(blueprint,
                    created -> new TextDisplayRendererImpl(created, model, strategy, step), null);
            visualModel.setAutoRendererInitialization(false);
            // addModel may return a model it replaced, and that model is destroyed.
            container.addModel(visualModel, true).ifPresent(IVisualModel::destroy);
            visualModel.initializeRenderer();
            ACTIVE_TD_PIPELINE.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(container);
            // From here the container owns the pig, so a later failure must not remove it.
            tracked = true;

            if (animName != null) {
                // Stops any running animations, then plays the named one with 0 lerp-in and 0
                // lerp-out at the given speed. A null result means the name was not found.
                visualModel.getAnimationHandler().forceStopAllAnimations();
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
            // A pig spawned but not yet tracked would stay in the world, so it is removed.
            if (pig != null && !tracked) pig.remove();
            player.sendMessage(ChatColor.RED + "[PIPELINE-TD] Error: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
            LogUtil.errorAlways("Dev pipeline TextDisplay test failed.", t);
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // RAW Bukkit TextDisplay entities, one per computed face tile
    // ─────────────────────────────────────────────────────────────────────

    private boolean handlePipelineTdRaw(Player player, String modelId, int step) {
        try {
            ModelBlueprint blueprint = ModelAPI.getBlueprint(modelId);
            if (blueprint == null) {
                player.sendMessage(ChatColor.RED + "Unknown model: " + modelId);
                return true;
            }

            Location playerLoc = anchorLocation(player);
            // Tiles are computed for a model at the world origin and then spawned at the player's
            // anchor, so each tile's transform is relative to that anchor.
            Location modelLoc = new Location(playerLoc.getWorld(), 0, 0, 0);

            Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
            model.setLocation(modelLoc);

            player.sendMessage(ChatColor.GRAY + "[PIPELINE-TD RAW] Computing tiles...");
            Map<?, List<FaceTileData>> allTiles = TextDisplayFaceComputer.computeAllTiles(model, step);
            int totalTiles = allTiles.values().stream().mapToInt(List::size).sum();

            List<TextDisplay> tds = new ArrayList<>();
            for (Map.Entry<?, List<FaceTileData>> entry : allTiles.entrySet()) {
                for (FaceTileData tile : entry.getValue()) {
                    TextDisplay td = spawnTileEntity(playerLoc, tile);
                    // Tiles whose spawn returned null are skipped, so the spawned count can be
                    // lower than the total.
                    if (td != null) tds.add(td);
                }
            }
            // These entities are stored in the raw TextDisplay registry, which only destroy all or
            // the cleanup paths empty.
            ACTIVE_TD_ENTITIES.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).addAll(tds);
            player.sendMessage(ChatColor.GREEN + "[PIPELINE-TD RAW] Spawned " + tds.size() + "/" + totalTiles
                    + " raw Bukkit TextDisplay entities (step=" + step + ")");
            player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy all' to remove.");
        } catch (Throwable e) {
            player.sendMessage(ChatColor.RED + "[PIPELINE-TD RAW] Error: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            LogUtil.errorAlways("Raw TextDisplay dev test failed.", e);
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // EXPERIMENT 1A: single fake packet-only TextDisplay proof
    // ─────────────────────────────────────────────────────────────────────

    private boolean handlePacketTdProof(Player player) {
        // A null controller means the route is unavailable, and the user has already been told.
        PacketTextDisplayController controller = packetTextDisplayController(player);
        if (controller == null) {
            return true;
        }

        Location anchor = anchorLocation(player);
        long buildStart = System.nanoTime();
        PacketTextDisplayHandle handle = controller.spawnProof(player.getUniqueId(), anchor);
        // The concurrent map holds the same per-viewer handle structure as full sessions, so
        // destroy works on this session in the same way.
        Map<UUID, PacketTextDisplayHandle> handles = new ConcurrentHashMap<>();
        handles.put(player.getUniqueId(), handle);
        long buildNanos = System.nanoTime() - buildStart;
        // Registers metrics with the 0 that this call takes for the full packettd sessions'
        // hybridSelectedPieces argument, so the proof is counted apart from model runs.
        UUID metricsId = ExpMetrics.registerPacketTextDisplay(
                player.getUniqueId(),
                "packettdproof",
                handle.pieces(),
                0,
                handle.spawnPackets(),
                handle.metadataPackets(),
                buildNanos,
                anchor
        );
        ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>())
                .add(new PacketTdSession("packettdproof", player.getUniqueId(), handles, metricsId, null));

        player.sendMessage(ChatColor.GREEN + "[PACKETTD] Spawned one fake packet TextDisplay proof to you.");
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy packettdproof' or '/imodel dev destroy all' to remove.");
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Fake packet-only TextDisplays for a full model
    // ─────────────────────────────────────────────────────────────────────

    private boolean handlePacketTd(Player player, String modelId, String[] args) {
        PacketTextDisplayController controller = packetTextDisplayController(player);
        if (controller == null) {
            return true;
        }

        int lod = 5;
        int step = 1;
        // Viewers default to the sender alone, and tracking is off until a track token appears.
        PacketTdViewerSelection viewers = PacketTdViewerSelection.sender();
        PacketTdTrackingOptions trackingOptions = null;
        int animTick = 2;
        int explicitInterpTicks = -1;
        // These flags are pre-scanned over all arguments, so they apply even when they appear
        // after track, which ends the main loop.
        boolean lodProbe = hasPacketTdFlag(args, "lodprobe");
        boolean payloadCache = hasPacketTdFlag(args, "payloadcache");
        boolean faceCosts = hasPacketTdFlag(args, "facecosts");
        boolean axisProbe = hasPacketTdFlag(args, "axisprobe");
        boolean sparseProbe = hasPacketTdFlag(args, "sparseprobe");
        boolean sparseVisual = hasPacketTdFlag(args, "sparsevisual");
        boolean dirtyProbe = hasPacketTdFlag(args, "dirtyprobe");
        String sparseProfile = sparseVisual ? "downOnly" : "off";
        for (int i = 2; i < args.length; i++) {
            String arg = args[i].toLowerCase(Locale.ROOT);
            if (arg.startsWith("lod=")) {
                try { lod = Integer.parseInt(arg.substring(4)); } catch (NumberFormatException ignored) {}
            } else if (arg.startsWith("step=")) {
                try { step = Integer.parseInt(arg.substring(5)); } catch (NumberFormatException ignored) {}
            } else if ("animtick".equals(arg) && i + 1 < args.length) {
                animTick = parseAnimTick(args[++i], animTick);
            } else if (arg.startsWith("animtick=")) {
                animTick = parseAnimTick(arg.substring(9), animTick);
            } else if ("interpticks".equals(arg) && i + 1 < args.length) {
                // auto resolves against the animtick parsed so far, so animtick must come before
                // interpticks for auto to use it.
                explicitInterpTicks = parseInterpolationTicks(args[++i], animTick);
            } else if (arg.startsWith("interpticks=")) {
                explicitInterpTicks = parseInterpolationTicks(arg.substring("interpticks=".length()), animTick);
            } else if ("viewers".equals(arg) && i + 1 < args.length) {
                String mode = args[++i].toLowerCase(Locale.ROOT);
                double radius = 64.0D;
                if ("nearby".equals(mode) && i + 1 < args.length) {
                    try {
                        radius = Double.parseDouble(args[i + 1]);
                        i++;
                    } catch (NumberFormatException ignored) {
                        radius = 64.0D;
                    }
                }
                viewers = PacketTdViewerSelection.of(mode, radius);
            } else if ("track".equals(arg)) {
                // The tracking parser reads every remaining token and returns args.length, so this
                // loop ends here. lod, step, animtick, interpticks, viewers and profile must come
                // before track.
                ParsedTrackingOptions parsedTracking = parsePacketTdTrackingOptions(args, i + 1);
                trackingOptions = parsedTracking.options();
                i = parsedTracking.nextIndex() - 1;
            } else if ("lodprobe".equals(arg) || "lodprobe=on".equals(arg)) {
                lodProbe = true;
            } else if ("payloadcache".equals(arg) || "payloadcache=on".equals(arg)) {
                payloadCache = true;
            } else if ("facecosts".equals(arg) || "facecosts=on".equals(arg)) {
                faceCosts = true;
            } else if ("axisprobe".equals(arg) || "axisprobe=on".equals(arg)) {
                axisProbe = true;
            } else if ("sparseprobe".equals(arg) || "sparseprobe=on".equals(arg)) {
                sparseProbe = true;
            } else if ("dirtyprobe".equals(arg) || "dirtyprobe=on".equals(arg)) {
                dirtyProbe = true;
            } else if ("sparsevisual".equals(arg) || "sparsevisual=on".equals(arg)) {
                sparseVisual = true;
                sparseProfile = "downOnly";
            } else if (arg.startsWith("sparsevisual=")) {
                sparseVisual = true;
                sparseProfile = arg.substring("sparsevisual=".length());
            } else if ("profile".equals(arg) && i + 1 < args.length) {
                sparseProfile = args[++i];
            } else if (arg.startsWith("profile=")) {
                sparseProfile = arg.substring("profile=".length());
            }
        }
        if (step < 1) step = 1;
        if (step > 8) step = 8;
        // Any requested LOD other than 5 is replaced with 5 after a warning.
        if (lod != 5) {
            player.sendMessage(ChatColor.YELLOW + "[PACKETTD] Experiment 1A is calibrated for lod=5; using lod=5 for this prototype.");
            lod = 5;
        }

        ModelBlueprint blueprint = ModelAPI.getBlueprint(modelId);
        if (blueprint == null) {
            player.sendMessage(ChatColor.RED + "Unknown model: " + modelId);
            return true;
        }
        String animName = parseAnimName(args);
        // With tracking on, the animation is checked before rendering, so an unknown name costs no
        // render and gets a clear message.
        if (trackingOptions != null && animName != null && !hasPacketTdAnimation(blueprint, animName)) {
            player.sendMessage(ChatColor.RED + "PACKETTD: animation '" + animName + "' not found on " + modelId + ".");
            return true;
        }
        // When no interpolation ticks were given, they are derived from the final animtick.
        if (explicitInterpTicks < 0) {
            explicitInterpTicks = PacketTextDisplayAnimator.autoInterpolationTicks(animTick);
        }
        OptimizedGreedyRenderer.SparseVisualConfig sparseConfig =
                parsePacketTdSparseVisualConfig(player, sparseVisual, sparseProfile);
        // A null config means the sparse profile was rejected and the user has already been told.
        if (sparseVisual && sparseConfig == null) {
            return true;
        }

        try {
            Location anchor = anchorLocation(player);
            long buildStart = System.nanoTime();
            // staleWhileRevalidate is false for the main spawn. The cache is consulted only with
            // payloadcache on.
            PacketTdPayload payload = buildPacketTdPayload(
                    blueprint,
                    lod,
                    step,
                    anchor,
                    payloadCache,
                    false,
                    sparseConfig
            );
            OptimizedGreedyRenderer.RenderedPieces rendered = payload.rendered();
            List<PacketTextDisplayPiece> pieces = payload.pieces();
            List<PacketTextDisplayAnimator.Piece> animatedPieces = payload.animatedPieces();
            // The tracked path builds its own session and viewers and returns, so none of the code
            // below runs for it.
            if (trackingOptions != null) {
                return spawnTrackedPacketTd(
                        player,
                        controller,
                        modelId,
                        blueprint,
                        anchor,
                        payload,
                        trackingOptions,
                        animName,
                        animTick,
                        explicitInterpTicks,
                        buildStart,
                        lodProbe,
                        payloadCache,
                        faceCosts,
                        axisProbe,
                        sparseProbe,
                        dirtyProbe,
                        sparseConfig,
                        lod,
                        step
                );
            }
            // selectPacketTdViewers already puts the caller first. The fallback makes sure at
            // least the caller gets the pieces.
            Set<UUID> viewerIds = selectPacketTdViewers(player, anchor, viewers);
            if (viewerIds.isEmpty()) {
                viewerIds.add(player.getUniqueId());
            }

            int spawnPackets = 0;
            int metadataPackets = 0;
            Map<UUID, PacketTextDisplayHandle> handlesByViewer = new ConcurrentHashMap<>();
            for (UUID viewerId : viewerIds) {
                // Every viewer gets the same piece list at the same anchor, and each handle's
                // packet counts are summed for the summary.
                PacketTextDisplayHandle handle = controller.spawn(viewerId, anchor, pieces);
                handlesByViewer.put(viewerId, handle);
                spawnPackets += handle.spawnPackets();
                metadataPackets += handle.metadataPackets();
            }

            Map<UUID, Integer> piecesByViewer = new LinkedHashMap<>();
            handlesByViewer.forEach((viewerId, handle) -> piecesByViewer.put(viewerId, handle.pieces()));
            long buildNanos = System.nanoTime() - buildStart;
            // Per-viewer piece counts come from the handles rather than the payload, so the
            // metrics reflect what each viewer was actually sent.
            UUID metricsId = ExpMetrics.registerPacketTextDisplay(
                    player.getUniqueId(),
                    modelId,
                    piecesByViewer,
                    rendered.hybridSelectedPieces(),
                    0,
                    spawnPackets,
                    metadataPackets,
                    buildNanos,
                    anchor,
                    rendered.geometrySource(),
                    rendered.hybridSelectedPieces(),
                    rendered.combinedCandidatePieces(),
                    rendered.multicharCandidatePieces()
            );
            if (lodProbe) {
                attachPacketTdLodProbe(metricsId, blueprint, anchor, payload, lod, step, payloadCache);
            }
            if (faceCosts) {
                ExpMetrics.recordPacketTextDisplayFaceCosts(metricsId, rendered.faceCosts());
            }
            if (axisProbe) {
                ExpMetrics.recordPacketTextDisplayAxisProbe(metricsId, rendered.faceCosts());
            }
            if (sparseProbe) {
                ExpMetrics.recordPacketTextDisplaySparseProbe(metricsId, rendered.sparseProbeEntries());
            }
            if (rendered.sparseVisualReport().enabled()) {
                ExpMetrics.recordPacketTextDisplaySparseVisual(metricsId, rendered.sparseVisualReport());
            }

            if (animName != null && animTick == 1) {
                player.sendMessage(ChatColor.YELLOW + "PACKETTD: animtick=1 is experimental/high packet rate.");
            }
            // Returns null when no animation was asked for or it cannot be built; either way the
            // session is still stored, untracked.
            PacketTextDisplayAnimator animator = createPacketTextDisplayAnimator(
                    player,
                    controller,
                    modelId,
                    blueprint,
                    anchor,
                    animatedPieces,
                    handlesByViewer,
                    metricsId,
                    animName,
                    animTick,
                    explicitInterpTicks,
                    false,
                    dirtyProbe
            );
            // The session is stored before the animator starts, so destroy can always find and
            // cancel a running animator.
            ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>())
                    .add(new PacketTdSession(modelId, player.getUniqueId(), handlesByViewer, metricsId, animator));
            if (animator != null) {
                animator.start();
                player.sendMessage(ChatColor.GRAY + "PACKETTD: playing animation '" + animName + "' (animtick="
                        + animTick + ", targetFps="
                        + String.format(Locale.ROOT, "%.2f", 20.0D / animTick)
                        + ", interpticks=" + explicitInterpTicks + ")");
            }

            // The logical count is the payload size, and the total multiplies it across viewers;
            // for example, 120 pieces sent to 3 viewers makes 360.
            int logicalPackets = pieces.size();
            int totalFakePieces = handlesByViewer.values().stream().mapToInt(PacketTextDisplayHandle::pieces).sum();
            String summary = "[PACKETTD] Spawned " + logicalPackets
                    + " logical fake packet TextDisplays to " + handlesByViewer.size()
                    + " viewer(s) (lod=" + lod + ", step=" + step
                    + ", viewers=" + viewers.description()
                    + ", geometrySource=" + rendered.geometrySource()
                    + ", rawHybridExpectedPieces=" + rendered.hybridSelectedPieces()
                    + ", packettdFakePieces=" + logicalPackets
                    + ", totalFakePiecesAcrossViewers=" + totalFakePieces
                    + (animator == null ? "" : ", anim=" + animName + ", animtick=" + animTick + ", interpolationDurationTicks=" + explicitInterpTicks)
                    + ", combinedCandidatePieces=" + rendered.combinedCandidatePieces()
                    + ", multicharCandidatePieces=" + rendered.multicharCandidatePieces()
                    + (lodProbe ? ", lodprobe=metrics-only" : "")
                    + (payloadCache ? ", payloadcache=on" : "")
                    + (faceCosts ? ", facecosts=on" : "")
                    + (axisProbe ? ", axisprobe=metrics-only" : "")
                    + (sparseProbe ? ", sparseprobe=metrics-only" : "")
                    + (dirtyProbe ? ", dirtyprobe=metrics-only" : "")
                    + (rendered.sparseVisualReport().enabled() ? ", sparsevisual=" + rendered.sparseVisualReport().profile() : "")
                    + ", realBukkitTextDisplays=0"
                    + ", spawnPackets=" + spawnPackets
                    + ", metadataPackets=" + metadataPackets + ")";
            player.sendMessage(ChatColor.GREEN + summary);
            player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy " + modelId
                    + "' or '/imodel dev destroy all' to remove.");
            Bukkit.getLogger().info(summary);
        } catch (Throwable e) {
            player.sendMessage(ChatColor.RED + "[PACKETTD] Error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            LogUtil.errorAlways("Packet-only TextDisplay dev test failed.", e);
        }
        return true;
    }

    private boolean handlePacketTdStress(Player player, String[] args) {
        // /imodel dev packettd stress simulate static|animated <count> [viewers n]
        if (args.length >= 3 && "simulate".equalsIgnoreCase(args[2])) {
            return handlePacketTdStressSimulation(player, args);
        }

        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /imodel dev packettd stress static|animated count 5 " +
                    "[anim idle] [animtick 2] [spacing 4] [viewers sender|nearby 64]");
            return true;
        }

        PacketTextDisplayController controller = packetTextDisplayController(player);
        if (controller == null) return true;

        final PacketTdStressOptions options = parsePacketTdStressOptions(args);
        if (options.animated() && options.animTickInterval() == 1) {
            player.sendMessage(ChatColor.YELLOW + "[PACKETTD-STRESS] animtick=1 is experimental/high packet rate." );
        }
        // The cap is checked against the count after parsing, so count 30 is refused while 25
        // proceeds.
        if (options.count() > PACKETTD_STRESS_HARD_MAX_COUNT) {
            player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Refusing to spawn " + options.count() +
                    " real packettd models. Hard cap is 25; use '/imodel dev packettd stress simulate " +
                    ((options.animated() ? "animated" : "static")) + " " + options.count() + " viewers 1' for projection.");
            return true;
        }

        final ModelBlueprint bp = ModelAPI.getBlueprint(PACKETTD_STRESS_MODEL_ID);
        if (bp == null) {
            player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Unknown model: " + PACKETTD_STRESS_MODEL_ID);
            return true;
        }

        // An animated stress run needs the animation on the fixed stress blueprint, and it is
        // checked before any rendering.
        if (options.animated() && !hasPacketTdAnimation(bp, options.animName())) {
            player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Animation '" + options.animName() + "' not found on pinata.");
            return true;
        }

        try {
            final Location base = anchorLocation(player);
            // One render serves every instance, because controller.spawn takes the location
            // separately and all grid anchors share the base yaw.
            final PacketTdPayload payload = buildPacketTdPayload(bp, options.lod(), options.step(), base);

            List<PacketTdSession> list = ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
            int logicalPieces = 0;
            int totalViewerPieces = 0;
            int spawnPackets = 0;
            int metadataPackets = 0;
            int animatedSessions = 0;

            for (int i = 0; i < options.count(); i++) {
                final Location loc = packetTdStressAnchor(base, i, options.count(), options.spacing());
                // Ids run stress1, stress2 and so on after the hash. destroy packettd matches
                // every packet session whatever its id.
                final PacketTdSpawnResult result = spawnPacketTdSession(player, controller, "pinata#stress" + (i + 1), bp,
                        loc, payload, options.viewerSelection(), options.animated() ? options.animName() : null,
                        options.animTickInterval(), options.interpolationTicks(), true);
                // Each session is stored before its animator starts, so a mid-loop failure still
                // leaves the earlier instances destroyable.
                list.add(result.session());
                if (result.session().animator() != null) {
                    result.session().animator().start();
                    animatedSessions++;
                }
                logicalPieces += result.logicalPieces();
                totalViewerPieces += result.totalViewerPieces();
                spawnPackets += result.spawnPackets();
                metadataPackets += result.metadataPackets();
            }

            final String message = "[PACKETTD-STRESS] Spawned " + options.count() + " " + (options.animated() ? "animated" : "static") +
                    " packettd pinata instance(s) (lod=" + options.lod() + ", step=" + options.step() +
                    (options.animated() ? ", animtick=" + options.animTickInterval() +
                            ", targetFps=" + String.format(Locale.ROOT, "%.2f", 20.0D / options.animTickInterval()) +
                            ", interpticks=" + options.interpolationTicks() : "") +
                    ", spacing=" + String.format(Locale.ROOT, "%.1f", options.spacing()) +
                    ", viewers=" + options.viewerSelection().description() +
                    ", logicalPieces=" + logicalPieces +
                    ", totalFakePiecesAcrossViewers=" + totalViewerPieces +
                    ", animatedSessions=" + animatedSessions +
                    ", realBukkitTextDisplays=0" +
                    ", spawnPackets=" + spawnPackets +
                    ", metadataPackets=" + metadataPackets + ")";
            player.sendMessage(ChatColor.GREEN + message);
            player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy packettd' or '/imodel dev destroy all' to remove.");
            Bukkit.getLogger().info(message);
        } catch (Throwable t) {
            player.sendMessage(ChatColor.RED + "[PACKETTD-STRESS] Error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            LogUtil.errorAlways("Packet-only TextDisplay stress test failed.", t);
        }
        return true;
    }

    private boolean spawnTrackedPacketTd(Player player, PacketTextDisplayController controller, String modelName,
                                         ModelBlueprint bp, Location location, PacketTdPayload payload,
                                         PacketTdTrackingOptions tracking, String animName, int animTickInterval,
                                         int interpolationTicks, long renderStartNs, boolean lodProbe,
                                         boolean payloadCacheEnabled, boolean faceCostsEnabled,
                                         boolean axisProbeEnabled, boolean sparseProbeEnabled,
                                         boolean dirtyProbeEnabled, OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig,
                                         int lod, int step) {
        // Starts empty; the tracker's first tick spawns the pieces to players already in range.
        final Map<UUID, PacketTextDisplayHandle> handlesByViewer = new ConcurrentHashMap<>();
        // Viewers are added within range and kept until hideRange; for example, range 64 and
        // hysteresis 16 give 80.
        final double hideRange = tracking.range() + tracking.hysteresis();
        // The pieces' view range is widened so a client keeps drawing them out to the hide radius.
        // packetTdPayloadWithViewRange copies the payload rather than changing the cached one.
        final float displayViewRange = packetTdTrackedDisplayViewRange(payload.pieces(), hideRange);
        final PacketTdPayload trackedPayload = packetTdPayloadWithViewRange(payload, displayViewRange);
        // Registered with no viewers and zero packet counts, because viewer spawns are reported
        // later through registerPacketTextDisplayViewer.
        final UUID metricsId = ExpMetrics.registerPacketTextDisplay(
                player.getUniqueId(), modelName, Map.of(), trackedPayload.rendered().hybridSelectedPieces(), 0, 0, 0,
                System.nanoTime() - renderStartNs, location,
                trackedPayload.rendered().geometrySource(),
                trackedPayload.rendered().hybridSelectedPieces(),
                trackedPayload.rendered().combinedCandidatePieces(),
                trackedPayload.rendered().multicharCandidatePieces());
        if (lodProbe) attachPacketTdLodProbe(metricsId, bp, location, trackedPayload, lod, step, payloadCacheEnabled);
        if (faceCostsEnabled) ExpMetrics.recordPacketTextDisplayFaceCosts(metricsId, trackedPayload.rendered().faceCosts());
        if (axisProbeEnabled) ExpMetrics.recordPacketTextDisplayAxisProbe(metricsId, trackedPayload.rendered().faceCosts());
        if (sparseProbeEnabled) ExpMetrics.recordPacketTextDisplaySparseProbe(metricsId, trackedPayload.rendered().sparseProbeEntries());
        if (trackedPayload.rendered().sparseVisualReport().enabled()) ExpMetrics.recordPacketTextDisplaySparseVisual(metricsId, trackedPayload.rendered().sparseVisualReport());
        ExpMetrics.markPacketTextDisplayTracked(metricsId, tracking.range(), hideRange, tracking.hysteresis(),
                tracking.intervalTicks(), tracking.distanceCadence(), displayViewRange);

        // Distance cadence pins the animator's base interval to 2 ticks with matching automatic
        // interpolation, and the tracker then sets each viewer's interval.
        final int trackedAnimTickInterval = tracking.distanceCadence() && animName != null ? 2 : animTickInterval;
        final int trackedInterpolationTicks = tracking.distanceCadence() && animName != null
                ? PacketTextDisplayAnimator.autoInterpolationTicks(trackedAnimTickInterval) : interpolationTicks;
        PacketTextDisplayAnimator animator = createPacketTextDisplayAnimator(player, controller, modelName, bp, location,
                trackedPayload.animatedPieces(), handlesByViewer, metricsId, animName, trackedAnimTickInterval,
                trackedInterpolationTicks, true, dirtyProbeEnabled);
        // A requested animation that could not be built abandons the tracked spawn. The metrics
        // entry is unregistered, and createPacketTextDisplayAnimator has already told the player
        // why.
        if (animName != null && animator == null) {
            ExpMetrics.unregisterPacketTextDisplay(metricsId, 0, 0);
            return true;
        }

        final PacketTdTracker tracker = new PacketTdTracker(controller, location, trackedPayload.pieces(), tracking.range(),
                tracking.hysteresis(), tracking.intervalTicks(), tracking.distanceCadence());
        final PacketTdSession session = new PacketTdSession(modelName, player.getUniqueId(), handlesByViewer, metricsId, animator, tracker);
        // attach must come before start, because tick returns early while the session is still
        // null.
        tracker.attach(session);
        ACTIVE_PACKET_TD_MODELS.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(session);
        // start runs one tick synchronously before scheduling the repeat, so players in range
        // receive the pieces during this command.
        tracker.start();
        if (animator != null) {
            animator.start();
            if (animTickInterval == 1) player.sendMessage(ChatColor.YELLOW + "PACKETTD: animtick=1 is experimental/high packet rate.");
            player.sendMessage(ChatColor.GRAY + "PACKETTD-TRACK: playing animation '" + animName + "' (animtick=" +
                    animTickInterval + (tracking.distanceCadence() ? ", cadence=distance tiers=2/4/6/10" : "") + ", targetFps=" +
                    String.format(Locale.ROOT, "%.2f", 20.0D / animTickInterval) + ", interpticks=" + trackedInterpolationTicks + ")");
        }

        final String message = "[PACKETTD-TRACK] Spawned " + (animator == null ? "static" : "animated") +
                " tracked packettd " + modelName +
                " (lod=5, geometrySource=" + trackedPayload.rendered().geometrySource() +
                ", rawHybridExpectedPieces=" + trackedPayload.rendered().hybridSelectedPieces() +
                ", packettdFakePieces=" + trackedPayload.pieces().size() +
                (animator == null ? "" : ", anim=" + animName + ", animtick=" + animTickInterval +
                        (tracking.distanceCadence() ? ", cadence=distance" : "") +
                        ", interpolationDurationTicks=" + trackedInterpolationTicks) +
                ", range=" + String.format(Locale.ROOT, "%.1f", tracking.range()) +
                ", hideRange=" + String.format(Locale.ROOT, "%.1f", hideRange) +
                ", displayViewRange=" + String.format(Locale.ROOT, "%.2f", displayViewRange) +
                ", hysteresis=" + String.format(Locale.ROOT, "%.1f", tracking.hysteresis()) +
                ", intervalTicks=" + tracking.intervalTicks() +
                (lodProbe ? ", lodprobe=metrics-only" : "") +
                (payloadCacheEnabled ? ", payloadcache=on" : "") +
                (faceCostsEnabled ? ", facecosts=on" : "") +
                (axisProbeEnabled ? ", axisprobe=metrics-only" : "") +
                (sparseProbeEnabled ? ", sparseprobe=metrics-only" : "") +
                (dirtyProbeEnabled ? ", dirtyprobe=metrics-only" : "") +
                (trackedPayload.rendered().sparseVisualReport().enabled() ? ", sparsevisual=" + trackedPayload.rendered().sparseVisualReport().profile() : "") +
                ", realBukkitTextDisplays=0)";
        player.sendMessage(ChatColor.GREEN + message);
        player.sendMessage(ChatColor.GRAY + "Use '/imodel dev destroy packettd' or '/imodel dev destroy all' to remove.");
        Bukkit.getLogger().info(message);
        return true;
    }

    private boolean handlePacketTdStressSimulation(Player player, String[] args) {
        // Arguments are positional: args[3] is the mode, defaulting to animated, and args[4] the
        // count, defaulting to 1. Options start at index 5, and viewers is never below 1.
        String mode = args.length >= 4 ? args[3] : "animated";
        int count = args.length >= 5 ? parseInt(args[4], 1) : 1;
        int viewers = 1;
        int animTickInterval = 2;
        boolean cadenceComparison = false;
        for (int i = 5; i < args.length; i++) {
            if ("viewers".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                viewers = Math.max(1, parseInt(args[i + 1], 1));
                i++;
            } else if ("animtick".equalsIgnoreCase(args[i]) && i + 1 < args.length) {
                animTickInterval = parseAnimTick(args[i + 1], animTickInterval);
                i++;
            } else if (args[i].toLowerCase(Locale.ROOT).startsWith("animtick=")) {
                animTickInterval = parseAnimTick(args[i].substring("animtick=".length()), animTickInterval);
            } else if ("cadences".equalsIgnoreCase(args[i]) || "cadence".equalsIgnoreCase(args[i])) {
                cadenceComparison = true;
            }
        }

        // cadences selects a side-by-side cadence comparison and otherwise produces a single
        // projection at the chosen animtick.
        final List<String> lines = cadenceComparison
                ? ExpMetrics.packetTextDisplayCadenceComparisonLines(mode, count, viewers)
                : ExpMetrics.packetTextDisplayProjectionLines(mode, count, viewers, animTickInterval);
        Bukkit.getLogger().info("[InfiniteModel] ===== PACKETTD STRESS PROJECTION START =====");
        for (String line : lines) Bukkit.getLogger().info("[InfiniteModel] " + line);
        Bukkit.getLogger().info("[InfiniteModel] ===== PACKETTD STRESS PROJECTION END =====");
        player.sendMessage(ChatColor.GREEN + "Packettd stress projection written to console/log.");
        return true;
    }

    private PacketTdPayload buildPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc) {
        // Cache off and sparse visual disabled: this overload always renders fresh.
        return buildPacketTdPayload(bp, lod, step, loc, false, false, OptimizedGreedyRenderer.SparseVisualConfig.disabled());
    }

    private PacketTdPayload buildPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc,
                                                 boolean payloadCacheEnabled, boolean staleWhileRevalidate) {
        // Keeps sparse visual disabled while letting the caller choose the caching flags; the LOD
        // probe builds its candidates through this overload.
        return buildPacketTdPayload(bp, lod, step, loc, payloadCacheEnabled, staleWhileRevalidate,
                OptimizedGreedyRenderer.SparseVisualConfig.disabled());
    }

    private PacketTdPayload buildPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc,
                                                 boolean payloadCacheEnabled, boolean staleWhileRevalidate,
                                                 OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig) {
        // Without the cache every call renders from scratch.
        if (!payloadCacheEnabled) {
            return renderPacketTdPayload(bp, lod, step, loc, sparseVisualConfig);
        }
        // The key holds the yaw snapped to a cardinal direction but not the position, so anchors
        // whose yaws snap alike reuse one entry.
        final PacketTdPayloadCacheKey key = packetTdPayloadCacheKey(bp, lod, step, FaceGeometry.snapCardinal(loc.getYaw()), sparseVisualConfig);
        return PACKETTD_PAYLOAD_CACHE.getOrBuild(key, () -> renderPacketTdPayload(bp, lod, step, loc, sparseVisualConfig), staleWhileRevalidate);
    }

    private PacketTdPayload renderPacketTdPayload(ModelBlueprint bp, int lod, int step, Location loc,
                                                  OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig) {
        // Only a non-null, enabled sparse config selects the down-only profile, and everything
        // else renders the baseline.
        final NoPackRenderProfile profile = sparseVisualConfig != null && sparseVisualConfig.enabled()
                ? NoPackRenderProfile.sparseVisualDownOnly(lod, step)
                : NoPackRenderProfile.packetTdBaseline(lod, step);
        final NoPackRenderResult rendered = NO_PACK_RENDER_CORE.render(NoPackRenderRequest.of(bp, loc, profile));
        return new PacketTdPayload(rendered.getPayload().getPieces(), rendered.getPayload().getFullPosePieces(), rendered.getPayload().getRenderedPieces());
    }

    private static PacketTdPayloadCacheKey packetTdPayloadCacheKey(ModelBlueprint bp, int lod, int step, float geometryYaw,
                                                                   OptimizedGreedyRenderer.SparseVisualConfig sparseVisualConfig) {
        // Only fields of this fixed combined config go into the key, alongside lod, step and the
        // yaw the geometry is turned by. A change to this config call therefore changes the key.
        final OptimizedGreedyRenderer.RenderConfig cfg = OptimizedGreedyRenderer.RenderConfig.combined(PACKETTD_RENDER_THRESHOLD, PACKETTD_RENDER_BITS);
        final File file = bp.getFile();
        final String path = file == null ? "none" : file.getAbsolutePath();
        // The file's path, modification time and length are part of the key, so an edited model
        // file produces a new key; a missing file uses -1 for both numbers.
        final long lastModified = file == null || !file.exists() ? -1L : file.lastModified();
        final long length = file == null || !file.exists() ? -1L : file.length();
        final BlockbenchModel model = bp.getBlockbenchModel();
        // Identity hashes of the blueprint and its model make a reloaded blueprint object miss the
        // cache even when nothing else changed.
        return new PacketTdPayloadCacheKey(
                PACKETTD_PAYLOAD_CACHE_VERSION,
                bp.getName(),
                System.identityHashCode(bp),
                model == null ? 0 : System.identityHashCode(model),
                path,
                lastModified,
                length,
                lod,
                step,
                cfg.mergeThreshold(),
                cfg.quantizeBits(),
                PACKETTD_RENDER_MULTICHAR_SCALE,
                cfg.occlusionCull(),
                cfg.smallFacePixels(),
                cfg.autoStep(),
                cfg.cellScale(),
                cfg.foreground(),
                true,
                PACKETTD_RENDER_MODE,
                cfg.label() + "/HYBRID",
                geometryYaw,
                sparseVisualConfig == null || !sparseVisualConfig.enabled() ? "off" : sparseVisualConfig.profile()
        );
    }

    private static OptimizedGreedyRenderer.SparseVisualConfig parsePacketTdSparseVisualConfig(Player player, boolean enabled, String profile) {
        if (!enabled) return OptimizedGreedyRenderer.SparseVisualConfig.disabled();
        // A null or blank profile is treated as downonly. For example, "DownOnly " trims and
        // lowercases to downonly and is accepted.
        final String normalized = profile == null || profile.isBlank() ? "downonly" : profile.trim().toLowerCase(Locale.ROOT);
        if (!"downonly".equals(normalized)) {
            player.sendMessage(ChatColor.RED + "PACKETTD: sparsevisual POC only supports profile=downOnly.");
            // Null tells the caller to stop without rendering, since the error has already been
            // sent.
            return null;
        }
        return OptimizedGreedyRenderer.SparseVisualConfig.downOnly();
    }

    private static PacketTdPayload packetTdPayloadWithViewRange(PacketTdPayload payload, float viewRange) {
        // Builds a new list with each transform copied and each view range raised to at least
        // viewRange; for example, 1.0 with a floor of 1.5 becomes 1.5. The animated pieces and the
        // render result are reused.
        final List<PacketTextDisplayPiece> pieces = new ArrayList<>(payload.pieces().size());
        for (PacketTextDisplayPiece piece : payload.pieces()) {
            pieces.add(new PacketTextDisplayPiece(
                    new Matrix4f(piece.transform()),
                    piece.text(),
                    piece.backgroundColor(),
                    piece.textOpacity(),
                    piece.lineWidth(),
                    Math.max(piece.viewRange(), viewRange),
                    piece.interpolationDuration(),
                    piece.interpolationDelay()
            ));
        }
        return new PacketTdPayload(pieces, payload.animatedPieces(), payload.rendered());
    }

    private static float packetTdTrackedDisplayViewRange(List<PacketTextDisplayPiece> pieces, double hideRange) {
        // Takes the largest view range among the pieces, then compares it with the hide-range
        // value and the 1.5 floor. For example, a largest range of 2.0 and a hide range of 80 give
        // max(2.0, 1.5, 1.5) = 2.0.
        float maxViewRange = 0.0f;
        for (PacketTextDisplayPiece piece : pieces) maxViewRange = Math.max(maxViewRange, piece.viewRange());
        // Hide range expressed in 64-block units, plus a small margin; never below 1.5.
        final float trackedRange = (float) (Math.max(0.0D, hideRange) / 64.0D) + PACKETTD_TRACK_VIEW_RANGE_MARGIN;
        return Math.max(Math.max(maxViewRange, trackedRange), PACKETTD_TRACK_MIN_VIEW_RANGE);
    }

    private record PacketTdViewerSelection(PacketTdViewerMode mode, double radius) {
        private static PacketTdViewerSelection sender() {
            return new PacketTdViewerSelection(PacketTdViewerMode.SENDER, 0.0D);
        }

        /**
         * Radius is at least 1 block for nearby. Any name other than nearby or all falls back to
         * the sender alone.
         */
        private static PacketTdViewerSelection of(String name, double radius) {
            if ("nearby".equalsIgnoreCase(name)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.NEARBY, Math.max(1.0D, radius));
            }
            if ("all".equalsIgnoreCase(name)) {
                return new PacketTdViewerSelection(PacketTdViewerMode.ALL, 0.0D);
            }
            return sender();
        }

        private String description() {
            if (mode == PacketTdViewerMode.NEARBY) {
                // For example, radius 64 is described as nearby:64.0.
                return "nearby:" + String.format(Locale.ROOT, "%.1f", radius);
            }
            return mode.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Records piece counts for a fixed set of LOD tiers next to the active payload.
     */
    private void attachPacketTdLodProbe(UUID metricsId, ModelBlueprint blueprint, Location origin,
                                        PacketTdPayload activePayload, int activeLod, int activeStep,
                                        boolean preserveMetadata) {
        // Five fixed candidates pair a policy with the number passed as visibleDistance: 2, 4, 6,
        // 10, and 0 for floor. A candidate matching the active lod and step reuses the active
        // payload, so only the others are rendered.
        List<ExpMetrics.PacketTextDisplayLodProbeCandidate> candidates = new ArrayList<>();
        candidates.add(buildPacketTdLodProbeCandidate("close", "lod5/step1", blueprint, origin, 5, 1, 2,
                activeLod == 5 && activeStep == 1 ? activePayload : null, preserveMetadata));
        candidates.add(buildPacketTdLodProbeCandidate("mid", "lod5/step2", blueprint, origin, 5, 2, 4,
                activeLod == 5 && activeStep == 2 ? activePayload : null, preserveMetadata));
        candidates.add(buildPacketTdLodProbeCandidate("far", "lod5/step4", blueprint, origin, 5, 4, 6,
                activeLod == 5 && activeStep == 4 ? activePayload : null, preserveMetadata));
        candidates.add(buildPacketTdLodProbeCandidate("edge", "lod5/step8", blueprint, origin, 5, 8, 10,
                activeLod == 5 && activeStep == 8 ? activePayload : null, preserveMetadata));
        // floor reuses the active payload for any lod of 4 or below, whatever the step.
        candidates.add(buildPacketTdLodProbeCandidate("floor", "lod4", blueprint, origin, 4, 1, 0,
                activeLod <= 4 ? activePayload : null, preserveMetadata));
        ExpMetrics.recordPacketTextDisplayLodProbe(metricsId,
                activePacketTdLodProbeTier(activeLod, activeStep),
                activePayload.pieces().size(), candidates);
    }

    private ExpMetrics.PacketTextDisplayLodProbeCandidate buildPacketTdLodProbeCandidate(String tier, String policy,
                                                                                         ModelBlueprint blueprint,
                                                                                         Location origin,
                                                                                         int lod,
                                                                                         int step,
                                                                                         int visibleDistance,
                                                                                         PacketTdPayload activePayload,
                                                                                         boolean preserveMetadata) {
        // Rendering for probe candidates uses staleWhileRevalidate true, and the payloadcache
        // setting arrives here as preserveMetadata. FaceGeometry.withQuietLogs wraps the render.
        PacketTdPayload payload = activePayload != null
                ? activePayload
                : FaceGeometry.withQuietLogs(() -> buildPacketTdPayload(blueprint, lod, step, origin, preserveMetadata, true));
        int visiblePieces = payload.pieces().size();
        // For example, 300 pieces with visibleDistance 4 give 300 × 20 / 4 = 1500. A value of 0
        // yields -1.
        double logicalPiecesPerSecond = visibleDistance <= 0 ? -1.0D : visiblePieces * (20.0D / visibleDistance);
        return new ExpMetrics.PacketTextDisplayLodProbeCandidate(
                tier, policy, visiblePieces, visiblePieces, visiblePieces, visibleDistance, logicalPiecesPerSecond);
    }

    /**
     * Names the active tier the same way the probe labels its candidates. For example, lod 5 with
     * step 3 gives customStep3.
     */
    private static String activePacketTdLodProbeTier(int lod, int step) {
        if (lod <= 4) {
            return "floor";
        }
        return switch (step) {
            case 1 -> "close";
            case 2 -> "mid";
            case 4 -> "far";
            case 8 -> "edge";
            default -> "customStep" + step;
        };
    }

    /**
     * Returns true if the flag, or flag=on, appears among the arguments from index 2 on.
     */
    private static boolean hasPacketTdFlag(String[] args, String flag) {
        // The scan starts at index 2, so the model id and mode never count as flags.
        for (int i = 2; i < args.length; i++) {
            if (flag.equalsIgnoreCase(args[i]) || (flag + "=on").equalsIgnoreCase(args[i])) {
                return true;
            }
        }
        return false;
    }

    private PacketTdSpawnResult spawnPacketTdSession(Player player,
                                                     PacketTextDisplayController controller,
                                                     String modelId,
                                                     ModelBlueprint blueprint,
                                                     Location location,
                                                     PacketTdPayload payload,
                                                     PacketTdViewerSelection viewerSelection,
                                                     String animName,
                                                     int animTickInterval,
                                                     int interpolationTicks,
                                                     boolean measureSplit) {
        // Used by the stress path. It spawns to the selected viewers and registers metrics, but
        // neither stores the session nor starts the animator, which the caller must do.
        long spawnStart = System.nanoTime();
        Set<UUID> viewers = selectPacketTdViewers(player, location, viewerSelection);
        if (viewers.isEmpty()) {
            viewers.add(player.getUniqueId());
        }

        Map<UUID, PacketTextDisplayHandle> handles = new ConcurrentHashMap<>();
        int spawnPackets = 0;
        int metadataPackets = 0;
        for (UUID viewerId : viewers) {
            PacketTextDisplayHandle handle = controller.spawn(viewerId, location, payload.pieces());
            handles.put(viewerId, handle);
            spawnPackets += handle.spawnPackets();
            metadataPackets += handle.metadataPackets();
        }
        Map<UUID, Integer> trackedPieces = new LinkedHashMap<>();
        handles.forEach((viewerId, handle) -> trackedPieces.put(viewerId, handle.pieces()));
        // measureSplit is passed through to the metrics registration, and the animator below is
        // built with the 11-argument overload.
        UUID metricsId = ExpMetrics.registerPacketTextDisplay(
                player.getUniqueId(),
                modelId,
                trackedPieces,
                payload.rendered().hybridSelectedPieces(),
                0,
                spawnPackets,
                metadataPackets,
                System.nanoTime() - spawnStart,
                location,
                payload.rendered().geometrySource(),
                payload.rendered().hybridSelectedPieces(),
                payload.rendered().combinedCandidatePieces(),
                payload.rendered().multicharCandidatePieces(),
                measureSplit);
        PacketTextDisplayAnimator animator = createPacketTextDisplayAnimator(player, controller, modelId, blueprint,
                location, payload.animatedPieces(), handles, metricsId, animName, animTickInterval, interpolationTicks);
        PacketTdSession session = new PacketTdSession(modelId, player.getUniqueId(), handles, metricsId, animator);
        int totalViewerPieces = handles.values().stream().mapToInt(PacketTextDisplayHandle::pieces).sum();
        return new PacketTdSpawnResult(session, payload.pieces().size(), totalViewerPieces, handles.size(),
                spawnPackets, metadataPackets);
    }

    private PacketTdStressOptions parsePacketTdStressOptions(String[] args) {
        // args[2] decides the mode, and any word other than animated or anim means static. A later
        // anim token still switches it on; for example, "static count 10 anim walk" runs animated
        // with walk.
        boolean animated = "animated".equalsIgnoreCase(args[2]) || "anim".equalsIgnoreCase(args[2]);
        int count = PACKETTD_STRESS_DEFAULT_COUNT;
        int lod = 5;
        int step = 1;
        double spacing = PACKETTD_STRESS_DEFAULT_SPACING;
        // Animated runs default to the idle animation, and static runs carry no name.
        String animName = animated ? "idle" : null;
        int tickInterval = 2;
        // -1 means "auto": resolved from the parsed tick interval after the loop.
        int interpolationTicks = -1;
        PacketTdViewerSelection viewerSelection = PacketTdViewerSelection.sender();
        // Options start at index 3, after the mode word.
        for (int i = 3; i < args.length; i++) {
            String token = args[i].toLowerCase(Locale.ROOT);
            if ("count".equals(token) && i + 1 < args.length) {
                count = parseInt(args[++i], count);
            } else if (token.startsWith("count=")) {
                count = parseInt(token.substring("count=".length()), count);
            } else if ("spacing".equals(token) && i + 1 < args.length) {
                spacing = parseDouble(args[++i], spacing);
            } else if (token.startsWith("spacing=")) {
                spacing = parseDouble(token.substring("spacing=".length()), spacing);
            } else if (token.startsWith("lod=")) {
                lod = parseInt(token.substring("lod=".length()), lod);
            } else if (token.startsWith("step=")) {
                step = parseInt(token.substring("step=".length()), step);
            } else if ("anim".equals(token) && i + 1 < args.length) {
                animName = args[++i];
                animated = true;
            } else if ("animtick".equals(token) && i + 1 < args.length) {
                tickInterval = parseAnimTick(args[++i], tickInterval);
            } else if (token.startsWith("animtick=")) {
                tickInterval = parseAnimTick(token.substring("animtick=".length()), tickInterval);
            } else if ("interpticks".equals(token) && i + 1 < args.length) {
                interpolationTicks = parseInterpolationTicks(args[++i], tickInterval);
            } else if (token.startsWith("interpticks=")) {
                interpolationTicks = parseInterpolationTicks(token.substring("interpticks=".length()), tickInterval);
            } else if ("viewers".equals(token) && i + 1 < args.length) {
                String selector = args[++i].toLowerCase(Locale.ROOT);
                double viewerRadius = 64.0;
                if ("nearby".equals(selector) && i + 1 < args.length) {
                    try {
                        viewerRadius = Double.parseDouble(args[i + 1]);
                        i++;
                    } catch (NumberFormatException ignored) {
                    }
                }
                viewerSelection = PacketTdViewerSelection.of(selector, viewerRadius);
            }
        }
        // The stress path always renders at LOD 5.
        if (lod != 5) {
            lod = 5;
        }
        // step is clamped to 1 to 8, count to at least 1 and spacing to at least 1 block. The
        // count cap is checked by the caller.
        step = Math.max(1, Math.min(8, step));
        count = Math.max(1, count);
        spacing = Math.max(1.0D, spacing);
        int resolvedInterpolationTicks = interpolationTicks < 0
                ? PacketTextDisplayAnimator.autoInterpolationTicks(tickInterval)
                : interpolationTicks;
        return new PacketTdStressOptions(animated, count, lod, step, animName, tickInterval, resolvedInterpolationTicks,
                spacing, viewerSelection);
    }

    private ParsedTrackingOptions parsePacketTdTrackingOptions(String[] args, int firstOptionIndex) {
        // The tracking defaults apply to any option the user leaves out.
        double rangeBlocks = PACKETTD_TRACK_DEFAULT_RANGE;
        double hysteresisBlocks = PACKETTD_TRACK_DEFAULT_HYSTERESIS;
        int trackIntervalTicks = PACKETTD_TRACK_DEFAULT_INTERVAL;
        boolean distanceCadence = false;
        for (int i = firstOptionIndex; i < args.length; i++) {
            String token = args[i].toLowerCase(Locale.ROOT);
            if ("range".equals(token) && i + 1 < args.length) {
                rangeBlocks = parseDouble(args[++i], rangeBlocks);
            } else if (token.startsWith("range=")) {
                rangeBlocks = parseDouble(token.substring("range=".length()), rangeBlocks);
            } else if ("hysteresis".equals(token) && i + 1 < args.length) {
                hysteresisBlocks = parseDouble(args[++i], hysteresisBlocks);
            } else if (token.startsWith("hysteresis=")) {
                hysteresisBlocks = parseDouble(token.substring("hysteresis=".length()), hysteresisBlocks);
            } else if ("interval".equals(token) && i + 1 < args.length) {
                trackIntervalTicks = parseInt(args[++i], trackIntervalTicks);
            } else if (token.startsWith("interval=")) {
                trackIntervalTicks = parseInt(token.substring("interval=".length()), trackIntervalTicks);
            } else if ("distcadence".equals(token) || "distancecadence".equals(token)
                    || "cadence=distance".equals(token)) {
                distanceCadence = true;
            } else if ("cadence".equals(token) && i + 1 < args.length) {
                // cadence takes the next token, and only distance turns distance cadence on.
                distanceCadence = "distance".equalsIgnoreCase(args[++i]);
            }
        }
        // range is at least 1 and hysteresis at least 0.
        rangeBlocks = Math.max(1.0D, rangeBlocks);
        hysteresisBlocks = Math.max(0.0D, hysteresisBlocks);
        trackIntervalTicks = Math.max(1, Math.min(200, trackIntervalTicks));
        // Returns args.length as the next index, so the caller's loop ends.
        return new ParsedTrackingOptions(
                new PacketTdTrackingOptions(rangeBlocks, hysteresisBlocks, trackIntervalTicks, distanceCadence),
                args.length);
    }

    private static Location packetTdStressAnchor(Location base, int index, int count, double spacing) {
        // Lays instances on a centred grid. For example, count 5 gives 3 columns and 2 rows, and
        // index 4 is row 1, column 1, offset by (1-1)×4 = 0 on X and (1-0.5)×4 = 2 on Z with
        // spacing 4.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        int rows = Math.max(1, (int) Math.ceil(count / (double) cols));
        int row = index / cols;
        int col = index % cols;
        double xOffset = (col - (cols - 1) / 2.0D) * spacing;
        double zOffset = (row - (rows - 1) / 2.0D) * spacing;
        Location anchor = base.clone().add(xOffset, 0.0D, zOffset);
        // Every instance keeps the base yaw, which lets the shared payload fit all of them.
        anchor.setYaw(base.getYaw());
        anchor.setPitch(0.0F);
        return anchor;
    }

    private static boolean hasPacketTdAnimation(ModelBlueprint blueprint, String animName) {
        BlockbenchModel model = blueprint.getBlockbenchModel();
        // Null-safe: a missing model or animation map counts as no animation.
        return model != null && model.getAnimations() != null && model.getAnimations().containsKey(animName);
    }

    /**
     * Returns the fallback rather than throwing on malformed input.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int parseAnimTick(String value, int fallback) {
        // The animator's clamp bounds the tick interval, and a bad number falls back to the
        // current value first.
        return PacketTextDisplayAnimator.clampTickInterval(parseInt(value, fallback));
    }

    private static int parseInterpolationTicks(String value, int tickInterval) {
        // null or auto derive the ticks from the interval. A malformed number also falls back to
        // the automatic value, and the result is then clamped.
        if (value == null || "auto".equalsIgnoreCase(value)) {
            return PacketTextDisplayAnimator.autoInterpolationTicks(tickInterval);
        }
        return PacketTextDisplayAnimator.clampInterpolationTicks(parseInt(value,
                PacketTextDisplayAnimator.autoInterpolationTicks(tickInterval)));
    }

    private PacketTextDisplayController packetTextDisplayController(Player player) {
        // Returns null after telling the player when the NMS handler or its packet controller is
        // missing.
        if (ModelAPI.getNMSHandler() == null || ModelAPI.getNMSHandler().getPacketTextDisplayController() == null) {
            player.sendMessage(ChatColor.RED + "[PACKETTD] Packet-only TextDisplay prototype is available only on the v26_1 route.");
            player.sendMessage(ChatColor.GRAY + "No raw Bukkit TextDisplay fallback was used.");
            return null;
        }
        return ModelAPI.getNMSHandler().getPacketTextDisplayController();
    }

    private PacketTextDisplayAnimator createPacketTextDisplayAnimator(Player player,
                                                                      PacketTextDisplayController controller,
                                                                      String modelId,
                                                                      ModelBlueprint blueprint,
                                                                      Location origin,
                                                                      List<PacketTextDisplayAnimator.Piece> pieces,
                                                                      Map<UUID, PacketTextDisplayHandle> handles,
                                                                      UUID metricsId,
                                                                      String animName,
                                                                      int tickInterval,
                                                                      int interpolationTicks) {
        // Passes false for both measureSplit and cacheTransformDiff.
        return createPacketTextDisplayAnimator(player, controller, modelId, blueprint, origin, pieces, handles,
                metricsId, animName, tickInterval, interpolationTicks, false, false);
    }

    private PacketTextDisplayAnimator createPacketTextDisplayAnimator(Player player,
                                                                      PacketTextDisplayController controller,
                                                                      String modelId,
                                                                      ModelBlueprint blueprint,
                                                                      Location origin,
                                                                      List<PacketTextDisplayAnimator.Piece> pieces,
                                                                      Map<UUID, PacketTextDisplayHandle> handles,
                                                                      UUID metricsId,
                                                                      String animName,
                                                                      int tickInterval,
                                                                      int interpolationTicks,
                                                                      boolean measureSplit) {
        // Passes false for cacheTransformDiff, keeping the given measureSplit.
        return createPacketTextDisplayAnimator(player, controller, modelId, blueprint, origin, pieces, handles,
                metricsId, animName, tickInterval, interpolationTicks, measureSplit, false);
    }

    private PacketTextDisplayAnimator createPacketTextDisplayAnimator(Player player,
                                                                      PacketTextDisplayController controller,
                                                                      String modelId,
                                                                      ModelBlueprint blueprint,
                                                                      Location origin,
                                                                      List<PacketTextDisplayAnimator.Piece> pieces,
                                                                      Map<UUID, PacketTextDisplayHandle> handles,
                                                                      UUID metricsId,
                                                                      String animName,
                                                                      int tickInterval,
                                                                      int interpolationTicks,
                                                                      boolean measureSplit,
                                                                      boolean cacheTransformDiff) {
        // No animation requested means no animator and no message, so static spawns go through
        // unchanged.
        if (animName == null) {
            return null;
        }
        BlockbenchModel model = blueprint.getBlockbenchModel();
        if (model == null || model.getAnimations() == null) {
            player.sendMessage(ChatColor.RED + "PACKETTD: model has no animations.");
            return null;
        }
        BlockbenchModel.Animation animation = model.getAnimations().get(animName);
        if (animation == null) {
            player.sendMessage(ChatColor.RED + "PACKETTD: animation '" + animName + "' not found");
            player.sendMessage(ChatColor.GRAY + "Available: " + model.getAnimations().keySet());
            return null;
        }
        // The animator gets the origin's yaw and the model's root origin, which it uses together
        // with the rendered pieces and per-viewer handles.
        PacketTextDisplayAnimator animator = new PacketTextDisplayAnimator(metricsId, modelId, model, animation, origin,
                origin.getYaw(), FaceGeometry.rootOrigin(model), pieces, handles, controller, tickInterval,
                interpolationTicks, measureSplit, cacheTransformDiff);
        // An animation without usable bone keyframes is reported and treated as not built.
        if (!animator.hasAnimationData()) {
            player.sendMessage(ChatColor.RED + "PACKETTD: animation '" + animName + "' has no usable bone keyframes.");
            return null;
        }
        return animator;
    }

    /**
     * Spawns a TextDisplay for a face tile, taking its geometry from the tile's
     * {@code baseLocalTransform} and using a {@code FIXED} billboard so that
     * orientation is kept as set.
     */
    @SuppressWarnings("UnstableApiUsage")
    private TextDisplay spawnTileEntity(Location spawnLocation, FaceTileData tile) {
        TextDisplay display = FoliaTextDisplayAccess.spawn(spawnLocation);
        display.text(tile.text());
        // Background color is packed as ARGB.
        int argb = tile.backgroundColor();
        int a = (argb >>> 24) & 0xFF;
        int rr = (argb >>> 16) & 0xFF;
        int gg = (argb >>> 8) & 0xFF;
        int bb = argb & 0xFF;
        display.setDefaultBackground(false);
        display.setBackgroundColor(Color.fromARGB(a, rr, gg, bb));
        display.setTextOpacity(tile.textOpacity());
        display.setLineWidth(tile.lineWidth());

        // Decompose baseLocalTransform into translation, scale and a rotation taken
        // from the scale-normalized 3x3 part.
        Matrix4f local = tile.baseLocalTransform();
        Vector3f translation = new Vector3f();
        Quaternionf leftRotation = new Quaternionf();
        Vector3f scale = new Vector3f();
        Quaternionf rightRotation = new Quaternionf();
        // JOML matrices are column-major, so m30, m31 and m32 hold the translation column.
        translation.set(local.m30(), local.m31(), local.m32());
        Matrix3f rot3 = new Matrix3f(
                local.m00(), local.m01(), local.m02(),
                local.m10(), local.m11(), local.m12(),
                local.m20(), local.m21(), local.m22()
        );
        // getScale stores the length of each basis column, which divides that column below to
        // leave a pure rotation.
        rot3.getScale(scale);
        // With any zero scale axis the rotation stays identity rather than dividing by zero.
        if (scale.x != 0 && scale.y != 0 && scale.z != 0) {
            Matrix3f rotNorm = new Matrix3f(rot3);
            rotNorm.m00(rotNorm.m00() / scale.x);
            rotNorm.m01(rotNorm.m01() / scale.x);
            rotNorm.m02(rotNorm.m02() / scale.x);
            rotNorm.m10(rotNorm.m10() / scale.y);
            rotNorm.m11(rotNorm.m11() / scale.y);
            rotNorm.m12(rotNorm.m12() / scale.y);
            rotNorm.m20(rotNorm.m20() / scale.z);
            rotNorm.m21(rotNorm.m21() / scale.z);
            rotNorm.m22(rotNorm.m22() / scale.z);
            // setFromNormalized expects an orthonormal matrix, which is why each column is divided
            // by its scale first.
            leftRotation.setFromNormalized(rotNorm);
        }
        // The right rotation stays identity, so the transform is translation, then rotation, then
        // scale.
        display.setTransformation(new Transformation(translation, leftRotation, scale, rightRotation));

        // FIXED billboard: the display keeps the rotation set above instead of facing the player.
        display.setBillboard(Display.Billboard.FIXED);
        display.setShadowed(false);
        display.setBrightness(new Display.Brightness(15, 15));
        display.setSeeThrough(false);
        return display;
    }

    /**
     * Removes all LOD models and stops the LOD manager.
     */
    private boolean handleRemoveLod(Player player) {
        LODManager lodManager = LODManager.getInstance();
        // The count is read before removal, because removeAll empties the manager.
        int removed = lodManager.modelCount();

        // With nothing registered the manager is left as it is, even if it is running.
        if (removed == 0) {
            player.sendMessage(ChatColor.YELLOW + "No LOD models active.");
            return true;
        }

        // Models are removed before the manager stops.
        lodManager.removeAll();
        lodManager.stop();

        player.sendMessage(ChatColor.GREEN + "[LOD] Removed " + removed + " model(s). All LOD entities despawned.");

        return true;
    }

    /**
     * Spawns TextDisplay entities to test multi-character gap behavior,
     * each one trying a different approach to fill the inter-character gaps.
     */
    private boolean handleMulticharTest(Player player) {
        player.sendMessage(ChatColor.GRAY + "MULTICHAR: spawning gap-fix test entities...");

        try {
            // Spot above the player, facing a fixed direction
            Location base = player.getLocation().add(0, 3, 0);
            base.setYaw(0f);
            base.setPitch(0f);

            int[] multicharRgb = {0xFF0000, 0x00FF00, 0x0000FF};
            int[] rainbowRgb = {0xFF0000, 0xFF8800, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0088FF, 0x0000FF, 0xFF00FF};

            // Each test sits 0.6 blocks below the previous one; entity n is at -0.6 × n.
            float yStep = -0.6f; // spacing between test entities
            int entityCount = 0;
            List<TextDisplay> spawned = new ArrayList<>();

            // === TEST 1: Baseline — rainbow \u2588, no tricks ===
            TextDisplay td1 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td1, rainbowRgb, "\u2588");
            // ARGB 0,0,0,0 is a fully transparent background.
            configureMultiCharDisplay(td1, Color.fromARGB(0, 0, 0, 0));

            // === TEST 2: rainbow \u2588 with grey background ===
            // Tests: does filling the background color fill the gaps?
            TextDisplay td2 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td2, rainbowRgb, "\u2588");
            configureMultiCharDisplay(td2, Color.fromRGB(128, 128, 128));

            // === TEST 3: rainbow \u2588 with setLineWidth(1) ===
            // Tests: does very small line width force tighter packing?
            TextDisplay td3 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td3, rainbowRgb, "\u2588");
            configureMultiCharDisplay(td3, Color.fromARGB(0, 0, 0, 0));
            // The line width is set after configureMultiCharDisplay, which does not touch it.
            td3.setLineWidth(1);

            // === TEST 4: rainbow \u2588 with default lineWidth(200) ===
            // Control for test 3
            TextDisplay td4 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td4, rainbowRgb, "\u2588");
            configureMultiCharDisplay(td4, Color.fromARGB(0, 0, 0, 0));
            td4.setLineWidth(200);

            // === TEST 5: rainbow \u2580 (upper half block) ===
            TextDisplay td5 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td5, rainbowRgb, "\u2580");
            configureMultiCharDisplay(td5, Color.fromARGB(0, 0, 0, 0));

            // === TEST 6: rainbow \u258c (left half block) ===
            TextDisplay td6 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td6, rainbowRgb, "\u258c");
            configureMultiCharDisplay(td6, Color.fromARGB(0, 0, 0, 0));

            // === TEST 7: rainbow \u2588 with BOLD styling ===
            // Tests: does bold change the advance width of characters?
            TextDisplay td7 = spawnAt(base, entityCount++ * yStep);
            setMultiCharTextBold(td7, rainbowRgb);
            configureMultiCharDisplay(td7, Color.fromARGB(0, 0, 0, 0));

            // === TEST 8: SPACE with red background ===
            TextDisplay td8 = spawnAt(base, entityCount++ * yStep);
            td8.setText(" ");
            td8.setDefaultBackground(false);
            td8.setBackgroundColor(Color.fromRGB(255, 0, 0));
            // Text opacity 0 hides the space glyph, so only the red background shows.
            td8.setTextOpacity((byte) 0);
            td8.setBillboard(Display.Billboard.FIXED);
            td8.setShadowed(false);
            td8.setBrightness(new Display.Brightness(15, 15));
            td8.setSeeThrough(false);

            // === TEST 9: SINGLE \u2588 with explicit red foreground color ===
            TextDisplay td9 = spawnAt(base, entityCount++ * yStep);
            td9.text(Component.text("\u2588").color(TextColor.color(0xFF0000)));
            td9.setDefaultBackground(false);
            td9.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            // As a byte, -1 is 0xFF, the fully opaque setting.
            td9.setTextOpacity((byte) -1);
            td9.setBillboard(Display.Billboard.FIXED);
            td9.setShadowed(false);
            td9.setBrightness(new Display.Brightness(15, 15));
            td9.setSeeThrough(false);

            // Collect all for tracking
            spawned.add(td1);
            spawned.add(td2);
            spawned.add(td3);
            spawned.add(td4);
            spawned.add(td5);
            spawned.add(td6);
            spawned.add(td7);
            spawned.add(td8);
            spawned.add(td9);

            // These entities go into the raw TextDisplay registry, so destroy all also removes
            // them.
            ACTIVE_TD_ENTITIES.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).addAll(spawned);

            player.sendMessage(ChatColor.GREEN + "Spawned 9 gap-test entities above you:");
            player.sendMessage(ChatColor.GRAY + " 1) \u2588 rainbow, transparent bg (baseline)");
            player.sendMessage(ChatColor.GRAY + " 2) \u2588 rainbow, grey bg (fills gaps?)");
            player.sendMessage(ChatColor.GRAY + " 3) \u2588 lineWidth=1 (tight pack?)");
            player.sendMessage(ChatColor.GRAY + " 4) \u2588 lineWidth=200 (default)");
            player.sendMessage(ChatColor.GRAY + " 5) \u2580 upper half block");
            player.sendMessage(ChatColor.GRAY + " 6) \u258c left half block");
            player.sendMessage(ChatColor.GRAY + " 7) \u2588 bold (wider chars?)");
            player.sendMessage(ChatColor.GRAY + " 8) SPACE + red bg (combined approach)");
            player.sendMessage(ChatColor.GRAY + " 9) \u2588 + red fg (foreground approach)");
            player.sendMessage(ChatColor.GRAY + "Compare 8 vs 9: does 9 have same overshoot as 8?");
            player.sendMessage(ChatColor.GRAY + "Remove: /kill @e[type=text_display,distance=..10]");

        } catch (Throwable t) {
            player.sendMessage(ChatColor.RED + "MULTICHAR error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            LogUtil.errorAlways("Multi-character TextDisplay dev test failed.", t);
        }
        return true;
    }

    /**
     * Spawns labelled test sets to compare how block characters (\u2588) and
     * background fills render, using a small transformation scale.
     */
    private boolean handleBlockCharTest(Player player) {
        // Anchored 1.5 blocks above the player. Each test row sits one block lower.
        Location base = player.getLocation().add(0, 1.5, 0);
        float scale = 0.1f;
        int count = 0;
        List<TextDisplay> spawned = new ArrayList<>();

        try {
            //  TEST 1: Block char with three distinct colors horizontally 
            TextDisplay td1 = spawnBlockTest(base, 0f);
            td1.text(Component.text("\u2588").color(TextColor.color(0xFF0000))
                    .append(Component.text("\u2588").color(TextColor.color(0x00FF00)))
                    .append(Component.text("\u2588").color(TextColor.color(0x0000FF))));
            td1.setDefaultBackground(false);
            td1.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td1.setTextOpacity((byte) -1);
            // smallTransform scales X and Y to 0.1 and leaves Z at 1.
            td1.setTransformation(smallTransform(scale));
            td1.setCustomNameVisible(true);
            td1.customName(Component.text("TEST1: 3 colored block chars"));
            spawned.add(td1);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=1 entities=1 text=RGB block chars horizontal");

            //  TEST 2: Spaces with colored background (control) 
            TextDisplay td2 = spawnBlockTest(base, -1f);
            td2.setText("   ");
            td2.setDefaultBackground(false);
            td2.setBackgroundColor(Color.fromRGB(255, 0, 0));
            td2.setTextOpacity((byte) 0);
            td2.setTransformation(smallTransform(scale));
            td2.setCustomNameVisible(true);
            td2.customName(Component.text("TEST2: 3 spaces red bg (control)"));
            spawned.add(td2);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=2 entities=1 text=3 spaces red background");

            //  TEST 3: Multi-line block grid with foreground colors 
            TextDisplay td3 = spawnBlockTest(base, -2f);
            Component multiLine = Component.text("\u2588").color(TextColor.color(0xFF0000))
                    .append(Component.text("\u2588").color(TextColor.color(0x00FF00)))
                    .append(Component.text("\u2588\n").color(TextColor.color(0x0000FF)))
                    .append(Component.text("\u2588").color(TextColor.color(0xFFFF00)))
                    .append(Component.text("\u2588").color(TextColor.color(0xFF00FF)))
                    .append(Component.text("\u2588").color(TextColor.color(0x00FFFF)));
            td3.text(multiLine);
            td3.setDefaultBackground(false);
            td3.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td3.setTextOpacity((byte) -1);
            td3.setTransformation(smallTransform(scale));
            // A line width of 1000 lets rows break only at the explicit newlines.
            td3.setLineWidth(1000);
            td3.setCustomNameVisible(true);
            td3.customName(Component.text("TEST3: 2x3 multi-line block chars"));
            spawned.add(td3);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=3 entities=1 text=2x3 multiline grid");

            //  TEST 4: Two adjacent block chars (horizontal gap check) 
            TextDisplay td4a = spawnBlockTest(base, -3f);
            td4a.text(Component.text("\u2588").color(TextColor.color(0xFF0000)));
            td4a.setDefaultBackground(false);
            td4a.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td4a.setTextOpacity((byte) -1);
            td4a.setTransformation(smallTransform(scale));
            td4a.setCustomNameVisible(true);
            td4a.customName(Component.text("TEST4A: red block (seam)"));
            spawned.add(td4a);
            count++;

            // Offset on X by scale × 8 = 0.8 blocks, next to the red block.
            TextDisplay td4b = spawnBlockTestOffset(base, -3f, (scale * 8f));
            td4b.text(Component.text("\u2588").color(TextColor.color(0x0000FF)));
            td4b.setDefaultBackground(false);
            td4b.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td4b.setTextOpacity((byte) -1);
            td4b.setTransformation(smallTransform(scale));
            td4b.setCustomNameVisible(true);
            td4b.customName(Component.text("TEST4B: blue block (seam)"));
            spawned.add(td4b);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=4 entities=2 text=adjacent block chars seam test");

            //  TEST 5: Two adjacent space+bg (background seam control) 
            TextDisplay td5a = spawnBlockTest(base, -4f);
            td5a.setText(" ");
            td5a.setDefaultBackground(false);
            td5a.setBackgroundColor(Color.fromRGB(255, 0, 0));
            td5a.setTextOpacity((byte) 0);
            td5a.setTransformation(smallTransform(scale));
            td5a.setCustomNameVisible(true);
            td5a.customName(Component.text("TEST5A: red bg (seam control)"));
            spawned.add(td5a);
            count++;

            TextDisplay td5b = spawnBlockTestOffset(base, -4f, (scale * 8f));
            td5b.setText(" ");
            td5b.setDefaultBackground(false);
            td5b.setBackgroundColor(Color.fromRGB(0, 0, 255));
            td5b.setTextOpacity((byte) 0);
            td5b.setTransformation(smallTransform(scale));
            td5b.setCustomNameVisible(true);
            td5b.customName(Component.text("TEST5B: blue bg (seam control)"));
            spawned.add(td5b);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=5 entities=2 text=adjacent space+bg seam control");

            //  TEST 6: 6x4 multi-line grid with grey bg fill 
            TextDisplay td6 = spawnBlockTest(base, -5f);
            Component tall = Component.empty();
            // Four rows of six cells, one solid colour per row.
            int[][] tallRgb = {{0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000}, {0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00}, {0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF}, {0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00}};
            for (int row = 0; row < tallRgb.length; row++) {
                for (int col = 0; col < tallRgb[row].length; col++) {
                    tall = tall.append(Component.text("\u2588").color(TextColor.color(tallRgb[row][col])));
                }
                // Rows are joined with newlines and none is added after the last row.
                if (row < tallRgb.length - 1) tall = tall.append(Component.text("\n"));
            }
            td6.text(tall);
            td6.setDefaultBackground(false);
            td6.setBackgroundColor(Color.fromRGB(128, 128, 128));
            td6.setTextOpacity((byte) -1);
            td6.setTransformation(smallTransform(scale));
            td6.setLineWidth(1000);
            td6.setCustomNameVisible(true);
            td6.customName(Component.text("TEST6: 6x4 multi-line, grey bg fill"));
            spawned.add(td6);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=6 entities=1 text=6x4 multiline with bg fill");

            //  TEST 7: 6x4 multi-line grid NO bg fill 
            // Same text but transparent bg - compare to test 6
            TextDisplay td7 = spawnBlockTest(base, -6f);
            Component tallNoBg = Component.empty();
            for (int row = 0; row < tallRgb.length; row++) {
                for (int col = 0; col < tallRgb[row].length; col++) {
                    tallNoBg = tallNoBg.append(Component.text("\u2588").color(TextColor.color(tallRgb[row][col])));
                }
                if (row < tallRgb.length - 1) tallNoBg = tallNoBg.append(Component.text("\n"));
            }
            td7.text(tallNoBg);
            td7.setDefaultBackground(false);
            td7.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td7.setTextOpacity((byte) -1);
            td7.setTransformation(smallTransform(scale));
            td7.setLineWidth(1000);
            td7.setCustomNameVisible(true);
            td7.customName(Component.text("TEST7: 6x4 multi-line, transparent bg"));
            spawned.add(td7);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=7 entities=1 text=6x4 multiline transparent bg");

            //  TEST 8: 6x4 mixed foreground colors with a single grey bg color 
            TextDisplay td8 = spawnBlockTest(base, -7f);
            Component modeTest = Component.empty();
            int[][] modeRgb = {{0xFF0000, 0xFF4400, 0xFF8800, 0xFFBB00, 0xFFFF00, 0xBBFF00}, {0x00FF00, 0x00FF44, 0x00FF88, 0x00FFBB, 0x00FFFF, 0x00BBFF}, {0x0000FF, 0x4400FF, 0x8800FF, 0xBB00FF, 0xFF00FF, 0xFF00BB}, {0x888888, 0x999999, 0xAAAAAA, 0xBBBBBB, 0xCCCCCC, 0xDDDDDD}};
            int modeBackgroundColor = 0x888888;
            for (int row = 0; row < modeRgb.length; row++) {
                for (int col = 0; col < modeRgb[row].length; col++) {
                    modeTest = modeTest.append(Component.text("\u2588").color(TextColor.color(modeRgb[row][col])));
                }
                if (row < modeRgb.length - 1) modeTest = modeTest.append(Component.text("\n"));
            }
            td8.text(modeTest);
            td8.setDefaultBackground(false);
            // For example, 0x888888 unpacks to 136, 136, 136.
            td8.setBackgroundColor(Color.fromRGB((modeBackgroundColor >> 16) & 0xFF, (modeBackgroundColor >> 8) & 0xFF, modeBackgroundColor & 0xFF));
            td8.setTextOpacity((byte) -1);
            td8.setTransformation(smallTransform(scale));
            td8.setLineWidth(1000);
            td8.setCustomNameVisible(true);
            td8.customName(Component.text("TEST8: 6x4 mixed colors, mode bg"));
            spawned.add(td8);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=8 entities=1 text=6x4 mixed colors with mode bg");

            //  TEST 9: Line height ruler - 8 lines tall, fg only, no bg fill 
            // Alternating colors per row so each line can be told apart
            TextDisplay td9 = spawnBlockTest(base, -8f);
            Component ruler = Component.empty();
            int[] rulerColors = {0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00};
            for (int row = 0; row < rulerColors.length; row++) {
                ruler = ruler.append(Component.text("\u2588").color(TextColor.color(rulerColors[row])));
                if (row < rulerColors.length - 1) ruler = ruler.append(Component.text("\n"));
            }
            td9.text(ruler);
            td9.setDefaultBackground(false);
            td9.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td9.setTextOpacity((byte) -1);
            td9.setTransformation(smallTransform(scale));
            td9.setLineWidth(1000);
            td9.setCustomNameVisible(true);
            td9.customName(Component.text("TEST9: line height ruler 8 lines"));
            spawned.add(td9);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=9 entities=1 text=line height ruler 8 alternating lines");

            //  TEST 10: Two stacked 6x2 blocks - red top, blue bottom 
            // Tests if there is a gap at the seam between consecutive multi-line entities
            TextDisplay td10a = spawnBlockTest(base, -9f);
            Component top = Component.empty();
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    top = top.append(Component.text("\u2588").color(TextColor.color(0xFF0000)));
                }
                if (row < 1) top = top.append(Component.text("\n"));
            }
            td10a.text(top);
            td10a.setDefaultBackground(false);
            td10a.setBackgroundColor(Color.fromRGB(255, 0, 0));
            td10a.setTextOpacity((byte) -1);
            td10a.setTransformation(smallTransform(scale));
            td10a.setLineWidth(1000);
            td10a.setCustomNameVisible(true);
            td10a.customName(Component.text("TEST10A: red 6x2 (seam top)"));
            spawned.add(td10a);
            count++;

            // Placed just below the red block
            TextDisplay td10b = spawnBlockTestOffset(base, -9.8f, 0f);
            Component bottom = Component.empty();
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    bottom = bottom.append(Component.text("\u2588").color(TextColor.color(0x0000FF)));
                }
                if (row < 1) bottom = bottom.append(Component.text("\n"));
            }
            td10b.text(bottom);
            td10b.setDefaultBackground(false);
            td10b.setBackgroundColor(Color.fromRGB(0, 0, 255));
            td10b.setTextOpacity((byte) -1);
            td10b.setTransformation(smallTransform(scale));
            td10b.setLineWidth(1000);
            td10b.setCustomNameVisible(true);
            td10b.customName(Component.text("TEST10B: blue 6x2 (seam bottom)"));
            spawned.add(td10b);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=10 entities=2 text=multi-line seam test 6x2 stacked");

            // Every test entity goes into the raw TextDisplay registry under the player.
            ACTIVE_TD_ENTITIES.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).addAll(spawned);

            player.sendMessage(ChatColor.GREEN + "BLOCKCHAR TEST: spawned " + count + " entities at your location");
            player.sendMessage(ChatColor.GRAY + "  TEST 1: 3 colored \u2588 (R/G/B)");
            player.sendMessage(ChatColor.GRAY + "  TEST 2: 3 spaces + red bg (control)");
            player.sendMessage(ChatColor.GRAY + "  TEST 3: 2x3 multi-line \u2588 grid");
            player.sendMessage(ChatColor.GRAY + "  TEST 4: two adjacent \u2588 (seam)");
            player.sendMessage(ChatColor.GRAY + "  TEST 5: two adjacent bg (seam control)");
            player.sendMessage(ChatColor.GRAY + "  TEST 6: 6x4 multi-line \u2588 grey bg fill");
            player.sendMessage(ChatColor.GRAY + "  TEST 7: 6x4 multi-line \u2588 transparent bg");
            player.sendMessage(ChatColor.GRAY + "  TEST 8: 6x4 mixed colors mode bg");
            player.sendMessage(ChatColor.GRAY + "  TEST 9: line height ruler (8 lines)");
            player.sendMessage(ChatColor.GRAY + "  TEST 10: multi-line seam (red/blue 6x2)");
            player.sendMessage(ChatColor.GRAY + "Remove: /kill @e[type=text_display,distance=..10]");

        } catch (Throwable t) {
            player.sendMessage(ChatColor.RED + "BLOCKCHAR error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            LogUtil.errorAlways("Block character TextDisplay dev test failed.", t);
        }
        return true;
    }

    /** Spawns a TextDisplay at the base location offset by Y. */
    private TextDisplay spawnBlockTest(Location base, float yOffset) {
        // The base is cloned so that adding the offset leaves the caller's location unchanged.
        Location loc = base.clone().add(0, yOffset, 0);
        TextDisplay td = FoliaTextDisplayAccess.spawn(loc);
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        return td;
    }

    private TextDisplay spawnBlockTestOffset(Location loc, float yOffset,
                                            float xOffset) {
        // Applies both the X and Y offsets to a clone of the base location.
        TextDisplay td = FoliaTextDisplayAccess.spawn(loc.clone().add(xOffset, yOffset, 0));
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        return td;
    }

    /**
     * Builds a transform with no translation or rotation and X and Y scaled; the tests pass 0.1.
     */
    private static Transformation smallTransform(float scale) {
        return new Transformation(
            new Vector3f(0, 0, 0),
            new Quaternionf(),
            new Vector3f(scale, scale, 1f),
            new Quaternionf()
        );
    }

    private TextDisplay spawnAt(Location base, float yOffset) {
        // Returns an unconfigured display; callers set the text and style afterwards.
        return FoliaTextDisplayAccess.spawn(base.clone().add(0, yOffset, 0));
    }

    private static void setMultiCharText(TextDisplay td, int[] colors,
                                         String solidChar) {
        // Adventure components are tried first. If that throws, the same colours are written as
        // legacy section codes.
        try {
            Component comp = Component.empty();
            for (int rgb : colors) {
                comp = comp.append(
                    Component.text(solidChar)
                        .color(TextColor.color(rgb)));
            }
            td.text(comp);
        } catch (Throwable noAdventure) {
            StringBuilder sb = new StringBuilder();
            for (int rgb : colors) {
                sb.append(legacyHex(rgb)).append(solidChar);
            }
            td.setText(sb.toString());
        }
    }

    private static void setMultiCharTextBold(TextDisplay td,
                                             int[] argbPerChar) {
        try {
            Component comp = Component.empty();
            for (int argb : argbPerChar) {
                // Each block character gets its own colour with BOLD set.
                comp = comp.append(
                    Component.text("\u2588")
                        .color(TextColor.color(argb))
                        .decoration(TextDecoration.BOLD, true));
            }
            td.text(comp);
        } catch (Throwable noAdventure) {
            StringBuilder sb = new StringBuilder();
            for (int argb : argbPerChar) {
                // In the legacy fallback, §l follows the colour code and makes the character bold.
                sb.append(legacyHex(argb)).append("§l\u2588");
            }
            td.setText(sb.toString());
        }
    }

    private static void configureMultiCharDisplay(TextDisplay td, Color bg) {
        td.setDefaultBackground(false);
        td.setBackgroundColor(bg);
        // As a byte, -1 is 0xFF, fully opaque text.
        td.setTextOpacity((byte) -1);
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
    }

    private static String legacyHex(int rgb) {
        // For example, 0xFF8800 becomes ff8800 and then §x§f§f§8§8§0§0. The mask drops anything
        // above 24 bits.
        String hex = String.format("%06x", rgb & 0xFFFFFF);
        StringBuilder sb = new StringBuilder("§x");
        for (char c : hex.toCharArray()) {
            sb.append('§').append(c);
        }
        return sb.toString();
    }

    private boolean handleDestroy(Player player, String[] args) {
        // Players always clear under their own UUID, so they cannot reach another owner's models.
        return handleDestroyOwned(player, player.getUniqueId(), args);
    }

    private boolean handleDestroyOwned(CommandSender sender, UUID ownerId, String[] args) {
        List<ExpModel> expModels = ACTIVE_EXP_MODELS.get(ownerId);
        List<Model> nrpcModels = ACTIVE_NRPC_MODELS.get(ownerId);
        List<TextDisplay> tdEntities = ACTIVE_TD_ENTITIES.get(ownerId);
        List<IModelContainer> tdPipeline =
            ACTIVE_TD_PIPELINE.get(ownerId);
        List<PacketTdSession> packetTdModels =
            ACTIVE_PACKET_TD_MODELS.get(ownerId);
        List<MapFaceModel> mapFaceModels =
            ACTIVE_MAPFACE_MODELS.get(ownerId);

        boolean hasExp = expModels != null && !expModels.isEmpty();
        boolean hasNrpc = nrpcModels != null && !nrpcModels.isEmpty();
        boolean hasTd = tdEntities != null && !tdEntities.isEmpty();
        boolean hasTdPipe =
            tdPipeline != null && !tdPipeline.isEmpty();
        boolean hasPacketTd =
            packetTdModels != null && !packetTdModels.isEmpty();
        boolean hasMapFace =
            mapFaceModels != null && !mapFaceModels.isEmpty();
        List<CubeDisplayBatch> cubeDisplays =
            ACTIVE_CUBE_DISPLAYS.get(ownerId);
        boolean hasCube = cubeDisplays != null && !cubeDisplays.isEmpty();

        // When all seven registries are empty for this owner, the reply says there is nothing to
        // destroy.
        if (!hasExp && !hasNrpc && !hasTd && !hasTdPipe
            && !hasPacketTd && !hasMapFace && !hasCube) {
            sender.sendMessage(ChatColor.YELLOW +
                "No active dev models to destroy.");
            return true;
        }

        // With no name given, destroy behaves like destroy all.
        String name = args.length >= 2 ?
            args[1] : "all";

        // Each stored entry counts as one, whether it is a model, an entity, a session or a batch.
        // The lists are emptied but their map entries stay in place.
        if ("all".equalsIgnoreCase(name)) {
            int count = 0;
            if (hasExp) {
                count += expModels.size();
                expModels.forEach(ExpModel::destroy);
                expModels.clear();
            }
            if (hasNrpc) {
                count += nrpcModels.size();
                nrpcModels.forEach(Model::destroy);
                nrpcModels.clear();
            }
            if (hasTd) {
                count += tdEntities.size();
                tdEntities.forEach(DevCommand::removeTextDisplay);
                tdEntities.clear();
            }
            if (hasTdPipe) {
                count += tdPipeline.size();
                tdPipeline.forEach(IModelContainer::destroy);
                tdPipeline.clear();
            }
            if (hasPacketTd) {
                count += packetTdModels.size();
                packetTdModels.forEach(session -> destroyPacketTdSession(session, null));
                packetTdModels.clear();
            }
            if (hasMapFace) {
                count += mapFaceModels.size();
                mapFaceModels.forEach(DevCommand::destroyMapFaceModel);
                mapFaceModels.clear();
            }
            if (hasCube) {
                count += cubeDisplays.size();
                cubeDisplays.forEach(DevCommand::destroyCubeDisplayBatch);
                cubeDisplays.clear();
            }
            sender.sendMessage(ChatColor.GREEN
                + "Destroyed " + count
                + " dev model(s).");
        } else {
            // Named destroy matches ExpModel ids, NRPC model names, packet session ids or the
            // packettd keyword, mapface ids and cube batch ids. Raw TextDisplays and pipeline
            // containers are not matched by name.
            boolean found = false;
            if (hasExp) {
                var it = expModels.iterator();
                while (it.hasNext()) {
                    ExpModel em = it.next();
                    if (em.getModelId()
                        .equalsIgnoreCase(name)) {
                        em.destroy();
                        // Removal goes through the iterator, so the list can change while it is
                        // being walked.
                        it.remove();
                        found = true;
                    }
                }
            }
            if (hasNrpc) {
                var it = nrpcModels.iterator();
                while (it.hasNext()) {
                    Model nm = it.next();
                    if (nm.getName()
                        .equalsIgnoreCase(name)) {
                        nm.destroy();
                        it.remove();
                        found = true;
                    }
                }
            }
            if (hasPacketTd) {
                var it = packetTdModels.iterator();
                while (it.hasNext()) {
                    PacketTdSession session = it.next();
                    if (session.modelId().equalsIgnoreCase(name)
                        || "packettd".equalsIgnoreCase(name)) {
                        destroyPacketTdSession(session, null);
                        it.remove();
                        found = true;
                    }
                }
            }
            if (hasMapFace) {
                var it = mapFaceModels.iterator();
                while (it.hasNext()) {
                    MapFaceModel mapFaceModel = it.next();
                    if (mapFaceModel.modelId().equalsIgnoreCase(name)) {
                        destroyMapFaceModel(mapFaceModel);
                        it.remove();
                        found = true;
                    }
                }
            }
            if (hasCube) {
                var it = cubeDisplays.iterator();
                while (it.hasNext()) {
                    CubeDisplayBatch batch = it.next();
                    if (batch.modelId().equalsIgnoreCase(name)) {
                        destroyCubeDisplayBatch(batch);
                        it.remove();
                        found = true;
                    }
                }
            }
            if (found) {
                sender.sendMessage(ChatColor.GREEN
                    + "Destroyed dev model: " + name);
            } else {
                sender.sendMessage(ChatColor.RED
                    + "No active dev model named: " + name);
            }
        }
        return true;
    }

    private static void destroyCubeDisplayBatch(CubeDisplayBatch batch) {
        // A failure on one display is swallowed, so the rest of the batch is still removed.
        for (BlockDisplay display : batch.displays()) {
            try {
                removeDisplay(display);
            } catch (Exception ignored) {}
        }
    }

    private static void destroyMapFaceModel(MapFaceModel model) {
        model.displays().forEach(DevCommand::removeDisplay);
    }

    private static void removeDisplay(Display display) {
        if (display == null) return;
        // The validity check skips displays that are already gone.
        Runnable remove = () -> {
            if (display.isValid()) display.remove();
        };

        // On Folia, a display outside the current region is removed on its own scheduler;
        // elsewhere it is removed at once.
        if (ServerInfo.IS_FOLIA
            && !ServerInfo.isOwnedByCurrentRegion(display)) {
            ModelAPI.getScheduler().tryExecute(
                ModelAPI.PLUGIN, display, remove);
        } else {
            remove.run();
        }
    }

    private static void trackExpModel(Player player,
                                      ExpModel model,
                                      String renderer,
                                      long startNanos) {
        // Players register under their own UUID.
        trackExpModel(
            player.getUniqueId(), model, renderer, startNanos);
    }

    private static void trackExpModel(UUID ownerId,
                                      ExpModel model,
                                      String renderer,
                                      long startNanos) {
        // Stores the model first, then reports the time elapsed since startNanos.
        ACTIVE_EXP_MODELS
            .computeIfAbsent(ownerId,
                k -> new ArrayList<>()).add(model);
        ExpMetrics.registerSpawn(ownerId, renderer, model,
            System.nanoTime() - startNanos);
    }

    private static String parseAnimName(String[] args) {
        // Returns the first anim found from index 2, with the next token in its original case. A
        // trailing anim is ignored.
        for (int i = 2; i < args.length - 1; i++) {
            if ("anim".equalsIgnoreCase(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    private static void tryPlayAnimation(CommandSender sender,
                                         ExpModel model,
                                         String animName,
                                         String label) {
        // No name means nothing to play and nothing to report.
        if (animName == null) return;
        if (model.playAnimation(animName)) {
            sender.sendMessage(ChatColor.GRAY + label
                + ": playing animation '" + animName + "'");
        } else {
            sender.sendMessage(ChatColor.RED + label
                + ": animation '" + animName
                + "' not found");
            // The available names are listed only when the model has at least one.
            List<String> available = model
                .getAnimationNames();
            if (!available.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY
                    + "Available: " + available);
            }
        }
    }

    private static Location anchorLocation(Player player) {
        Location loc = player.getLocation();
        // For example, a player at (10.7, 64.0, -3.4) with yaw 90 and pitch 30 gives (10, 65, -4),
        // yaw 90, pitch 0.
        Location anchor =
            loc.getBlock().getLocation().add(0, 1, 0);
        anchor.setYaw(loc.getYaw());
        anchor.setPitch(0f);
        return anchor;
    }

    /**
     * The reason only picks which metric a tracked session records. NONE records nothing extra,
     * and untracked sessions record none of these.
     */
    private enum PacketTdRemovalReason {
        NONE,
        RANGE,
        QUIT,
        WORLD_CHANGE
    }

    // =========================================================================
    //  TAB COMPLETION
    // =========================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> suggestions = new ArrayList<>();

        // The first argument suggests only the keyword subcommands, not model ids.
        if (args.length == 1) {
            String partial = args[0].toLowerCase(Locale.ROOT);
            if ("destroy".startsWith(partial)) {
                suggestions.add("destroy");
            }
            if ("blockchartest".startsWith(partial)) {
                suggestions.add("blockchartest");
            }
            if ("removelod".startsWith(partial)) {
                suggestions.add("removelod");
            }
            if ("packettdproof".startsWith(partial)) {
                suggestions.add("packettdproof");
            }
            if ("packettd".startsWith(partial)) {
                suggestions.add("packettd");
            }

        } else if (args.length == 2) {
            if ("destroy".equalsIgnoreCase(args[0])) {
                String partial = args[1].toLowerCase(Locale.ROOT);
                if ("all".startsWith(partial)) {
                    suggestions.add("all");
                }
                if ("packettd".startsWith(partial)) {
                    suggestions.add("packettd");
                }
                // Active model names are suggested only to players, whose own registries are read.
                if (sender instanceof Player player) {
                    collectActiveModelNames(player.getUniqueId()).stream()
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .forEach(suggestions::add);
                }
            } else if ("packettd".equalsIgnoreCase(args[0])) {
                if ("stress".startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    suggestions.add("stress");
                }
            } else {
                // Subcommand tab completion
                String partial = args[1].toLowerCase(Locale.ROOT);
                if ("performance".startsWith(partial)) suggestions.add("performance");
                if ("balanced".startsWith(partial)) suggestions.add("balanced");
                if ("quality".startsWith(partial)) suggestions.add("quality");
                if ("hd".startsWith(partial)) suggestions.add("hd");
                if ("lossless".startsWith(partial)) suggestions.add("lossless");
                if ("exp".startsWith(partial)) suggestions.add("exp");
                if ("greedy".startsWith(partial)) suggestions.add("greedy");
                if ("threshold".startsWith(partial)) suggestions.add("threshold");
                if ("quantize".startsWith(partial)) suggestions.add("quantize");
                if ("cull".startsWith(partial)) suggestions.add("cull");
                if ("combined".startsWith(partial)) suggestions.add("combined");
                if ("hybrid".startsWith(partial)) suggestions.add("hybrid");
                if ("hybrid2".startsWith(partial)) suggestions.add("hybrid2");
                if ("mapface2".startsWith(partial)) suggestions.add("mapface2");
                if ("nrpc".startsWith(partial)) suggestions.add("nrpc");
                if ("multichar".startsWith(partial)) suggestions.add("multichar");
                if ("multichartest".startsWith(partial)) suggestions.add("multichartest");
                if ("multiline".startsWith(partial)) suggestions.add("multiline");
                if ("lod".startsWith(partial)) suggestions.add("lod");
                if ("pipeline-td".startsWith(partial)) suggestions.add("pipeline-td");
                if ("packettd".startsWith(partial)) suggestions.add("packettd");
            }

        } else if (
                args.length >= 3 &&
                        "packettd".equalsIgnoreCase(args[0]) &&
                        "stress".equalsIgnoreCase(args[1])
        ) {
            suggestions.add("static");
            suggestions.add("animated");
            suggestions.add("simulate");
            suggestions.add("count");
            suggestions.add("count=5");
            suggestions.add("spacing");
            suggestions.add("spacing=4");
            suggestions.add("lod=5");
            suggestions.add("step=1");
            suggestions.add("anim");
            suggestions.add("idle");
            suggestions.add("animtick");
            suggestions.add("animtick=2");
            suggestions.add("animtick=4");
            suggestions.add("animtick=6");
            suggestions.add("animtick=10");
            suggestions.add("cadences");
            suggestions.add("interpticks");
            suggestions.add("interpticks=auto");
            suggestions.add("interpticks=0");
            suggestions.add("interpticks=2");
            suggestions.add("interpticks=4");
            suggestions.add("viewers");
            suggestions.add("sender");
            suggestions.add("nearby");
            suggestions.add("64");

        } else if (args.length >= 3) {
            // The options for each mode come from args[1], and like the stress suggestions they
            // are not filtered by prefix.
            String sub = args[1].toLowerCase(Locale.ROOT);

            if ("exp".equals(sub) || "greedy".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("lod=4");
                suggestions.add("lod=5");
                suggestions.add("step=1");
                suggestions.add("step=2");
                suggestions.add("step=4");
            } else if ("threshold".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("threshold=10");
                suggestions.add("threshold=31");
                suggestions.add("threshold=40");
                suggestions.add("smallface=4");
                suggestions.add("smallface=6");
                suggestions.add("smallface=12");
                suggestions.add("autostep=on");
                suggestions.add("autostep=off");
                suggestions.add("facestats");
                suggestions.add("lod=4");
                suggestions.add("lod=5");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("quantize".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("bits=4");
                suggestions.add("bits=5");
                suggestions.add("bits=6");
                suggestions.add("smallface=4");
                suggestions.add("smallface=6");
                suggestions.add("autostep=on");
                suggestions.add("autostep=off");
                suggestions.add("facestats");
                suggestions.add("lod=4");
                suggestions.add("lod=5");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("cull".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("smallface=4");
                suggestions.add("smallface=6");
                suggestions.add("autostep=on");
                suggestions.add("autostep=off");
                suggestions.add("facestats");
                suggestions.add("lod=4");
                suggestions.add("lod=5");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("combined".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("threshold=10");
                suggestions.add("threshold=31");
                suggestions.add("bits=4");
                suggestions.add("bits=5");
                suggestions.add("bits=6");
                suggestions.add("smallface=4");
                suggestions.add("smallface=6");
                suggestions.add("smallface=12");
                suggestions.add("autostep=on");
                suggestions.add("autostep=off");
                suggestions.add("cellscale=1.0");
                suggestions.add("cellscale=1.03");
                suggestions.add("cellscale=1.06");
                suggestions.add("cellscale=1.10");
                suggestions.add("fg=on");
                suggestions.add("fg=off");
                suggestions.add("hybrid=on");
                suggestions.add("geomdebug=on");
                suggestions.add("facestats");
                suggestions.add("lod=4");
                suggestions.add("lod=5");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("multichar".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("step=1");
                suggestions.add("step=2");
                suggestions.add("charscale=0.5");
                suggestions.add("charscale=0.55");
                suggestions.add("charscale=0.6");
                suggestions.add("charscale=0.8");
                suggestions.add("bits=0");
                suggestions.add("bits=4");
                suggestions.add("bits=5");
                suggestions.add("bits=6");
                suggestions.add("geomdebug=on");
            } else if ("hybrid".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("threshold=10");
                suggestions.add("threshold=31");
                suggestions.add("bits=4");
                suggestions.add("bits=5");
                suggestions.add("bits=6");
                suggestions.add("charscale=0.5");
                suggestions.add("charscale=0.55");
                suggestions.add("charscale=0.6");
                suggestions.add("charscale=0.8");
                suggestions.add("geomdebug=on");
                suggestions.add("facestats");
                suggestions.add("lod=4");
                suggestions.add("lod=5");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("multiline".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("step=1");
                suggestions.add("step=2");
                suggestions.add("charscale=0.5");
                suggestions.add("charscale=0.55");
                suggestions.add("charscale=0.6");
                suggestions.add("linescale=0.5");
                suggestions.add("linescale=0.8");
                suggestions.add("linescale=1.0");
                suggestions.add("linescale=1.2");
                suggestions.add("bits=0");
                suggestions.add("bits=4");
                suggestions.add("bits=5");
                suggestions.add("facestats");
            } else if ("hybrid2".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("ml=on");
                suggestions.add("ml=off");
                suggestions.add("ml=only");
                suggestions.add("glyphs=full");
                suggestions.add("glyphs=half");
                suggestions.add("mlbands=on");
                suggestions.add("mlbands=off");
                suggestions.add("mltol=8");
                suggestions.add("mltol=16");
                suggestions.add("mltol=24");
                suggestions.add("mlsandwich=on");
                suggestions.add("mlanchor=center");
                suggestions.add("mlanchor=top");
                suggestions.add("mlanchor=off");
                suggestions.add("mlflip=on");
                suggestions.add("mlflip=off");
                suggestions.add("mlunderbg=on");
                suggestions.add("mlunderbg=off");
                suggestions.add("mlorder=under");
                suggestions.add("mlorder=front");
                suggestions.add("mlshift=0.3");
                suggestions.add("mlshift=0.5");
                suggestions.add("mlshift=0.7");
                suggestions.add("mlshiftu=0");
                suggestions.add("mlshiftv=0.5");
                suggestions.add("mlyoff=0.0");
                suggestions.add("mlyoff=-0.5");
                suggestions.add("mlyoff=0.5");
                suggestions.add("facemerge=on");
                suggestions.add("bold=on");
                suggestions.add("ulfill=on");
                suggestions.add("shadowfill=on");
                suggestions.add("strikethrough=on");
                suggestions.add("italic=on");
                suggestions.add("mlnudgeu=0.15");
                suggestions.add("mlnudgev=0.15");
                suggestions.add("cornerfill=on");
                suggestions.add("cornershift=0.12");
                suggestions.add("cornershift=0.2");
                suggestions.add("mlbg=junction");
                suggestions.add("mlbg=mode");
                suggestions.add("bgdarken=0.85");
                suggestions.add("bgdarken=0.7");
                suggestions.add("bgdarken=0.55");
                suggestions.add("smartshadow=on");
                suggestions.add("edgesuppress=on");
                suggestions.add("cubedisplay=on");
                suggestions.add("mlchars=256");
                suggestions.add("mlchars=512");
                suggestions.add("mlchars=1024");
                suggestions.add("mlchars=2048");
                suggestions.add("mlyoff=0.0");
                suggestions.add("linescale=0.96");
                suggestions.add("linescale=1.0");
                suggestions.add("linescale=1.04");
                suggestions.add("charscale=0.5");
                suggestions.add("charscale=0.55");
                suggestions.add("charscale=0.6");
                suggestions.add("threshold=10");
                suggestions.add("threshold=31");
                suggestions.add("bits=4");
                suggestions.add("bits=5");
                suggestions.add("smallface=16");
                suggestions.add("smallface=32");
                suggestions.add("smallface=64");
                suggestions.add("facestats");
                suggestions.add("lod=4");
                suggestions.add("lod=5");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("mapface2".equals(sub)) {
                suggestions.add("step=1");
                suggestions.add("step=2");
                suggestions.add("mapscale=0.5");
                suggestions.add("mapscale=1.0");
                suggestions.add("mapscale=2.0");
                suggestions.add("maprot=0");
                suggestions.add("maprot=90");
                suggestions.add("maprot=180");
                suggestions.add("maprot=270");
                suggestions.add("mapflip=x");
                suggestions.add("mapflip=y");
                suggestions.add("mapflip=xy");
                suggestions.add("cull=on");
                suggestions.add("cull=off");
                suggestions.add("facestats");
            } else if ("lod".equals(sub)) {
                suggestions.add("threshold=31");
                suggestions.add("bits=5");
                suggestions.add("charscale=0.55");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("nrpc".equals(sub)) {
                suggestions.add("anim");
            } else if ("pipeline-td".equals(sub)) {
                suggestions.add("raw");
                suggestions.add("loop");
                suggestions.add("anim");
                suggestions.add("step=1");
                suggestions.add("step=2");
            } else if ("packettd".equals(sub)) {
                suggestions.add("anim");
                suggestions.add("lod=5");
                suggestions.add("lodprobe");
                suggestions.add("facecosts");
                suggestions.add("axisprobe");
                suggestions.add("sparseprobe");
                suggestions.add("dirtyprobe");
                suggestions.add("sparsevisual");
                suggestions.add("profile=downOnly");
                suggestions.add("step=1");
                suggestions.add("step=2");
                suggestions.add("animtick");
                suggestions.add("animtick=2");
                suggestions.add("animtick=4");
                suggestions.add("animtick=6");
                suggestions.add("animtick=10");
                suggestions.add("interpticks");
                suggestions.add("interpticks=auto");
                suggestions.add("interpticks=0");
                suggestions.add("interpticks=2");
                suggestions.add("interpticks=4");
                suggestions.add("viewers");
                suggestions.add("sender");
                suggestions.add("nearby");
                suggestions.add("all");
                suggestions.add("64");
                suggestions.add("track");
                suggestions.add("range");
                suggestions.add("range=32");
                suggestions.add("range=64");
                suggestions.add("hysteresis");
                suggestions.add("hysteresis=8");
                suggestions.add("hysteresis=16");
                suggestions.add("interval");
                suggestions.add("interval=20");
                suggestions.add("cadence");
                suggestions.add("cadence=distance");
                suggestions.add("distcadence");
            }
        }

        return suggestions;
    }

    /**
     * Collects the names of all models still active for the given player.
     *
     * @param playerId the player's UUID
     * @return list of active model names, deduplicated per model kind
     */
    private static List<String> collectActiveModelNames(UUID playerId) {
        List<String> names = new ArrayList<>();

        // Duplicates are removed within each registry only, so an id present in two registries
        // appears twice. Cube batches are not included.
        List<ExpModel> expModels = ACTIVE_EXP_MODELS.get(playerId);
        if (expModels != null) {
            expModels.stream().map(ExpModel::getModelId).distinct().forEach(names::add);
        }

        List<Model> nrpcModels = ACTIVE_NRPC_MODELS.get(playerId);
        if (nrpcModels != null) {
            nrpcModels.stream().map(AbstractModel::getName).distinct().forEach(names::add);
        }

        List<PacketTdSession> packetModels = ACTIVE_PACKET_TD_MODELS.get(playerId);
        if (packetModels != null) {
            packetModels.stream()
                    .map(PacketTdSession::modelId)
                    .distinct()
                    .forEach(names::add);
        }

        List<MapFaceModel> mapFaceModels = ACTIVE_MAPFACE_MODELS.get(playerId);
        if (mapFaceModels != null) {
            mapFaceModels.stream()
                    .map(MapFaceModel::modelId)
                    .distinct()
                    .forEach(names::add);
        }

        return names;
    }

    // =========================================================================
    //  CLEANUP
    // =========================================================================

    /**
     * Cleans up all active models owned by the given player.
     *
     * @param playerId the UUID of the player
     */
    public static void cleanupPlayer(UUID playerId) {
        // Removing each entry first means later lookups for this player find nothing, even before
        // destroy finishes.
        List<ExpModel> expModels = ACTIVE_EXP_MODELS.remove(playerId);
        if (expModels != null) {
            expModels.forEach(ExpModel::destroy);
        }

        List<Model> nrpcModels = ACTIVE_NRPC_MODELS.remove(playerId);
        if (nrpcModels != null) {
            nrpcModels.forEach(Model::destroy);
        }

        List<TextDisplay> tdModels = ACTIVE_TD_ENTITIES.remove(playerId);
        if (tdModels != null) {
            tdModels.forEach(DevCommand::removeTextDisplay);
        }

        List<IModelContainer> pipelineContainers = ACTIVE_TD_PIPELINE.remove(playerId);
        if (pipelineContainers != null) {
            pipelineContainers.forEach(IModelContainer::destroy);
        }

        List<MapFaceModel> mapFaceModels = ACTIVE_MAPFACE_MODELS.remove(playerId);
        if (mapFaceModels != null) {
            mapFaceModels.forEach(DevCommand::destroyMapFaceModel);
        }

        List<CubeDisplayBatch> cubeDisplays = ACTIVE_CUBE_DISPLAYS.remove(playerId);
        if (cubeDisplays != null) {
            cubeDisplays.forEach(DevCommand::destroyCubeDisplayBatch);
        }

        List<PacketTdSession> packetModels = ACTIVE_PACKET_TD_MODELS.remove(playerId);
        if (packetModels != null) {
            // The leaving player is the skipped viewer, so no destroy packet is sent to them while
            // other viewers still get one.
            packetModels.forEach(session -> destroyPacketTdSession(session, playerId));
        }

        // Also remove the player as a viewer from other players' sessions.
        ACTIVE_PACKET_TD_MODELS.values().forEach(list -> {
            Iterator<PacketTdSession> iterator = list.iterator();
            while (iterator.hasNext()) {
                PacketTdSession session = iterator.next();
                if (session.handlesByViewer().containsKey(playerId)) {
                    destroyPacketTdViewer(session, playerId, false, PacketTdRemovalReason.QUIT);
                }
                // Drop sessions left with no viewers and no tracker.
                if (session.handlesByViewer().isEmpty() && session.tracker() == null) {
                    iterator.remove();
                }
            }
        });
        // Owners whose lists became empty are removed from the map.
        ACTIVE_PACKET_TD_MODELS.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        if (packetModels != null) {
            packetModels.clear();
        }
    }

    /**
     * Cleans up all active models across all players and stops the LOD manager.
     */
    public static void cleanupAll() {
        // LOD models are removed and the manager stopped whenever it runs or still holds models.
        LODManager lodManager = LODManager.getInstance();
        if (lodManager.isRunning() || lodManager.modelCount() > 0) {
            lodManager.removeAll();
            lodManager.stop();
        }

        // Each registry is destroyed and then cleared, so no entries are left behind.
        ACTIVE_EXP_MODELS.values().forEach(list -> list.forEach(ExpModel::destroy));
        ACTIVE_EXP_MODELS.clear();

        ACTIVE_NRPC_MODELS.values().forEach(list -> list.forEach(Model::destroy));
        ACTIVE_NRPC_MODELS.clear();

        ACTIVE_TD_ENTITIES.values().forEach(list -> list.forEach(DevCommand::removeTextDisplay));
        ACTIVE_TD_ENTITIES.clear();

        ACTIVE_TD_PIPELINE.values().forEach(list -> list.forEach(IModelContainer::destroy));
        ACTIVE_TD_PIPELINE.clear();

        ACTIVE_MAPFACE_MODELS.values().forEach(list -> list.forEach(DevCommand::destroyMapFaceModel));
        ACTIVE_MAPFACE_MODELS.clear();

        ACTIVE_CUBE_DISPLAYS.values().forEach(list -> list.forEach(DevCommand::destroyCubeDisplayBatch));
        ACTIVE_CUBE_DISPLAYS.clear();

        cleanupPacketTextDisplays();
    }

    public static void cleanupPacketTextDisplays() {
        // Every session is destroyed with destroy packets to all viewers, and the payload cache is
        // emptied as well.
        ACTIVE_PACKET_TD_MODELS.values().forEach(list ->
                list.forEach(session -> destroyPacketTdSession(session, null)));
        ACTIVE_PACKET_TD_MODELS.clear();
        PACKETTD_PAYLOAD_CACHE.clear();
    }

    private static void destroyPacketTdSession(PacketTdSession session, UUID skipViewer) {
        // The tracker is cancelled first so that no tick can spawn viewers again during teardown.
        session.cancelTracker();
        session.cancelAnimator();
        // Iterates over a copy of the keys, because destroyPacketTdViewer removes entries from the
        // map.
        for (UUID viewer : new ArrayList<>(session.handlesByViewer().keySet())) {
            // The skipped viewer gets no destroy packet and its removal is recorded as QUIT.
            boolean sendDestroy = skipViewer == null || !skipViewer.equals(viewer);
            destroyPacketTdViewer(session, viewer, sendDestroy, sendDestroy ? PacketTdRemovalReason.NONE : PacketTdRemovalReason.QUIT);
        }
        // Tracked sessions also unregister their metrics entry here.
        if (session.tracker() != null) {
            ExpMetrics.unregisterPacketTextDisplay(session.metricsId(), 0, 0);
        }
    }

    private static void destroyPacketTdViewer(PacketTdSession session, UUID viewer, boolean sendDestroy) {
        destroyPacketTdViewer(session, viewer, sendDestroy, PacketTdRemovalReason.NONE);
    }

    private static void destroyPacketTdViewer(PacketTdSession session, UUID viewer, boolean sendDestroy,
                                              PacketTdRemovalReason reason) {
        // Removing the handle first makes a repeated call for the same viewer return at once.
        PacketTextDisplayHandle handle = session.handlesByViewer().remove(viewer);
        if (handle == null) {
            return;
        }
        // The animator stops updating this viewer, and the viewer's cadence in the metrics is set
        // to 0.
        if (session.animator() != null) {
            session.animator().removeViewer(viewer);
            ExpMetrics.updatePacketTextDisplayViewerCadence(session.metricsId(), viewer, 0);
        }
        PacketTextDisplayHandle cleanupHandle = handle;
        // Destroy packets are sent only when asked for and when the controller exists. The handle
        // returned then carries the destroy packet count.
        if (sendDestroy && ModelAPI.getNMSHandler() != null && ModelAPI.getNMSHandler().getPacketTextDisplayController() != null) {
            cleanupHandle = ModelAPI.getNMSHandler().getPacketTextDisplayController().destroy(viewer, handle);
        }
        // The last argument is true when no destroy packet was sent.
        ExpMetrics.unregisterPacketTextDisplayViewer(session.metricsId(), viewer, cleanupHandle.destroyPackets(), cleanupHandle.pieces(), !sendDestroy);
        if (session.tracker() != null) {
            switch (reason) {
                case RANGE -> ExpMetrics.recordPacketTextDisplayTrackedViewerDespawn(session.metricsId());
                case QUIT -> ExpMetrics.recordPacketTextDisplayTrackedViewerQuitRemoval(session.metricsId());
                case WORLD_CHANGE -> ExpMetrics.recordPacketTextDisplayTrackedViewerWorldChangeRemoval(session.metricsId());
                default -> {
                }
            }
        }
        // An untracked session with no viewers cannot regain any, so its animator is stopped; a
        // tracked one keeps animating for viewers who return.
        if (session.handlesByViewer().isEmpty() && session.tracker() == null) {
            session.cancelAnimator();
        }
    }

    private static Set<UUID> selectPacketTdViewers(Player caller, Location location, PacketTdViewerSelection selection) {
        Set<UUID> viewers = new LinkedHashSet<>();
        // The caller is always first, and the LinkedHashSet keeps that order without duplicates.
        viewers.add(caller.getUniqueId());
        if (selection.mode() == PacketTdViewerMode.SENDER) {
            return viewers;
        }

        for (PlayerSnapshot snapshot : PlayerSnapshotTracker.snapshots()) {
            // Players in other worlds are skipped, comparing the world objects by reference.
            if (snapshot.uuid() == null || snapshot.location() == null || location.getWorld() == null || snapshot.world() != location.getWorld()) {
                continue;
            }
            // Distances are compared squared; for example, radius 64 allows a squared distance up
            // to 4096. ALL skips this test and includes every player in the world.
            if (selection.mode() == PacketTdViewerMode.NEARBY && snapshot.location().distanceSquared(location) > (selection.radius() * selection.radius())) {
                continue;
            }
            viewers.add(snapshot.uuid());
        }

        return viewers;
    }

    private static void removeTextDisplay(TextDisplay textDisplay) {
        if (textDisplay == null) {
            return;
        }

        Runnable removeTask = () -> {
            if (textDisplay.isValid()) {
                textDisplay.remove();
            }
        };

        // Same region rule as removeDisplay: on Folia, a display outside the current region is
        // removed on its own scheduler.
        if (ServerInfo.IS_FOLIA && !ServerInfo.isOwnedByCurrentRegion(textDisplay)) {
            ModelAPI.getScheduler().tryExecute(ModelAPI.PLUGIN, textDisplay, removeTask);
            return;
        }

        removeTask.run();
    }

    /**
     * Three parallel views of one render: pieces to send, animator pieces matched to them by
     * index, and the full render result.
     */
    private record PacketTdPayload(
            List<PacketTextDisplayPiece> pieces,
            List<PacketTextDisplayAnimator.Piece> animatedPieces,
            OptimizedGreedyRenderer.RenderedPieces rendered
    ) {
    }

    /**
     * Two keys are equal only when all 22 components match, so changing any render input changes
     * the key.
     */
    private record PacketTdPayloadCacheKey(
            int cacheVersion,
            String modelName,
            int blueprintIdentity,
            int blockbenchModelIdentity,
            String filePath,
            long fileLastModified,
            long fileLength,
            int lod,
            int step,
            int threshold,
            int bits,
            float multicharScale,
            boolean occlusionCull,
            int smallFacePixels,
            boolean autoStep,
            float cellScale,
            boolean foreground,
            boolean hybrid,
            String rendererMode,
            String geometrySource,
            float geometryYaw,
            String sparseVisualProfile
    ) {
        /**
         * Used only as a metrics label. It shows the file name rather than the full path.
         */
        private String summary() {
            String cacheFile = "none";
            if (filePath != null && !"none".equals(filePath)) {
                cacheFile = new File(filePath).getName();
            }
            return "v" + cacheVersion
                    + "|model=" + modelName
                    + "|lod=" + lod
                    + "|step=" + step
                    + "|threshold=" + threshold
                    + "|bits=" + bits
                    + "|charscale=" + String.format(Locale.ROOT, "%.2f", multicharScale)
                    + "|cull=" + occlusionCull
                    + "|adapt=" + smallFacePixels
                    + "|autostep=" + autoStep
                    + "|cellscale=" + String.format(Locale.ROOT, "%.2f", cellScale)
                    + "|foreground=" + foreground
                    + "|hybrid=" + hybrid
                    + "|mode=" + rendererMode
                    + "|source=" + geometrySource
                    + "|yaw=" + String.format(Locale.ROOT, "%.1f", geometryYaw)
                    + "|sparsevisual=" + sparseVisualProfile
                    + "|blueprint=" + blueprintIdentity
                    + "|bb=" + blockbenchModelIdentity
                    + "|file=" + cacheFile
                    + "@" + fileLastModified
                    + ":" + fileLength;
        }
    }

    private record PacketTdCachedPiece(
            String boneName,
            Matrix4f transform,
            Component text,
            int backgroundColor,
            byte textOpacity,
            int lineWidth,
            float viewRange,
            int interpolationDuration,
            int interpolationDelay
    ) {
        /**
         * The canonical constructor copies the transform, so a cached template does not change
         * when the source matrix does.
         */
        private PacketTdCachedPiece(
                String boneName,
                Matrix4f transform,
                Component text,
                int backgroundColor,
                byte textOpacity,
                int lineWidth,
                float viewRange,
                int interpolationDuration,
                int interpolationDelay
        ) {
            this.boneName = boneName;
            this.transform = new Matrix4f(transform);
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.textOpacity = textOpacity;
            this.lineWidth = lineWidth;
            this.viewRange = viewRange;
            this.interpolationDuration = interpolationDuration;
            this.interpolationDelay = interpolationDelay;
        }

        /**
         * Each materialize call copies the matrix again, so every consumer gets its own transform.
         */
        private PacketTextDisplayPiece materializePacketPiece() {
            return new PacketTextDisplayPiece(
                    new Matrix4f(this.transform),
                    this.text,
                    this.backgroundColor,
                    this.textOpacity,
                    this.lineWidth,
                    this.viewRange,
                    this.interpolationDuration,
                    this.interpolationDelay
            );
        }

        private PacketTextDisplayAnimator.Piece materializeAnimatorPiece() {
            return new PacketTextDisplayAnimator.Piece(this.boneName, new Matrix4f(this.transform));
        }

        /**
         * The null third argument leaves that render piece field empty for cached pieces.
         */
        private TextDisplayRenderPiece materializeRenderPiece() {
            return new TextDisplayRenderPiece(
                    this.boneName,
                    new Matrix4f(this.transform),
                    null,
                    this.text,
                    this.backgroundColor,
                    this.textOpacity,
                    this.lineWidth,
                    this.viewRange,
                    this.interpolationDuration,
                    this.interpolationDelay
            );
        }
    }

    private record PacketTdPayloadTemplate(
            List<PacketTdCachedPiece> pieces,
            int faces,
            int rectangles,
            int combinedCandidatePieces,
            int multicharCandidatePieces,
            int hybridSelectedPieces,
            String geometrySource,
            List<OptimizedGreedyRenderer.FaceCost> faceCosts,
            List<OptimizedGreedyRenderer.SparseProbeEntry> sparseProbeEntries,
            OptimizedGreedyRenderer.SparseVisualReport sparseVisualReport,
            long renderNanos
    ) {
        /**
         * Bone names come from the animated piece at the same index. Pieces beyond that list get
         * _ungrouped.
         */
        private static PacketTdPayloadTemplate from(PacketTdPayload payload, long renderNanos) {
            List<PacketTdCachedPiece> cached = new ArrayList<>(payload.pieces().size());
            for (int i = 0; i < payload.pieces().size(); i++) {
                PacketTextDisplayPiece renderPiece = payload.pieces().get(i);
                String boneName = i < payload.animatedPieces().size()
                        ? payload.animatedPieces().get(i).boneName()
                        : "_ungrouped";
                cached.add(new PacketTdCachedPiece(
                        boneName,
                        renderPiece.transform(),
                        renderPiece.text(),
                        renderPiece.backgroundColor(),
                        renderPiece.textOpacity(),
                        renderPiece.lineWidth(),
                        renderPiece.viewRange(),
                        renderPiece.interpolationDuration(),
                        renderPiece.interpolationDelay()
                ));
            }
            OptimizedGreedyRenderer.RenderedPieces rendered = payload.rendered();
            // renderNanos is clamped to be non-negative, and the piece list is stored immutably.
            return new PacketTdPayloadTemplate(
                    List.copyOf(cached),
                    rendered.faces(),
                    rendered.rectangles(),
                    rendered.combinedCandidatePieces(),
                    rendered.multicharCandidatePieces(),
                    rendered.hybridSelectedPieces(),
                    rendered.geometrySource(),
                    rendered.faceCosts(),
                    rendered.sparseProbeEntries(),
                    rendered.sparseVisualReport(),
                    Math.max(0L, renderNanos)
            );
        }

        /**
         * Each call builds fresh lists from the cached pieces, so two hits never share mutable
         * matrices.
         */
        private PacketTdPayload materialize() {
            List<PacketTextDisplayPiece> renderPieces = new ArrayList<>(this.pieces.size());
            List<PacketTextDisplayAnimator.Piece> animatorPieces = new ArrayList<>(this.pieces.size());
            List<TextDisplayRenderPiece> detailedPieces = new ArrayList<>(this.pieces.size());
            for (PacketTdCachedPiece piece : this.pieces) {
                renderPieces.add(piece.materializePacketPiece());
                animatorPieces.add(piece.materializeAnimatorPiece());
                detailedPieces.add(piece.materializeRenderPiece());
            }
            OptimizedGreedyRenderer.RenderedPieces rendered = new OptimizedGreedyRenderer.RenderedPieces(
                    List.copyOf(detailedPieces),
                    this.faces,
                    this.rectangles,
                    this.combinedCandidatePieces,
                    this.multicharCandidatePieces,
                    this.hybridSelectedPieces,
                    this.geometrySource,
                    this.faceCosts,
                    this.sparseProbeEntries,
                    this.sparseVisualReport
            );
            return new PacketTdPayload(
                    List.copyOf(renderPieces),
                    List.copyOf(animatorPieces),
                    rendered
            );
        }
    }

    private static final class PacketTdPayloadTemplateCache {

        /**
         * At least 1, whatever capacity was asked for.
         */
        private final int maxEntries;

        // Access-ordered, so the first key is always the least recently used one.
        private final LinkedHashMap<PacketTdPayloadCacheKey, PacketTdPayloadTemplate> entries;

        private PacketTdPayloadTemplateCache(int capacity) {
            this.maxEntries = Math.max(1, capacity);
            // The true argument turns on access order, so get moves an entry to the end.
            this.entries = new LinkedHashMap<>(16, 0.75f, true);
            ExpMetrics.recordPacketTextDisplayPayloadCacheState(0, this.maxEntries);
        }

        private PacketTdPayload getOrBuild(
                PacketTdPayloadCacheKey key,
                Supplier<PacketTdPayload> builder,
                boolean allowCachedGeometry
        ) {
            // The lookup runs under the lock, but materializing happens outside it.
            PacketTdPayloadTemplate hit;
            synchronized (this) {
                hit = this.entries.get(key);
                if (hit != null) {
                    ExpMetrics.recordPacketTextDisplayPayloadCacheLookup(true, allowCachedGeometry, hit.renderNanos(), this.entries.size(), this.maxEntries, key.summary());
                }
            }
            if (hit != null) {
                return hit.materialize();
            }

            // The build runs outside the lock. Two concurrent misses for the same key may both
            // render; the first one stores its result, and both return their own.
            long builderStarted = System.nanoTime();
            PacketTdPayloadTemplate built = PacketTdPayloadTemplate.from(builder.get(), System.nanoTime() - builderStarted);
            int evictions = 0;
            int size;
            synchronized (this) {
                if (!this.entries.containsKey(key)) {
                    this.entries.put(key, built);
                    // Evicts from the front, the least recently used entry, until the size is back
                    // within the limit.
                    while (this.entries.size() > this.maxEntries) {
                        var iterator = this.entries.keySet().iterator();
                        if (!iterator.hasNext()) {
                            break;
                        }
                        iterator.next();
                        iterator.remove();
                        evictions++;
                    }
                }
                size = this.entries.size();
            }
            // A miss records both the lookup and the put with the resulting size and evictions.
            ExpMetrics.recordPacketTextDisplayPayloadCacheLookup(false, allowCachedGeometry, 0L, size, this.maxEntries, key.summary());
            ExpMetrics.recordPacketTextDisplayPayloadCachePut(size, this.maxEntries, key.summary(), evictions);
            return built.materialize();
        }

        /**
         * Synchronized like the other map accesses, and it also resets the cache-state metrics to
         * empty.
         */
        private synchronized void clear() {
            this.entries.clear();
            ExpMetrics.recordPacketTextDisplayPayloadCacheState(0, this.maxEntries);
        }
    }

    private record PacketTdSpawnResult(
            PacketTdSession session,
            int logicalPieces,
            int totalViewerPieces,
            int viewerCount,
            int spawnPackets,
            int metadataPackets
    ) {
    }

    private record PacketTdStressOptions(
            boolean animated,
            int count,
            int lod,
            int step,
            String animName,
            int animTickInterval,
            int interpolationTicks,
            double spacing,
            PacketTdViewerSelection viewerSelection
    ) {
    }

    private record PacketTdTrackingOptions(
            double range,
            double hysteresis,
            int intervalTicks,
            boolean distanceCadence
    ) {
    }

    private record ParsedTrackingOptions(
            PacketTdTrackingOptions options,
            int nextIndex
    ) {
    }

    /**
     * Scans players on a repeating task at the anchor. It spawns pieces to those within range,
     * keeps those between range and hide range, and removes those beyond it, in other worlds, or
     * gone from the snapshots.
     */
    private static final class PacketTdTracker {

        private final PacketTextDisplayController controller;

        private final Location anchor;

        private final List<PacketTextDisplayPiece> pieces;

        private final double range;

        private final double hideRange;

        private final int intervalTicks;

        private final boolean distanceCadence;

        private PacketTdSession session;

        private PlatformTask task;

        private boolean running;

        private PacketTdTracker(
                PacketTextDisplayController controller,
                Location anchor,
                List<PacketTextDisplayPiece> spawnPieces,
                double rangeBlocks,
                double hysteresisBlocks,
                int intervalTicks,
                boolean adaptiveCadence
        ) {
            this.controller = controller;
            // The anchor is cloned and the pieces copied, so later caller changes do not move the
            // tracked model.
            this.anchor = anchor.clone();
            this.pieces = List.copyOf(spawnPieces);
            // hideRange is range plus the non-negative hysteresis, matching the value computed by
            // the caller.
            this.range = Math.max(1.0d, rangeBlocks);
            this.hideRange = this.range + Math.max(0.0d, hysteresisBlocks);
            this.intervalTicks = Math.max(1, intervalTicks);
            this.distanceCadence = adaptiveCadence;
        }

        private void attach(PacketTdSession session) {
            this.session = session;
        }

        private void start() {
            // running must be set before the first tick, because tick returns while it is false.
            this.running = true;
            tick();
            // Repeats on the anchor's scheduler, with the first repeat one interval after the
            // immediate tick.
            this.task = ModelAPI.getScheduler().scheduleRepeating(
                    ModelAPI.PLUGIN,
                    this.anchor,
                    this::tick,
                    this.intervalTicks,
                    this.intervalTicks
            );
        }

        private void cancel() {
            this.running = false;
            if (this.task != null) {
                this.task.cancel();
                this.task = null;
            }
        }

        private void tick() {
            // The session is read once into a local, so the whole tick uses the same session.
            PacketTdSession currentSession = this.session;
            if (!this.running || currentSession == null) {
                return;
            }

            long started = System.nanoTime();
            int visibleViewers = 0;
            int hysteresisViewers = 0;
            // Players with no UUID or location are left out, and a later snapshot for the same
            // UUID replaces an earlier one.
            Map<UUID, PlayerSnapshot> snapshotsByUuid = new LinkedHashMap<>();
            for (PlayerSnapshot snapshot : PlayerSnapshotTracker.snapshots()) {
                if (snapshot.uuid() == null || snapshot.location() == null) {
                    continue;
                }
                snapshotsByUuid.put(snapshot.uuid(), snapshot);
            }
            double rangeSquared = this.range * this.range;
            double hideRangeSquared = this.hideRange * this.hideRange;

            for (PlayerSnapshot snapshot : snapshotsByUuid.values()) {
                UUID uuid = snapshot.uuid();
                boolean alreadyVisible = currentSession.handlesByViewer().containsKey(uuid);
                // A viewer in another world loses the pieces with a destroy packet and the
                // WORLD_CHANGE reason.
                if (this.anchor.getWorld() == null || snapshot.world() != this.anchor.getWorld()) {
                    if (alreadyVisible) {
                        destroyPacketTdViewer(currentSession, uuid, true, PacketTdRemovalReason.WORLD_CHANGE);
                    }
                    continue;
                }

                double distanceSquared = snapshot.location().distanceSquared(this.anchor);
                // Inside the spawn range a new viewer is spawned, and an existing one gets its
                // cadence updated for the current distance.
                if (distanceSquared <= rangeSquared) {
                    visibleViewers++;
                    double distance = Math.sqrt(distanceSquared);
                    int cadenceTicks = cadenceForDistance(currentSession, distance);
                    if (!alreadyVisible) {
                        spawnViewer(currentSession, uuid, cadenceTicks);
                    } else {
                        updateViewerCadence(currentSession, uuid, cadenceTicks);
                    }
                    continue;
                }

                // Viewers between the spawn range and the hide range keep their displays.
                if (alreadyVisible && distanceSquared <= hideRangeSquared) {
                    hysteresisViewers++;
                    continue;
                }

                if (alreadyVisible && distanceSquared > hideRangeSquared) {
                    destroyPacketTdViewer(currentSession, uuid, true, PacketTdRemovalReason.RANGE);
                }
            }

            // Viewers missing from the snapshots are treated as gone, so no destroy packet is sent
            // and the reason is QUIT.
            for (UUID existingViewer : new ArrayList<>(currentSession.handlesByViewer().keySet())) {
                if (!snapshotsByUuid.containsKey(existingViewer)) {
                    destroyPacketTdViewer(currentSession, existingViewer, false, PacketTdRemovalReason.QUIT);
                }
            }
            ExpMetrics.recordPacketTextDisplayTrackerTick(currentSession.metricsId(), visibleViewers, hysteresisViewers, System.nanoTime() - started);
        }

        private void spawnViewer(PacketTdSession currentSession, UUID viewer, int cadenceTicks) {
            if (currentSession.handlesByViewer().containsKey(viewer)) {
                return;
            }
            PacketTextDisplayHandle handle = this.controller.spawn(viewer, this.anchor, pieces);
            // A null handle or one with no pieces is not stored, so the next tick tries again.
            if (handle == null || handle.pieces() <= 0) {
                return;
            }
            currentSession.handlesByViewer().put(viewer, handle);
            updateViewerCadence(currentSession, viewer, cadenceTicks);
            ExpMetrics.registerPacketTextDisplayViewer(currentSession.metricsId(), viewer, handle.pieces(), handle.spawnPackets(), handle.metadataPackets(), true);
            // The animator's current pose is applied at once, so a late viewer does not see the
            // rest pose until the next frame.
            if (currentSession.animator() != null && currentSession.animator().applyCurrentPoseNow()) {
                ExpMetrics.recordPacketTextDisplayTrackedViewerImmediatePose(currentSession.metricsId());
            }
        }

        private void updateViewerCadence(PacketTdSession currentSession, UUID viewer, int cadenceTicks) {
            if (currentSession.animator() == null) {
                return;
            }
            currentSession.animator().setViewerTickInterval(viewer, cadenceTicks);
            ExpMetrics.updatePacketTextDisplayViewerCadence(currentSession.metricsId(), viewer, cadenceTicks);
        }

        private int cadenceForDistance(PacketTdSession currentSession, double distance) {
            // Without distance cadence, every viewer uses the animator's own interval, or 2 when
            // there is no animator.
            if (!this.distanceCadence) {
                return currentSession.animator() == null ? 2 : currentSession.animator().tickInterval();
            }
            // With range 64, a viewer at 20 blocks is past 16 but within 32, so it gets 4 ticks.
            if (distance <= this.range * PACKETTD_TRACK_CLOSE_FRACTION) {
                return 2;
            }
            if (distance <= this.range * PACKETTD_TRACK_MID_FRACTION) {
                return 4;
            }
            if (distance <= this.range * PACKETTD_TRACK_FAR_FRACTION) {
                return 6;
            }
            return 10;
        }
    }

    private enum PacketTdViewerMode {
        SENDER,
        NEARBY,
        ALL
    }

    @Override
    public String getPermissionNode() {
        return "infinitemodel.command.dev";
    }

    @Override
    public boolean isConsoleFriendly() {
        // Returning true lets console senders reach onCommand, which then takes the console path.
        return true;
    }

    @Override
    public String getName() {
        return "dev";
    }
}
