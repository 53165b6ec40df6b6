/*
 * Answers block and surface queries from loaded chunks: every query first gets the chunk through
 * getLoadedChunk and returns a fallback (false, -1 or EMPTY) when none comes back. Block
 * coordinates become chunk coordinates with >> 4, which floors, so x = 35 gives chunk 2 and x = -1
 * gives chunk -1. getSurfaceType does all surface classification for both the single-block and the
 * area query, and isSlipperyWhenRaining and isGlass feed its weather rule.
 */
package implementation.v1_20_R3.service;

import jalrobex.pm2.cv.api.enums.EnumSurface;

import com.google.common.base.Preconditions;

import java.util.List;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BlockAir;
import net.minecraft.world.level.block.BlockConcretePowder;
import net.minecraft.world.level.block.BlockGrass;
import net.minecraft.world.level.block.BlockIce;
import net.minecraft.world.level.block.BlockLeaves;
import net.minecraft.world.level.block.BlockLongGrass;
import net.minecraft.world.level.block.BlockPressurePlateAbstract;
import net.minecraft.world.level.block.BlockSlowSand;
import net.minecraft.world.level.block.BlockSnow;
import net.minecraft.world.level.block.BlockStainedGlass;
import net.minecraft.world.level.block.BlockStainedGlassPane;
import net.minecraft.world.level.block.BlockWetSponge;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.TintedGlassBlock;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.IChunkAccess;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;

public class BlockInfoService implements jalrobex.pm2.cv.api.service.BlockInfoService {

    @Override
    public boolean isChunkLoadedAt(World world, int x, int z) {
        return getLoadedChunk(((CraftWorld)world).getHandle(), x >> 4, z >> 4) != null;
    }

    /**
     * Snow, carpet and pressure plates count as not standable; any other block qualifies when its
     * shape from k(...) is non-null and c() is false.
     */
    @Override
    public boolean isCanStandOnSurfaceAt(World world, int x, int y, int z) {
        WorldServer worldServer = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = getLoadedChunk(worldServer, x >> 4, z >> 4);
        if (chunk == null)
            return false;

        BlockPosition position = new BlockPosition(x, y, z);
        IBlockData blockData = chunk.a_(position);
        Block block = blockData.b();

        if (block instanceof BlockSnow || block instanceof CarpetBlock || block instanceof BlockPressurePlateAbstract)
            return false;

        VoxelShape shape = blockData.k(worldServer, position);
        return shape != null && !shape.c();
    }

    /**
     * Returns -1 for an unloaded chunk, a carpet, a pressure plate, or a shape that is null or has
     * c() true; unlike isCanStandOnSurfaceAt, this method does not exclude snow.
     */
    @Override
    public double getStandableHeightAt(World world, int x, int y, int z) {
        WorldServer worldServer = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = getLoadedChunk(worldServer, x >> 4, z >> 4);
        if (chunk == null)
            return -1;

        BlockPosition position = new BlockPosition(x, y, z);
        IBlockData blockData = chunk.a_(position);
        Block block = blockData.b();

        if (block instanceof CarpetBlock || block instanceof BlockPressurePlateAbstract)
            return -1;

        VoxelShape shape = blockData.k(worldServer, position);
        if (shape == null || shape.c())
            return -1;

        return shape.c(EnumDirection.EnumAxis.b);
    }

    @Override
    public boolean isBlockWideEnoughToBlock(World world, int x, int y, int z) {
        WorldServer worldServer = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = getLoadedChunk(worldServer, x >> 4, z >> 4);
        if (chunk == null)
            return false;

        BlockPosition position = new BlockPosition(x, y, z);
        IBlockData blockData = chunk.a_(position);
        VoxelShape shape = blockData.k(worldServer, position);
        if (shape == null || shape.c())
            return false;

        List<AxisAlignedBB> bounds = shape.e();
        // Returns true at the first box whose b() and d() are both at least 0.5; any box failing
        // either test is skipped, and no qualifying box gives false.
        for (AxisAlignedBB bound : bounds) {
            if (bound.b() < 0.5 || bound.d() < 0.5)
                continue;

            return true;
        }

        return false;
    }

    /**
     * Classifies the block at y itself, with none of the cover handling that the area query does.
     */
    @Override
    public EnumSurface getSurfaceTypeAt(World world, int x, int y, int z, boolean ignoreWeather) {
        IChunkAccess chunk = getLoadedChunk(((CraftWorld)world).getHandle(), x >> 4, z >> 4);
        if (chunk == null)
            return EnumSurface.EMPTY;

        BlockPosition position = new BlockPosition(x, y, z);
        return getSurfaceType(world, position, chunk.a_(position), ignoreWeather);
    }

    @Override
    public SurfaceResult getSurfaceTypesAt(World world, int y, int minX, int minZ, int maxX, int maxZ, boolean ignoreCover, boolean ignoreWeather) {
        // Bounds are inclusive, so equal min and max give a single row or column.
        Preconditions.checkArgument(minX <= maxX, "minX must be <= maxX");
        Preconditions.checkArgument(minZ <= maxZ, "minZ must be <= maxZ");

        // For example, minX 10 to maxX 12 and minZ 5 to maxZ 6 give width 3, length 2 and six
        // cells.
        int width = maxX - minX + 1;
        int length = maxZ - minZ + 1;

        // Cells are stored X-major, at index changedX * length + changedZ, so block (11, 6) in the
        // example above lands at 1 * 2 + 1 = 3.
        EnumSurface[] surfaces = new EnumSurface[width * length];

        WorldServer worldServer = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = null;
        // Starting at Integer.MIN_VALUE forces a lookup on the first cell, because x >> 4 of any
        // int never equals it; after that, a chunk is fetched only when the position crosses into
        // another chunk.
        int lastChunkX = Integer.MIN_VALUE, lastChunkZ = Integer.MIN_VALUE;

        for (int changedX = 0; changedX < width; changedX++) {
            for (int changedZ = 0; changedZ < length; changedZ++) {
                int posX = minX + changedX;
                int posZ = minZ + changedZ;

                int chunkX = posX >> 4;
                int chunkZ = posZ >> 4;
                if ((lastChunkX != chunkX) || (lastChunkZ != chunkZ)) {
                    chunk = getLoadedChunk(worldServer, chunkX, chunkZ);
                    lastChunkX = chunkX;
                    lastChunkZ = chunkZ;
                }

                // Cells in chunks that are not loaded are EMPTY.
                if (chunk == null) {
                    surfaces[changedX * length + changedZ] = EnumSurface.EMPTY;
                    continue;
                }

                BlockPosition position = new BlockPosition(posX, y, posZ);

                // Unless ignoreCover is set, a snow, carpet or pressure-plate block directly above
                // replaces the block at y as the one classified.
                if (!ignoreCover) {
                    BlockPosition coverPosition = new BlockPosition(posX, y + 1, posZ);

                    Block block = chunk.a_(coverPosition).b();
                    if (block instanceof BlockSnow || block instanceof CarpetBlock || block instanceof BlockPressurePlateAbstract)
                        position = coverPosition;
                }

                surfaces[changedX * length + changedZ] = getSurfaceType(world, position, chunk.a_(position), ignoreWeather);
            }
        }

        return new SurfaceResult(minX, minZ, maxX, maxZ, surfaces);
    }

    /**
     * Single lookup path for every query; a null result makes each caller return its fallback.
     */
    private IChunkAccess getLoadedChunk(WorldServer worldHandle, int chunkX, int chunkZ) {
        return worldHandle.getChunkIfLoaded(chunkX, chunkZ);
    }

    private EnumSurface getSurfaceType(World world, BlockPosition position, IBlockData blockData, boolean ignoreWeather) {
        WorldServer worldServer = ((CraftWorld)world).getHandle();
        Block block = blockData.b();

        // ignoreWeather turns off rain slipperiness.
        boolean rain = !ignoreWeather && !world.isClearWeather();
        // Order matters here: air returns EMPTY first, then in rain the slippery-when-raining
        // check runs before the material groups, so such a block reports SLIPPERY in rain whatever
        // group it would otherwise fall into.
        if (block instanceof BlockAir)
            return EnumSurface.EMPTY;

        if (rain && isSlipperyWhenRaining(block))
            return EnumSurface.SLIPPERY;

        // Material groups are matched by listed Blocks constants and block classes, tested in the
        // order DUSTY, SNOWY, SLIPPERY, WATER, LAVA; the first match wins.
        if (block == Blocks.I || block instanceof BlockSlowSand || block == Blocks.J
                || block == Blocks.L || block == Blocks.M
                || block == Blocks.dR || block instanceof BlockConcretePowder) {

            return EnumSurface.DUSTY;
        } else if (block == Blocks.dN || block == Blocks.dP || block == Blocks.fw
                || block instanceof BlockSnow) {

            return EnumSurface.SNOWY;
        } else if (block instanceof BlockIce || block == Blocks.mW || block == Blocks.iC
                || block == Blocks.sC || block == Blocks.sA
                || block instanceof BlockWetSponge) {

            return  EnumSurface.SLIPPERY;
        } else if (block == Blocks.G || block == Blocks.fu) {
            return EnumSurface.WATER;
        } else if (block == Blocks.H || block == Blocks.fv) {
            return EnumSurface.LAVA;
        }

        // Make pressure plates unusable alone for surfaces
        if (block instanceof BlockPressurePlateAbstract || block instanceof CarpetBlock)
            return EnumSurface.UNKNOWN;

        VoxelShape shape = blockData.k(worldServer, position);

        // Anything left is SOLID unless its shape's c() is true, which gives UNKNOWN.
        if (shape.c())
            return EnumSurface.UNKNOWN;

        return EnumSurface.SOLID;
    }

    /**
     * Consulted only when it is raining and ignoreWeather is false; covers glass through isGlass,
     * grass, long grass, leaves and four listed Blocks constants.
     */
    private boolean isSlipperyWhenRaining(Block block) {
        return isGlass(block)
                || block == Blocks.j || block == Blocks.k || block == Blocks.kE || block == Blocks.sH
                || block instanceof BlockGrass || block instanceof  BlockLongGrass || block instanceof BlockLeaves;
    }

    /**
     * Matches stained glass, stained glass panes, tinted glass and two listed Blocks constants.
     */
    private boolean isGlass(Block block) {
        return block instanceof BlockStainedGlass || block instanceof BlockStainedGlassPane
                || block instanceof TintedGlassBlock
                || block == Blocks.aQ || block == Blocks.eY;
    }
}
