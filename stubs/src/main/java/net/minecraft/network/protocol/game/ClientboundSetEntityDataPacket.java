// Stand-in for the Minecraft 26.1 server's internals (not the real server): new data values of one
// entity, sent to a client.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems)
        implements Packet<ClientGamePacketListener> {

    public ClientboundSetEntityDataPacket {
        packedItems = List.copyOf(packedItems);
    }
}
