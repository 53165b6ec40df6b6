/*
 * Wraps players so that adapters can reach their connection pipelines through whichever packet
 * service is set at that moment. The service can be set after wrappers exist, because every
 * wrapper reads the handler's field anew on each call.
 */
package jalrobex.pm2.cv.api.handler;

import jalrobex.pm2.cv.api.service.PacketService;

import io.netty.channel.ChannelPipeline;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps online players for the version adapters. A player's pipeline is found through the running
 * version's packet service, which knows the connections.
 */
public class PlayerWrapperHandler {

    /**
     * Volatile, so a service set on one thread is seen by getPipeline on any other.
     */
    private volatile PacketService packetService;

    /** Set by the code that creates the running version's adapters. */
    public void setPacketService(PacketService packetService) {
        this.packetService = packetService;
    }

    /** Never null. */
    public PlayerWrapper getWrapper(Player player) {
        // A new wrapper is made on every call; wrappers hold no state beyond the player.
        return new PlayerWrapper(player);
    }

    /**
     * Not static: each wrapper reads packetService from the handler that made it.
     */
    public class PlayerWrapper {
        private final Player player;

        private PlayerWrapper(Player player) {
            this.player = player;
        }

        /** The player's connection pipeline, or null when there is none (or no packet service yet). */
        public @Nullable ChannelPipeline getPipeline() {
            // Reading the field once keeps the null check and the call on the same service, even
            // if it is replaced in between.
            PacketService service = packetService;
            return service == null ? null : service.getPipeline(player);
        }
    }
}
