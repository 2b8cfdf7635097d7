package com.mivorio.dev396765.app375028;

/**
 * Where a playlist manager is in loading, expanding or saving its playlist. The managers store the
 * name in preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored and broadcast by name, so renaming a constant loses saved values.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
