package jalrobex.pm2.cv.api.service;

import io.netty.channel.ChannelPipeline;

import net.minecraft.network.protocol.Packet;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Sends packets to players through their connections; one implementation per server version.
 */
public interface PacketService {

    /** Writes the packet to the player's connection, and flushes it when flush is true. */
    void sendPacket(Player player, Packet<?> packet, boolean flush);

    /** The player's connection pipeline, or null when the player has no connection. */
    @Nullable ChannelPipeline getPipeline(Player player);
}
