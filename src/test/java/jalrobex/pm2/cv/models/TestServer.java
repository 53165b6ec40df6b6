/*
 * Wraps one server for a test: the constructor registers it with Bukkit, creates the world named
 * world and loads the plug-in from the given folder, and close shuts it down. run and console
 * capture a command's replies by slicing the sender's message list from the size recorded before
 * dispatch.
 */
package jalrobex.pm2.cv.models;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/**
 * Starts the stand-in server with the plug-in enabled, on the test's thread, as the start
 * command does. Ticks run only when a test asks.
 */
public final class TestServer implements AutoCloseable {

    public final CraftServer server = new CraftServer();
    public final World world;
    public final InfiniteModel plugin;

    public TestServer(Path dir) throws Exception {
        // Registered before the plug-in loads, so the plug-in's Bukkit calls reach this server.
        Bukkit.setServer(server);
        world = server.createWorld("world");
        plugin = (InfiniteModel) server.loadPlugin(dir.resolve("plugins").toFile());
    }

    public CraftPlayer join(String name) {
        return server.join(name);
    }

    /** Runs the command as the player and returns the messages it sent back. */
    public List<String> run(CraftPlayer player, String line) {
        int before = player.getMessages().size();
        server.dispatchCommand(player, line);
        // Copied because subList is a view of the growing message list.
        return new ArrayList<>(player.getMessages().subList(before, player.getMessages().size()));
    }

    /** Runs the command as the console and returns the messages it sent back. */
    public List<String> console(String line) {
        List<String> log = server.getConsoleSender().getMessages();
        int before = log.size();
        server.dispatchCommand(server.getConsoleSender(), line);
        return new ArrayList<>(log.subList(before, log.size()));
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
