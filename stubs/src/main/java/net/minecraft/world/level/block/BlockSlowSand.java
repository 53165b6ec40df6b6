// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): soul sand.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockSlowSand extends Block {
    public BlockSlowSand(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
