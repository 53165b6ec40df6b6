// Stand-in for the Paper server (not the real one): the console, which may run every command.
package org.bukkit.craftbukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;

public class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final CraftServer server;
    /**
     * Kept here so they can be read back, while the real console only logs what it is sent.
     */
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public CraftConsoleCommandSender(CraftServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.echo(ChatColor.stripColor(message));
    }

    /** Every message the console was sent, in order. */
    public List<String> getMessages() {
        return messages;
    }

    @Override public boolean hasPermission(String permission) { return true; }
}
