/*
 * The playback phases stored on a Playlist, which starts in Stopped.
 */
package com.mivorio.dev315366.app311103;

public enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
