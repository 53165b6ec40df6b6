// Stand-in for the Minecraft 26.1 server's internals (not the real server): a vector of doubles.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
}
