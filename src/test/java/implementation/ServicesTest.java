/*
 * Tests three more adapters on every version. EntityService finds entities by id only in the given
 * world and stops finding them once removed. The empty chunk generator reports the world's minimum
 * height and spawns at the origin. Mounting and dismounting are fired again as wrapper events.
 * Each test creates and closes its own TestServer in the temporary directory.
 */
package implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import jalrobex.pm2.cv.api.event.wrapper.WrapperEntityDismountEvent;
import jalrobex.pm2.cv.api.event.wrapper.WrapperEntityMountEvent;
import jalrobex.pm2.cv.api.service.EntityService;
import jalrobex.pm2.cv.models.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ServicesTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void entitiesAreFoundByIdInTheirOwnWorldOnly(Version v) throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftWorld world = v.newWorld(ts.server, "w");
            CraftWorld other = v.newWorld(ts.server, "other");
            Pig pig = world.spawn(new Location(world, 1, 64, 1), Pig.class);
            EntityService service = v.entities().get();

            // The lookup is per world: the same id in another world gives null, and so does the id
            // after the pig is removed.
            assertSame(pig, service.getEntityById(pig.getEntityId(), world));
            assertNull(service.getEntityById(pig.getEntityId(), other));
            pig.remove();
            assertNull(service.getEntityById(pig.getEntityId(), world));
        }
    }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void theEmptyGeneratorStartsAtTheWorldsBottomAndSpawnsAtTheOrigin(Version v) throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftWorld world = v.newWorld(ts.server, "w");
            ChunkGenerator generator = v.generators().get().getNewEmptyChunkGenerator();

            // Any coordinates must give the world's minimum height; (5, -7) is used here.
            assertEquals(((WorldInfo) world).getMinHeight(),
                    generator.getBaseHeight((WorldInfo) world, new Random(1), 5, -7, HeightMap.WORLD_SURFACE));
            Location spawn = generator.getFixedSpawnLocation(world, new Random(1));
            // The spawn must be in the world passed in, at (0, 0, 0).
            assertSame(world, spawn.getWorld());
            assertEquals(List.of(0.0, 0.0, 0.0), List.of(spawn.getX(), spawn.getY(), spawn.getZ()));
        }
    }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void mountAndDismountAreFiredAgainAsWrapperEvents(Version v) throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftWorld world = v.newWorld(ts.server, "w");
            Pig pig = world.spawn(new Location(world, 1, 64, 1), Pig.class);
            Player rider = ts.join("rider");
            List<Event> wrapped = new ArrayList<>();
            // The listener collects both kinds of event in one list, so their order and count can
            // be asserted. It is registered before `registerWrapperEvents` and before any mount.
            ts.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onMount(WrapperEntityMountEvent event) { wrapped.add(event); }

                @EventHandler
                public void onDismount(WrapperEntityDismountEvent event) { wrapped.add(event); }
            }, ts.plugin);
            v.events().get().registerWrapperEvents();

            // Mounting through the service must both seat the rider and fire the wrapper mount
            // event.
            v.entities().get().addPassenger(pig, rider);
            assertEquals(List.of(rider), pig.getPassengers());
            WrapperEntityMountEvent mount = (WrapperEntityMountEvent) wrapped.get(0);
            assertEquals(List.<Entity>of(rider, pig), List.of(mount.getEntity(), mount.getMount()));

            // A dismount through Bukkit's own `removePassenger` must also be wrapped.
            pig.removePassenger(rider);
            WrapperEntityDismountEvent dismount = (WrapperEntityDismountEvent) wrapped.get(1);
            assertEquals(List.<Entity>of(rider, pig), List.of(dismount.getEntity(), dismount.getDismounted()));
            // Exactly two events means each action was wrapped once.
            assertEquals(2, wrapped.size());
        }
    }
}
