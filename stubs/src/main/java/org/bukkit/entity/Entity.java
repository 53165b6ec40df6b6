// Stand-in for the Paper API (not the real server): an entity that keeps what is set on it.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();
    UUID getUniqueId();
    /** A copy of the entity's position. */
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    /** Turns the entity in place; yaw and pitch in degrees. */
    void setRotation(float yaw, float pitch);
    /** True while the entity is in its world and not removed. */
    boolean isValid();
    void remove();
    void setPersistent(boolean persistent);
    boolean isPersistent();
    boolean addScoreboardTag(String tag);
    Set<String> getScoreboardTags();
    void setCustomNameVisible(boolean visible);
    boolean isCustomNameVisible();
    void customName(Component name);
    Component customName();
    void setInvisible(boolean invisible);
    boolean isInvisible();
    EntityScheduler getScheduler();
    /** Seats the passenger on this entity; a mount event is called first. */
    boolean addPassenger(Entity passenger);
    /** Lets the passenger off; a dismount event is called first. */
    boolean removePassenger(Entity passenger);
    List<Entity> getPassengers();
}
