/*
 * Lets each server version provide a fresh ChunkGenerator for empty worlds.
 */
package jalrobex.pm2.cv.api.service;

import org.bukkit.generator.ChunkGenerator;

/**
 * Makes generators for worlds with no terrain.
 */
public interface EmptyChunkGeneratorService {

    ChunkGenerator getNewEmptyChunkGenerator();
}
