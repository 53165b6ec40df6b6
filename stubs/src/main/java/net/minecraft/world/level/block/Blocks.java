// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): the blocks the version adapters name. A field that 1.20.3 renamed is here under both
// names (rB, rz, rG, eZ for 1.20.2; sC, sA, sH, eY for 1.20.3-1.20.6), each a block of its own.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private static final VoxelShape FULL = new VoxelShape(new AxisAlignedBB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape NONE = new VoxelShape();
    private static final VoxelShape PANE =
            new VoxelShape(new AxisAlignedBB(7 / 16.0, 0, 7 / 16.0, 9 / 16.0, 1, 9 / 16.0));

    private Blocks() {}

    /** Air. */
    public static final Block a = new BlockAir();
    /** Sand, suspicious sand, gravel, suspicious gravel and clay. */
    public static final Block I = new Block(FULL), J = new Block(FULL), L = new Block(FULL), M = new Block(FULL),
            dR = new Block(FULL);
    /** A snow layer (one layer, which has no collision), a snow block and a powder snow cauldron. */
    public static final Block dN = new BlockSnow(NONE), dP = new Block(FULL), fw = new Block(FULL);
    /** Packed ice, blue ice and two more slippery blocks. */
    public static final Block mW = new Block(FULL), iC = new Block(FULL), rB = new Block(FULL), rz = new Block(FULL),
            sC = new Block(FULL), sA = new Block(FULL);
    /** Water and a water cauldron. */
    public static final Block G = new Block(NONE), fu = new Block(FULL);
    /** Lava and a lava cauldron. */
    public static final Block H = new Block(NONE), fv = new Block(FULL);
    /** Dirt, coarse dirt and two more dirt-like blocks, which rain makes slippery. */
    public static final Block j = new Block(FULL), k = new Block(FULL), kE = new Block(FULL), rG = new Block(FULL),
            sH = new Block(FULL);
    /** Glass and a glass pane. */
    public static final Block aQ = new Block(FULL), eZ = new Block(PANE), eY = new Block(PANE);
}
