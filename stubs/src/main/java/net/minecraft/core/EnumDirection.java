// Stand-in for the Minecraft 1.20 server's internals, by their Spigot-mapped names (not the real
// server): directions; only the axes are needed.
package net.minecraft.core;

public enum EnumDirection {
    /**
     * No directions here, unlike the server's six.
     */
    ;

    /** X, Y and Z. */
    public enum EnumAxis { a, b, c }
}
