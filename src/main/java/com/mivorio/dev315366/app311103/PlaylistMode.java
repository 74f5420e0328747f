/*
 * Two constants; PlaylistExpander hands the chosen one to Playlist.setPlaylistMode.
 */
package com.mivorio.dev315366.app311103;

/** The order of play: in list order or shuffled. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
