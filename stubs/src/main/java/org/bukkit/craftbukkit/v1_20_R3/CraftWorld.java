// Stand-in for the 1.20.3-1.20.4 CraftBukkit server (not the real one): a world and its Minecraft-
// side handle, which keeps the loaded chunks with their blocks and, in its entity manager, a handle
// for every entity in the world (a player's with its connection).
package org.bukkit.craftbukkit.v1_20_R3;

import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public class CraftWorld extends org.bukkit.craftbukkit.CraftWorld implements WorldInfo {
    private final WorldServer handle = new WorldServer();

    public CraftWorld(CraftServer server, String name) {
        super(server, name);
        handle.M = new PersistentEntitySectionManager();
    }

    public WorldServer getHandle() { return handle; }

    /** The overworld's lowest block height. */
    @Override public int getMinHeight() { return -64; }

    @Override
    public synchronized void addEntity(CraftEntity entity) {
        super.addEntity(entity);
        handle.M.add(entity instanceof CraftArmorStand stand ? stand.getHandle()
                : entity instanceof Player player ? new EntityPlayer(player) : new Entity(entity));
    }

    @Override
    public synchronized void removeEntity(CraftEntity entity) {
        super.removeEntity(entity);
        handle.M.remove(entity.getEntityId());
    }
}
