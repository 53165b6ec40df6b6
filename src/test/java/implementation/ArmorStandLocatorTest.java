/*
 * Tests each version's ArmorStandLocator with an armor stand, a rider and a viewer in one world
 * and an outsider elsewhere. The first position is sent as a teleport and later ones as relative
 * move or move-with-look packets. `writeLocation` leaves packets in pipelines that the caller
 * flushes, while `setLocation` sends at once. Flags, oversized moves and reduced calls change
 * which packet is sent and whether the stand's server position moves. Each test calls `start`
 * first; `stop` closes the server afterwards.
 */
package implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.api.service.PacketService;
import jalrobex.pm2.cv.locator.ArmorStandLocator;
import jalrobex.pm2.cv.models.TestServer;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntity.PacketPlayOutRelEntityMove;
import net.minecraft.network.protocol.game.PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ArmorStandLocatorTest {

    @TempDir
    Path dir;

    TestServer ts;
    ArmorStand stand;
    Player rider, viewer;
    PacketService packets;
    ArmorStandLocator locator;

    /** A stand with a rider and a viewer in a world of the version; a third player stays in another world. */
    void start(Version v) throws Exception {
        ts = new TestServer(dir);
        CraftWorld world = v.newWorld(ts.server, "w");
        stand = v.newArmorStand(ts.server, new Location(world, 0.5, 64, 0.5));
        EntityArmorStand handle = v.standHandle().apply(stand);
        handle.aJ = handle.aI = true;
        rider = ts.join("rider");
        viewer = ts.join("viewer");
        ts.join("outsider");
        rider.teleport(new Location(world, 0, 64, 0));
        viewer.teleport(new Location(world, 3, 64, 3));
        packets = v.packets().get();
        // One PacketService instance serves the wrapper handler, the locator and `channel`, so all
        // of them see the same player pipelines.
        InfiniteVehicles.getPlayerWrapperHandler().setPacketService(packets);
        locator = v.locator().get();
        locator.setPacketService(packets);
    }

    @AfterEach
    void stop() {
        if (ts != null) ts.close();
    }

    EmbeddedChannel channel(Player player) {
        return (EmbeddedChannel) packets.getPipeline(player).channel();
    }

    /**
     * Recomputes the protocol's angle encoding so packets are checked against the arithmetic:
     * `angle(90f)` is 64 and `angle(-20f)` is floor(-14.2) = -15.
     */
    static byte angle(float degrees) {
        return (byte) Math.floor(degrees * 256 / 360);
    }

    /**
     * Cast to short so that `List.equals` compares Short with Short against the packet's delta
     * fields; a long here would never be equal. For example, `delta(1.5, 1.25)` is 1024.
     */
    static short delta(double to, double from) {
        return (short) (Math.floor(to * 4096) - Math.floor(from * 4096));
    }

    void assertMove(Object packet, double[] to, double[] from) {
        PacketPlayOutEntity move = (PacketPlayOutEntity) packet;
        // The packet must name the stand, carry deltas measured from the previous position, and
        // report on-ground.
        assertEquals(stand.getEntityId(), move.id);
        assertEquals(List.of(delta(to[0], from[0]), delta(to[1], from[1]), delta(to[2], from[2])),
                List.of(move.dx, move.dy, move.dz));
        assertTrue(move.onGround);
    }

    void assertAt(double x, double y, double z, float yaw, float pitch) {
        Location at = stand.getLocation();
        // Yaw and pitch stay float and the coordinates double, so the boxed values compare equal.
        assertEquals(List.of(x, y, z, yaw, pitch),
                List.of(at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
    }

    /** The one packet the viewer was sent, which the rider must have had too. */
    Object sentToBoth() {
        Object packet = channel(viewer).readOutbound();
        // The same packet object must reach both players. The null reads then prove that each
        // player got exactly one packet.
        assertSame(packet, channel(rider).readOutbound());
        assertNull(channel(viewer).readOutbound());
        assertNull(channel(rider).readOutbound());
        return packet;
    }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void writeLocationTeleportsFirstThenMovesAndWritesTheRidersPacketIntoItsPipeline(Version v) throws Exception {
        start(v);
        Set<ChannelPipeline> written =
                locator.writeLocation(stand, 1.25, 65, 2.5, 90f, 10f, 0, rider.getUniqueId());
        // The returned set holds only the rider's and the viewer's pipelines, never the
        // outsider's.
        assertEquals(Set.of(packets.getPipeline(rider), packets.getPipeline(viewer)), written);
        assertAt(1.25, 65, 2.5, 90f, 10f);
        // The rider's packet waits in its pipeline until the caller flushes it.
        assertNull(channel(rider).readOutbound());
        written.forEach(ChannelPipeline::flush);
        PacketPlayOutEntityTeleport teleport = assertInstanceOf(PacketPlayOutEntityTeleport.class, sentToBoth());
        assertEquals(List.of(stand.getEntityId(), 1.25, 65.0, 2.5, angle(90f), angle(10f), true),
                List.of(teleport.id, teleport.x, teleport.y, teleport.z, teleport.yRot, teleport.xRot, teleport.onGround));

        // The deltas from (1.25, 65, 2.5) are 1024, 1024 and -2048. Because the rotation changes
        // too, a move-with-look packet is sent.
        locator.writeLocation(stand, 1.5, 65.25, 2, 180f, -20f, 0, rider.getUniqueId()).forEach(ChannelPipeline::flush);
        assertAt(1.5, 65.25, 2, 180f, -20f);
        PacketPlayOutRelEntityMoveLook look = assertInstanceOf(PacketPlayOutRelEntityMoveLook.class, sentToBoth());
        assertMove(look, new double[] {1.5, 65.25, 2}, new double[] {1.25, 65, 2.5});
        assertEquals(List.of(angle(180f), angle(-20f)), List.of(look.yRot, look.xRot));

        // The overload without rotation keeps yaw 180 and pitch -20, and sends a plain relative
        // move.
        locator.writeLocation(stand, 1, 65.25, 2.75, 0, rider.getUniqueId()).forEach(ChannelPipeline::flush);
        assertAt(1, 65.25, 2.75, 180f, -20f);
        assertMove(assertInstanceOf(PacketPlayOutRelEntityMove.class, sentToBoth()),
                new double[] {1, 65.25, 2.75}, new double[] {1.5, 65.25, 2});
    }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void setLocationSendsToEveryPlayerInTheWorldAtOnce(Version v) throws Exception {
        start(v);
        // Unlike `writeLocation`, nothing needs flushing here; both players already hold the
        // teleport.
        locator.setLocation(stand, 2, 64, 2, 45f, 5f, 0);
        assertAt(2, 64, 2, 45f, 5f);
        assertInstanceOf(PacketPlayOutEntityTeleport.class, sentToBoth());

        locator.setLocation(stand, 2.5, 64, 1.5, 0);
        assertAt(2.5, 64, 1.5, 45f, 5f);
        assertMove(assertInstanceOf(PacketPlayOutRelEntityMove.class, sentToBoth()),
                new double[] {2.5, 64, 1.5}, new double[] {2, 64, 2});
    }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void theGatesSkipRepeatsForceTeleportsAndReduceServerUpdates(Version v) throws Exception {
        start(v);
        locator.setLocation(stand, 2, 64, 2, 0);
        sentToBoth();
        // The same position again is dropped: nothing is sent or written.
        assertEquals(Set.of(), locator.writeLocation(stand, 2, 64, 2, 0, rider.getUniqueId()));
        assertNull(channel(viewer).readOutbound());

        // Flag 0x08 sends a teleport for a 0.25-block move that would fit in relative deltas.
        locator.setLocation(stand, 2.25, 64, 2, 0x08);
        assertInstanceOf(PacketPlayOutEntityTeleport.class, sentToBoth());
        // A move too long for a relative packet's deltas is sent whole.
        locator.setLocation(stand, 10.25, 64, 2, 0);
        assertInstanceOf(PacketPlayOutEntityTeleport.class, sentToBoth());

        // With reduced calls, a plain 0.25 move is still sent but leaves the stand at 10.25. The
        // 0x02 move does update the stand, and so does the plain move to 11.25 that follows it.
        locator.setReducedCalls(true);
        locator.setLocation(stand, 10.5, 64, 2, 0);
        assertAt(10.25, 64, 2, 0f, 0f);
        // The delta is measured from the last sent position, 10.25, so it is 1024.
        assertMove(sentToBoth(), new double[] {10.5, 64, 2}, new double[] {10.25, 64, 2});
        locator.setLocation(stand, 10.75, 64, 2, 0x02);
        assertAt(10.75, 64, 2, 0f, 0f);
        sentToBoth();
        locator.setLocation(stand, 11.25, 64, 2, 0);
        assertAt(11.25, 64, 2, 0f, 0f);
    }
}
