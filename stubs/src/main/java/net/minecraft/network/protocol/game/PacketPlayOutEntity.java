// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a relative entity move, in 1/4096ths of a block, with or without a new rotation (in
// 1/256ths of a turn).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class PacketPlayOutEntity implements Packet<Object> {
    public final int id;
    public final short dx, dy, dz;
    public final byte yRot, xRot;
    public final boolean onGround;

    protected PacketPlayOutEntity(int id, short dx, short dy, short dz, byte yRot, byte xRot, boolean onGround) {
        this.id = id;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
    }

    public static class PacketPlayOutRelEntityMove extends PacketPlayOutEntity {
        public PacketPlayOutRelEntityMove(int id, short dx, short dy, short dz, boolean onGround) {
            super(id, dx, dy, dz, (byte) 0, (byte) 0, onGround);
        }
    }

    public static class PacketPlayOutRelEntityMoveLook extends PacketPlayOutEntity {
        public PacketPlayOutRelEntityMoveLook(int id, short dx, short dy, short dz, byte yRot, byte xRot,
                                              boolean onGround) {
            super(id, dx, dy, dz, yRot, xRot, onGround);
        }
    }
}
