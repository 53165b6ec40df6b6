// Stand-in for the Paper API (not the real server): the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
