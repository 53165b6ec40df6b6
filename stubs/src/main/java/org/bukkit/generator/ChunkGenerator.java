// Stand-in for the Paper API (not the real server): a plug-in's world generator, with the two hooks
// that the version adapters override.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;

public abstract class ChunkGenerator {
    /** The height of the column's surface; a generator that does not say cannot answer. */
    public int getBaseHeight(WorldInfo worldInfo, Random random, int x, int z, HeightMap heightMap) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /** The world's fixed spawn, or null to let the server choose one. */
    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }
}
