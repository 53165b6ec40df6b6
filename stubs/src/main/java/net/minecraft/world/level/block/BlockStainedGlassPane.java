// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a stained glass pane.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockStainedGlassPane extends Block {
    public BlockStainedGlassPane(VoxelShape collisionShape) {
        super(collisionShape);
    }
}
