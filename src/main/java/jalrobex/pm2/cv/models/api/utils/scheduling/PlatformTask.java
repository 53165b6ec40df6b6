/*
 * Lets callers cancel repeating tasks without depending on Paper's own scheduled-task type.
 */
package jalrobex.pm2.cv.models.api.utils.scheduling;

/**
 * A scheduled repeating task. Cancelling it again does nothing.
 */
public interface PlatformTask {
    void cancel();
}
