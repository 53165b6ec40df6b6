// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a player's connection. Its channel is an in-memory netty channel: what is written and
// flushed to it stays in its outbound queue (EmbeddedChannel.readOutbound), in order.
package net.minecraft.server.network;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

public class PlayerConnection {
    public final Channel channel = new EmbeddedChannel();
}
