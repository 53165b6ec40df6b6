/*
 * Spawns text, item and block display entities only where the current thread may touch the
 * location. Each entity is made non-persistent and given a shared scoreboard tag. canTouch is the
 * gate: it rejects a null location or world, and on Folia it rejects and logs locations the
 * current region does not own. The spawn methods throw when that gate fails. emptyModel builds an
 * ExpModel with no entries and zero counts.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.core.model.nrpc.Model;

import java.util.LinkedHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;

public final class FoliaTextDisplayAccess {

    /**
     * Every entity spawned here carries this tag, so they can be found by it later.
     */
    public static final String EPHEMERAL_TAG = "infinitemodel_display";

    private FoliaTextDisplayAccess() {}

    private static void markEphemeral(Entity e) {
        // Runs as the spawn consumer, so it applies before the entity is added to the world.
        e.setPersistent(false);
        e.addScoreboardTag(EPHEMERAL_TAG);
    }

    public static boolean canTouch(Location loc, String operation) {
        if (loc == null || loc.getWorld() == null) return false;
        if (ServerInfo.IS_FOLIA && !ServerInfo.isOwnedByCurrentRegion(loc)) {
            Bukkit.getLogger().warning("NRCP: Skipping " + operation
                    + " off the owning Folia region at " + format(loc));
            return false;
        }
        return true;
    }

    public static TextDisplay spawn(Location loc) {
        if (!canTouch(loc, "TextDisplay spawn")) {
            throw new IllegalStateException("TextDisplay spawn must run on the owning Folia region");
        }
        World world = loc.getWorld();
        // A null location or world already fails canTouch, so callers see an IllegalStateException
        // for it.
        if (world == null) {
            throw new IllegalArgumentException("TextDisplay spawn requires a world");
        }
        return world.spawn(loc, TextDisplay.class, FoliaTextDisplayAccess::markEphemeral);
    }

    public static ItemDisplay spawnItemDisplay(Location loc) {
        if (!canTouch(loc, "ItemDisplay spawn")) {
            throw new IllegalStateException("ItemDisplay spawn must run on the owning Folia region");
        }
        World world = loc.getWorld();
        if (world == null) {
            throw new IllegalArgumentException("ItemDisplay spawn requires a world");
        }
        return world.spawn(loc, ItemDisplay.class, FoliaTextDisplayAccess::markEphemeral);
    }

    public static BlockDisplay spawnBlockDisplay(Location loc) {
        if (!canTouch(loc, "BlockDisplay spawn")) {
            throw new IllegalStateException("BlockDisplay spawn must run on the owning Folia region");
        }
        World world = loc.getWorld();
        if (world == null) {
            throw new IllegalArgumentException("BlockDisplay spawn requires a world");
        }
        return world.spawn(loc, BlockDisplay.class, FoliaTextDisplayAccess::markEphemeral);
    }

    public static ExpModel emptyModel(Model model) {
        // Uses an insertion-ordered empty map, with both result counts at zero.
        return new ExpModel(model.getName(), new LinkedHashMap<>(), new ExpTextDisplayRenderer.ResultCounts(0, 0));
    }

    private static String format(Location loc) {
        // Only block coordinates are shown, with the world name.
        return loc.getWorld().getName() + " "
                + loc.getBlockX() + ","
                + loc.getBlockY() + ","
                + loc.getBlockZ();
    }
}
