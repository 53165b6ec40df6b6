/*
 * Computes the transform that stretches a text display's glyph cell across a rectangle given by
 * three corners, returning it both as a JOML matrix and as an equivalent Bukkit Transformation.
 * Each variant builds a rotation from the rectangle's edges, translates relative to rotationPoint
 * and scales by the edge lengths. It then applies a glyph transform that sizes and offsets the
 * cell: a single overscanned cell, one cell per character of a line, or a grid of characters and
 * lines. Degenerate rectangles give null.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TextDisplayGeom {

    private static final float OVERSCAN_X = 1.0f;
    private static final float OVERSCAN_Y = 1.0f;

    private static final float GLYPH_OFFSET_X = 0.4f;
    private static final float GLYPH_OFFSET_Y = 0.0f;

    /**
     * Multiplied by the edge lengths to give the display's final scale.
     */
    private static final float CELL_SCALE_X = 8.0f;
    private static final float CELL_SCALE_Y = 4.0f;

    private TextDisplayGeom() {}

    /**
     * The two fields match the matrix and fallback arguments of MatrixUtil.apply.
     */
    public record Rect(Matrix4f paper, Transformation spigot) {}

    public static Rect rectangle(Vector3f topLeft, Vector3f topRight, Vector3f bottomLeft, Vector3f rotationPoint) {
        return rectangle(topLeft, topRight, bottomLeft, rotationPoint, OVERSCAN_X, OVERSCAN_Y);
    }

    public static Rect rectangle(Vector3f topLeft, Vector3f topRight, Vector3f bottomLeft, Vector3f rotationPoint,
                                 float overscanX, float overscanY) {
        Vector3f u = new Vector3f(topRight).sub(topLeft);
        Vector3f v = new Vector3f(bottomLeft).sub(topLeft);

        float uLen = u.length();
        float vLen = v.length();
        // Edges shorter than 1e-6 would make normalization divide by nearly zero, so such
        // rectangles return null.
        if (uLen < 1e-6f || vLen < 1e-6f) return null;

        Vector3f uHat = u.normalize(new Vector3f());
        Vector3f vHat = v.normalize(new Vector3f());

        Vector3f normal = new Vector3f(uHat).cross(vHat);
        // Parallel edges have a zero cross product and leave no plane to face.
        if (normal.lengthSquared() < 1e-12f) return null;
        normal.normalize();

        Vector3f forward = new Vector3f(normal).mul(-1f);
        // lookAlong maps forward to -Z and vHat to +Y, and the conjugate inverts that. Local +Z
        // then points along the normal, +Y runs from the top edge down toward bottomLeft and, for
        // perpendicular edges, +X runs along the top edge.
        Quaternionf rotation = new Quaternionf().lookAlong(forward, vHat).conjugate();

        Vector3f relTL = new Vector3f(topLeft).sub(rotationPoint);

        float cellScaleX = CELL_SCALE_X * overscanX;
        float cellScaleY = CELL_SCALE_Y * overscanY;
        Matrix4f glyphTransform = new Matrix4f()
                .translate(GLYPH_OFFSET_X, GLYPH_OFFSET_Y, 0f)
                .scale(cellScaleX, cellScaleY, 1f);

        // Read right to left: the glyph offset and scale act first. Scaling by the edge lengths
        // then turns a unit step along X or Y into the top or left edge, followed by the rotation
        // and the translation by relTL.
        Matrix4f localTransform = new Matrix4f()
                .translate(relTL)
                .rotate(rotation)
                .scale(uLen, vLen, 1f)
                .mul(glyphTransform);

        // Because the chain has no shear, it folds into one translation, rotation and scale: the
        // glyph offset is scaled by the edge lengths and rotated into the translation. Example:
        // edges of 0.5 and 0.25 with no overscan give a scale of (4, 1, 1) and an offset of 0.2
        // along the top edge.
        Vector3f spigotTranslation = new Vector3f(relTL);
        Vector3f offset = new Vector3f(GLYPH_OFFSET_X * uLen, GLYPH_OFFSET_Y * vLen, 0f);
        rotation.transform(offset);
        spigotTranslation.add(offset);

        Transformation spigot = new Transformation(
                spigotTranslation,
                new Quaternionf(rotation),
                new Vector3f(uLen * cellScaleX, vLen * cellScaleY, 1f),
                new Quaternionf());

        return new Rect(localTransform, spigot);
    }

    public static Rect rectangleMultiChar(
            Vector3f topLeft, Vector3f topRight, Vector3f bottomLeft, Vector3f rotationPoint,
            int charCount, float scaleX) {

        Vector3f u = new Vector3f(topRight).sub(topLeft);
        Vector3f v = new Vector3f(bottomLeft).sub(topLeft);

        float uLen = u.length();
        float vLen = v.length();
        if (uLen < 1e-6f || vLen < 1e-6f) return null;

        Vector3f uHat = u.normalize(new Vector3f());
        Vector3f vHat = v.normalize(new Vector3f());

        Vector3f normal = new Vector3f(uHat).cross(vHat);
        if (normal.lengthSquared() < 1e-12f) return null;
        normal.normalize();

        Vector3f forward = new Vector3f(normal).mul(-1f);
        Quaternionf rotation = new Quaternionf().lookAlong(forward, vHat).conjugate();

        Vector3f relTL = new Vector3f(topLeft).sub(rotationPoint);

        // A charCount of zero or less is treated as 1, so the division below never uses zero.
        float effectiveChars = Math.max(1, charCount);
        // Example: 4 characters at scaleX 1 give a width of 8 / 4 = 2.
        float perCharWidth = (CELL_SCALE_X / effectiveChars) * scaleX;
        float cellScaleY = CELL_SCALE_Y;

        float pixelXOffset = -0.099999994f;
        // With perCharWidth 2 this is 0.5 - 0.099999994 × 0.25 ≈ 0.475.
        float centeringOffset = 0.5f + pixelXOffset * (perCharWidth / CELL_SCALE_X);

        Matrix4f glyphTransform = new Matrix4f()
                .translate(centeringOffset, 0f, 0f)
                .scale(perCharWidth, cellScaleY, 1f);

        Matrix4f localTransform = new Matrix4f()
                .translate(relTL)
                .rotate(rotation)
                .scale(uLen, vLen, 1f)
                .mul(glyphTransform);

        Vector3f spigotTranslation = new Vector3f(relTL);
        // Only an X offset here, since the glyph transform has no Y translation.
        Vector3f offset = new Vector3f(centeringOffset * uLen, 0f, 0f);
        rotation.transform(offset);
        spigotTranslation.add(offset);

        Transformation spigot = new Transformation(
                spigotTranslation,
                new Quaternionf(rotation),
                new Vector3f(uLen * perCharWidth, vLen * cellScaleY, 1f),
                new Quaternionf());

        return new Rect(localTransform, spigot);
    }

    public static Rect rectangleMultiLine(
            Vector3f topLeft, Vector3f topRight, Vector3f bottomLeft, Vector3f rotationPoint,
            int maxCharsPerLine, int lineCount,
            float scaleX, float scaleY, float textHeightIn) {
        // Delegates with a textYOffset of 0.
        return rectangleMultiLine(topLeft, topRight, bottomLeft, rotationPoint,
                maxCharsPerLine, lineCount, scaleX, scaleY, textHeightIn, 0f);
    }

    public static Rect rectangleMultiLine(
            Vector3f topLeft, Vector3f topRight, Vector3f bottomLeft, Vector3f rotationPoint,
            int maxCharsPerLine, int lineCount,
            float scaleX, float scaleY, float textHeightIn, float textYOffset) {

        Vector3f u = new Vector3f(topRight).sub(topLeft);
        Vector3f v = new Vector3f(bottomLeft).sub(topLeft);

        float uLen = u.length();
        float vLen = v.length();
        if (uLen < 1e-6f || vLen < 1e-6f) return null;

        Vector3f uHat = u.normalize(new Vector3f());
        Vector3f vHat = v.normalize(new Vector3f());

        Vector3f normal = new Vector3f(uHat).cross(vHat);
        if (normal.lengthSquared() < 1e-12f) return null;
        normal.normalize();

        Vector3f forward = new Vector3f(normal).mul(-1f);
        Quaternionf rotation = new Quaternionf().lookAlong(forward, vHat).conjugate();

        Vector3f relTL = new Vector3f(topLeft).sub(rotationPoint);

        float effectiveChars = Math.max(1, maxCharsPerLine);
        float effectiveLines = Math.max(1, lineCount);

        float perCharWidth = (CELL_SCALE_X / effectiveChars) * scaleX;
        // Example: 2 lines at scaleY 1 give 4 / 2 = 2.
        float perLineHeight = (CELL_SCALE_Y / effectiveLines) * scaleY;

        float pixelXOffset = -0.099999994f;
        float centeringOffset = 0.5f + pixelXOffset * (perCharWidth / CELL_SCALE_X);

        // Mixes the two offsets by the line-height ratio. With perLineHeight 2 the ratio is 0.25,
        // so yOffset = 0.75 · textYOffset + 0.25 · textHeightIn; with one line at scaleY 1 the
        // ratio is 1 and only textHeightIn counts.
        float yOffset = textYOffset * (1.0f - perLineHeight / CELL_SCALE_Y)
                + textHeightIn * (perLineHeight / CELL_SCALE_Y);

        Matrix4f glyphTransform = new Matrix4f()
                .translate(centeringOffset, yOffset, 0f)
                .scale(perCharWidth, perLineHeight, 1f);

        Matrix4f localTransform = new Matrix4f()
                .translate(relTL)
                .rotate(rotation)
                .scale(uLen, vLen, 1f)
                .mul(glyphTransform);

        Vector3f spigotTranslation = new Vector3f(relTL);
        Vector3f offset = new Vector3f(centeringOffset * uLen, yOffset * vLen, 0f);
        rotation.transform(offset);
        spigotTranslation.add(offset);

        Transformation spigot = new Transformation(
                spigotTranslation,
                new Quaternionf(rotation),
                new Vector3f(uLen * perCharWidth, vLen * perLineHeight, 1f),
                new Quaternionf());

        return new Rect(localTransform, spigot);
    }

    /**
     * Rotates point about origin in place; point is modified and origin is not.
     */
    public static void rotateAround(Vector3f point, Vector3f origin, Quaternionf rotation) {
        point.sub(origin).rotate(rotation).add(origin);
    }
}
