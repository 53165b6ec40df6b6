/*
 * Gathers each version's constructors for worlds and armor stands, its casts to server handles,
 * and factories for its adapters. Every test annotated with
 * `@MethodSource("implementation.Version#all")` therefore runs once per entry, and the example
 * loops over the same list. `newWorld` and `newArmorStand` also register what they create, so
 * callers get objects already in the server or world.
 */
package implementation;

import jalrobex.pm2.cv.api.service.BlockInfoService;
import jalrobex.pm2.cv.api.service.EmptyChunkGeneratorService;
import jalrobex.pm2.cv.api.service.EntityService;
import jalrobex.pm2.cv.api.service.NMSEventService;
import jalrobex.pm2.cv.api.service.PacketService;
import jalrobex.pm2.cv.locator.ArmorStandLocator;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.entity.ArmorStand;

/** One 1.20 version's adapters and the stand-in classes they cast to, for tests and the example. */
record Version(String name,
               BiFunction<CraftServer, String, CraftWorld> world,
               Function<World, WorldServer> handle,
               BiFunction<CraftServer, Location, CraftEntity> armorStand,
               Function<ArmorStand, EntityArmorStand> standHandle,
               Supplier<BlockInfoService> blockInfo,
               Supplier<EntityService> entities,
               Supplier<EmptyChunkGeneratorService> generators,
               Supplier<NMSEventService> events,
               Supplier<PacketService> packets,
               Supplier<ArmorStandLocator> locator) {

    /**
     * The order here is the order tests run and print in. Each entry's lambdas cast to that
     * version's own classes, so an entry must take all of its parts from one version; a mix would
     * fail with ClassCastException. Each `::new` supplier builds a fresh adapter on every `get()`,
     * so callers that need one shared instance call it once.
     */
    static final List<Version> ALL = List.of(
            new Version("v1_20_R2", org.bukkit.craftbukkit.v1_20_R2.CraftWorld::new,
                    w -> ((org.bukkit.craftbukkit.v1_20_R2.CraftWorld) w).getHandle(),
                    org.bukkit.craftbukkit.v1_20_R2.entity.CraftArmorStand::new,
                    s -> ((org.bukkit.craftbukkit.v1_20_R2.entity.CraftArmorStand) s).getHandle(),
                    implementation.v1_20_R2.service.BlockInfoService::new,
                    implementation.v1_20_R2.service.EntityService::new,
                    implementation.v1_20_R2.service.EmptyChunkGeneratorService::new,
                    implementation.v1_20_R2.service.NMSEventService::new,
                    implementation.v1_20_R2.service.PacketService::new,
                    implementation.v1_20_R2.locator.ArmorStandLocator::new),
            new Version("v1_20_R3", org.bukkit.craftbukkit.v1_20_R3.CraftWorld::new,
                    w -> ((org.bukkit.craftbukkit.v1_20_R3.CraftWorld) w).getHandle(),
                    org.bukkit.craftbukkit.v1_20_R3.entity.CraftArmorStand::new,
                    s -> ((org.bukkit.craftbukkit.v1_20_R3.entity.CraftArmorStand) s).getHandle(),
                    implementation.v1_20_R3.service.BlockInfoService::new,
                    implementation.v1_20_R3.service.EntityService::new,
                    implementation.v1_20_R3.service.EmptyChunkGeneratorService::new,
                    implementation.v1_20_R3.service.NMSEventService::new,
                    implementation.v1_20_R3.service.PacketService::new,
                    implementation.v1_20_R3.locator.ArmorStandLocator::new),
            new Version("v1_20_R4", org.bukkit.craftbukkit.v1_20_R4.CraftWorld::new,
                    w -> ((org.bukkit.craftbukkit.v1_20_R4.CraftWorld) w).getHandle(),
                    org.bukkit.craftbukkit.v1_20_R4.entity.CraftArmorStand::new,
                    s -> ((org.bukkit.craftbukkit.v1_20_R4.entity.CraftArmorStand) s).getHandle(),
                    implementation.v1_20_R4.service.BlockInfoService::new,
                    implementation.v1_20_R4.service.EntityService::new,
                    implementation.v1_20_R4.service.EmptyChunkGeneratorService::new,
                    implementation.v1_20_R4.service.NMSEventService::new,
                    implementation.v1_20_R4.service.PacketService::new,
                    implementation.v1_20_R4.locator.ArmorStandLocator::new));

    static Stream<Version> all() {
        return ALL.stream();
    }

    /** A new world of this version, added to the server. */
    CraftWorld newWorld(CraftServer server, String name) {
        CraftWorld w = world.apply(server, name);
        // The world is added to the server before it is returned, so it is registered before
        // anything is spawned in it.
        server.addWorld(w);
        return w;
    }

    /** A new armor stand of this version, in the location's world. */
    ArmorStand newArmorStand(CraftServer server, Location at) {
        CraftEntity stand = armorStand.apply(server, at);
        ((CraftWorld) at.getWorld()).addEntity(stand);
        return (ArmorStand) stand;
    }

    @Override
    public String toString() {
        // The bare name labels failure messages such as "v1_20_R2 x=3" and the example's "==
        // v1_20_R2" headers.
        return name;
    }
}
