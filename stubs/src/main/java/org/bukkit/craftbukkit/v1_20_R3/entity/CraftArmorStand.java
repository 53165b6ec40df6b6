// Stand-in for the 1.20.3-1.20.4 CraftBukkit server (not the real one): an armor stand and its
// Minecraft-side handle.
package org.bukkit.craftbukkit.v1_20_R3.entity;

import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftLivingEntity;
import org.bukkit.entity.ArmorStand;

public class CraftArmorStand extends CraftLivingEntity implements ArmorStand {
    private final EntityArmorStand handle = new EntityArmorStand(this);

    public CraftArmorStand(CraftServer server, Location location) {
        super(server, location);
    }

    public EntityArmorStand getHandle() { return handle; }
}
