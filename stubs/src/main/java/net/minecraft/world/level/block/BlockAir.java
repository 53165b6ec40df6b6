// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): air, which has no collision.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockAir extends Block {
    public BlockAir() {
        super(new VoxelShape());
    }
}
