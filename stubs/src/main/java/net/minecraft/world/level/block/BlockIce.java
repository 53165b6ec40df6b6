// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): ice.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockIce extends Block {
    public BlockIce(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
