/*
 * Answers block queries for movement and surface logic, reading block states only from chunks that
 * getChunkIfLoaded reports as loaded. Each public method turns block coordinates into chunk
 * coordinates with x >> 4 and z >> 4. When that chunk is absent it returns a fixed fallback
 * (false, -1 or EMPTY); otherwise it inspects the block state and the VoxelShape that state.k
 * returns. getSurfaceTypeAt and the area scan getSurfaceTypesAt both end in getSurfaceType, which
 * maps a block to an EnumSurface through ordered checks in which rain can make some blocks
 * slippery.
 */
package implementation.v1_20_R2.service;

import jalrobex.pm2.cv.api.enums.EnumSurface;

import com.google.common.base.Preconditions;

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
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;

public class BlockInfoService
        implements jalrobex.pm2.cv.api.service.BlockInfoService {
    @Override
    public boolean isChunkLoadedAt(World world, int x, int z) {
        WorldServer worldHandle = ((CraftWorld)world).getHandle();
        // The arithmetic shift floors, so x = 17 gives chunk 1 and x = -1 gives chunk -1, not 0.
        return getLoadedChunk(worldHandle, x >> 4, z >> 4) != null;
    }

    @Override
    public boolean isCanStandOnSurfaceAt(World world, int x, int y, int z) {
        WorldServer worldHandle = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = getLoadedChunk(worldHandle, x >> 4, z >> 4);
        if (chunk == null) return false;

        BlockPosition position = new BlockPosition(x, y, z);
        IBlockData state = chunk.a_(position);
        Block block = state.b();

        // Snow layers, carpets and pressure plates are never standable here, whatever their shape;
        // getStandableHeightAt excludes only carpets and plates.
        if (block instanceof BlockSnow) return false;
        if (block instanceof CarpetBlock) return false;
        if (block instanceof BlockPressurePlateAbstract) return false;

        VoxelShape shape = state.k(worldHandle, position);
        // Any other block counts as standable when its shape exists and the shape's c() check is
        // false.
        return shape != null && !shape.c();
    }

    @Override
    public double getStandableHeightAt(World world, int x, int y, int z) {
        WorldServer worldHandle = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = getLoadedChunk(worldHandle, x >> 4, z >> 4);
        // -1 marks every unusable case: an unloaded chunk, a carpet, a pressure plate, or a
        // missing shape or one whose c() check is true.
        if (chunk == null) return -1;

        BlockPosition position = new BlockPosition(x, y, z);
        IBlockData state = chunk.a_(position);
        Block block = state.b();

        if (block instanceof CarpetBlock) return -1;
        if (block instanceof BlockPressurePlateAbstract) return -1;

        VoxelShape shape = state.k(worldHandle, position);
        if (shape == null || shape.c()) {
            return -1;
        }

        return shape.c(EnumDirection.EnumAxis.b);
    }

    @Override
    public boolean isBlockWideEnoughToBlock(World world, int x, int y, int z) {
        WorldServer worldHandle = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = getLoadedChunk(worldHandle, x >> 4, z >> 4);
        if (chunk == null) return false;

        BlockPosition position = new BlockPosition(x, y, z);
        IBlockData state = chunk.a_(position);

        VoxelShape shape = state.k(worldHandle, position);
        if (shape == null || shape.c()) {
            return false;
        }

        // Boxes are checked in turn and the first qualifying box ends the search, so a shape made
        // only of narrow boxes returns false.
        for (AxisAlignedBB aabb : shape.e()) {
            // Any box at least 0.5 wide on both X and Z counts as blocking
            if (aabb.b() >= 0.5 && aabb.d() >= 0.5) {
                return true;
            }
        }

        return false;
    }

    @Override
    public EnumSurface getSurfaceTypeAt(World world, int x, int y, int z, boolean ignoreWeather) {
        IChunkAccess chunk = getLoadedChunk(((CraftWorld)world).getHandle(), x >> 4, z >> 4);
        if (chunk == null) return EnumSurface.EMPTY;

        BlockPosition position = new BlockPosition(x, y, z);
        IBlockData state = chunk.a_(position);

        return getSurfaceType(world, position, state, ignoreWeather);
    }

    @Override
    public SurfaceResult getSurfaceTypesAt(
            World world,
            int y,
            int minX, int minZ, int maxX, int maxZ,
            boolean ignoreCover,
            boolean ignoreWeather
    ) {
        // Inverted bounds make Preconditions throw IllegalArgumentException before the result
        // array is allocated.
        Preconditions.checkArgument(minX <= maxX, "minX must be <= maxX");
        Preconditions.checkArgument(minZ <= maxZ, "minZ must be <= maxZ");

        // Bounds are inclusive, so minX 10 and maxX 12 give a width of 3.
        final int width = maxX - minX + 1;
        final int length = maxZ - minZ + 1;

        // Cells are stored with index dx * length + dz; for X 10..12 and Z 5..6 the length is 2,
        // so block (11, 6) has dx 1 and dz 1 and lands at index 3.
        EnumSurface[] surfaces = new EnumSurface[width * length];

        WorldServer worldHandle = ((CraftWorld)world).getHandle();
        IChunkAccess chunk = null;
        // Starting at Integer.MIN_VALUE forces a lookup on the first cell, because x >> 4 of any
        // int is at least -134217728 and can never equal it.
        int lastChunkX = Integer.MIN_VALUE;
        int lastChunkZ = Integer.MIN_VALUE;

        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < length; dz++) {
                final int x = minX + dx;
                final int z = minZ + dz;

                int chunkX = x >> 4;
                int chunkZ = z >> 4;

                // The chunk is fetched again only when a cell crosses into another chunk, and a
                // null result is kept too. Later cells in the same unloaded chunk therefore become
                // EMPTY without another lookup.
                if (lastChunkX != chunkX || lastChunkZ != chunkZ) {
                    chunk = getLoadedChunk(worldHandle, chunkX, chunkZ);
                    lastChunkX = chunkX;
                    lastChunkZ = chunkZ;
                }

                if (chunk == null) {
                    surfaces[dx * length + dz] = EnumSurface.EMPTY;
                    continue;
                }

                BlockPosition position = new BlockPosition(x, y, z);

                // Unless ignoreCover is set, a snow layer, carpet or pressure plate at y + 1
                // replaces the block at y and is classified in its place; it shares x and z, so
                // the same chunk serves both reads.
                if (!ignoreCover) {
                    BlockPosition cover = new BlockPosition(x, y + 1, z);
                    Block block = chunk.a_(cover).b();
                    if (block instanceof BlockSnow ||
                        block instanceof CarpetBlock ||
                        block instanceof BlockPressurePlateAbstract) {
                        position = cover;
                    }
                }

                surfaces[dx * length + dz] =
                        getSurfaceType(world, position, chunk.a_(position), ignoreWeather);
            }
        }

        return new SurfaceResult(minX, minZ, maxX, maxZ, surfaces);
    }

    private IChunkAccess getLoadedChunk(WorldServer worldHandle, int chunkX, int chunkZ) {
        return worldHandle.getChunkIfLoaded(chunkX, chunkZ);
    }

    private EnumSurface getSurfaceType(
            World world,
            BlockPosition position,
            IBlockData state,
            boolean ignoreWeather
    ) {
        WorldServer worldHandle = ((CraftWorld)world).getHandle();

        Block type = state.b();
        // Rain comes from the world-wide isClearWeather flag, so it applies to every position at
        // once, and ignoreWeather switches it off.
        boolean isRaining = !ignoreWeather && !world.isClearWeather();

        // The checks run in order and the first match wins; while raining, any block accepted by
        // isSlipperyWhenRaining reports SLIPPERY even if it also belongs to one of the later
        // lists.
        if (type instanceof BlockAir) {
            return EnumSurface.EMPTY;
        }
        if (isRaining && isSlipperyWhenRaining(type)) {
            return EnumSurface.SLIPPERY;
        }
        if (type == Blocks.I || type instanceof BlockSlowSand || type == Blocks.J ||
                type == Blocks.L || type == Blocks.M || type == Blocks.dR ||
                type instanceof BlockConcretePowder) {
            return EnumSurface.DUSTY;
        }
        if (type == Blocks.dN || type == Blocks.dP || type == Blocks.fw ||
                type instanceof BlockSnow) {
            return EnumSurface.SNOWY;
        }
        if (type instanceof BlockIce || type == Blocks.mW || type == Blocks.iC ||
                type == Blocks.rB || type == Blocks.rz || type instanceof BlockWetSponge) {
            return EnumSurface.SLIPPERY;
        }
        if (type == Blocks.G || type == Blocks.fu) {
            return EnumSurface.WATER;
        }
        if (type == Blocks.H || type == Blocks.fv) {
            return EnumSurface.LAVA;
        }
        // Pressure plates and carpets are reported as UNKNOWN here instead of reaching the shape
        // test below.
        if (type instanceof BlockPressurePlateAbstract || type instanceof CarpetBlock) {
            return EnumSurface.UNKNOWN;
        }
        // Everything not matched above is SOLID when its shape's c() check is false, and UNKNOWN
        // otherwise.
        if (!state.k(worldHandle, position).c()) {
            return EnumSurface.SOLID;
        }
        return EnumSurface.UNKNOWN;
    }

    /**
     * Used only when getSurfaceType sees rain; it combines isGlass with specific blocks and the
     * grass, long-grass and leaf types.
     */
    private boolean isSlipperyWhenRaining(Block type) {
        return isGlass(type) || type == Blocks.j || type == Blocks.k ||
                type == Blocks.kE || type == Blocks.rG ||
                type instanceof BlockGrass || type instanceof BlockLongGrass ||
                type instanceof BlockLeaves;
    }

    private boolean isGlass(Block type) {
        return type instanceof BlockStainedGlass ||
               type instanceof BlockStainedGlassPane ||
               type instanceof TintedGlassBlock ||
               type == Blocks.aQ ||
               type == Blocks.eZ;
    }
}
