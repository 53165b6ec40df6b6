// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a box.
package net.minecraft.world.phys;

public class AxisAlignedBB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AxisAlignedBB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /** The size along X. */
    public double b() { return maxX - minX; }

    /** The size along Z. */
    public double d() { return maxZ - minZ; }
}
