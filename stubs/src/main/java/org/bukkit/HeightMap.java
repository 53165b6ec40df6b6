// Stand-in for the Paper API (not the real server): which blocks a column's height counts.
package org.bukkit;

public enum HeightMap {
    /**
     * Only this constant exists here; Bukkit's enum also has MOTION_BLOCKING, OCEAN_FLOOR and
     * others.
     */
    WORLD_SURFACE
}
