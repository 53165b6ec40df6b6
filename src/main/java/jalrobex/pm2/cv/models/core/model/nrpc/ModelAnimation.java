/*
 * Holds just an animation name; with a package-private constructor, only code in this package
 * creates instances.
 */
package jalrobex.pm2.cv.models.core.model.nrpc;

/**
 * One animation a {@link Model} can play, known by its name.
 */
public final class ModelAnimation {

    private final String animationName;

    ModelAnimation(String animationName) {
        this.animationName = animationName;
    }

    public String getAnimationName() {
        return animationName;
    }
}
