/*
 * Maps the resource track-type strings to constants. Three of the types are live streams, and two
 * of those are playlist files.
 */
package com.mivorio.dev315366.app311103;

import java.util.Locale;

/**
 * A track's type, one of the strings of the _track_types arrays: "stream" (a live stream URL),
 * "pls" and "m3u" (a playlist file URL that the playlist manager expands into live streams),
 * "file" (a remote audio file URL) and "asset" (an audio file bundled under the playlist folder).
 */
public enum MediaContainerType {
    STREAM, PLS, M3U, FILE, ASSET;

    /** Parses a type string; case is ignored. */
    public static MediaContainerType parse(String type) {
        // Trimmed and upper-cased in Locale.US, so " pls " parses as PLS. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        return valueOf(type.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
        return this == STREAM || this == PLS || this == M3U;
    }

    public boolean isPlaylistFile() {
        return this == PLS || this == M3U;
    }
}
