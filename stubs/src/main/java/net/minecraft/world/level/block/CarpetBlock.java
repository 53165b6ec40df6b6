// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a carpet of any kind.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class CarpetBlock extends Block {
    public CarpetBlock(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
