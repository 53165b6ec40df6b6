// Stand-in for the Paper server (not the real one): an online player. It keeps the messages and
// maps it was sent, and its connection the packets; there is no network.
package org.bukkit.craftbukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public class CraftPlayer extends CraftLivingEntity implements Player {
    private final String name;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<MapCanvas> maps = new ArrayList<>();
    private final Set<String> permissions = new HashSet<>();
    /**
     * Players start as operators here, unlike a real server, where nobody is op until made so.
     */
    private boolean op = true;
    private boolean online = true;
    private final ServerPlayer handle = new ServerPlayer();

    public CraftPlayer(CraftServer server, String name, Location location) {
        super(server, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override public String getName() { return name; }

    /** The server-side player, whose connection keeps the packets this player was sent. */
    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.echo("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** Every message this player was sent, in order. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An operator passes every check here, whereas Bukkit gives ops only the permissions whose
        // default allows ops.
        return op || permissions.contains(permission);
    }

    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String permission) { permissions.add(permission); }

    @Override public boolean isOnline() { return online; }

    /** Called by the server once the player has quit. */
    public void setOffline() {
        online = false;
    }

    @Override
    public void sendMap(MapView map) {
        maps.add(map.render(this));
    }

    /** The map canvases this player was sent, in order. */
    public List<MapCanvas> getReceivedMaps() {
        return maps;
    }
}
