/*
 * Re-publishes entity mount and dismount events as the plugin's wrapper events by registering one
 * listener under InfiniteVehicles.getPlugin() that fires a matching wrapper for each event it
 * receives.
 */
package implementation.v1_20_R2.service;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.api.event.wrapper.WrapperEntityDismountEvent;
import jalrobex.pm2.cv.api.event.wrapper.WrapperEntityMountEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.spigotmc.event.entity.EntityDismountEvent;
import org.spigotmc.event.entity.EntityMountEvent;

public class NMSEventService
        implements jalrobex.pm2.cv.api.service.NMSEventService {
    @Override
    public void registerWrapperEvents() {
        // Each call registers another anonymous listener, so calling it twice fires every wrapper
        // event twice.
        Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
            /*
             * Wrap NMS events
             */

            @EventHandler
            public void onEntityMount(EntityMountEvent event) {
                WrapperEntityMountEvent wrapperEntityMountEvent = new WrapperEntityMountEvent(event.getEntity(),
                        event.getMount());
                // callEvent runs the wrapper's listeners before this handler returns; nothing is
                // read back from the wrapper, so changes made to it never reach the original
                // event.
                Bukkit.getPluginManager().callEvent(wrapperEntityMountEvent);
            }

            @EventHandler
            public void onEntityDismount(EntityDismountEvent event) {
                WrapperEntityDismountEvent wrapperEntityDismountEvent = new WrapperEntityDismountEvent(event.getEntity(),
                        event.getDismounted());
                Bukkit.getPluginManager().callEvent(wrapperEntityDismountEvent);
            }
        }, InfiniteVehicles.getPlugin());
    }
}
