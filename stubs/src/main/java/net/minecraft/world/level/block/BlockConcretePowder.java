// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): concrete powder.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockConcretePowder extends Block {
    public BlockConcretePowder(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
