/*
 * Serves as the Bukkit executor and tab completer for the imodel command. It forwards both calls
 * to the command tree inherited from AbstractCommand, where the dev sub-command is its only child.
 */
package jalrobex.pm2.cv.models.core.command;

import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.core.command.sub.DevCommand;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * The root of /imodel; each sub-command is a child.
 */
public final class ModelCommand extends AbstractCommand implements CommandExecutor, TabCompleter {

    public ModelCommand() {
        super(null);
        addChild(new DevCommand(this));
    }

    @Override
    public String getName() {
        return "imodel";
    }

    @Override
    public String getPermissionNode() {
        return null;
    }

    @Override
    public boolean isConsoleFriendly() {
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        execute(sender, args);
        // Always returns true, so Bukkit never prints the command's usage message, whatever
        // execute did.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return onTabComplete(sender, args);
    }
}
