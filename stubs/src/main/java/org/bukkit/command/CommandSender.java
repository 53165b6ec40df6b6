// Stand-in for the Paper API (not the real server): whoever types a command.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
