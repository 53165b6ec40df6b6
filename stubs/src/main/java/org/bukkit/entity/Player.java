// Stand-in for the Paper API (not the real server): an online player, who is also a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.map.MapView;

public interface Player extends LivingEntity, CommandSender {
    boolean isOnline();
    /** Renders the map for this player and sends it. */
    void sendMap(MapView map);
}
