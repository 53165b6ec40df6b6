/*
 * Checks plug-in start-up and core services through TestServer. It covers saving and loading the
 * sample model, loading other .bbmodel files from the models folder, the per-tick player snapshot
 * tracker, and the permission, console and usage checks of the /imodel command tree. Each test
 * builds its server in a fresh temporary folder, so any files written before the TestServer
 * constructor runs are what the plug-in sees on enable.
 */
package jalrobex.pm2.cv.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalrobex.pm2.cv.models.api.ModelAPI;
import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.model.rpc.generator.blueprint.ModelBlueprint;
import jalrobex.pm2.cv.models.api.utils.runtime.PlayerSnapshotTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void enableSavesAndLoadsTheSampleAndImodelAnswersWithUsage() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            // Enabling writes the bundled sample into the plug-in's models folder inside the
            // temporary directory.
            Path saved = dir.resolve("plugins/InfiniteModel/models/pinata.bbmodel");
            assertTrue(Files.exists(saved));
            ModelBlueprint bp = ModelAPI.getBlueprint("pinata");
            assertNotNull(bp);
            // Absolute files are compared so that a relative and an absolute path to the same file
            // still match.
            assertEquals(saved.toFile().getAbsoluteFile(), bp.getFile().getAbsoluteFile());
            assertEquals(4, bp.getBlockbenchModel().getElements().size());
            // An unknown name gives null rather than an exception.
            assertNull(ModelAPI.getBlueprint("missing"));
            assertEquals(ts.plugin, ModelAPI.PLUGIN);

            // Bare /imodel and an unknown subcommand both answer with the usage line as their
            // first message.
            assertTrue(ts.console("imodel").get(0).contains("Usage: /imodel"));
            CraftPlayer alice = ts.join("alice");
            assertTrue(ts.run(alice, "imodel nosuch").get(0).contains("Usage: /imodel"));
        }
    }

    @Test
    void aSecondModelInTheFolderIsLoadedAndTheSampleIsNotOverwritten() throws Exception {
        // The files exist before the server starts, so enable finds them and must keep the
        // existing pinata file instead of writing the sample over it.
        Path models = Files.createDirectories(dir.resolve("plugins/InfiniteModel/models"));
        Files.writeString(models.resolve("pinata.bbmodel"), "{\"elements\":[]}");
        Files.writeString(models.resolve("cube.bbmodel"), "{\"elements\":[]}");
        Files.writeString(models.resolve("broken.bbmodel"), "not json");
        try (TestServer ts = new TestServer(dir)) {
            // Zero elements shows the written pinata file was loaded, not the sample with its four
            // elements.
            assertEquals(0, ModelAPI.getBlueprint("pinata").getBlockbenchModel().getElements().size());
            assertNotNull(ModelAPI.getBlueprint("cube"));
            // The unparsable file is skipped without stopping the other models from loading.
            assertNull(ModelAPI.getBlueprint("broken"));
        }
    }

    @Test
    void snapshotsFollowPlayersEachTick() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer bob = ts.join("bob");
            // The snapshot appears after a tick, and each later tick refreshes it, as the teleport
            // to x 30 then shows.
            ts.server.tick();
            assertEquals(1, PlayerSnapshotTracker.snapshots().size());
            bob.teleport(new Location(ts.world, 30, 64, 0));
            ts.server.tick();
            assertEquals(30, PlayerSnapshotTracker.snapshots().iterator().next().location().getX());
            ts.server.quit(bob);
            // The tick after quitting drops the player's snapshot.
            ts.server.tick();
            assertTrue(PlayerSnapshotTracker.snapshots().isEmpty());
        }
    }

    @Test
    void theCommandTreeChecksPermissionConsoleAndUsage() throws Exception {
        try (TestServer ts = new TestServer(dir)) {
            AbstractCommand root = (AbstractCommand) ts.plugin.getCommand("imodel").getExecutor();
            // Adds a test child to the real root: a player-only command needing test.only that
            // returns false when given no arguments.
            root.addChild(new AbstractCommand(root) {
                @Override public String getName() { return "only"; }
                @Override public String getPermissionNode() { return "test.only"; }
                @Override public boolean isConsoleFriendly() { return false; }
                @Override public boolean onCommand(CommandSender sender, String[] args) {
                    // Returning false makes the tree reply with the child's usage line, as checked
                    // for "imodel only".
                    if (args.length == 0) return false;
                    sender.sendMessage("ran " + args[0]);
                    return true;
                }
            });
            CraftPlayer op = ts.join("op");
            CraftPlayer guest = ts.join("guest");
            // guest loses op, so it lacks test.only for the permission checks below.
            guest.setOp(false);

            assertEquals(List.of("ran x"), ts.run(op, "imodel only x"));
            assertTrue(ts.run(op, "imodel only").get(0).contains("Usage: /imodel only"));
            assertTrue(ts.run(guest, "imodel only x").get(0).contains("permission"));
            assertTrue(ts.console("imodel only x").get(0).contains("only be used by a player"));
            // Tab completion also filters by permission: guest is offered nothing for "o".
            assertEquals(List.of("only"), ts.server.tabComplete(op, "imodel o"));
            assertEquals(List.of(), ts.server.tabComplete(guest, "imodel o"));
        }
    }
}
