package com.lorneza.marionjola;

/**
 * The download cache's settings.
 */
public class CacheSettings {
    /**
     * Caching is on unless turned off; while it is off, nothing is downloaded or deleted.
     */
    static boolean enabled = true;

    static boolean isEnabled() {
        return enabled;
    }
}
