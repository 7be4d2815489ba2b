/*
 * The stages of loading, expanding and saving a playlist, with an outcome for each.
 */
package com.ixlerel.dev739608.app921747;

/**
 * The last state of the playlist manager's load, expand and save jobs, kept in preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
