// Stand-in for the Paper API (not the real server): what a generator may know of its world.
package org.bukkit.generator;

public interface WorldInfo {
    /** The lowest block height of the world. */
    int getMinHeight();
}
