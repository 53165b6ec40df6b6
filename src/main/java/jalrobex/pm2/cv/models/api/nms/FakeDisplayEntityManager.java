package jalrobex.pm2.cv.models.api.nms;

/**
 * Sends packet-only display entities, which exist for their viewers alone.
 */
public interface FakeDisplayEntityManager {
}
