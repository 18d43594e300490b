package com.ralreria.Jannine;

/**
 * State of a playlist manager's last job; its name is kept in shared preferences and sent in
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming a constant changes the name stored and broadcast for it.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
