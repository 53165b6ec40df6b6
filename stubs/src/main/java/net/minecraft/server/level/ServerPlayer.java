// Stand-in for the Minecraft 26.1 server's internals (not the real server): the server side of an
// online player, here only its connection.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
}
