package com.lorneza.marionjola;

/**
 * The download cache's settings.
 */
public class CacheSettings {
    /**
     * Caching is on unless turned off; while it is off, nothing is downloaded or deleted.
     */
    static boolean enabled = true;

    /**
     * Set to download the playlists' downloadable tracks into the cache without being asked.
     */
    static boolean queueEnabled;

    /**
     * The fields are static, so one setting holds for the whole process.
     */
    static boolean isEnabled() {
        return enabled;
    }

    static boolean isQueueEnabled() {
        return queueEnabled;
    }
}
