// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a grass block.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockGrass extends Block {
    public BlockGrass(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
