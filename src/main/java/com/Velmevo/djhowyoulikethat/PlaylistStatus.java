package com.Velmevo.djhowyoulikethat;

/**
 * The status of a playlist manager, stored in its shared preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * LOADING, EXPANDING and SAVING mark work in progress; the values after each are its outcomes.
     */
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
