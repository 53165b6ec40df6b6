// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): looks entities up by id.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface LevelEntityGetter {
    /** The entity with the id, or null. */
    Entity a(int id);
}
