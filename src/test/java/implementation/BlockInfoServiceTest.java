/*
 * Tests each version's BlockInfoService on blocks placed at y 64. It checks the surface type of
 * each kind of block, dry and in rain, with and without ignoring weather. It reads an area with
 * cover blocks one layer up and part of it in a chunk that is never loaded, and rejects inverted
 * bounds. Standability, standable height and width are checked against expectations derived from
 * each block's own collision shape. Each test builds its own TestServer in the temporary
 * directory.
 */
package implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.api.enums.EnumSurface;
import jalrobex.pm2.cv.api.service.BlockInfoService;
import jalrobex.pm2.cv.api.service.BlockInfoService.SurfaceResult;
import jalrobex.pm2.cv.models.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BlockCarpet;
import net.minecraft.world.level.block.BlockIce;
import net.minecraft.world.level.block.BlockPressurePlateAbstract;
import net.minecraft.world.level.block.BlockSnow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.craftbukkit.CraftWorld;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class BlockInfoServiceTest {

    /**
     * The unit cube, an empty shape, and the layer every tested block is placed on.
     */
    static final VoxelShape FULL = box(0, 0, 0, 1, 1, 1);
    static final VoxelShape NONE = new VoxelShape();
    static final int Y = 64;

    @TempDir
    Path dir;

    static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    static void set(WorldServer handle, int x, int y, int z, Block block) {
        handle.setBlock(new BlockPosition(x, y, z), block.defaultState());
    }

    static BlockPressurePlateAbstract plate() {
        // Inset 1/16 on x and z and 1/16 tall; the empty body makes an anonymous subclass.
        return new BlockPressurePlateAbstract(box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 1 / 16.0, 15 / 16.0)) { };
    }

    /**
     * A block with the surface type expected dry and in rain.
     */
    record Kind(Block block, EnumSurface dry, EnumSurface inRain) { }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void eachBlockKindHasItsSurfaceAndRainCountsOnlyUnlessIgnored(Version v) throws Exception {
        // Only the last kind changes with rain, from SOLID to SLIPPERY. A block with an empty
        // shape and the carpet both read UNKNOWN.
        List<Kind> kinds = List.of(
                new Kind(Blocks.a, EnumSurface.EMPTY, EnumSurface.EMPTY),
                new Kind(new Block(FULL), EnumSurface.SOLID, EnumSurface.SOLID),
                new Kind(new Block(NONE), EnumSurface.UNKNOWN, EnumSurface.UNKNOWN),
                new Kind(Blocks.I, EnumSurface.DUSTY, EnumSurface.DUSTY),
                new Kind(Blocks.dP, EnumSurface.SNOWY, EnumSurface.SNOWY),
                new Kind(new BlockIce(FULL), EnumSurface.SLIPPERY, EnumSurface.SLIPPERY),
                new Kind(Blocks.G, EnumSurface.WATER, EnumSurface.WATER),
                new Kind(Blocks.H, EnumSurface.LAVA, EnumSurface.LAVA),
                new Kind(new BlockCarpet(box(0, 0, 0, 1, 1 / 16.0, 1)), EnumSurface.UNKNOWN, EnumSurface.UNKNOWN),
                new Kind(Blocks.aQ, EnumSurface.SOLID, EnumSurface.SLIPPERY));
        try (TestServer ts = new TestServer(dir)) {
            CraftWorld world = v.newWorld(ts.server, "w");
            WorldServer handle = v.handle().apply(world);
            // Each kind is placed at x equal to its index, z 0.
            for (int x = 0; x < kinds.size(); x++) set(handle, x, Y, 0, kinds.get(x).block());
            BlockInfoService service = v.blockInfo().get();

            for (boolean rain : new boolean[] {false, true}) {
                world.setStorm(rain);
                int maxX = kinds.size() - 1;
                // Reads x 0..maxX at z 0 with cover not read. The last flag `false` lets rain
                // count, and `true` ignores it.
                SurfaceResult row = service.getSurfaceTypesAt(world, Y, 0, 0, maxX, 0, true, false);
                SurfaceResult rowIgnoringWeather = service.getSurfaceTypesAt(world, Y, 0, 0, maxX, 0, true, true);
                for (int x = 0; x < kinds.size(); x++) {
                    Kind kind = kinds.get(x);
                    EnumSurface expected = rain ? kind.inRain() : kind.dry();
                    // The single-block call and the area call must agree at every x, and both
                    // weather-ignoring forms must always give the dry answer.
                    assertEquals(expected, service.getSurfaceTypeAt(world, x, Y, 0, false), v + " x=" + x);
                    assertEquals(kind.dry(), service.getSurfaceTypeAt(world, x, Y, 0, true), v + " x=" + x);
                    assertEquals(expected, row.get(x, 0));
                    assertEquals(kind.dry(), rowIgnoringWeather.get(x, 0));
                }
            }
        }
    }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void anAreaIsReadXMajorWithItsCoverAndUnloadedChunksAreEmpty(Version v) throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftWorld world = v.newWorld(ts.server, "w");
            WorldServer handle = v.handle().apply(world);
            // Stone under x 14..15 (chunk 0); x 16..17 is chunk 1, which is never loaded.
            for (int x = 14; x <= 15; x++) for (int z = 0; z <= 2; z++) set(handle, x, Y, z, new Block(FULL));
            // Cover indexed by [x - 14][z]; null means nothing is placed one layer up.
            Block[][] cover = new Block[2][3];
            cover[0][0] = new BlockSnow(box(0, 0, 0, 1, 2 / 16.0, 1));
            cover[0][1] = new BlockCarpet(box(0, 0, 0, 1, 1 / 16.0, 1));
            cover[1][2] = plate();
            // Expected surfaces for the cover: the snow layer reads SNOWY, while the carpet and
            // the plate read UNKNOWN.
            EnumSurface[][] coverSurface = {
                    {EnumSurface.SNOWY, EnumSurface.UNKNOWN, null}, {null, null, EnumSurface.UNKNOWN}};
            for (int dx = 0; dx < 2; dx++) for (int z = 0; z < 3; z++) {
                if (cover[dx][z] != null) set(handle, 14 + dx, Y + 1, z, cover[dx][z]);
            }
            BlockInfoService service = v.blockInfo().get();
            assertTrue(service.isChunkLoadedAt(world, 15, 2));
            assertFalse(service.isChunkLoadedAt(world, 16, 2));

            // The area x 14..17, z 0..2 is read twice: `false` takes the cover block when one is
            // present, `true` reads the stone below only.
            SurfaceResult covered = service.getSurfaceTypesAt(world, Y, 14, 0, 17, 2, false, false);
            SurfaceResult bare = service.getSurfaceTypesAt(world, Y, 14, 0, 17, 2, true, false);
            for (int x = 14; x <= 17; x++) for (int z = 0; z <= 2; z++) {
                boolean loaded = x < 16;
                // Example: (14,0) reads SNOWY covered and SOLID bare, (15,0) reads SOLID both
                // ways, and (17,2) in the unloaded chunk reads EMPTY both ways.
                EnumSurface withCover = loaded && coverSurface[x - 14][z] != null ? coverSurface[x - 14][z] : null;
                EnumSurface ground = loaded ? EnumSurface.SOLID : EnumSurface.EMPTY;
                assertEquals(withCover != null ? withCover : ground, covered.get(x, z), v + " " + x + "," + z);
                assertEquals(ground, bare.get(x, z), v + " " + x + "," + z);
            }
            assertEquals(EnumSurface.EMPTY, service.getSurfaceTypeAt(world, 16, Y, 0, false));

            // Bounds are (minX, minZ, maxX, maxZ): here minX 3 exceeds maxX 2, and in the next
            // call minZ 3 exceeds maxZ 2.
            assertThrows(IllegalArgumentException.class,
                    () -> service.getSurfaceTypesAt(world, Y, 3, 0, 2, 0, false, false));
            assertThrows(IllegalArgumentException.class,
                    () -> service.getSurfaceTypesAt(world, Y, 0, 3, 0, 2, false, false));
        }
    }

    /**
     * A block with two flags: `standExcluded` means it is not standable despite a non-empty shape,
     * and `heightExcluded` means it reports -1 despite one.
     */
    record Shaped(Block block, boolean standExcluded, boolean heightExcluded) { }

    @ParameterizedTest
    @MethodSource("implementation.Version#all")
    void standingHeightAndWidthFollowTheCollisionShape(Version v) throws Exception {
        // The kinds are a full cube, a half-height slab, a narrow post 1.5 tall, a snow layer, a
        // carpet, a plate, and the block the first test reads as EMPTY.
        List<Shaped> blocks = List.of(
                new Shaped(new Block(FULL), false, false),
                new Shaped(new Block(box(0, 0, 0, 1, 0.5, 1)), false, false),
                new Shaped(new Block(box(6 / 16.0, 0, 6 / 16.0, 10 / 16.0, 1.5, 10 / 16.0)), false, false),
                new Shaped(new BlockSnow(box(0, 0, 0, 1, 0.25, 1)), true, false),
                new Shaped(new CarpetBlock(box(0, 0, 0, 1, 1 / 16.0, 1)), true, true),
                new Shaped(plate(), true, true),
                new Shaped(Blocks.a, false, false));
        try (TestServer ts = new TestServer(dir)) {
            CraftWorld world = v.newWorld(ts.server, "w");
            WorldServer handle = v.handle().apply(world);
            for (int x = 0; x < blocks.size(); x++) set(handle, x, Y, 0, blocks.get(x).block());
            BlockInfoService service = v.blockInfo().get();

            for (int x = 0; x < blocks.size(); x++) {
                Shaped b = blocks.get(x);
                // Expectations are computed from the block's collision shape at its own position,
                // so each answer is compared with the shape the block reports rather than with
                // written-out values.
                VoxelShape shape = b.block().defaultState().k(handle, new BlockPosition(x, Y, 0));
                boolean solid = !shape.c();
                boolean wide = shape.e().stream().anyMatch(box -> box.b() >= 0.5 && box.d() >= 0.5);
                // -1 is the no-height answer, used for excluded kinds and for empty shapes.
                double height = b.heightExcluded() || !solid ? -1 : shape.c(EnumDirection.EnumAxis.b);
                assertEquals(solid && !b.standExcluded(), service.isCanStandOnSurfaceAt(world, x, Y, 0), v + " x=" + x);
                assertEquals(height, service.getStandableHeightAt(world, x, Y, 0), v + " x=" + x);
                assertEquals(wide, service.isBlockWideEnoughToBlock(world, x, Y, 0), v + " x=" + x);
            }
            // At x 16, where nothing was placed, all three answers are negative: not standable,
            // height -1, not wide.
            assertFalse(service.isCanStandOnSurfaceAt(world, 16, Y, 0));
            assertEquals(-1, service.getStandableHeightAt(world, 16, Y, 0));
            assertFalse(service.isBlockWideEnoughToBlock(world, 16, Y, 0));
        }
    }
}
