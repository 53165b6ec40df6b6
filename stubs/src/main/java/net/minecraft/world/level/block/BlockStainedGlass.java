// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): stained glass.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockStainedGlass extends Block {
    public BlockStainedGlass(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
