package jalrobex.pm2.cv.models.api.utils.config;

/**
 * Debug switches, all off unless turned on.
 */
public enum DebugToggle {
    /** Composes a bone chain's animation in one memoised pass instead of the leaf-to-root loop. */
    SINGLE_PASS_COMPOSE;

    private volatile boolean enabled;

    public static boolean isDebugging(DebugToggle toggle) {
        return toggle.enabled;
    }

    public static void setDebugging(DebugToggle toggle, boolean enabled) {
        toggle.enabled = enabled;
    }
}
