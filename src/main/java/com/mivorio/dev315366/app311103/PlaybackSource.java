/*
 * It has only one constant, so every playback source check resolves to STREAM.
 */
package com.mivorio.dev315366.app311103;

/**
 * Whether remote tracks are streamed or downloaded first; only streaming exists.
 */
enum PlaybackSource {
    STREAM
}
