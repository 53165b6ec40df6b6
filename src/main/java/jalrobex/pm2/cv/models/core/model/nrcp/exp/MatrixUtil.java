/*
 * Applies a transform to a TextDisplay, preferring a setTransformationMatrix method looked up once
 * by reflection when the class loads. Otherwise it sets a Bukkit Transformation, either the one
 * passed in or one decomposed from the matrix. Two static flags keep each fallback message to a
 * single log line.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MatrixUtil {

    private static final boolean HAS_PAPER_MATRIX;
    private static final Method SET_MATRIX;

    static {
        // When the method is absent, SET_MATRIX stays null and HAS_PAPER_MATRIX stays false, so
        // apply goes straight to the fallback.
        Method method = null;
        boolean found = false;
        try {
            method = TextDisplay.class.getMethod("setTransformationMatrix", Matrix4f.class);
            found = true;
        } catch (NoSuchMethodException ignored) {

        }
        SET_MATRIX = method;
        HAS_PAPER_MATRIX = found;
    }

    private MatrixUtil() {}

    private static boolean loggedFallback;

    private static boolean loggedReflectionError;

    public static boolean hasPaperMatrixApi() {
        return HAS_PAPER_MATRIX;
    }

    public static void apply(TextDisplay display, Matrix4f matrix, Transformation fallbackSpigot) {
        if (HAS_PAPER_MATRIX && SET_MATRIX != null) {
            try {
                SET_MATRIX.invoke(display, matrix);
                return;
            } catch (Throwable t) {

                if (!loggedReflectionError) {
                    Bukkit.getLogger().warning(
                            "EXP: Paper setTransformationMatrix invoke failed: " + t.getClass().getSimpleName()
                                    + ": " + t.getMessage() + " — falling back to Spigot Transformation decomposition");
                    loggedReflectionError = true;
                }
            }
        }

        // After a failed invoke only the warning above is logged, not this message.
        if (!loggedFallback && !loggedReflectionError) {
            Bukkit.getLogger().info("EXP: Paper matrix API not available, falling back to Spigot Transformation");
            loggedFallback = true;
        }

        if (fallbackSpigot != null) {
            display.setTransformation(fallbackSpigot);
        } else {
            display.setTransformation(decomposeMatrix(matrix));
        }
    }

    /**
     * Splits the matrix into translation, scale and a left rotation, with an identity right
     * rotation; shear cannot be expressed this way. The quaternion is normalized only when it is
     * nonzero, to avoid dividing by a zero length.
     */
    public static Transformation decomposeMatrix(Matrix4f matrix) {
        Vector3f translation = matrix.getTranslation(new Vector3f());
        Vector3f scale = matrix.getScale(new Vector3f());
        Quaternionf rotation = matrix.getUnnormalizedRotation(new Quaternionf());
        if (rotation.lengthSquared() > 0.0f) {
            rotation.normalize();
        }

        return new Transformation(translation, rotation, scale, new Quaternionf());
    }
}
