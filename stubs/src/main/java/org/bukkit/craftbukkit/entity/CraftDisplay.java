// Stand-in for the Paper server (not the real one): a display entity that keeps its settings.
package org.bukkit.craftbukkit.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class CraftDisplay extends CraftEntity implements Display {
    private Matrix4f matrix = new Matrix4f();
    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDuration;
    private int interpolationDelay;
    private float viewRange = 1.0f;
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;

    protected CraftDisplay(CraftServer server, Location location) {
        super(server, location);
    }

    @Override
    public Transformation getTransformation() {
        return new Transformation(transformation.getTranslation(), transformation.getLeftRotation(),
                transformation.getScale(), transformation.getRightRotation());
    }

    @Override
    public void setTransformation(Transformation t) {
        transformation = new Transformation(t.getTranslation(), t.getLeftRotation(), t.getScale(), t.getRightRotation());
        matrix = new Matrix4f().translation(t.getTranslation()).rotate(t.getLeftRotation())
                .scale(t.getScale()).rotate(t.getRightRotation());
    }

    /** Keeps the matrix as given; the Transformation view of it drops any shear. */
    @Override
    public void setTransformationMatrix(Matrix4f m) {
        matrix = new Matrix4f(m);
        Quaternionf rotation = m.getUnnormalizedRotation(new Quaternionf()).normalize();
        // The right rotation is always identity here and the scale is the matrix's column lengths,
        // while Paper splits the matrix into both rotations and a scale.
        transformation = new Transformation(m.getTranslation(new Vector3f()), rotation,
                m.getScale(new Vector3f()), new Quaternionf());
    }

    /** The affine matrix last set, directly or from a Transformation. */
    public Matrix4f getTransformationMatrix() {
        return new Matrix4f(matrix);
    }

    @Override public int getInterpolationDuration() { return interpolationDuration; }
    @Override public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    @Override public int getInterpolationDelay() { return interpolationDelay; }
    @Override public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    @Override public float getViewRange() { return viewRange; }
    @Override public void setViewRange(float range) { this.viewRange = range; }
    @Override public Billboard getBillboard() { return billboard; }
    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    @Override public Brightness getBrightness() { return brightness; }
    @Override public void setBrightness(Brightness brightness) { this.brightness = brightness; }
}
