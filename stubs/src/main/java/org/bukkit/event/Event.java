// Stand-in for the Paper API (not the real server): something that happened, dispatched to listeners.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
