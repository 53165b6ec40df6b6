// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): an entity's server-side handle. Its id and position are the CraftBukkit entity's.
package net.minecraft.world.entity;

public class Entity {
    private final org.bukkit.entity.Entity bukkitEntity;

    public Entity(org.bukkit.entity.Entity bukkitEntity) {
        this.bukkitEntity = bukkitEntity;
    }

    public org.bukkit.entity.Entity getBukkitEntity() {
        return bukkitEntity;
    }
}
