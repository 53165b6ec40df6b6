/*
 * Reads each toggle's system property once, when the enum constant is created, so setting the
 * property later has no effect until the JVM restarts.
 */
package jalrobex.pm2.cv.models.api.utils.config;

/**
 * Debug switches, all off unless the JVM is started with -Dinfinitemodel.debug.NAME=true.
 */
public enum DebugToggle {
    /** Composes a bone chain's animation in one memoised pass instead of the leaf-to-root loop. */
    SINGLE_PASS_COMPOSE;

    private final boolean enabled = Boolean.getBoolean("infinitemodel.debug." + name());

    public static boolean isDebugging(DebugToggle toggle) {
        return toggle.enabled;
    }
}
