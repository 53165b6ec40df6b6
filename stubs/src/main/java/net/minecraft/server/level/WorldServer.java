// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a world's handle: its loaded chunks and the entity manager its version reads.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.IChunkAccess;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public class WorldServer {
    /** The entities by id: 1.20.2-1.20.4 read them as M, 1.20.5-1.20.6 as N; a world sets its version's. */
    public PersistentEntitySectionManager M, N;

    private final Map<Long, IChunkAccess> chunks = new ConcurrentHashMap<>();

    /** The chunk, or null when it is not loaded. Never loads it. */
    public IChunkAccess getChunkIfLoaded(int chunkX, int chunkZ) {
        return chunks.get(key(chunkX, chunkZ));
    }

    /** Sets the block, loading its chunk first if needed. */
    public void setBlock(BlockPosition position, IBlockData state) {
        chunks.computeIfAbsent(key(position.x() >> 4, position.z() >> 4), k -> new IChunkAccess())
                .setBlock(position, state);
    }

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
    }
}
