// Stand-in for the Paper API (not the real server): one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Material getType();
    void setType(Material type);

    /** The block's minimum corner. */
    default Location getLocation() {
        return new Location(getWorld(), getX(), getY(), getZ());
    }
}
