/*
 * Moves an armor stand's server-side handle and sends a matching movement packet to the online
 * players in its world. All four public overloads route into process, which looks up a per-entity
 * Entry with the value of handle.al() and asks it whether anything should change. It then records
 * the new coordinates, may schedule the server-side change through Run.sync, and asks
 * buildLocationPacket for either a teleport or a relative-move packet. The Entry is shared state:
 * process writes its last-set and last-server coordinates, and buildLocationPacket reads and then
 * overwrites its last-sent coordinates, so each relative move is measured from the position stored
 * by the previous packet built here.
 */
package implementation.v1_20_R4.locator;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.api.handler.PlayerWrapperHandler;
import jalrobex.pm2.cv.api.util.Run;
import jalrobex.pm2.cv.util.PacketUtil;

import gnu.trove.set.hash.THashSet;

import implementation.v1_20_R4.util.PacketWritingUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftArmorStand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Version-bound subclass of the shared locator; the inherited getEntry, isFlagPresent,
 * reducedCalls and packetService supply the per-entity Entry, the flag test, the reducedCalls
 * switch and the packet sender used below.
 */
public class ArmorStandLocator extends jalrobex.pm2.cv.locator.ArmorStandLocator {

  @Override
  public void setLocation(@NotNull ArmorStand armorStand, double x, double y, double z, float yaw,
                          float pitch, int flags) {
    // Passes write=false, so process sends to each player in the world through packetService, and
    // the null it returns is discarded.
    this.process(this.getHandle(armorStand),
      false,
      x, y, z,
      yaw, pitch,
      flags,
      null);
  }

  @Override
  public void setLocation(@NotNull ArmorStand armorStand, double x, double y, double z, int flags) {
    // Null yaw and pitch leave the handle's rotation untouched and make buildLocationPacket pick a
    // move without look, unless a teleport is chosen.
    this.process(this.getHandle(armorStand),
      false,
      x, y, z,
      null, null,
      flags,
      null);
  }

  @Override
  public @NotNull Set<ChannelPipeline> writeLocation(@NotNull ArmorStand armorStand, double x,
                                                     double y, double z, float yaw, float pitch,
                                                     int flags, @Nullable UUID riderUUID) {
    var set = this.process(this.getHandle(armorStand),
      true,
      x, y, z,
      yaw, pitch,
      flags,
      riderUUID);

    // process returns null when the Entry rejects the position, so the caller gets an empty set
    // instead of null.
    return set == null ? new THashSet<>() : set;
  }

  @Override
  public @NotNull Set<ChannelPipeline> writeLocation(@NotNull ArmorStand armorStand, double x,
                                                     double y, double z, int flags,
                                                     @Nullable UUID riderUUID) {
    var set = this.process(this.getHandle(armorStand),
      true,
      x, y, z,
      null, null,
      flags,
      riderUUID);

    return set == null ? new THashSet<>() : set;
  }

  /**
   * Processes the location and sends the packet
   * @param handle Entity Handle
   * @param write If the packet should be written or sent
   * @param x X location
   * @param y Y location
   * @param z Z location
   * @param yaw Yaw location
   * @param pitch Pitch location
   * @param flags Flags
   * @param riderUUID UUID of the rider locking the position
   * @return a set of channel pipelines if the packet was written, otherwise null
   */
  @Nullable private Set<ChannelPipeline> process(EntityArmorStand handle, boolean write,
                                                double x, double y, double z,
                                                @Nullable Float yaw, @Nullable Float pitch,
                                                int flags, @Nullable UUID riderUUID) {
    // If shouldSet rejects these coordinates, the call ends here with nothing moved or sent.
    final Entry entry = this.getEntry(handle.al());
    if(!entry.shouldSet(x, y, z)) return null;

    // Last-set values and the first-time flag are stored before any sending, so the next call
    // compares against this position even when the server update below is skipped.
    entry.setLastXSet(x);
    entry.setLastYSet(y);
    entry.setLastZSet(z);
    entry.setFirstTimeSet(false);

    // Flag 0x02 bypasses the reducedCalls check; the server-side update also runs when
    // reducedCalls is off or when entry.shouldUpdateServer accepts the coordinates.
    final boolean forceServerUpdate = isFlagPresent(flags, 0x02);
    if(!reducedCalls || forceServerUpdate || entry.shouldUpdateServer(x, y, z)) {
      // The last-server coordinates are recorded now, before the scheduled task has run.
      entry.setLastServerX(x);
      entry.setLastServerY(y);
      entry.setLastServerZ(z);
      entry.setFirstServerUpdate(false);

      // The handle is changed inside Run.sync rather than inline.
      Run.sync(() -> {
        handle.a_(x, y, z);

        // Rotation is applied only when both yaw and pitch are given; the overloads without them
        // pass null for both.
        if(yaw != null && pitch != null) {
          handle.r(yaw);
          handle.s(pitch);
        }
      });
    }

    if(write) {
      // One packet is built per call and shared by every recipient, and building it advances the
      // Entry's last-sent coordinates, so it must be built only once per call.
      final Packet<?> packet = this.buildLocationPacket(handle, x, y, z, yaw, pitch, flags);

      final PlayerWrapperHandler playerWrapperHandler = InfiniteVehicles.getPlayerWrapperHandler();
      final Set<ChannelPipeline> writtenSet = new THashSet<>();
      final UUID worldUUID = handle.getBukkitEntity().getWorld().getUID();

      for (Player player : Bukkit.getOnlinePlayers()) {
        // Players in other worlds are skipped by comparing world UUIDs.
        if (!player.getWorld().getUID().equals(worldUUID) || !player.isOnline()) continue;

        final var playerWrapper = playerWrapperHandler.getWrapper(player);
        final var channelPipeline = playerWrapper.getPipeline();

        //If there is a rider and this is the rider, write the packet to the pipe
        if (riderUUID != null && player.getUniqueId().equals(riderUUID)) {
          // The rider's copy goes straight into its channel pipeline through PacketWritingUtil, so
          // a rider with no pipeline gets no packet.
          if (channelPipeline != null) PacketWritingUtil.compressAndWriteToPipeline(packet, channelPipeline);

        } else {
          // Every other player gets the packet through packetService.
          this.packetService.sendPacket(player, packet, true);
        }

        // Pipelines are collected for every same-world player that has one, not only the rider,
        // and they form the returned set.
        if (channelPipeline != null) writtenSet.add(channelPipeline);
      }

      return writtenSet;

    } else {
      // Send-only path: the same packet building and world filter, but no pipelines are collected
      // and the method falls through to return null.
      final Packet<?> packet = this.buildLocationPacket(handle, x, y, z, yaw, pitch, flags);
      final UUID worldUUID = handle.getBukkitEntity().getWorld().getUID();

      for (Player player : Bukkit.getOnlinePlayers()) {
        if (!player.getWorld().getUID().equals(worldUUID) || !player.isOnline()) continue;

        this.packetService.sendPacket(player, packet, true);
      }
    }

    return null;
  }

  /**
   * Builds the location packet, taking into account the flags
   *
   * @param handle EntityArmorStand Handle
   * @param x      X location
   * @param y      Y location
   * @param z      Z location
   * @param yaw    Yaw location
   * @param pitch  Pitch location
   * @param flags  Flags
   * @return Packet to be sent describing the location
   */
  private Packet<?> buildLocationPacket(final @NotNull EntityArmorStand handle, final double x,
                                        final double y, final double z, final @Nullable Float yaw,
                                        final @Nullable Float pitch, final int flags) {
    // This is the same Entry that process used; shouldTeleport is read before teleported() is
    // called, so its answer applies to this packet.
    final Entry entry = this.getEntry(handle.al());

    final boolean teleportRequired = entry.shouldTeleport();
    final boolean teleportFlag = isFlagPresent(flags, 0x08);

    final Packet<?> packetToSend;
    // Flag 0x08, or the Entry, forces a full teleport packet; otherwise a relative move is built
    // from the last-sent coordinates.
    if (teleportFlag || teleportRequired) {
      entry.teleported();

      // The teleport buffer is filled by hand in the order the packet constructor reads it back:
      // handle.al() via c, the three absolute doubles, two rotation bytes from handle.dF() and
      // handle.dH(), then handle.aI. Its rotation therefore comes from the handle, not from the
      // yaw and pitch arguments.
      final PacketDataSerializer packetDataSerializer = new PacketDataSerializer(Unpooled.buffer());
      packetDataSerializer.c(handle.al());

      packetDataSerializer.a(x);
      packetDataSerializer.a(y);
      packetDataSerializer.a(z);

      packetDataSerializer.k(PacketUtil.serializeRotationAngle(handle.dF()));
      packetDataSerializer.k(PacketUtil.serializeRotationAngle(handle.dH()));
      packetDataSerializer.a(handle.aI);

      try {
        // The serializer constructor is reached by reflection with setAccessible, and any
        // reflective failure is rethrown unchecked, so callers of process see a RuntimeException.
        Constructor<PacketPlayOutEntityTeleport> entityTeleportConstructor = PacketPlayOutEntityTeleport.class.getDeclaredConstructor(PacketDataSerializer.class);
        entityTeleportConstructor.setAccessible(true);
        packetToSend = entityTeleportConstructor.newInstance(packetDataSerializer);

      } catch (NoSuchMethodException |
               InvocationTargetException |
               IllegalAccessException |
               InstantiationException e) {
        throw new RuntimeException(e);
      }

    }
    //If rotated
    else if(yaw != null && pitch != null) {
      // Both angles are given, so this is a move-plus-look packet; each delta is computed against
      // the last-sent coordinate and narrowed to short by the cast.
      packetToSend = new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(handle.al(),
        (short) PacketUtil.serializeDeltaLocation(x, entry.getLastXSent()),
        (short) PacketUtil.serializeDeltaLocation(y, entry.getLastYSent()),
        (short) PacketUtil.serializeDeltaLocation(z, entry.getLastZSent()),
        PacketUtil.serializeRotationAngle(yaw),
        PacketUtil.serializeRotationAngle(pitch),
        handle.aI
      );
    }
    //If normal packet (No rotation) is required
    else {
      packetToSend = new PacketPlayOutEntity.PacketPlayOutRelEntityMove(handle.al(),
        (short) PacketUtil.serializeDeltaLocation(x, entry.getLastXSent()),
        (short) PacketUtil.serializeDeltaLocation(y, entry.getLastYSent()),
        (short) PacketUtil.serializeDeltaLocation(z, entry.getLastZSent()),
        handle.aI
      );
    }

    // Last-sent coordinates are updated only after the deltas above are computed; swapping the
    // order would measure the deltas against the new position itself.
    entry.setLastXSent(x);
    entry.setLastYSent(y);
    entry.setLastZSent(z);
    entry.setFirstTimeSent(false);
    return packetToSend;
  }

  /**
   * Fetches the EntityArmorStand handle from a Bukkit ArmorStand
   * @return EntityArmorStand Handle
   */
  private EntityArmorStand getHandle(ArmorStand armorStand) {
    // The cast requires the CraftBukkit implementation; any other ArmorStand type throws
    // ClassCastException.
    return ((CraftArmorStand) armorStand).getHandle();
  }
}
