// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a snow layer.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockSnow extends Block {
    public BlockSnow(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
