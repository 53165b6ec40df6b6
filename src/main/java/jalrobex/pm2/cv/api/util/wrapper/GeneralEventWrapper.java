/*
 * Listens for the server's mount and dismount events and fires a wrapper event, with the same two
 * entities, for each one. Registration uses the plug-in from InfiniteVehicles, so init must run
 * before registerWrapperEvents.
 */
package jalrobex.pm2.cv.api.util.wrapper;

import jalrobex.pm2.cv.api.InfiniteVehicles;
import jalrobex.pm2.cv.api.event.wrapper.WrapperEntityDismountEvent;
import jalrobex.pm2.cv.api.event.wrapper.WrapperEntityMountEvent;
import jalrobex.pm2.cv.api.service.NMSEventService;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.spigotmc.event.entity.EntityDismountEvent;
import org.spigotmc.event.entity.EntityMountEvent;

/**
 * The event service for versions that need nothing of their own: it re-fires the server's mount
 * and dismount events as the wrapper events.
 */
public class GeneralEventWrapper implements NMSEventService {

    @Override
    public void registerWrapperEvents() {
        // A new listener is registered on every call, so calling this twice fires each wrapper
        // event twice.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onEntityMount(EntityMountEvent event) {
                // callEvent runs the wrapper listeners at once, inside the handling of the
                // original mount event.
                Bukkit.getPluginManager().callEvent(
                        new WrapperEntityMountEvent(event.getEntity(), event.getMount()));
            }

            @EventHandler
            public void onEntityDismount(EntityDismountEvent event) {
                // getDismounted gives the entity that was left, which becomes the wrapper's second
                // field.
                Bukkit.getPluginManager().callEvent(
                        new WrapperEntityDismountEvent(event.getEntity(), event.getDismounted()));
            }
        }, InfiniteVehicles.getPlugin());
    }
}
