/*
 * Supplies a new Bukkit ChunkGenerator on each call. That generator overrides only two methods: it
 * reports every column's base height as the world's minimum height and fixes spawn at (0, 0, 0) in
 * the given world.
 */
package implementation.v1_20_R3.service;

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

            public int getBaseHeight(@NotNull WorldInfo worldInfo, @NotNull Random random, int x, int z, @NotNull HeightMap heightMap) {
                return worldInfo.getMinHeight();
            }

            public Location getFixedSpawnLocation(@NotNull World world, @NotNull Random random) {
                return new Location(world, 0, 0, 0);
            }
        };
    }
}
