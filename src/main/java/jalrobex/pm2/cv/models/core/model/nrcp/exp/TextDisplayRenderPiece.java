/*
 * Holds every setting one TextDisplay needs: both forms of its transform, the text, the colors,
 * the view range and the interpolation timing. The background factory makes a space with invisible
 * text over a colored background, and the text factory makes a piece with fully opaque text and
 * background. applyTo copies everything except the two transform fields onto an entity.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

public record TextDisplayRenderPiece(
        String boneName,
        Matrix4f paperTransform,
        Transformation spigotTransform,
        Component text,
        int backgroundColor,
        byte textOpacity,
        int lineWidth,
        float viewRange,
        int interpolationDuration,
        int interpolationDelay
) {

    public static TextDisplayRenderPiece background(String boneName, Matrix4f paperTransform, Transformation spigotTransform, Color color) {
        // Copies the matrix so later changes to the caller's Matrix4f do not reach this piece; the
        // Transformation is kept as given.
        return new TextDisplayRenderPiece(
                boneName,
                new Matrix4f(paperTransform),
                spigotTransform,
                Component.text(" "),
                argb(color),
                (byte) 0,
                1000,
                0.5f,
                2,
                0
        );
    }

    public static TextDisplayRenderPiece text(String boneName, Matrix4f paperTransform, Transformation spigotTransform, Component text, int argbColor) {
        return new TextDisplayRenderPiece(
                boneName,
                new Matrix4f(paperTransform),
                spigotTransform,
                text,
                argbColor | 0xFF000000,
                (byte) -1,
                1000,
                0.5f,
                2,
                0
        );
    }

    public void applyTo(TextDisplay display) {

        display.text(text);
        // Turns off the default background so the color set next is the one drawn.
        display.setDefaultBackground(false);
        display.setBackgroundColor(toColor(backgroundColor));
        display.setTextOpacity(textOpacity);
        display.setLineWidth(lineWidth);
        display.setBillboard(Display.Billboard.FIXED);
        display.setShadowed(false);
        display.setBrightness(new Display.Brightness(15, 15));
        display.setSeeThrough(false);
        display.setViewRange(viewRange);
        display.setInterpolationDuration(interpolationDuration);
        display.setInterpolationDelay(interpolationDelay);
    }

    /**
     * Packs alpha, red, green and blue into one int. toColor unpacks the same layout, using >>> so
     * a set top bit does not sign-extend.
     */
    private static int argb(Color color) {
        return ((color.getAlpha() & 0xFF) << 24)
                | ((color.getRed() & 0xFF) << 16)
                | ((color.getGreen() & 0xFF) << 8)
                | (color.getBlue() & 0xFF);
    }

    private static Color toColor(int argb) {
        return Color.fromARGB(
                (argb >>> 24) & 0xFF,
                (argb >>> 16) & 0xFF,
                (argb >>> 8) & 0xFF,
                argb & 0xFF
        );
    }
}
