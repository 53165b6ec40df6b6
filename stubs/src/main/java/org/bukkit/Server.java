// Stand-in for the Paper API (not the real server): the running server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;

/**
 * Declares only a small subset of Paper's Server methods and gives no behaviour; whatever
 * implements it decides every result.
 */
public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    String getMinecraftVersion();
    Logger getLogger();
    List<World> getWorlds();
    World getWorld(String name);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    PluginManager getPluginManager();
    ConsoleCommandSender getConsoleSender();
    int getViewDistance();
    boolean isPrimaryThread();
    boolean isOwnedByCurrentRegion(Location location);
    boolean isOwnedByCurrentRegion(Entity entity);
    RegionScheduler getRegionScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    MapView createMap(World world);
}
