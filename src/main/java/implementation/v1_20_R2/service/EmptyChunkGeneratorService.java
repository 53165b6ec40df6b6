/*
 * Supplies a Bukkit ChunkGenerator that overrides only the base height and the fixed spawn
 * location, leaving every other generation hook at the ChunkGenerator defaults.
 */
package implementation.v1_20_R2.service;

import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class EmptyChunkGeneratorService
        implements jalrobex.pm2.cv.api.service.EmptyChunkGeneratorService {
    @Override
    public ChunkGenerator getNewEmptyChunkGenerator() {
        // A new anonymous generator is created on each call, so no two worlds share an instance.
        return new ChunkGenerator() {
            @Override
            public int getBaseHeight(@NotNull WorldInfo worldInfo, @NotNull Random random, int x, int z, @NotNull HeightMap heightMap) {
                // Every column reports the world's minimum height as its base height, and spawn is
                // fixed at 0, 0, 0 below.
                return worldInfo.getMinHeight();
            }

            @Override
            public Location getFixedSpawnLocation(@NotNull World world, @NotNull Random random) {
                return new Location(world, 0, 0, 0);
            }
        };
    }
}
