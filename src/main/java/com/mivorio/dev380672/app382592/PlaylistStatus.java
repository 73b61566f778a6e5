/*
 * The constants fall into loading, expanding and saving groups, each made of an in-progress value
 * and its outcomes.
 */
package com.mivorio.dev380672.app382592;

/**
 * The last step a playlist manager recorded. The names are stored in preferences and sent in
 * broadcasts, so they must not change.
 */
public enum PlaylistStatus {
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
