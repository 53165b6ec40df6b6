// Stand-in for the Minecraft 26.1 server's internals (not the real server): a player's game
// connection. It keeps the packets it was sent, in order; there is no network.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** Every packet this connection was sent, in order. */
    public List<Packet<?>> getSentPackets() {
        return sent;
    }
}
