// Stand-in for the Minecraft 26.1 server's internals (not the real server): the client side that
// game packets are addressed to.
package net.minecraft.network.protocol.game;

/**
 * Empty here; the server's declares the handle methods.
 */
public interface ClientGamePacketListener {
}
