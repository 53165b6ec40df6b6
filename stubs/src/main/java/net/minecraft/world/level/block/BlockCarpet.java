// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a wool carpet.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCarpet extends CarpetBlock {
    public BlockCarpet(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
