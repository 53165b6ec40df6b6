// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): an armor stand's handle. One class serves 1.20.2 to 1.20.6: each member is here under
// every name those versions give it, and the names of one member act alike.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;

import org.bukkit.Location;

public class EntityArmorStand extends Entity {
    /** On the ground: aJ is read by 1.20.2-1.20.4, aI by 1.20.5-1.20.6. */
    public boolean aJ, aI;

    public EntityArmorStand(org.bukkit.entity.Entity bukkitEntity) {
        super(bukkitEntity);
    }

    /** The id (1.20.2, 1.20.3-4, 1.20.5-6). */
    public int ah() { return getBukkitEntity().getEntityId(); }
    public int aj() { return ah(); }
    public int al() { return ah(); }

    /** Sets the position (1.20.2, then 1.20.3-6). */
    public void e(double x, double y, double z) { a_(x, y, z); }

    public void a_(double x, double y, double z) {
        Location at = getBukkitEntity().getLocation();
        at.setX(x);
        at.setY(y);
        at.setZ(z);
        getBukkitEntity().teleport(at);
    }

    /** Sets the yaw. */
    public void r(float yaw) {
        Location at = getBukkitEntity().getLocation();
        at.setYaw(yaw);
        getBukkitEntity().teleport(at);
    }

    /** Sets the pitch. */
    public void s(float pitch) {
        Location at = getBukkitEntity().getLocation();
        at.setPitch(pitch);
        getBukkitEntity().teleport(at);
    }

    /** The yaw (1.20.2, 1.20.3-4, 1.20.5-6). */
    public float dB() { return getBukkitEntity().getLocation().getYaw(); }
    public float dC() { return dB(); }
    public float dF() { return dB(); }

    /** The pitch (1.20.2, 1.20.3-4, 1.20.5-6). */
    public float dD() { return getBukkitEntity().getLocation().getPitch(); }
    public float dE() { return dD(); }
    public float dH() { return dD(); }
}
