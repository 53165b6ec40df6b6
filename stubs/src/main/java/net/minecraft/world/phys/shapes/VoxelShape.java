// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a shape made of boxes; no boxes is the empty shape.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.EnumDirection;
import net.minecraft.world.phys.AxisAlignedBB;

public class VoxelShape {
    private final List<AxisAlignedBB> boxes;

    public VoxelShape(AxisAlignedBB... boxes) {
        this.boxes = List.of(boxes);
    }

    /** True when the shape has no boxes. */
    public boolean c() {
        return boxes.isEmpty();
    }

    /** The highest coordinate along the axis. */
    public double c(EnumDirection.EnumAxis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AxisAlignedBB box : boxes) {
            max = Math.max(max, switch (axis) {
                case a -> box.maxX;
                case b -> box.maxY;
                case c -> box.maxZ;
            });
        }
        return max;
    }

    /** The boxes. */
    public List<AxisAlignedBB> e() {
        return boxes;
    }
}
