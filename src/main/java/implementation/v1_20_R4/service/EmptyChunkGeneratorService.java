/*
 * Returns a new Bukkit ChunkGenerator on each call. It overrides only the base height, which is
 * set to the world's minimum height, and the spawn, which is fixed at 0, 0, 0. Everything else
 * keeps ChunkGenerator's defaults.
 */
package implementation.v1_20_R4.service;

import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class EmptyChunkGeneratorService implements jalrobex.pm2.cv.api.service.EmptyChunkGeneratorService {

  @Override
  public ChunkGenerator getNewEmptyChunkGenerator() {
    return new ChunkGenerator() {
      @Override
      public int getBaseHeight(@NotNull WorldInfo worldInfo, @NotNull Random random, int x, int z, @NotNull HeightMap heightMap) {
        return worldInfo.getMinHeight();
      }

      @Override
      public Location getFixedSpawnLocation(@NotNull World world, @NotNull Random random) {
        return new Location(world, 0, 0, 0);
      }
    };
  }
}
