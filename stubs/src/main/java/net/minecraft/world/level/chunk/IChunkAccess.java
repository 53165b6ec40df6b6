// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a loaded chunk and its blocks; a block never set is air.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.IBlockData;

public class IChunkAccess {
    private final Map<BlockPosition, IBlockData> blocks = new ConcurrentHashMap<>();

    /** The block state at the position. */
    public IBlockData a_(BlockPosition position) {
        return blocks.getOrDefault(position, Blocks.a.defaultState());
    }

    public void setBlock(BlockPosition position, IBlockData state) {
        blocks.put(position, state);
    }
}
