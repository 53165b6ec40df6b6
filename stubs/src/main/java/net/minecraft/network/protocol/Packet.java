// Stand-in for the Minecraft server's internals (not the real server): a packet sent to a client.
// Shared by the 1.20 (Spigot-mapped) and 26.1 (Mojang-mapped) stand-ins, which name it alike.
package net.minecraft.network.protocol;

/**
 * Empty here; the server's Packet declares a handle method.
 */
public interface Packet<T> {
}
