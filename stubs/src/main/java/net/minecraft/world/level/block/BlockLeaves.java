// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): leaves.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockLeaves extends Block {
    public BlockLeaves(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
