/*
 * Read-only block and surface questions that each server version answers for itself, from
 * single-block checks up to whole rectangles of surfaces. A rectangle query fills one flat array,
 * which SurfaceResult indexes by world x and z.
 */
package jalrobex.pm2.cv.api.service;

import jalrobex.pm2.cv.api.enums.EnumSurface;

import org.bukkit.World;

/**
 * Block and surface questions about a world, answered from loaded chunks only.
 */
public interface BlockInfoService {

    /**
     * A caller can check this before asking about blocks, since the answers come only from loaded
     * chunks.
     */
    boolean isChunkLoadedAt(World world, int x, int z);

    boolean isCanStandOnSurfaceAt(World world, int x, int y, int z);

    /** The top of the block's collision shape, block-local (1.0 for a full block), or -1. */
    double getStandableHeightAt(World world, int x, int y, int z);

    boolean isBlockWideEnoughToBlock(World world, int x, int y, int z);

    EnumSurface getSurfaceTypeAt(World world, int x, int y, int z, boolean ignoreWeather);

    SurfaceResult getSurfaceTypesAt(World world, int y, int minX, int minZ, int maxX, int maxZ,
                                    boolean ignoreCover, boolean ignoreWeather);

    /**
     * The surfaces of an inclusive x/z range, stored X-major: the block (x, z) is at
     * (x - minX) * (maxZ - minZ + 1) + (z - minZ).
     */
    class SurfaceResult {
        /**
         * maxX is not stored, because only the row length along z is needed to index the array.
         */
        private final int minX, minZ, maxZ;
        private final EnumSurface[] surfaces;

        public SurfaceResult(int minX, int minZ, int maxX, int maxZ, EnumSurface[] surfaces) {
            this.minX = minX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.surfaces = surfaces;
        }

        public EnumSurface get(int x, int z) {
            // For minX 10, minZ 20, maxZ 22, the row length is 3, so (11, 21) is at 1 × 3 + 1 = 4.
            // Coordinates outside the range give a wrong slot or an out-of-bounds exception.
            return surfaces[(x - minX) * (maxZ - minZ + 1) + (z - minZ)];
        }
    }
}
