package jalrobex.pm2.cv.models.core.command.sub;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.nrpc.AbstractModel;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODManager;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public class DevCommand extends AbstractCommand {

    /** Tracks active EXP models per player. */
    private static final Map<UUID, List<ExpModel>> ACTIVE_EXP_MODELS = new ConcurrentHashMap<>();

    /** Tracks active NRPC models per player. */
    private static final Map<UUID, List<Model>> ACTIVE_NRPC_MODELS = new ConcurrentHashMap<>();

    /** Tracks active TextDisplay entities per player. */
    private static final Map<UUID, List<TextDisplay>> ACTIVE_TD_ENTITIES = new ConcurrentHashMap<>();

    /** Tracks active TD-pipeline containers per player. */
    private static final Map<UUID, List<IModelContainer>> ACTIVE_TD_PIPELINE = new ConcurrentHashMap<>();

    /** Tracks Packet TextDisplay models per player. */
    private static final Map<UUID, List<PacketTdSession>> ACTIVE_PACKET_TD_MODELS = new ConcurrentHashMap<>();

    /** Tracks ItemDisplay-face models per player. */
    private static final Map<UUID, List<MapFaceModel>> ACTIVE_MAPFACE_MODELS =
            new ConcurrentHashMap<>();

    /** Tracks BlockDisplay batches per player. */
    private static final Map<UUID, List<CubeDisplayBatch>> ACTIVE_CUBE_DISPLAYS =
            new ConcurrentHashMap<>();

    /**
     * One cache instance is built once and shared across all players and command invocations.
     */
    private static final PacketTdPayloadTemplateCache PACKETTD_PAYLOAD_CACHE =
            new PacketTdPayloadTemplateCache(32);

    private record MapFaceModel(String modelId, List<ItemDisplay> displays) {}

    private record CubeDisplayBatch(String modelId, List<BlockDisplay> displays) {}

    /**
     * A session records its owner separately from its viewers. One handle is kept per viewing
     * player, so several players can see the same owner's model.
     */
    private record PacketTdSession(
            String modelId,
            UUID ownerId,
            Map<UUID, PacketTextDisplayHandle> handlesByViewer,
            UUID metricsId,
            PacketTextDisplayAnimator animator,
            PacketTdTracker tracker
    ) {
        /**
         * This is the untracked form: tracker is null, which later lets the session be dropped
         * once it has no viewers.
         */
        private PacketTdSession(
                String modelId,
                UUID ownerId,
                Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                UUID metricsId,
                PacketTextDisplayAnimator animator
        ) {
            this(modelId, ownerId, handlesByViewer, metricsId, animator, null);
        }

        /**
         * Both cancel helpers accept a missing animator or tracker, so teardown can call them on
         * any session.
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
     * The reason given when a viewer is removed from a packet session; cleanupPlayer uses QUIT.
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
        // A new list is built on every call, and its order follows the order of the checks below.
        List<String> suggestions = new ArrayList<>();

        if (args.length == 1) {
            // Lowercasing with Locale.ROOT keeps matching independent of the server's default
            // locale. An empty partial matches every option.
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
            // A partial of "packettd" matches both this entry and the next, since both names start
            // with it.
            if ("packettdproof".startsWith(partial)) {
                suggestions.add("packettdproof");
            }
            if ("packettd".startsWith(partial)) {
                suggestions.add("packettd");
            }

        } else if (args.length == 2) {
            // Only "destroy" and "packettd" have their own second-argument lists. Any other first
            // argument falls through to the render-mode list below.
            if ("destroy".equalsIgnoreCase(args[0])) {
                String partial = args[1].toLowerCase(Locale.ROOT);
                if ("all".startsWith(partial)) {
                    suggestions.add("all");
                }
                if ("packettd".startsWith(partial)) {
                    suggestions.add("packettd");
                }
                // Active model names are offered only to players, because the tracking maps are
                // keyed by player UUID.
                if (sender instanceof Player player) {
                    collectActiveModelNames(player.getUniqueId()).stream()
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial))
                            .forEach(suggestions::add);
                }
            } else if ("packettd".equalsIgnoreCase(args[0])) {
                // The "stress" option is filtered by prefix like the other second-argument
                // options.
                if ("stress".startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    suggestions.add("stress");
                }
            } else {
                // Subcommand tab completion
                String partial = args[1].toLowerCase(Locale.ROOT);
                // These are the render modes that can be typed after any first argument other than
                // destroy or packettd.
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
            // From the third argument on, suggestions are returned in full without prefix
            // filtering, and they repeat on every further argument.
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
            // The option list is chosen only from the second argument; the first argument is not
            // consulted here.
            String sub = args[1].toLowerCase(Locale.ROOT);

            // A mode not listed below gets no suggestions.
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

        // The list may be empty, but it is never null.
        return suggestions;
    }

    /**
     * Collects the names of all models still active for the given player.
     *
     * @param playerId the player's UUID
     * @return list of active model names, deduplicated per model kind
     */
    private static List<String> collectActiveModelNames(UUID playerId) {
        // Names are made unique within each model kind but not across kinds. For example, two
        // ExpModels named "x" plus one map-face model "x" give ["x", "x"].
        List<String> names = new ArrayList<>();

        // A player with no entry yields null here, and that kind is skipped; TD entities, pipeline
        // containers and cube batches are not consulted at all.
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
        // Each kind is removed from its map before being destroyed, so a later lookup for this
        // player finds nothing even while teardown is still running.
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

        // The player's own sessions are taken out of the map before the viewer sweep below, so
        // that sweep never visits a session that has just been destroyed.
        List<PacketTdSession> packetModels = ACTIVE_PACKET_TD_MODELS.remove(playerId);
        if (packetModels != null) {
            // The owner's id is passed here, while cleanupPacketTextDisplays passes null for the
            // same argument.
            packetModels.forEach(session -> destroyPacketTdSession(session, playerId));
        }

        // Also remove the player as a viewer from other players' sessions.
        ACTIVE_PACKET_TD_MODELS.values().forEach(list -> {
            // Removal goes through the iterator, so each inner list can shrink while it is being
            // walked.
            Iterator<PacketTdSession> iterator = list.iterator();
            while (iterator.hasNext()) {
                PacketTdSession session = iterator.next();
                if (session.handlesByViewer().containsKey(playerId)) {
                    // A quitting player may be a viewer of sessions owned by others; only their
                    // handle is dropped, and it is tagged with QUIT as the reason.
                    destroyPacketTdViewer(session, playerId, false, PacketTdRemovalReason.QUIT);
                }
                // Drop sessions left with no viewers and no tracker.
                if (session.handlesByViewer().isEmpty() && session.tracker() == null) {
                    // A session that still has a tracker stays in its list even when its viewer
                    // map is empty.
                    iterator.remove();
                }
            }
        });
        // Owners whose lists were emptied by the sweep are dropped, so no key is left pointing at
        // an empty list.
        ACTIVE_PACKET_TD_MODELS.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        // This list was already detached from the map at removal; clearing it here happens only
        // after every session in it has been destroyed.
        if (packetModels != null) {
            packetModels.clear();
        }
    }

    /**
     * Cleans up all active models across all players and stops the LOD manager.
     */
    public static void cleanupAll() {
        LODManager lodManager = LODManager.getInstance();
        // The manager is touched only if it is running or still holds models. Its models are
        // removed before it is stopped.
        if (lodManager.isRunning() || lodManager.modelCount() > 0) {
            lodManager.removeAll();
            lodManager.stop();
        }

        // Each map is emptied only after every entry in it has been destroyed, so a model is never
        // dropped from tracking while still alive.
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

        // Packet text displays are torn down last, through the same path used when only they are
        // cleared.
        cleanupPacketTextDisplays();
    }

    public static void cleanupPacketTextDisplays() {
        // Null is passed as the player id because no single player is leaving; every session is
        // destroyed regardless of owner.
        ACTIVE_PACKET_TD_MODELS.values().forEach(list ->
                list.forEach(session -> destroyPacketTdSession(session, null)));
        ACTIVE_PACKET_TD_MODELS.clear();
        // The payload cache is shared by all players' sessions. Only this method clears it, after
        // every session is gone.
        PACKETTD_PAYLOAD_CACHE.clear();
    }
}
