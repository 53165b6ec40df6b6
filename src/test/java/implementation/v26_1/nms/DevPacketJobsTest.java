/*
 * Drives the /imodel dev packet jobs on a TestServer, typed by players or the console, and checks
 * what each viewer's recorded connection received. For a correct spawn that is one add-entity and
 * one entity-data packet per piece at the anchor. While an animation plays it is bundled data
 * updates, and after destroy, quit or shutdown it is remove packets. The helpers work on the
 * recorded packet list: of filters it by class, and assertPieces matches adds and data against
 * pieces rendered separately by DefaultNoPackTextDisplayRenderCore for the same anchor and
 * profile. removed and updated collect entity ids. Each test opens its own TestServer in the
 * temporary directory and closes it through try-with-resources.
 */
package implementation.v26_1.nms;

import static implementation.v26_1.nms.PacketDisplaysTest.transform;
import static implementation.v26_1.nms.PacketDisplaysTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.TestServer;
import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench.BlockbenchModel;
import jalrobex.pm2.cv.models.api.model.rpc.render.nopack.NoPackRenderProfile;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayPiece;
import jalrobex.pm2.cv.models.core.model.nrcp.render.DefaultNoPackTextDisplayRenderCore;
import jalrobex.pm2.cv.models.core.model.nrcp.render.NoPackRenderRequest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.world.entity.EntityType;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The packet jobs of /imodel dev, typed by players: what each viewer's connection receives. */
class DevPacketJobsTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and every TestServer here is built
     * on it.
     */
    @TempDir
    Path dir;

    /**
     * Replies are compared as whole strings, so expected lines carry these color prefixes in front
     * of the text.
     */
    static final String GRAY = ChatColor.GRAY.toString(), GREEN = ChatColor.GREEN.toString(), RED = ChatColor.RED.toString();

    /**
     * The tests treat this as the connection's live list rather than a snapshot: later sends
     * appear in it, and clearing it resets what later counts see.
     */
    static List<Packet<?>> sent(CraftPlayer p) {
        return p.getHandle().connection.getSentPackets();
    }

    /**
     * Keeps only top-level packets of the given class, in send order. Data packets nested in a
     * bundle are not seen here; updated reads those.
     */
    static <T> List<T> of(Class<T> type, List<Packet<?>> packets) {
        return packets.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Where the commands place a model: one block above the block the player stands in, facing as they do. */
    static Location anchor(CraftPlayer p) {
        // The block's location floors the player's coordinates. For example, a player at (0.7,
        // 64.0, 2.3) gives (0.0, 65.0, 2.0).
        Location at = p.getLocation().getBlock().getLocation().add(0, 1, 0);
        // The block location drops the player's facing, so yaw is copied back; the commands'
        // pieces depend on it.
        at.setYaw(p.getLocation().getYaw());
        return at;
    }

    /**
     * Renders the pinata blueprint apart from any command, so a spawn can be checked against it.
     * The tests rely on the same anchor and profile always yielding the same pieces.
     */
    static List<PacketTextDisplayPiece> render(Location at, NoPackRenderProfile profile) {
        return new DefaultNoPackTextDisplayRenderCore()
                .render(NoPackRenderRequest.of(ModelAPI.getBlueprint("pinata"), at, profile)).getPayload().getPieces();
    }

    static List<PacketTextDisplayPiece> render(Location at) {
        // The lod 5, step 1 baseline, which matches the lod=5, step=1 that the commands report
        // when no step is given.
        return render(at, NoPackRenderProfile.packetTdBaseline(5, 1));
    }

    /** Lets wall time pass between ticks, as the animators sample real time. */
    static void frames(TestServer ts, int n) throws InterruptedException {
        // Each iteration sleeps 120 ms and then runs 2 ticks, so 3 frames take at least 360 ms of
        // wall time and 6 ticks.
        for (int i = 0; i < n; i++) {
            Thread.sleep(120);
            ts.server.tick(2);
        }
    }

    /** The viewer got one add and one data packet per piece, in order, at the anchor; returns the ids. */
    static List<Integer> assertPieces(List<Packet<?>> packets, Location at, List<PacketTextDisplayPiece> pieces) {
        List<ClientboundAddEntityPacket> adds = of(ClientboundAddEntityPacket.class, packets);
        List<ClientboundSetEntityDataPacket> data = of(ClientboundSetEntityDataPacket.class, packets);
        // Counts must match exactly, so a second spawn already in the list fails here. Callers
        // check before later jobs add packets.
        assertEquals(pieces.size(), adds.size());
        assertEquals(pieces.size(), data.size());
        for (int i = 0; i < pieces.size(); i++) {
            // Index i pairs piece i with the i-th add and the i-th data packet, so send order must
            // equal render order.
            assertSame(EntityType.TEXT_DISPLAY, adds.get(i).getType());
            // Every piece is spawned at the anchor itself; only its transform places it within the
            // model.
            assertEquals(List.of(at.getX(), at.getY(), at.getZ()), List.of(adds.get(i).getX(), adds.get(i).getY(), adds.get(i).getZ()));
            // Each data packet must target the entity added at the same index.
            assertEquals(adds.get(i).getId(), data.get(i).id());
            assertEquals(pieces.get(i).text(), value(data.get(i), FakeDisplayPackets.TEXT));
            // Compares each element of the transform matrix with a tolerance of 1e-4, and names
            // the failing piece index.
            assertTrue(transform(data.get(i)).equals(pieces.get(i).transform(), 1e-4f), "piece " + i);
        }
        // Returns the spawned ids in piece order, for the later subset and removal checks.
        return adds.stream().map(ClientboundAddEntityPacket::getId).toList();
    }

    /**
     * This is a set, so an id removed twice counts once; a count above one spawn's size therefore
     * proves that fresh ids were used.
     */
    static Set<Integer> removed(List<Packet<?>> packets) {
        Set<Integer> ids = new HashSet<>();
        of(ClientboundRemoveEntitiesPacket.class, packets).forEach(r -> ids.addAll(r.getEntityIds()));
        return ids;
    }

    static Set<Integer> updated(List<Packet<?>> packets) {
        Set<Integer> ids = new HashSet<>();
        for (ClientboundBundlePacket b : of(ClientboundBundlePacket.class, packets)) {
            // Every sub-packet is cast to an entity-data packet, so a bundle holding any other
            // packet type fails the test with ClassCastException.
            b.subPackets().forEach(u -> ids.add(((ClientboundSetEntityDataPacket) u).id()));
        }
        return ids;
    }

    @Test
    void nrpcSendsOneBlockPerCubeAnimatesItAndDestroyRemovesIt() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            BlockbenchModel bb = ModelAPI.getBlueprint("pinata").getBlockbenchModel();
            // Only Cube elements are counted; other element kinds get no block display.
            long cubes = bb.getElements().values().stream().filter(e -> e instanceof BlockbenchModel.Cube).count();
            assertEquals(List.of(GRAY + "NRPC: spawned " + cubes + " block displays, " + bb.getAnimations().size() + " animations available",
                    GRAY + "NRPC: playing animation 'idle'", GRAY + "Use '/imodel dev destroy pinata' to remove."),
                    ts.run(alice, "imodel dev pinata nrpc anim idle"));
            // The nrpc job spawns block displays, all at the anchor, one per cube.
            List<ClientboundAddEntityPacket> adds = of(ClientboundAddEntityPacket.class, sent(alice));
            assertEquals(cubes, adds.size());
            Location at = anchor(alice);
            adds.forEach(a -> assertEquals(List.of(EntityType.BLOCK_DISPLAY, at.getX(), at.getY(), at.getZ()),
                    List.of(a.getType(), a.getX(), a.getY(), a.getZ())));
            frames(ts, 3);
            // The moved ids must be non-empty and a subset of the spawned ids, so the animation
            // touches only this model's displays.
            Set<Integer> ids = new HashSet<>(adds.stream().map(ClientboundAddEntityPacket::getId).toList());
            Set<Integer> moved = updated(sent(alice));
            assertFalse(moved.isEmpty());
            assertTrue(ids.containsAll(moved));

            List<String> reply = ts.run(alice, "imodel dev pinata nrpc anim nope");
            assertEquals(List.of(RED + "NRPC: animation 'nope' not found", GRAY + "Available: " + List.copyOf(bb.getAnimations().keySet())),
                    reply.subList(1, 3));
            assertEquals(List.of(GREEN + "Destroyed dev model: pinata"), ts.run(alice, "imodel dev destroy pinata"));
            // The failed-animation run still spawned a second cube set with new ids. Destroy ends
            // with 2 * cubes distinct ids removed, every first-run id among them.
            assertEquals(2 * cubes, removed(sent(alice)).size());
            assertTrue(removed(sent(alice)).containsAll(ids));
        }
    }

    @Test
    void packettdSendsTheRenderedPiecesToEachChosenViewerAndAnimatesThem() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice"), bob = ts.join("bob"), carol = ts.join("carol");
            // Carol is in another world, so "viewers all" reaches only alice and bob, and the
            // reply reports 2 viewers.
            carol.teleport(ts.server.createWorld("other").getSpawnLocation());
            ts.server.tick(1);
            Location at = anchor(alice);
            List<PacketTextDisplayPiece> pieces = render(at);
            int n = pieces.size();
            List<String> reply = ts.run(alice, "imodel dev pinata packettd viewers all anim idle");
            assertEquals(GRAY + "PACKETTD: playing animation 'idle' (animtick=2, targetFps=10.00, interpticks=2)", reply.get(0));
            assertTrue(reply.get(1).startsWith(GREEN + "[PACKETTD] Spawned " + n + " logical fake packet TextDisplays to 2 viewer(s) (lod=5, step=1, viewers=all,"), reply.get(1));
            // Totals are per viewer. With 2 viewers and n pieces, that gives 2n fake pieces, 2n
            // spawn packets and 2n metadata packets.
            assertTrue(reply.get(1).contains("totalFakePiecesAcrossViewers=" + 2 * n) && reply.get(1).endsWith("spawnPackets=" + 2 * n + ", metadataPackets=" + 2 * n + ")"));
            List<Integer> aliceIds = assertPieces(sent(alice), at, pieces);
            List<Integer> bobIds = assertPieces(sent(bob), at, pieces);
            // A viewer in another world receives no packets at all.
            assertTrue(sent(carol).isEmpty());
            frames(ts, 3);
            for (List<Integer> ids : List.of(aliceIds, bobIds)) {
                // The reference comparison picks which player's list belongs to the id list being
                // checked.
                Set<Integer> moved = updated(sent(ids == aliceIds ? alice : bob));
                assertFalse(moved.isEmpty());
                // Fewer than n pieces move per frame: only the animated parts of the model are
                // updated.
                assertTrue(ids.containsAll(moved) && moved.size() < n);
            }

            // The default viewer is the sender alone.
            int bobBefore = of(ClientboundAddEntityPacket.class, sent(bob)).size();
            reply = ts.run(alice, "imodel dev pinata packettd step=2 lod=4");
            // The requested lod=4 is overridden to 5 with a warning, while step=2 is kept.
            assertEquals(ChatColor.YELLOW + "[PACKETTD] Experiment 1A is calibrated for lod=5; using lod=5 for this prototype.", reply.get(0));
            // Step 2 yields a different piece count, so the expected size comes from its own
            // render.
            List<PacketTextDisplayPiece> step2 = render(at, NoPackRenderProfile.packetTdBaseline(5, 2));
            assertTrue(reply.get(1).startsWith(GREEN + "[PACKETTD] Spawned " + step2.size() + " logical fake packet TextDisplays to 1 viewer(s) (lod=5, step=2, viewers=sender,"));
            // Bob's add count is unchanged because this run named no viewers.
            assertEquals(bobBefore, of(ClientboundAddEntityPacket.class, sent(bob)).size());

            assertEquals(List.of(GREEN + "Destroyed dev model: pinata"), ts.run(alice, "imodel dev destroy pinata"));
            // Bob loses exactly his first-run ids, which shows the sender-only spawn never reached
            // him.
            assertEquals(new HashSet<>(bobIds), removed(sent(bob)));
            // Alice loses both of her spawns: n from the step 1 run and step2.size() from the step
            // 2 run.
            assertEquals(n + step2.size(), removed(sent(alice)).size());
        }
    }

    @Test
    void probeFlagsFillTheReportAndTheCachedPayloadKeepsEachPlayersFacing() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice"), bob = ts.join("bob");
            // Bob stands 8 blocks east of alice with a different yaw, so his anchor and facing
            // differ from hers.
            bob.teleport(new Location(ts.world, 8.5, 64, 0.5, 90f, 0f));
            // Alice's first payloadcache run is a miss and stores an entry.
            ts.run(alice, "imodel dev pinata packettd payloadcache");
            // Bob faces west: a payload cached for alice's facing must not be handed to him.
            ts.run(bob, "imodel dev pinata packettd payloadcache");
            // Bob's pieces match a render at his own anchor and facing, so a separate entry was
            // built for him.
            assertPieces(sent(bob), anchor(bob), render(anchor(bob)));
            // Alice's second run at an unchanged facing hits her entry. Together this traces to
            // entries=2, hits=1, misses=2 and puts=2.
            ts.run(alice, "imodel dev pinata packettd payloadcache");
            assertTrue(jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics.reportLines().stream()
                    .anyMatch(l -> l.startsWith("packettdPayloadCache enabled=true scope=dev-only entries=2 maxEntries=32 hits=1 misses=2 puts=2")));

            // With sparsevisual set, the expected pieces come from the downOnly sparse profile
            // rather than the baseline.
            List<PacketTextDisplayPiece> pieces = render(anchor(alice), NoPackRenderProfile.sparseVisualDownOnly(5, 1));
            int n = pieces.size();
            List<String> reply = ts.run(alice, "imodel dev pinata packettd lodprobe facecosts axisprobe sparseprobe dirtyprobe sparsevisual anim idle");
            assertTrue(reply.get(1).contains("Spawned " + n + " logical") && reply.get(1).contains(", lodprobe=metrics-only, facecosts=on,"
                    + " axisprobe=metrics-only, sparseprobe=metrics-only, dirtyprobe=metrics-only, sparsevisual=downOnly,"), reply.get(1));
            frames(ts, 3);
            List<String> report = jalrobex.pm2.cv.models.core.model.nrcp.exp.ExpMetrics.reportLines();
            // The lod probe reports candidate tiers; their counts equal baseline renders at step 1
            // (close) and step 4 (far).
            int close = render(anchor(alice)).size(), far = render(anchor(alice), NoPackRenderProfile.packetTdBaseline(5, 4)).size();
            for (String line : List.of("packettdLodProbe enabled=true model=pinata activeTier=close activePieces=" + n,
                    "packettdLodProbeCandidates model=pinata close=lod5/step1 pieces=" + close,
                    "packettdLodProbeCandidates model=pinata far=lod5/step4 pieces=" + far,
                    "packettdFaceCosts enabled=true model=pinata totalActivePieces=" + n,
                    "packettdAxisProbe enabled=true model=pinata currentPieces=" + n,
                    "packettdSparseVisual enabled=true model=pinata profile=downOnly",
                    "packettdSparseProbe enabled=true model=pinata currentPieces=" + n,
                    "packettdDirtyProbe enabled=true model=pinata models=1")) {
                // Each expected line only has to prefix some report line, and the line itself is
                // the failure message.
                assertTrue(report.stream().anyMatch(l -> l.startsWith(line)), line);
            }
        }
    }

    @Test
    void trackedPackettdShowsItselfOnlyToPlayersInRange() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice"), bob = ts.join("bob");
            ts.server.tick(1);
            Location at = anchor(alice);
            List<PacketTextDisplayPiece> pieces = render(at);
            // The expected display view range is the largest of 1.5, every piece's own viewRange,
            // and 12/64 + 0.25 (0.4375).
            float viewRange = 1.5f;
            for (PacketTextDisplayPiece p : pieces) viewRange = Math.max(viewRange, p.viewRange());
            viewRange = Math.max(viewRange, 12 / 64f + 0.25f);
            // A range of 8 plus a hysteresis of 4 is reported as hideRange=12.0.
            List<String> reply = ts.run(alice, "imodel dev pinata packettd track range 8 hysteresis=4 interval 1 anim idle");
            assertTrue(reply.get(1).startsWith(GREEN + "[PACKETTD-TRACK] Spawned animated tracked packettd pinata (lod=5,"), reply.get(1));
            assertTrue(reply.get(1).contains("packettdFakePieces=" + pieces.size() + ", anim=idle,")
                    && reply.get(1).contains(String.format(Locale.ROOT, "range=8.0, hideRange=12.0, displayViewRange=%.2f, hysteresis=4.0, intervalTicks=1", viewRange)));
            List<Integer> bobIds = assertPieces(sent(bob), at, pieces);
            assertPieces(sent(alice), at, pieces);
            for (ClientboundSetEntityDataPacket d : of(ClientboundSetEntityDataPacket.class, sent(bob))) {
                // Every data packet sent to bob carries the computed view range.
                assertEquals(viewRange, value(d, FakeDisplayPackets.VIEW_RANGE));
            }
            frames(ts, 2);
            assertFalse(updated(sent(bob)).isEmpty());

            // Between range and hide range bob keeps the displays; past it they go; back in range they return.
            bob.teleport(new Location(ts.world, 10.5, 64, 0.5));
            ts.server.tick(2);
            // Inside the hide range, bob receives no remove packets.
            assertTrue(removed(sent(bob)).isEmpty());
            bob.teleport(new Location(ts.world, 13.5, 64, 0.5));
            ts.server.tick(2);
            // Once past the hide range, exactly bob's first ids are removed.
            assertEquals(new HashSet<>(bobIds), removed(sent(bob)));
            bob.teleport(new Location(ts.world, 3.5, 64, 0.5));
            ts.server.tick(2);
            // Back in range, bob gets a full second set of adds, so the total is 2 * pieces.
            assertEquals(2 * pieces.size(), of(ClientboundAddEntityPacket.class, sent(bob)).size());

            assertEquals(List.of(GREEN + "Destroyed dev model: packettd"), ts.run(alice, "imodel dev destroy packettd"));
            assertEquals(pieces.size(), removed(sent(alice)).size());
            // Bob's removed set holds 2 * pieces distinct ids, which shows the re-shown displays
            // were given new ids and destroy removed them.
            assertEquals(2 * pieces.size(), removed(sent(bob)).size());
            int after = sent(bob).size();
            ts.server.tick(4);
            // Four more ticks send bob nothing, so destroy also stopped the tracking.
            assertEquals(after, sent(bob).size());
        }
    }

    @Test
    void proofAndStressSpawnOneSessionPerInstanceOnAGrid() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice"), bob = ts.join("bob");
            ts.server.tick(1);
            Location at = anchor(alice);
            assertEquals(List.of(GREEN + "[PACKETTD] Spawned one fake packet TextDisplay proof to you.",
                    GRAY + "Use '/imodel dev destroy packettdproof' or '/imodel dev destroy all' to remove."), ts.run(alice, "imodel dev packettdproof"));
            assertEquals(1, of(ClientboundAddEntityPacket.class, sent(alice)).size());
            assertEquals(1, of(ClientboundSetEntityDataPacket.class, sent(alice)).size());
            // Clearing the live list makes the stress counts below start at zero; the proof's own
            // later removal still counts.
            sent(alice).clear();

            int n = render(at).size();
            List<String> reply = ts.run(alice, "imodel dev packettd stress static count 3 spacing 5");
            assertEquals(GREEN + "[PACKETTD-STRESS] Spawned 3 static packettd pinata instance(s) (lod=5, step=1, spacing=5.0, viewers=sender,"
                    + " logicalPieces=" + 3 * n + ", totalFakePiecesAcrossViewers=" + 3 * n + ", animatedSessions=0, realBukkitTextDisplays=0,"
                    + " spawnPackets=" + 3 * n + ", metadataPackets=" + 3 * n + ")", reply.get(0));
            // Three instances fill a 2x2 grid, 5 blocks apart, centred on the anchor.
            List<ClientboundAddEntityPacket> adds = of(ClientboundAddEntityPacket.class, sent(alice));
            assertEquals(3 * n, adds.size());
            // distinct keeps first-seen order: positions fill the grid x first, then z, each
            // offset by half the spacing (2.5).
            assertEquals(List.of(List.of(at.getX() - 2.5, at.getZ() - 2.5), List.of(at.getX() + 2.5, at.getZ() - 2.5), List.of(at.getX() - 2.5, at.getZ() + 2.5)),
                    adds.stream().map(a -> List.of(a.getX(), a.getZ())).distinct().toList());
            // Static stress spawns go to the sender alone.
            assertTrue(sent(bob).isEmpty());

            reply = ts.run(alice, "imodel dev packettd stress animated count 2 viewers nearby 10");
            assertTrue(reply.get(0).startsWith(GREEN + "[PACKETTD-STRESS] Spawned 2 animated packettd pinata instance(s) (lod=5, step=1, animtick=2,"), reply.get(0));
            // With 2 instances of n pieces and 2 viewers (alice and bob within 10), the total is
            // 4n fake pieces.
            assertTrue(reply.get(0).contains("viewers=nearby:10.0, logicalPieces=" + 2 * n + ", totalFakePiecesAcrossViewers=" + 4 * n + ", animatedSessions=2,"));
            assertEquals(2 * n, of(ClientboundAddEntityPacket.class, sent(bob)).size());
            frames(ts, 3);
            assertFalse(updated(sent(bob)).isEmpty());

            List<String> log = new ArrayList<>();
            // Captures the server logger's messages, because the projection goes to the log and
            // not to chat.
            java.util.logging.Handler h = new java.util.logging.Handler() {
                @Override public void publish(java.util.logging.LogRecord r) { log.add(r.getMessage()); }
                @Override public void flush() {}
                @Override public void close() {}
            };
            ts.server.getLogger().addHandler(h);
            int packets = sent(alice).size();
            assertEquals(List.of(GREEN + "Packettd stress projection written to console/log."),
                    ts.run(alice, "imodel dev packettd stress simulate static 40 viewers 3"));
            ts.server.getLogger().removeHandler(h);
            assertEquals("[InfiniteModel] ===== PACKETTD STRESS PROJECTION START =====", log.get(0));
            assertTrue(log.stream().anyMatch(l -> l.startsWith("[InfiniteModel] type=static models=40 viewers=3 animtick=2")), log.toString());
            assertEquals("[InfiniteModel] ===== PACKETTD STRESS PROJECTION END =====", log.get(log.size() - 1));
            // Simulation sends no packets to the player.
            assertEquals(packets, sent(alice).size());

            // The first stress instance goes by its id, the rest by "packettd".
            assertEquals(List.of(GREEN + "Destroyed dev model: pinata#stress1"), ts.run(alice, "imodel dev destroy pinata#stress1"));
            // Alice loses 2n ids and bob n, so this name reaches instances in both the static set,
            // seen only by alice, and the animated set, seen by both.
            assertEquals(2 * n, removed(sent(alice)).size());
            assertEquals(n, removed(sent(bob)).size());
            assertEquals(List.of(GREEN + "Destroyed dev model: packettd"), ts.run(alice, "imodel dev destroy packettd"));
            // 5n + 1 covers all five stress instances plus the single proof display, which
            // "packettd" also removed.
            assertEquals(5 * n + 1, removed(sent(alice)).size());
            assertEquals(2 * n, removed(sent(bob)).size());
            // After the two destroys nothing is left, so "destroy all" only reports that.
            assertEquals(List.of(ChatColor.YELLOW + "No active dev models to destroy."), ts.run(alice, "imodel dev destroy all"));
        }
    }

    @Test
    void checkedMistakesAreToldAndSpawnNothing() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice");
            for (String job : List.of("nrpc", "packettd", "pipeline-td", "pipeline-td raw")) {
                // An unknown model name gets the same single-line reply whatever the job.
                assertEquals(List.of(RED + "Unknown model: nosuch"), ts.run(alice, "imodel dev nosuch " + job), job);
            }
            assertEquals(List.of(RED + "PACKETTD: animation 'nope' not found on pinata."), ts.run(alice, "imodel dev pinata packettd track anim nope"));
            assertEquals(List.of(RED + "[PACKETTD-STRESS] Animation 'nope' not found on pinata."), ts.run(alice, "imodel dev packettd stress animated anim nope"));
            // 26 is one over the hard cap of 25, so nothing is spawned and the reply points to
            // simulation.
            assertEquals(List.of(RED + "[PACKETTD-STRESS] Refusing to spawn 26 real packettd models. Hard cap is 25;"
                    + " use '/imodel dev packettd stress simulate static 26 viewers 1' for projection."), ts.run(alice, "imodel dev packettd stress static count 26"));
            for (String line : List.of("pinata hybrid2", "pinata mapface2 at=1,2", "pinata performance at=x,64,0", "pinata balanced")) {
                // A two-number at= and a non-numeric at= are both treated as missing an anchor
                // when run from the console.
                assertEquals(List.of(RED + "Console needs an anchor: add at=x,y,z[,world] or at=spawn"), ts.console("imodel dev " + line), line);
            }
            for (String tier : List.of("quality", "hd", "lossless")) {
                assertEquals(List.of(RED + "Tier '" + tier + "' uses a player-only renderer; run it in-game (or use hybrid2 ml=off for the 258 quality count)."),
                        ts.console("imodel dev pinata " + tier + " at=spawn"));
            }
            assertTrue(sent(alice).isEmpty());
            // Nothing was sent and the world holds only alice, so no rejected job created real
            // entities either.
            assertEquals(List.of(alice), ts.world.getEntities());

            // An unknown animation on an untracked spawn is told, and the model stays still.
            List<String> reply = ts.run(alice, "imodel dev pinata packettd anim nope");
            // On the untracked spawn the error lines come first; the model is still spawned at the
            // anchor.
            assertEquals(List.of(RED + "PACKETTD: animation 'nope' not found", GRAY + "Available: [idle]"), reply.subList(0, 2));
            assertPieces(sent(alice), anchor(alice), render(anchor(alice)));
            frames(ts, 2);
            // Without a found animation, two frames bring no updates.
            assertTrue(updated(sent(alice)).isEmpty());
        }
    }

    @Test
    void quitTakesTheLeaversModelsAndViewsAndDisableTakesTheRest() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.join("alice"), bob = ts.join("bob");
            ts.server.tick(1);
            int n = render(anchor(alice)).size();
            ts.run(bob, "imodel dev pinata packettd viewers all anim idle");
            ts.run(bob, "imodel dev pinata pipeline-td raw");
            ts.run(alice, "imodel dev pinata packettd viewers all");
            ts.run(alice, "imodel dev pinata packettd track");
            ts.run(alice, "imodel dev pinata pipeline-td raw");
            ts.console("imodel dev pinata mapface2 at=spawn");
            int bobPackets = sent(bob).size();
            // This counts real TextDisplay entities; bob's quit is expected to leave exactly half
            // of them.
            int tiles = ts.world.getEntitiesByClass(org.bukkit.entity.TextDisplay.class).size() / 2;

            ts.server.quit(bob);
            ts.server.tick(2);
            // Alice loses bob's model; bob is sent nothing more; his displays leave the world.
            assertEquals(n, removed(sent(alice)).size());
            assertEquals(bobPackets, sent(bob).size());
            assertEquals(tiles, ts.world.getEntitiesByClass(org.bukkit.entity.TextDisplay.class).size());
            assertFalse(ts.world.getEntitiesByClass(org.bukkit.entity.ItemDisplay.class).isEmpty());
            // Tab completion lists only the destroy names that remain after bob's models were
            // taken.
            assertEquals(List.of("all", "packettd", "pinata"), ts.server.tabComplete(alice, "imodel dev destroy "));

            // The server is closed inside the try, so try-with-resources closes it a second time
            // afterwards, and close must allow that.
            ts.close();
            // Shutdown removes alice's two remaining packet models, which with bob's earlier n
            // makes 3n distinct ids.
            assertEquals(3 * n, removed(sent(alice)).size());
            assertEquals(bobPackets, sent(bob).size());
            // Shutdown leaves only alice in the world; every real display, the ItemDisplays
            // included, is gone.
            assertEquals(List.of(alice), ts.world.getEntities());
        }
    }
}
