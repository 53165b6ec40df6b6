// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a packet's byte buffer. The writes are the ones the version adapters call; the reads are
// the stand-in packets' own.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a ByteBuf here; the server's PacketDataSerializer itself extends ByteBuf.
 */
public class PacketDataSerializer {
    private final ByteBuf buf;

    public PacketDataSerializer(ByteBuf buf) {
        this.buf = buf;
    }

    /** Writes a VarInt: seven bits a byte, lowest first, the top bit set while more follow. */
    public void c(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public void a(double value) { buf.writeDouble(value); }
    public void k(int value) { buf.writeByte(value); }
    public void a(boolean value) { buf.writeBoolean(value); }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public double readDouble() { return buf.readDouble(); }
    public byte readByte() { return buf.readByte(); }
    public boolean readBoolean() { return buf.readBoolean(); }
}
