package com.lorneza.marionjola;

/**
 * Where a playlist manager stands with its playlist. It is kept in the manager's preferences by
 * name, so other components can read it without binding.
 */
public enum PlaylistStatus {
    /**
     * Each value is kept by its name, so renaming one means an already stored status no longer
     * matches it.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
