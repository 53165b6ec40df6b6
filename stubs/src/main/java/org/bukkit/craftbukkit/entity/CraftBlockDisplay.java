// Stand-in for the Paper server (not the real one): a block display that keeps its block.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.BlockDisplay;

public class CraftBlockDisplay extends CraftDisplay implements BlockDisplay {
    private BlockData block = Material.AIR.createBlockData();

    public CraftBlockDisplay(CraftServer server, Location location) {
        super(server, location);
    }

    @Override public BlockData getBlock() { return block; }
    @Override public void setBlock(BlockData block) { this.block = block; }
}
