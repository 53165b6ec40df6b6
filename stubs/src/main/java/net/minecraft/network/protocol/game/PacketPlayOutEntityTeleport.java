// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): an absolute entity position, read from a buffer in the order id, x, y, z, yaw byte,
// pitch byte, on-ground.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityTeleport implements Packet<Object> {
    public final int id;
    public final double x, y, z;
    public final byte yRot, xRot;
    public final boolean onGround;

    public PacketPlayOutEntityTeleport(PacketDataSerializer buf) {
        id = buf.readVarInt();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        yRot = buf.readByte();
        xRot = buf.readByte();
        onGround = buf.readBoolean();
    }
}
