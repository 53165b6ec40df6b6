// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): tinted glass.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class TintedGlassBlock extends Block {
    public TintedGlassBlock(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
