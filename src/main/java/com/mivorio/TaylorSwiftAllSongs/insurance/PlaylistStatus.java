/*
 * Names the steps of loading, expanding and saving the playlist file, each with its outcomes;
 * because preferences keep the name, renaming a constant changes what is stored.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * What the playlist manager last did with the playlist file; stored by name in preferences.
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
