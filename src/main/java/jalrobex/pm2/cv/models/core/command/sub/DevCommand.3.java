package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpModel;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.greedy.Hybrid2Renderer;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;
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
import org.bukkit.entity.BlockDisplay;

/**
 * /imodel dev — developer tools for model rendering comparison.
 */
public class DevCommand extends AbstractCommand {

    /**
     * Keyed by player UUID. Every cubedisplay run that spawns block displays adds one batch to
     * that player's list, so a player can hold batches for several models at once.
     */
    private static final Map<UUID, List<CubeDisplayBatch>> ACTIVE_CUBE_DISPLAYS = new ConcurrentHashMap<>();

    // Block displays spawned for one model by the cubedisplay option.
    private record CubeDisplayBatch(String modelId, List<BlockDisplay> displays) {}

    /**
     * Reads key=value options from args[2] onward, clamps them, renders the blueprint as a Hybrid2
     * model at origin and reports counts to the sender. It always returns true, including for an
     * unknown model.
     */
    private boolean handleHybrid2(CommandSender sender, UUID playerUUID, Location origin,
                                   String rawModelId, String[] args) {
        // The summary below treats some of these as defaults: it prints smallface only when it
        // differs from 16 and charscale only when it differs from 0.55. Changing a default here
        // without updating the summary misreports the settings.
        int lod = 5, step = 1, threshold = 31, bits = 5, smallFace = 16;
        float charScale = 0.55f, lineScale = 1.0f, mlYOffset = 0f;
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

        // Options start at index 2, after the subcommand and model id. Lowercasing with
        // Locale.ROOT makes names and values case-insensitive regardless of the server locale. A
        // repeated option overrides the earlier one. Unknown tokens and unparsable numbers are
        // ignored and leave the previous value in place.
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
                try { float s = Float.parseFloat(arg.substring("mlshift=".length())); shiftU = s; shiftV = s; } catch (NumberFormatException ignored) {}
            } else if ("mlanchor=center".equals(arg)) { anchor = 0.5f;
            } else if ("mlanchor=top".equals(arg)) { anchor = 1.0f;
            } else if ("mlanchor=off".equals(arg)) { anchor = 0.0f;
            } else if (arg.startsWith("mlanchor=")) {
                // Only reached for values other than center, top and off, which are matched above.
                // If this branch came first, "mlanchor=center" would fail to parse and leave
                // anchor unchanged. Any numeric value is accepted here and clamped to [-1, 2]
                // below.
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
                // A bare flag with no "=on" form. Later it is passed to setFaceStats, not
                // Hybrid2Config.
                faceStatsOn = true;
            }
        }
        // Clamping runs once after every token is read, so option order never matters. For
        // example, lod=9 becomes 5 and step=0 becomes 1. LOD can only end up as 4 or 5.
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

        // The lookup uses the raw id as typed, not the lowercased option tokens. On a miss,
        // nothing is spawned and the command still reports as handled.
        ModelBlueprint blueprint = ModelAPI.getBlueprint(rawModelId);
        if (blueprint == null) {
            sender.sendMessage(ChatColor.RED + "Unknown model: " + rawModelId);
            return true;
        }

        Model model = new Model(blueprint.getName(), blueprint.getBlockbenchModel());
        // The location must be set before renderModel, because it is the only place origin reaches
        // the render.
        model.setLocation(origin);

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
        // The timestamp is taken immediately before rendering, so the time handed to trackExpModel
        // covers the render and spawn step.
        long spawnStart = System.nanoTime();
        ExpModel expModel = renderer.renderModel(model, lod, step);
        trackExpModel(playerUUID, expModel, "HYBRID2", spawnStart);

        // The renderer's list is copied into the batch. The batch is tagged with the blueprint
        // name so its displays can be matched to this model later.
        if (!renderer.cubeDisplays().isEmpty()) {
            ACTIVE_CUBE_DISPLAYS.computeIfAbsent(playerUUID, k -> new ArrayList<>())
                    .add(new CubeDisplayBatch(blueprint.getName(), new ArrayList<>(renderer.cubeDisplays())));
            sender.sendMessage(ChatColor.YELLOW + "cubedisplay: " + renderer.cubeDisplays().size()
                    + " block displays (note: these don't animate yet)");
        }

        // Always lists lod, step, threshold, bits, ml, glyphs, mlchars and the bone count. Every
        // other option appears only when it differs from its default. The sandwich sub-options
        // appear only when mlsandwich is on. Values shown are after clamping.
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
        // The same line goes to the sender and the server log, so runs can be compared afterwards.
        Bukkit.getLogger().info(summary);

        // The stats can be null, and in that case both face-count lines are skipped. The merged
        // and sandwich counts are shown only when their options are on. The half-packed counts are
        // shown only in HALF glyph mode.
        Hybrid2Renderer.Hybrid2Stats s = renderer.lastStats();
        if (s != null) {
            sender.sendMessage(ChatColor.GRAY + "HYBRID2 faces: combined=" + s.combinedFaces() + "f/" + s.combinedEntities() + "e"
                    + ", multichar=" + s.multicharFaces() + "f/" + s.multicharEntities() + "e"
                    + ", multiline=" + s.multilineFaces() + "f/" + s.multilineEntities() + "e"
                    + ", lod4=" + s.lod4Faces() + "f/" + s.lod4Entities() + "e"
                    + (faceMergeOn ? ", merged " + s.mergedGroupFaces() + "f->" + s.mergedGroups() + "g" : "")
                    + (sandwich ? ", sandwich=" + s.sandwichFaces() + "f" : "")
                    + (glyphsArg == Hybrid2Renderer.GlyphMode.HALF
                            ? ", half faces=" + s.halfPackedFaces() + " mcPairs=" + s.halfPackedPairs() : ""));
            // For example, hybridWouldBe=400 and spawned=300 gives saved=100 and "25%". When
            // hybridWouldBe is 0, "n/a" is printed instead of dividing by zero. If Hybrid2 spawns
            // more than the estimate, saved is negative.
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

        // The animation name is parsed from the full argument array, separately from the option
        // loop. It is only tried after the model has spawned.
        String greedyAnimName = parseAnimName(args);
        tryPlayAnimation(sender, expModel, greedyAnimName, "HYBRID2");
        return true;
    }

}
