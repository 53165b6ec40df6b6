// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a block's position.
package net.minecraft.core;

/**
 * A record here; the server's BlockPosition is a class.
 */
public record BlockPosition(int x, int y, int z) {
}
