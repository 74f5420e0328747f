/*
 * The download and playback states that cache entries, CacheSyncTask and the cache broadcasts all
 * share.
 */
package com.mivorio.dev315366.app311103;

/**
 * State of an item in the audio cache. The STATUS extra of the cache's broadcasts carries name().
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
