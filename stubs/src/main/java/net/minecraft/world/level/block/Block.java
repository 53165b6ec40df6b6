// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a kind of block, with its default state's collision shape.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final IBlockData defaultState;

    public Block(VoxelShape collisionShape) {
        defaultState = new IBlockData(this, collisionShape);
    }

    public IBlockData defaultState() {
        return defaultState;
    }
}
