// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a pressure plate of any kind.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockPressurePlateAbstract extends Block {
    protected BlockPressurePlateAbstract(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
