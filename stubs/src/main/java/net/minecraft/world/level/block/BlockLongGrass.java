// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): short grass or fern.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockLongGrass extends Block {
    public BlockLongGrass(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
