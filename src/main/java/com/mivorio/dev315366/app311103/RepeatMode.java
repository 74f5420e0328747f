/*
 * Three constants; PlaylistExpander hands the chosen one to Playlist.setRepeatMode.
 */
package com.mivorio.dev315366.app311103;

/** What happens when a track ends: stop at the end of the list, repeat the track, or wrap round. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
