// Stand-in for the Paper server (not the real one): a world that holds its entities and block
// types in memory.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftBlockDisplay;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftItemDisplay;
import org.bukkit.craftbukkit.entity.CraftPig;
import org.bukkit.craftbukkit.entity.CraftTextDisplay;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public class CraftWorld implements World {
    /** The entity types that {@link #spawn} can create. */
    public static final Map<Class<? extends Entity>, BiFunction<CraftServer, Location, CraftEntity>> ENTITY_TYPES =
            new LinkedHashMap<>(Map.of(
                    TextDisplay.class, CraftTextDisplay::new,
                    ItemDisplay.class, CraftItemDisplay::new,
                    BlockDisplay.class, CraftBlockDisplay::new,
                    Pig.class, CraftPig::new));

    private final CraftServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, Material> blocks = new HashMap<>();
    private volatile boolean storm;

    public CraftWorld(CraftServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    /**
     * Always (0.5, 64, 0.5) here, while a real world keeps its own spawn point.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override
    public synchronized List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new Block() {
            @Override public org.bukkit.World getWorld() { return CraftWorld.this; }
            @Override public int getX() { return x; }
            @Override public int getY() { return y; }
            @Override public int getZ() { return z; }

            @Override
            public Material getType() {
                synchronized (CraftWorld.this) {
                    // Blocks never set read as AIR, because no terrain is generated.
                    return blocks.getOrDefault(key(x, y, z), Material.AIR);
                }
            }

            @Override
            public void setType(Material type) {
                synchronized (CraftWorld.this) {
                    blocks.put(key(x, y, z), type);
                }
            }
        };
    }

    public void setStorm(boolean storm) { this.storm = storm; }
    @Override public boolean isClearWeather() { return !storm; }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous entity add!");
        // Only the four classes in ENTITY_TYPES can be spawned, while Paper accepts nearly every
        // entity class.
        var factory = ENTITY_TYPES.get(type);
        if (factory == null) throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        Location at = location.clone();
        at.setWorld(this);
        T entity = type.cast(factory.apply(server, at));
        if (function != null) function.accept(entity);
        addEntity((CraftEntity) entity);
        return entity;
    }

    public synchronized void addEntity(CraftEntity entity) {
        entities.put(entity.getUniqueId(), entity);
        entity.setAdded();
    }

    public synchronized void removeEntity(CraftEntity entity) {
        entities.remove(entity.getUniqueId());
    }
}
