// Stand-in for the Minecraft 26.1 server's internals (not the real server): tells a client that
// entities are gone.
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final List<Integer> entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = Arrays.stream(entityIds).boxed().toList();
    }

    /**
     * Returns a List<Integer>; the server's returns a fastutil IntList.
     */
    public List<Integer> getEntityIds() {
        return entityIds;
    }
}
