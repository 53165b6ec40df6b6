// Stand-in for the Paper API (not the real server): a task on one of the region schedulers.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    /**
     * Paper's cancel returns a CancelledState, not void.
     */
    void cancel();
    boolean isCancelled();
}
