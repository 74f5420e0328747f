/*
 * Adds one capability check to MediaPlayer: SEEK_TO is the only supported action, and only while
 * the source reports a positive duration.
 */
package com.mivorio.dev315366.app311103;

import android.media.MediaPlayer;

/** The playback service's MediaPlayer, which also tells what its current source supports. */
class AudioPlayer extends MediaPlayer {

    /** Seeking needs a known duration; live streams report none (0 or less). */
    boolean supports(MediaAction action) {
        return action == MediaAction.SEEK_TO && getDuration() > 0;
    }
}
