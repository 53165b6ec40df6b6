/*
 * Builds each version's adapters on a fresh TestServer and prints their answers rather than
 * asserting them. It covers surface types of a row of blocks in rain, a slab's standing data,
 * entity lookup by id, the empty chunk generator, the wrapper mount event, and the packets a rider
 * receives when an armor stand is moved three times. It drives the same calls in the same order as
 * the tests.
 */
package implementation;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.api.event.wrapper.WrapperEntityMountEvent;
import jalrobex.pm2.cv.api.service.BlockInfoService;
import jalrobex.pm2.cv.api.service.PacketService;
import jalrobex.pm2.cv.locator.ArmorStandLocator;
import jalrobex.pm2.cv.models.TestServer;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.util.Random;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.generator.WorldInfo;

/**
 * Creates each 1.20 version's adapters on a stand-in world and prints their answers:
 * {@code mvn -B -q test-compile exec:java -Dexec.mainClass=implementation.AdaptersExample -Dexec.classpathScope=test}
 */
public final class AdaptersExample {

    public static void main(String[] args) throws Exception {
        for (Version v : Version.ALL) {
            // Each version gets its own temporary directory and server, and the server is closed
            // before the next version starts.
            try (TestServer ts = new TestServer(Files.createTempDirectory("adapters"))) {
                show(ts, v);
            }
        }
    }

    private static void show(TestServer ts, Version v) {
        System.out.println("== " + v);
        CraftWorld world = v.newWorld(ts.server, v.name());
        WorldServer handle = v.handle().apply(world);
        // The row sits at y 64, x 0..3, z 0. It holds a half-height block followed by three blocks
        // from `Blocks`; nothing is set at x 4.
        Block[] row = {new Block(new VoxelShape(new AxisAlignedBB(0, 0, 0, 1, 0.5, 1))), Blocks.I, Blocks.aQ, Blocks.G};
        for (int x = 0; x < row.length; x++) handle.setBlock(new BlockPosition(x, 64, 0), row[x].defaultState());

        BlockInfoService blocks = v.blockInfo().get();
        world.setStorm(true);
        StringBuilder surfaces = new StringBuilder();
        // The area covers x 0..4 at z 0. Going by the tests, the first flag `true` reads the
        // ground without any cover above, and the second flag `false` lets the rain count.
        BlockInfoService.SurfaceResult result = blocks.getSurfaceTypesAt(world, 64, 0, 0, row.length, 0, true, false);
        // The loop runs to `row.length` inclusive, so it also prints x 4, one past the placed row.
        for (int x = 0; x <= row.length; x++) surfaces.append(' ').append(result.get(x, 0));
        System.out.println("surfaces at y 64, x 0.." + row.length + " in rain:" + surfaces);
        // The final `true` ignores weather. x 16 falls in the second chunk, which this example
        // never loads.
        System.out.println("glass with weather ignored: " + blocks.getSurfaceTypeAt(world, 2, 64, 0, true)
                + "; chunk at x 16 loaded: " + blocks.isChunkLoadedAt(world, 16, 0));
        // x 0 is the half-height block from the row.
        System.out.println("slab: can stand " + blocks.isCanStandOnSurfaceAt(world, 0, 64, 0)
                + ", height " + blocks.getStandableHeightAt(world, 0, 64, 0)
                + ", wide enough " + blocks.isBlockWideEnoughToBlock(world, 0, 64, 0));

        // The pig is spawned where the rider is teleported next.
        Pig pig = world.spawn(new Location(world, 1, 65, 1), Pig.class);
        System.out.println("entity " + pig.getEntityId() + " by id: "
                + v.entities().get().getEntityById(pig.getEntityId(), world));
        var generator = v.generators().get().getNewEmptyChunkGenerator();
        System.out.println("empty generator: base height "
                + generator.getBaseHeight((WorldInfo) world, new Random(), 0, 0, HeightMap.WORLD_SURFACE)
                + ", spawn " + generator.getFixedSpawnLocation(world, new Random()));

        Player rider = ts.join("rider");
        rider.teleport(new Location(world, 1, 65, 1));
        // The listener is registered before `registerWrapperEvents` and `addPassenger`, so the
        // mount below reaches it and is printed.
        ts.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onMount(WrapperEntityMountEvent event) {
                System.out.println("wrapper mount event: " + ((Player) event.getEntity()).getName()
                        + " on " + event.getMount());
            }
        }, ts.plugin);
        v.events().get().registerWrapperEvents();
        v.entities().get().addPassenger(pig, rider);

        PacketService packets = v.packets().get();
        // The same PacketService instance goes to the wrapper handler and the locator before any
        // write; each `v.packets().get()` builds a new instance.
        InfiniteVehicles.getPlayerWrapperHandler().setPacketService(packets);
        ArmorStandLocator locator = v.locator().get();
        locator.setPacketService(packets);
        ArmorStand stand = v.newArmorStand(ts.server, new Location(world, 0.5, 64, 0.5));
        // The first write sends a teleport. The second moves 0.5, 0.25, 0 with a new yaw, which
        // gives a relative move with look (deltas 2048, 1024, 0). The third takes no rotation and
        // moves z by 1, which gives a plain relative move of 4096. Each returned pipeline is
        // flushed, because writes wait there until flushed.
        locator.writeLocation(stand, 1, 64, 1, 90f, 0f, 0, rider.getUniqueId()).forEach(ChannelPipeline::flush);
        locator.writeLocation(stand, 1.5, 64.25, 1, 45f, 0f, 0, rider.getUniqueId()).forEach(ChannelPipeline::flush);
        locator.writeLocation(stand, 1.5, 64.25, 2, 0, rider.getUniqueId()).forEach(ChannelPipeline::flush);
        EmbeddedChannel channel = (EmbeddedChannel) packets.getPipeline(rider).channel();
        // Drains the rider's channel in the order the packets were flushed; `readOutbound` returns
        // null once it is empty.
        for (Object packet; (packet = channel.readOutbound()) != null; ) {
            if (packet instanceof PacketPlayOutEntityTeleport t) {
                System.out.println("rider got teleport to " + t.x + ", " + t.y + ", " + t.z + " yaw byte " + t.yRot);
            } else if (packet instanceof PacketPlayOutEntity m) {
                System.out.println("rider got " + m.getClass().getSimpleName() + " by " + m.dx + ", " + m.dy
                        + ", " + m.dz + " (1/4096 block) yaw byte " + m.yRot);
            }
        }
        // `writeLocation` also moves the stand on the server, so this prints the last position
        // written.
        System.out.println("stand now at " + stand.getLocation());
    }
}
