/*
 * Fourteen names in three groups, loading, expanding and saving, each with an in-progress value
 * and its outcomes.
 */
package com.mivorio.dev315366.app311103;

/** The playlist manager's status, kept in its preferences by name and sent in its broadcasts. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
