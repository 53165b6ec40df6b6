// Stand-in for the Paper API (not the real server): marks a class that has event handlers.
package org.bukkit.event;

public interface Listener {
}
