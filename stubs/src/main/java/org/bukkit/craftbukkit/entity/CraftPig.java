// Stand-in for the Paper server (not the real one): a pig.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Pig;

public class CraftPig extends CraftLivingEntity implements Pig {
    public CraftPig(CraftServer server, Location location) {
        super(server, location);
    }
}
