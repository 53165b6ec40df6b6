/*
 * The Minecraft 26.1 bridge holds one packet text display controller and one fake display manager,
 * both created with the handler. Every getter call returns the same instance. Besides these, it
 * sets a real TextDisplay's text from Adventure JSON, reporting failure as false instead of
 * throwing.
 */
package implementation.v26_1.nms;

import jalrobex.pm2.cv.models.api.nms.FakeDisplayEntityManager;
import jalrobex.pm2.cv.models.api.nms.NMSHandler;
import jalrobex.pm2.cv.models.api.nms.packettext.PacketTextDisplayController;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.entity.TextDisplay;

/**
 * The bridge for Minecraft 26.1: packet-only TextDisplays and BlockDisplays.
 */
public final class NMSHandlerImpl implements NMSHandler {

    /**
     * Created once per handler, so callers that fetch the controller at different times all share
     * it.
     */
    private final PacketTextDisplayController packetTextDisplayController = new PacketTextDisplayControllerImpl();
    private final FakeDisplayEntityManager fakeDisplayEntityManager = new FakeDisplayEntityManagerImpl();

    @Override
    public PacketTextDisplayController getPacketTextDisplayController() {
        return packetTextDisplayController;
    }

    @Override
    public FakeDisplayEntityManager getFakeDisplayEntityManager() {
        return fakeDisplayEntityManager;
    }

    /** False when there is no display or the JSON is not a text component. */
    @Override
    public boolean setTextDisplayJsonText(TextDisplay display, String json) {
        // Null input is refused before the deserializer runs, and the display is left as it was.
        if (display == null || json == null) return false;
        // Any RuntimeException from deserializing or from setting the text counts as failure; a
        // display whose deserialize step fails keeps its old text.
        try {
            display.text(GsonComponentSerializer.gson().deserialize(json));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
