/*
 * Holds one static helper that queues a packet on a pipeline without flushing, so that many writes
 * can leave in one flush per pipeline.
 */
package implementation.v1_20_R3.util;

import io.netty.channel.ChannelPipeline;

import net.minecraft.network.protocol.Packet;

/**
 * Writes packets straight into a player's connection pipeline.
 */
public final class PacketWritingUtil {

    private PacketWritingUtil() {}

    /**
     * Hands the packet to the pipeline, whose encoder and compressor turn it into a frame, past the
     * server's send path and its packet listeners. It is not flushed: the caller flushes the
     * pipelines it wrote to.
     */
    public static void compressAndWriteToPipeline(Packet<?> packet, ChannelPipeline pipeline) {
        pipeline.write(packet);
    }
}
