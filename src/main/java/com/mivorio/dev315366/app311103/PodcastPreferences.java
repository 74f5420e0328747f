package com.mivorio.dev315366.app311103;

import android.content.Context;

/**
 * The playback preferences the screens read when they start.
 */
final class PodcastPreferences {
    /**
     * Nothing offers another choice, so tracks are always streamed.
     */
    static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.STREAM;
    }
}
