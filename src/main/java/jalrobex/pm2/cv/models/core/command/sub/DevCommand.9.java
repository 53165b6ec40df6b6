package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.IModelContainer;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayHandle;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.PacketTextDisplayAnimator;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Every registry is keyed by the owner's UUID, so destroy only ever affects models the given owner
 * spawned.
 */
public class DevCommand extends AbstractCommand {

    private static final Map<UUID, List<ExpModel>> ACTIVE_EXP_MODELS =
        new ConcurrentHashMap<>();

    private static final Map<UUID, List<Model>> ACTIVE_NRPC_MODELS =
        new ConcurrentHashMap<>();

    private static final Map<UUID, List<TextDisplay>> ACTIVE_TD_ENTITIES =
        new ConcurrentHashMap<>();
    private static final Map<UUID, List<IModelContainer>> ACTIVE_TD_PIPELINE =
        new ConcurrentHashMap<>();

    /** Active Packet TD sessions per player. */
    private static final Map<UUID, List<PacketTdSession>> ACTIVE_PACKET_TD_MODELS =
        new ConcurrentHashMap<>();

    private static final Map<UUID, List<MapFaceModel>> ACTIVE_MAPFACE_MODELS =
        new ConcurrentHashMap<>();

    private static final Map<UUID, List<CubeDisplayBatch>> ACTIVE_CUBE_DISPLAYS =
        new ConcurrentHashMap<>();

    private record PacketTdSession(String modelId, UUID ownerId,
                                    Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                    UUID metricsId,
                                    PacketTextDisplayAnimator animator,
                                    PacketTdTracker tracker) {
        /**
         * Sessions built without a tracker store null. The cancel methods below guard against
         * that.
         */
        private PacketTdSession(String modelId, UUID ownerId,
                                 Map<UUID, PacketTextDisplayHandle> handlesByViewer,
                                 UUID metricsId, PacketTextDisplayAnimator animator) {
            this(modelId, ownerId, handlesByViewer, metricsId, animator, null);
        }
        /**
         * Each cancel is a no-op when its part is absent, so sessions can be torn down uniformly.
         */
        private void cancelAnimator() { if (animator != null) animator.cancel(); }
        private void cancelTracker() { if (tracker != null) tracker.cancel(); }
    }

    private TextDisplay spawnBlockTestOffset(Location loc, float yOffset,
                                            float xOffset) {
        // The offset is applied to a clone, so the caller's location is left unchanged. Z is never
        // shifted.
        TextDisplay td = FoliaTextDisplayAccess.spawn(loc.clone().add(xOffset, yOffset, 0));
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        // Full block and sky light keep the display from being darkened by the surroundings.
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        return td;
    }

    /**
     * Only x and y are scaled. Depth stays at 1, with no translation or rotation.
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
        return FoliaTextDisplayAccess.spawn(base.clone().add(0, yOffset, 0));
    }

    private static void setMultiCharText(TextDisplay td, int[] colors,
                                         String solidChar) {
        // Throwable is caught, not just Exception, so linkage errors from a missing Adventure API
        // also fall back to the legacy section-sign string.
        try {
            Component comp = Component.empty();
            for (int rgb : colors) {
                comp = comp.append(
                    Component.text(solidChar)
                        .color(TextColor.color(rgb)));
            }
            td.text(comp);
        } catch (Throwable mc) {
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
                comp = comp.append(
                    ((TextComponent) Component.text("\u2588")
                        .color(TextColor.color(argb)))
                        .decoration(TextDecoration.BOLD, true));
            }
            td.text(comp);
        } catch (Throwable noAdventure) {
            StringBuilder sb = new StringBuilder();
            for (int argb : argbPerChar) {
                // The fallback marks each block character bold with §l after its colour code,
                // matching the Adventure path.
                sb.append(legacyHex(argb)).append("§l\u2588");
            }
            td.setText(sb.toString());
        }
    }

    private static void configureMultiCharDisplay(TextDisplay td, Color bg) {
        td.setDefaultBackground(false);
        td.setBackgroundColor(bg);
        // As a byte, -1 is 0xFF, meaning fully opaque text.
        td.setTextOpacity((byte) -1);
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
    }

    /**
     * Builds the legacy hex colour form. Only the low 24 bits are used, so any alpha byte is
     * dropped. For example, 0xFF8800 gives "ff8800", which becomes "§x§f§f§8§8§0§0".
     */
    private static String legacyHex(int rgb) {
        String hex = String.format("%06x", rgb & 0xFFFFFF);
        StringBuilder sb = new StringBuilder("§x");
        for (char c : hex.toCharArray()) {
            sb.append('§').append(c);
        }
        return sb.toString();
    }

    private boolean handleDestroy(Player player, String[] args) {
        // A player destroys the models they own themselves.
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

        // When every list is missing or empty, the sender gets a notice and nothing is touched.
        if (!hasExp && !hasNrpc && !hasTd && !hasTdPipe
            && !hasPacketTd && !hasMapFace && !hasCube) {
            sender.sendMessage(ChatColor.YELLOW +
                "No active dev models to destroy.");
            return true;
        }

        // With no name argument, everything owned is destroyed.
        String name = args.length >= 2 ?
            args[1] : "all";

        if ("all".equalsIgnoreCase(name)) {
            // Each list's size is added before it is cleared. The lists are emptied but stay in
            // their maps.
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
            // Matching is case-insensitive, and every entry with the name is removed, not just the
            // first. Loose text displays and pipeline containers are only removed by "all".
            boolean found = false;
            if (hasExp) {
                // The iterator's remove is used because removing from the list while iterating it
                // directly would throw ConcurrentModificationException.
                var it = expModels.iterator();
                while (it.hasNext()) {
                    ExpModel em = it.next();
                    if (em.getModelId()
                        .equalsIgnoreCase(name)) {
                        em.destroy();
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

    private record MapFaceModel(String modelId, List<ItemDisplay> displays) {
    }

    private record CubeDisplayBatch(String modelId, List<BlockDisplay> displays) {
    }

    private static void destroyCubeDisplayBatch(CubeDisplayBatch batch) {
        // Each display is removed inside its own try, so one failing removal does not stop the
        // rest of the batch. Null entries are skipped.
        for (BlockDisplay display : batch.displays()) {
            try {
                if (display != null && display.isValid()) display.remove();
            } catch (Exception ignored) {}
        }
    }

    private static void destroyMapFaceModel(MapFaceModel model) {
        model.displays().forEach(DevCommand::removeItemDisplay);
    }

    private static void removeItemDisplay(ItemDisplay display) {
        if (display == null) return;
        // The validity check sits inside the task, so a display already removed by the time the
        // task runs is skipped.
        Runnable remove = () -> {
            if (display.isValid()) display.remove();
        };

        // On Folia an entity may only be touched from the region thread that owns it, so removal
        // is handed to the scheduler unless the current thread already owns the display. Elsewhere
        // it runs inline.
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
                                      String device,
                                      long startNanos) {
        trackExpModel(
            player.getUniqueId(), model, device, startNanos);
    }

    private static void trackExpModel(UUID ownerId,
                                      ExpModel model,
                                      String device,
                                      long startNanos) {
        // The owner's list is created on first spawn. The elapsed time is taken after the model is
        // added, so it covers the tracking step too.
        ACTIVE_EXP_MODELS
            .computeIfAbsent(ownerId,
                k -> new ArrayList<>()).add(model);
        ExpMetrics.registerSpawn(ownerId, device, model,
            System.nanoTime() - startNanos);
    }

    private static String parseAnimName(String[] args) {
        // The search starts after the first two arguments and stops one short of the end, so
        // args[i + 1] always exists. For example, [a, b, anim, walk] gives "walk". A trailing
        // "anim" with no value gives null.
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
        // A null name means no animation was asked for, so nothing is sent.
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

    /**
     * The anchor is aligned to the block grid, one block above the block the player stands in. Yaw
     * is kept so the model faces the player's direction, and pitch is zeroed so it stays level.
     */
    private static Location anchorLocation(Player player) {
        Location loc = player.getLocation();
        Location anchor =
            loc.getBlock().getLocation().add(0, 1, 0);
        anchor.setYaw(loc.getYaw());
        anchor.setPitch(0f);
        return anchor;
    }

}
