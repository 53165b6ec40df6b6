/*
 * Answers block questions for vehicles from the server's internal world data: whether a chunk is
 * loaded, whether and how high a block can be stood on, whether its collision shape is wide enough
 * to block, and what kind of surface it is. Every query turns block coordinates into chunk
 * coordinates with >> 4 and goes through getLoadedChunk. An unloaded chunk yields false, -1 or
 * EnumSurface.EMPTY instead of a block lookup. Surface classification is done in getSurfaceType,
 * which the single-block and area queries share, with isSlipperyWhenRaining and isGlass as
 * helpers.
 */
package implementation.v1_20_R4.service;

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
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;

/**
 * Each World is cast to CraftWorld, so only the CraftBukkit world implementation works here.
 */
public class BlockInfoService implements jalrobex.pm2.cv.api.service.BlockInfoService {

  @Override
  public boolean isChunkLoadedAt(World world, int blockX, int blockZ) {
    final WorldServer worldServer = ((CraftWorld) world).getHandle();
    // The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 and block
    // 17 maps to chunk 1.
    return this.getLoadedChunk(worldServer, blockX >> 4, blockZ >> 4) != null;
  }

  @Override
  public boolean isCanStandOnSurfaceAt(World world, int x, int y, int z) {
    final WorldServer worldServer = ((CraftWorld) world).getHandle();

    final IChunkAccess chunk = this.getLoadedChunk(worldServer, x >> 4, z >> 4);
    if(chunk == null) return false;

    final BlockPosition pos = new BlockPosition(x, y, z);
    final IBlockData blockData = chunk.a_(pos);
    final Block block = blockData.b();
    // Snow, carpet and pressure plates are rejected by type before the collision shape is read.
    if(block instanceof BlockSnow || block instanceof CarpetBlock || block instanceof BlockPressurePlateAbstract) return false;

    // The shape is read with the world and position; a null shape, or one whose c() is true,
    // counts as nothing to stand on.
    final VoxelShape shape = blockData.k(worldServer, pos);
    return shape != null && !shape.c();
  }

  @Override
  public double getStandableHeightAt(World world, int x, int y, int z) {
    final WorldServer worldServer = ((CraftWorld) world).getHandle();

    final IChunkAccess chunk = this.getLoadedChunk(worldServer, x >> 4, z >> 4);
    if(chunk == null) return -1;

    final BlockPosition pos = new BlockPosition(x, y, z);
    final IBlockData blockData = chunk.a_(pos);
    final Block block = blockData.b();
    // Unlike isCanStandOnSurfaceAt, snow is not excluded by type here, so its collision shape
    // decides the result.
    if(block instanceof CarpetBlock || block instanceof BlockPressurePlateAbstract) return -1;

    final VoxelShape shape = blockData.k(worldServer, pos);
    // -1 covers every case with no result: an unloaded chunk, a carpet or pressure plate, and a
    // null or c()-true shape.
    if(shape == null || shape.c()) return -1;

    return shape.c(EnumDirection.EnumAxis.b);
  }

  @Override
  public boolean isBlockWideEnoughToBlock(World world, int x, int y, int z) {
    final WorldServer worldServer = ((CraftWorld) world).getHandle();

    final IChunkAccess chunk = this.getLoadedChunk(worldServer, x >> 4, z >> 4);
    if(chunk == null) return false;

    final BlockPosition pos = new BlockPosition(x, y, z);
    final IBlockData blockData = chunk.a_(pos);
    final VoxelShape shape = blockData.k(worldServer, pos);
    if(shape == null || shape.c()) return false;

    // A shape can hold several boxes, and one box whose b() and d() both reach 0.5 is enough to
    // return true.
    for(AxisAlignedBB bb : shape.e()) {
      if(bb.b() >= 0.5 && bb.d() >= 0.5) return true;
    }

    return false;
  }

  @Override
  public EnumSurface getSurfaceTypeAt(World world, int x, int y, int z, boolean ignoreWeather) {
    final IChunkAccess chunk = this.getLoadedChunk(((CraftWorld) world).getHandle(), x >> 4, z >> 4);
    if (chunk == null) return EnumSurface.EMPTY;

    final BlockPosition blockPosition = new BlockPosition(x, y, z);
    final IBlockData blockData = chunk.a_(blockPosition);

    // Unlike getSurfaceTypesAt, no cover check is made, so the block at exactly this position is
    // classified.
    return getSurfaceType(world, blockPosition, blockData, ignoreWeather);
  }

  @SuppressWarnings("DataFlowIssue")
  @Override
  public SurfaceResult getSurfaceTypesAt(World world, int y,
                                         int minX, int minZ,
                                         int maxX, int maxZ,
                                         boolean ignoreCover, boolean ignoreWeather) {
    // Both ranges are inclusive, so minX == maxX gives a one-column area; an inverted range throws
    // IllegalArgumentException.
    Preconditions.checkArgument(minX <= maxX, "minX must be <= maxX");
    Preconditions.checkArgument(minZ <= maxZ, "minZ must be <= maxZ");

    // Example: minX 0, maxX 2, minZ 5 and maxZ 6 give width 3 and length 2, so the array holds six
    // entries.
    final int width = (maxX - minX) + 1;
    final int length = (maxZ - minZ) + 1;
    final EnumSurface[] enumSurfaces = new EnumSurface[width * length];

    final WorldServer worldServer = ((CraftWorld) world).getHandle();

    IChunkAccess chunkAccess = null;
    // MIN_VALUE never equals x >> 4 for any int x, whose smallest result is -134217728, so the
    // first block always fetches its chunk.
    int lastChunkX = Integer.MIN_VALUE;
    int lastChunkZ = Integer.MIN_VALUE;

    for(int widthOffset = 0; widthOffset < width; widthOffset++) {
      for(int lengthOffset = 0; lengthOffset < length; lengthOffset++) {
        final int x = minX + widthOffset;
        final int z = minZ + lengthOffset;

        final int chunkX = x >> 4;
        final int chunkZ = z >> 4;
        // The chunk is fetched again only when the block crosses into a different chunk; a null
        // result is kept too, so the rest of an unloaded chunk is marked EMPTY without another
        // lookup.
        if(lastChunkX != chunkX || lastChunkZ != chunkZ) {
          chunkAccess = this.getLoadedChunk(worldServer, chunkX, chunkZ);

          lastChunkX = chunkX;
          lastChunkZ = chunkZ;
        }

        if(chunkAccess == null) {
          // Entries are stored X-major at widthOffset * length + lengthOffset, so in the example
          // above x 1, z 6 lands at 1 * 2 + 1 = 3.
          enumSurfaces[(widthOffset * length) + lengthOffset] = EnumSurface.EMPTY;
          continue;
        }

        BlockPosition blockPosition = new BlockPosition(x, y, z);
        if(!ignoreCover) {
          //Move Y up to detect a cover lying on the block
          final BlockPosition coverPosition = new BlockPosition(x, y + 1, z);
          final Block block = chunkAccess.a_(coverPosition).b();
          // When the block one above is snow, carpet or a pressure plate, that cover is classified
          // instead of the block under it.
          if(block instanceof BlockSnow || block instanceof CarpetBlock || block instanceof BlockPressurePlateAbstract)
            blockPosition = coverPosition;
        }

        enumSurfaces[(widthOffset * length) + lengthOffset] = getSurfaceType(world, blockPosition, chunkAccess.a_(blockPosition), ignoreWeather);
      }
    }

    return new SurfaceResult(minX, minZ, maxX, maxZ, enumSurfaces);
  }

  /**
   * Fetches a chunk if it has fully loaded
   * @return Chunk if loaded, otherwise null
   */
  private IChunkAccess getLoadedChunk(final WorldServer worldHandle, final int chunkX, final int chunkZ) {
    // getChunkIfLoaded returns null for a chunk that is not loaded, and every caller above treats
    // null as not loaded.
    return worldHandle.getChunkIfLoaded(chunkX, chunkZ);
  }

  /**
   * Fetches the surface type at a block
   * @return SurfaceType at a block
   */
  private EnumSurface getSurfaceType(final World world, final BlockPosition position, final IBlockData state, boolean ignoreWeather) {
    final WorldServer worldServer = ((CraftWorld) world).getHandle();
    final Block block = state.b();

    // Weather is read for the whole world, not per biome, and ignoreWeather turns it off.
    final boolean raining = !ignoreWeather && !world.isClearWeather();

    //Air
    if(block instanceof BlockAir) return EnumSurface.EMPTY;
    // Rain is checked right after air, so while it rains a block on the rain list is SLIPPERY even
    // if a later rule would also match it.
    if(raining && this.isSlipperyWhenRaining(block)) return EnumSurface.SLIPPERY;
    //Sand, Gravel, etc.
    if(block == Blocks.I || block instanceof BlockSlowSand || block == Blocks.J || block == Blocks.L || block == Blocks.M ||
      block == Blocks.dR || block instanceof BlockConcretePowder) return EnumSurface.DUSTY;
    //Snow
    if(block == Blocks.dN || block == Blocks.dP || block == Blocks.fw || block instanceof BlockSnow)
      return EnumSurface.SNOWY;
    //Ice and other slippery blocks
    if(block instanceof BlockIce || block == Blocks.mW || block == Blocks.iC || block == Blocks.sC || block == Blocks.sA ||
      block instanceof BlockWetSponge) return EnumSurface.SLIPPERY;
    //Water
    if(block == Blocks.G || block == Blocks.fu) return EnumSurface.WATER;
    //Lava
    if(block == Blocks.H || block == Blocks.fv) return EnumSurface.LAVA;

    // Pressure plates and carpets become UNKNOWN before the shape test, so they never count as
    // SOLID.
    if(block instanceof BlockPressurePlateAbstract || block instanceof CarpetBlock) return EnumSurface.UNKNOWN;
    //Solid collision
    if(!state.k(worldServer, position).c()) return EnumSurface.SOLID;

    // Blocks that match no rule and whose shape c() returns true end here.
    return EnumSurface.UNKNOWN;
  }

  /**
   * Checks if a surface is slippery when raining
   * @param block Block to check
   */
  private boolean isSlipperyWhenRaining(final Block block) {
    // Matches glass, grass, long grass and leaves by type, plus three Blocks constants compared by
    // identity.
    return
      //Blocks
      this.isGlass(block) || block == Blocks.j ||
        //Natural Blocks
        block == Blocks.k || block == Blocks.kE || block == Blocks.sH ||
        block instanceof BlockGrass || block instanceof BlockLongGrass || block instanceof BlockLeaves;
  }

  /**
   * Checks if a block is glass
   * @param block Block
   */
  private boolean isGlass(final Block block) {
    // Matches stained glass, stained glass panes and tinted glass by type, plus two Blocks
    // constants compared by identity.
    return block instanceof BlockStainedGlass || block instanceof BlockStainedGlassPane || block instanceof TintedGlassBlock ||
      block == Blocks.aQ || block == Blocks.eY;
  }
}
