// Stand-in for the Paper server (not the real one): the start. It creates the server with one
// world, loads the plug-in named by plugin.yml on the class path, enables it, then reads commands
// from standard input. "NAME: command" runs as player NAME (who joins at the world spawn if new);
// any other line runs as the console; "stop" or the end of input disables the plug-in and exits.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Main {
    /**
     * Lines of the form NAME: command have no counterpart in the real console, which runs every
     * line as the console.
     */
    private static final Pattern PLAYER_LINE = Pattern.compile("^(\\w{1,16}):\\s*(.*)$");

    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%6$s%n");
        LogManager.getLogManager().reset();
        Handler out = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        Logger.getLogger("").addHandler(out);

        File dir = new File(System.getProperty("standin.dir", "run"));
        CraftServer server = new CraftServer();
        server.setEcho(true);
        Bukkit.setServer(server);
        server.createWorld("world");
        Thread loop = new Thread(server::runLoop, "Server thread");
        loop.start();
        while (server.getMainThread() != loop) Thread.onSpinWait();
        server.callSync(() -> server.loadPlugin(new File(dir, "plugins")));
        server.getLogger().info("Done! Type commands, NAME: command for a player, or stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String cmd = line.trim();
            if (cmd.isEmpty()) continue;
            if (cmd.equals("stop")) break;
            server.callSync(() -> run(server, cmd));
        }
        server.callSync(() -> {
            server.shutdown();
            return null;
        });
        server.stopLoop();
        loop.join();
        out.flush();
        System.exit(0);
    }

    private static Object run(CraftServer server, String line) {
        Matcher m = PLAYER_LINE.matcher(line);
        CommandSender sender = server.getConsoleSender();
        String command = line;
        if (m.matches()) {
            Player player = server.getPlayerExact(m.group(1));
            sender = player != null ? player : server.join(m.group(1));
            command = m.group(2);
        }
        if (command.startsWith("/")) command = command.substring(1);
        if (!command.isEmpty()) server.dispatchCommand(sender, command);
        return null;
    }
}
