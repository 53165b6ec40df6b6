// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a world's entities by id.
package net.minecraft.world.level.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public class PersistentEntitySectionManager {
    private final Map<Integer, Entity> byId = new ConcurrentHashMap<>();

    /** The lookup by id. */
    public LevelEntityGetter d() {
        return byId::get;
    }

    public void add(Entity entity) {
        byId.put(entity.getBukkitEntity().getEntityId(), entity);
    }

    public void remove(int id) {
        byId.remove(id);
    }
}
