// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a block state: its block and its collision shape.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPosition;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IBlockData {
    private final Block block;
    private final VoxelShape collisionShape;

    public IBlockData(Block block, VoxelShape collisionShape) {
        this.block = block;
        this.collisionShape = collisionShape;
    }

    /** The block. */
    public Block b() {
        return block;
    }

    /** The collision shape, block-local. */
    public VoxelShape k(WorldServer world, BlockPosition position) {
        // The world and position are ignored here, unlike the server, where some blocks shift or
        // shape their collision by position.
        return collisionShape;
    }
}
