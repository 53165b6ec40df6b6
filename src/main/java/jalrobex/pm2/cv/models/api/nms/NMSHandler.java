package jalrobex.pm2.cv.models.api.nms;

import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;

import org.bukkit.entity.TextDisplay;

/**
 * The bridge to one server version's internals.
 */
public interface NMSHandler {

    /** Null when this version has no packet-only TextDisplays. */
    PacketTextDisplayController getPacketTextDisplayController();

    /** Null when this version has no packet-only display entities. */
    FakeDisplayEntityManager getFakeDisplayEntityManager();

    /** Sets the display's text from a JSON text component; false when it could not be applied. */
    boolean setTextDisplayJsonText(TextDisplay display, String json);
}
