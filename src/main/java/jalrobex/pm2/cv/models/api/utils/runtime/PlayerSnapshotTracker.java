/*
 * Keeps a concurrent map from player UUID to snapshot. After start, a global repeating task fills
 * the map every tick, and stop cancels that task and empties the map. Each refresh captures every
 * online player's location, directly on Paper or on the player's own thread on Folia. It then
 * drops the entries of players who are no longer online. Readers get an immutable copy of the
 * values, never the live map.
 */
package jalrobex.pm2.cv.models.api.utils.runtime;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.ServerInfo;
import jalrobex.pm2.cv.models.api.utils.scheduling.PlatformTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the latest position of every online player, refreshed every tick by a repeating task,
 * so that code off the player's thread can read positions.
 */
public final class PlayerSnapshotTracker {

    private static final Map<UUID, PlayerSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    private static PlatformTask task;

    private PlayerSnapshotTracker() {}

    public static synchronized void start(Plugin plugin) {
        // Calling start twice keeps the first task and schedules no second one.
        if (task != null) return;
        // The first refresh runs at once, so snapshots exist before the repeating task's first
        // tick.
        refresh(plugin);
        task = ModelAPI.getScheduler().scheduleRepeating(plugin, () -> refresh(plugin), 1L, 1L);
    }

    public static synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        SNAPSHOTS.clear();
    }

    /** The latest snapshot of every online player. */
    public static Collection<PlayerSnapshot> snapshots() {
        return List.copyOf(SNAPSHOTS.values());
    }

    private static void refresh(Plugin plugin) {
        Set<UUID> online = new HashSet<>();
        // Iterates a copy of the online players rather than the live collection.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            online.add(player.getUniqueId());
            // On Folia a player's position is read on the thread that owns the player.
            if (ServerInfo.IS_FOLIA) {
                ModelAPI.getScheduler().tryExecute(plugin, player, () -> capture(player));
            } else {
                capture(player);
            }
        }
        // Drops snapshots of players not seen in this pass, so a player who left disappears within
        // one tick.
        SNAPSHOTS.keySet().retainAll(online);
    }

    private static void capture(Player player) {
        // A player who went offline between the refresh and this capture is not stored.
        if (!player.isOnline()) return;
        Location location = player.getLocation();
        SNAPSHOTS.put(player.getUniqueId(), new PlayerSnapshot(player.getUniqueId(), location.getWorld(), location));
    }
}
