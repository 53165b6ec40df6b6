// Stand-in for the Paper API (not the real server): a world that holds entities and blocks in memory.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    UUID getUID();
    Location getSpawnLocation();
    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    Block getBlockAt(int x, int y, int z);
    /** True when it neither rains nor thunders. */
    boolean isClearWeather();

    /** Creates the entity, runs the consumer on it, then adds it to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    default <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, e -> { });
    }
}
