/*
 * One call sets up the re-firing of the server's events as wrapper events.
 */
package jalrobex.pm2.cv.api.service;

/**
 * Re-fires the server's own events as the plug-in's wrapper events.
 */
public interface NMSEventService {

    void registerWrapperEvents();
}
