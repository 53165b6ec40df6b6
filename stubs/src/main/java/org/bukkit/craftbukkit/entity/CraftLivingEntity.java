// Stand-in for the Paper server (not the real one): a living entity.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    public CraftLivingEntity(CraftServer server, Location location, UUID uuid) {
        super(server, location, uuid);
    }

    public CraftLivingEntity(CraftServer server, Location location) {
        super(server, location);
    }
}
