// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): a player's handle, with its connection.
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.Entity;

public class EntityPlayer extends Entity {
    public final PlayerConnection connection = new PlayerConnection();

    public EntityPlayer(org.bukkit.entity.Player bukkitEntity) {
        super(bukkitEntity);
    }
}
