// Stand-in for the Paper API (not the real server): a named command.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    /**
     * Starts empty here, while Bukkit's Command starts its usage as a slash followed by the name.
     */
    private String usage = "";
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage == null ? "" : usage; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
