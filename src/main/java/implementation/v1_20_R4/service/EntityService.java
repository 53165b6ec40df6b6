/*
 * Hands passenger mounting straight to Bukkit. It also looks up an entity by its numeric id in a
 * world's server handle and returns the entity's Bukkit view, or null when the lookup finds
 * nothing.
 */
package implementation.v1_20_R4.service;

import java.util.Objects;

import net.minecraft.server.level.WorldServer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.entity.Entity;

public class EntityService implements jalrobex.pm2.cv.api.service.EntityService {

  @Override
  public void addPassenger(Entity vehicle, Entity passenger) {
    vehicle.addPassenger(passenger);
  }

  @Override
  public Entity getEntityById(final int entityId, final World world) {
    final WorldServer worldServer = ((CraftWorld) world).getHandle();
    return worldServer.N.d().a(entityId) != null ? Objects.requireNonNull(worldServer.N.d().a(entityId)).getBukkitEntity() : null;
  }
}
