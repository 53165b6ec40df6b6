// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a wet sponge.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockWetSponge extends Block {
    public BlockWetSponge(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
