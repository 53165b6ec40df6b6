/*
 * Base for placed models, holding only the name given at construction and no other state.
 */
package jalrobex.pm2.cv.models.api.model.nrpc;

/**
 * A model placed from a blueprint, known by the blueprint's name.
 */
public abstract class AbstractModel {

    private final String name;

    protected AbstractModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
