package com.MelroLio.EricThomasMotivationalApp;

/**
 * Status of a playlist manager's last load, expand or save, stored by name in its preferences and
 * sent by name in its broadcasts.
 */
public enum LoadStatus {
    /**
     * Constants are stored and sent by name, so renaming one leaves stored or sent values
     * unmatched.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
