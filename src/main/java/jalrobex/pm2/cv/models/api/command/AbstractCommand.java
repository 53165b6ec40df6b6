/*
 * Builds command trees. Each node keeps its children by lower-cased name. execute checks
 * permission and console use before onCommand, which by default drops the first argument and calls
 * the matching child's execute, so the checks repeat at every level. Tab completion walks the same
 * tree and offers only children the sender may use. A false from onCommand makes execute print the
 * usage built from the node's path and children.
 */
package jalrobex.pm2.cv.models.api.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * A node of a command tree: a named command with a permission and a console check, which by
 * default hands its first argument to the child of that name.
 */
public abstract class AbstractCommand {

    private final AbstractCommand parent;
    private final Map<String, AbstractCommand> children = new LinkedHashMap<>();

    protected AbstractCommand(AbstractCommand parent) {
        this.parent = parent;
    }

    public abstract String getName();

    /** The permission the sender needs, or null for none. */
    public abstract String getPermissionNode();

    /** Whether a sender that is not a player may run it. */
    public abstract boolean isConsoleFriendly();

    public void addChild(AbstractCommand child) {
        // Keyed in lower case, so lookups ignore case; a second child with the same name replaces
        // the first.
        children.put(child.getName().toLowerCase(Locale.ROOT), child);
    }

    /**
     * Runs the command with the arguments after its name. False means it was used wrongly, and
     * the usage is shown.
     */
    public boolean onCommand(CommandSender sender, String[] args) {
        if (args.length == 0) return false;
        AbstractCommand child = children.get(args[0].toLowerCase(Locale.ROOT));
        if (child == null) return false;
        // For /x a b c the root gets [a, b, c] and child a gets [b, c]. True is returned whatever
        // the child does, as the child prints its own messages.
        child.execute(sender, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    /** Checks the permission and console use, runs the command, and shows the usage on false. */
    public final void execute(CommandSender sender, String[] args) {
        if (!canUse(sender)) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use /" + getPath() + ".");
            return;
        }
        if (!isConsoleFriendly() && !(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "/" + getPath() + " can only be used by a player.");
            return;
        }
        if (!onCommand(sender, args)) {
            sender.sendMessage(ChatColor.RED + "Usage: " + getUsage());
        }
    }

    /** Completes the arguments after the command's name; never null. */
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 0) return out;
        if (args.length == 1) {
            for (AbstractCommand child : children.values()) {
                // With one argument, each usable child whose name starts with the lower-cased text
                // is offered, so ab offers abc.
                if (child.canUse(sender) && child.getName().startsWith(args[0].toLowerCase(Locale.ROOT))) {
                    out.add(child.getName());
                }
            }
            return out;
        }
        AbstractCommand child = children.get(args[0].toLowerCase(Locale.ROOT));
        if (child == null || !child.canUse(sender)) return out;
        List<String> sub = child.onTabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
        // A null from an overriding child becomes the empty list, which keeps the never-null rule.
        return sub == null ? out : sub;
    }

    public String getUsage() {
        String path = "/" + getPath();
        // A root x with children a and b gives /x <a|b>; a leaf a under it gives /x a <arguments>.
        return children.isEmpty() ? path + " <arguments>" : path + " <" + String.join("|", children.keySet()) + ">";
    }

    private boolean canUse(CommandSender sender) {
        String node = getPermissionNode();
        return node == null || sender.hasPermission(node);
    }

    private String getPath() {
        return parent == null ? getName() : parent.getPath() + " " + getName();
    }
}
