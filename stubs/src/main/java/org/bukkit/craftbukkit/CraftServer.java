// Stand-in for the Paper server (not the real one): worlds, players, plug-ins, events, commands
// and a main-thread loop that ticks 20 times a second. No network, no game rules, no saving.
package org.bukkit.craftbukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftServer implements Server {
    public static final String MINECRAFT_VERSION = "26.1";

    private final Logger logger = Logger.getLogger("Minecraft");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    private final SimplePluginManager pluginManager = new SimplePluginManager();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private volatile Thread mainThread = Thread.currentThread();
    private volatile boolean running;
    private volatile boolean echo;

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "stand-in (MC: " + MINECRAFT_VERSION + ")"; }
    @Override public String getBukkitVersion() { return MINECRAFT_VERSION + "-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion() { return MINECRAFT_VERSION; }
    @Override public Logger getLogger() { return logger; }

    public CraftScheduler getScheduler() { return scheduler; }

    /** Prints player and console messages to standard output when on. */
    public void setEcho(boolean echo) { this.echo = echo; }

    public void echo(String line) {
        if (echo) System.out.println(line);
    }

    public synchronized World createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new CraftWorld(this, n));
    }

    /** Adds a world made elsewhere, such as a version's CraftWorld. */
    public synchronized void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    @Override public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public synchronized World getWorld(String name) { return worlds.get(name); }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override public synchronized Player getPlayer(UUID id) { return players.get(id); }

    @Override
    public synchronized Player getPlayerExact(String name) {
        for (CraftPlayer p : players.values()) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override public SimplePluginManager getPluginManager() { return pluginManager; }
    @Override public CraftConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Always 10 here, while Paper reads the view distance from its server properties.
     */
    @Override public int getViewDistance() { return 10; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public Thread getMainThread() { return mainThread; }
    @Override public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    @Override
    public MapView createMap(World world) {
        return new MapView(nextMapId.getAndIncrement(), world, new org.bukkit.map.MapRenderer() {
            @Override
            public void render(MapView map, org.bukkit.map.MapCanvas canvas, Player player) {
                // A new map has no terrain to draw here.
            }
        });
    }

    /** Reads plugin.yml from the class path, creates the main class and enables it. */
    public JavaPlugin loadPlugin(File pluginsFolder) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        // Only this one plugin.yml is read, while Paper loads every plug-in jar it finds in the
        // plugins folder.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the class path");
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        pluginManager.addPlugin(plugin);
        logger.info("[" + description.getName() + "] Enabling " + description.getName() + " v" + description.getVersion());
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** The player joins at the first world's spawn. */
    public CraftPlayer join(String name) {
        // Every joining player starts at the first world's spawn, while Paper puts a returning
        // player back at their saved position.
        CraftPlayer player = new CraftPlayer(this, name, getWorlds().get(0).getSpawnLocation());
        ((CraftWorld) player.getWorld()).addEntity(player);
        synchronized (this) {
            players.put(player.getUniqueId(), player);
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (this) {
            players.remove(player.getUniqueId());
        }
        player.remove();
        ((CraftPlayer) player).setOffline();
    }

    /**
     * Only enabled plug-ins' own commands are found. The real server also has built-in commands
     * such as help, and it accepts the plugin-name prefix form of a command.
     */
    private PluginCommand findCommand(String label) {
        for (Plugin p : pluginManager.getPlugins()) {
            if (p instanceof JavaPlugin jp && jp.isEnabled() && jp.getCommand(label) != null) return jp.getCommand(label);
        }
        return null;
    }

    /** Runs a command line (without the leading slash) as the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        PluginCommand command = findCommand(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completes the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = findCommand(parts[0].toLowerCase());
        if (command == null || parts.length < 2) return new ArrayList<>();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Runs queued work and the due tasks for one tick. Must run on the main thread. */
    public void tick() {
        // A tick here runs only queued work and scheduler tasks. Worlds and entities are not
        // ticked.
        if (!isPrimaryThread()) throw new IllegalStateException("tick off the main thread");
        for (Runnable r; (r = pending.poll()) != null; ) r.run();
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Makes the calling thread the main thread and ticks 20 times a second until stopped. */
    public void runLoop() {
        mainThread = Thread.currentThread();
        running = true;
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void stopLoop() {
        running = false;
    }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T callSync(Callable<T> work) throws Exception {
        if (isPrimaryThread()) return work.call();
        CompletableFuture<T> future = new CompletableFuture<>();
        pending.add(() -> {
            try {
                future.complete(work.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : new IllegalStateException(e.getCause());
        }
    }

    /** Disables every plug-in, last loaded first. */
    public void shutdown() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            logger.info("[" + plugins[i].getName() + "] Disabling " + plugins[i].getName());
            pluginManager.disablePlugin(plugins[i]);
        }
    }
}
