/*
 * Turns a Bukkit player into the Netty pipeline of its server-side connection and writes packets
 * there, flushing only on request. sendPacket always resolves the pipeline first and drops the
 * packet without an error when none is found.
 */
package implementation.v1_20_R3.service;

import io.netty.channel.ChannelPipeline;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Sends packets through the player's connection, found by the player's id in its world.
 */
public class PacketService implements jalrobex.pm2.cv.api.service.PacketService {

    @Override
    public void sendPacket(Player player, Packet<?> packet, boolean flush) {
        ChannelPipeline pipeline = getPipeline(player);
        if (pipeline == null) return;
        if (flush) pipeline.writeAndFlush(packet);
        else pipeline.write(packet);
    }

    @Override
    public @Nullable ChannelPipeline getPipeline(Player player) {
        // The player's Bukkit entity id is passed to the M.d().a chain on the handle of the
        // player's current world.
        Entity handle = ((CraftWorld) player.getWorld()).getHandle().M.d().a(player.getEntityId());
        // A null result fails the instanceof test as well, so it takes the same null return as a
        // non-player or a player without a connection.
        if (!(handle instanceof EntityPlayer entityPlayer) || entityPlayer.connection == null) return null;
        return entityPlayer.connection.channel.pipeline();
    }
}
