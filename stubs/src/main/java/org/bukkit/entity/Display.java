// Stand-in for the Paper API (not the real server): a display entity and its render settings.
package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

/**
 * Declares a display's settings; Brightness holds two light levels, each checked to 0 to 15, and
 * compares by identity, unlike Bukkit's equals.
 */
public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    /** Sets the transformation from an affine matrix. */
    void setTransformationMatrix(Matrix4f matrix);
    int getInterpolationDuration();
    void setInterpolationDuration(int ticks);
    int getInterpolationDelay();
    void setInterpolationDelay(int ticks);
    float getViewRange();
    void setViewRange(float range);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);
    Brightness getBrightness();
    void setBrightness(Brightness brightness);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("Light levels must be between 0 and 15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }
}
