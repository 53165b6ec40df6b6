// Stand-in for the Paper server (not the real one): an entity held in memory by its world.
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.spigotmc.event.entity.EntityDismountEvent;
import org.spigotmc.event.entity.EntityMountEvent;

public class CraftEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    protected final CraftServer server;
    private Location location;
    private boolean added;
    private boolean removed;
    private boolean persistent = true;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private final List<Entity> passengers = new ArrayList<>();

    public CraftEntity(CraftServer server, Location location, UUID uuid) {
        this.server = server;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public CraftEntity(CraftServer server, Location location) {
        this(server, location, UUID.randomUUID());
    }

    /** Called by the world once the entity has joined it. */
    public void setAdded() {
        added = true;
    }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location target) {
        // Passengers don't stop a teleport here, while in Paper an entity carrying passengers
        // fails to teleport.
        if (removed || target.getWorld() == null) return false;
        CraftWorld from = (CraftWorld) location.getWorld();
        location = target.clone();
        if (added && from != target.getWorld()) {
            from.removeEntity(this);
            ((CraftWorld) target.getWorld()).addEntity(this);
        }
        return true;
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override public boolean isValid() { return added && !removed; }

    @Override
    public void remove() {
        if (removed) return;
        removed = true;
        if (added) ((CraftWorld) location.getWorld()).removeEntity(this);
    }

    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isPersistent() { return persistent; }
    /**
     * There is no limit here, while the game refuses tags past 1024.
     */
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    @Override public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void customName(Component name) { this.customName = name; }
    @Override public Component customName() { return customName; }
    @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
    @Override public boolean isInvisible() { return invisible; }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                if (!isValid()) return false;
                server.getScheduler().schedule(plugin, t -> run.run(), delay, 0, CraftEntity.this::isValid, retired);
                return true;
            }

            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                if (!isValid()) return null;
                return server.getScheduler().schedule(plugin, task, 1, 0, CraftEntity.this::isValid, retired);
            }
        };
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        // The event's cancelled state is ignored here, so a cancelled mount still mounts, unlike
        // Paper. The passenger's own vehicle is never set either.
        server.getPluginManager().callEvent(new EntityMountEvent(passenger, this));
        return passengers.add(passenger);
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.contains(passenger)) return false;
        server.getPluginManager().callEvent(new EntityDismountEvent(passenger, this));
        return passengers.remove(passenger);
    }

    @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", location=" + location + "}";
    }
}
