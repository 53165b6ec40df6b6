package jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay;

import net.kyori.adventure.text.Component;

import org.joml.Matrix4f;

/**
 * One TextDisplay tile of a face: its text and colours and its transform relative to the model's
 * location.
 *
 * @param backgroundColor packed as ARGB
 */
public record FaceTileData(Component text, int backgroundColor, byte textOpacity, int lineWidth,
                           Matrix4f baseLocalTransform) {}
