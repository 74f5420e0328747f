/*
 * Brings the cache service's entries for the Radio48765 playlist in line with what is actually
 * true, working on an AsyncTask worker. It clears cached flags whose files are gone, starts queued
 * downloads, resets stale PLAYING or STREAMING statuses and writes the current item's live status
 * from the audio service. The radio field must be set before execute. The Boolean result goes to
 * onPostExecute on the UI thread, which refreshes the list adapter only when something changed.
 * Every change is written straight to the services, and the task keeps no state of its own.
 */
package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Re-checks every playlist item's cache entry against the files on storage and the service's
 * playback state. It reports whether any entry changed.
 */
final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the caller before execute. Every step reads the playlist and both services through
     * it, so it must not be null when the task runs.
     */
    Radio48765 radio;

    /**
     * Runs off the UI thread. Returns false when the playlist or the cache service is missing,
     * because nothing is checked then.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        // Set to true by any write that should redraw the list. It is returned so that
        // onPostExecute can decide whether to refresh.
        boolean changed = false;
        boolean storageWritable = false;
        
        if ((radio.playlist == null) || (radio.audioCacheService == null)) {
        } else {
            // Readable storage is needed to confirm cached files. Writable storage is needed to
            // start queued downloads.
            boolean storageAvailable = FileUtils.isStorageAvailable();
            storageWritable = FileUtils.isStorageMounted();
            if (radio.audioService != null) {
                Playlist servicePlaylist = radio.audioService.getPlaylist();
                AudioItem serviceItem = null;
                // Items count as playing only when the service holds this same playlist. Otherwise
                // they are compared against an empty item.
                boolean playingThisPlaylist = radio.playlist.isSamePlaylist(servicePlaylist);
                if (playingThisPlaylist) {
                    serviceItem = radio.audioService.getCurrentItem();
                } else {
                    serviceItem = AudioItem.empty();
                }

                // The size is read once. getItem returns null for an index that has since gone out
                // of range, and the null check below skips it.
                int size = radio.playlist.size();
                // Cancellation is checked before each item, so a cancelled task stops partway
                // through and returns what it changed so far.
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String audioId = item.getUri();
                        // Computed before the cache lookup, because the current-item status update
                        // further down runs even for uris that have no cache entry.
                        boolean isCurrentItem = item.isSameItem(serviceItem);
                        if (radio.audioCacheService.hasItem(audioId)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(audioId);
                            if (cacheItem.isCached()) {
                                // The && short-circuits: with unreadable storage, isCached is
                                // not called and the cached flag is cleared anyway.
                                boolean cacheFileExists = storageAvailable && radio.isCached(audioId);
                                if (!cacheFileExists) {
                                    changed = true;
                                    radio.audioCacheService.setCached(audioId, false);
                                }                         
                            }
                            CacheState state = cacheItem.getState();

                            // Queued downloads start only for downloadable items that are not
                            // live streams, and only when storage is writable.
                            if (storageWritable && (state == CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.getContainerType().isLiveStream()) {
                                        // Nothing in this branch sets changed. For example, a
                                        // QUEUED file item on writable storage starts downloading
                                        // here, yet the result may still be false and the list is
                                        // not redrawn.
                                        radio.audioCacheService.download(item.getUri(), false, false);
                                    }
                                }
                            } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                // A PLAYING or STREAMING status left on an item that is not the
                                // current one is reset to STOPPED.
                                if (!playingThisPlaylist || !isCurrentItem) {
                                    changed = true;
                                    radio.audioCacheService.setStatus(audioId, CacheState.STOPPED);
                                }
                            }
                        }
                        
                        // The current item's status is rewritten on every run. This marks the list
                        // changed even when the status is already the same.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                changed = true;
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(audioId, CacheState.STREAMING);
                                } else
                                    radio.audioCacheService.setStatus(audioId, CacheState.PLAYING);
                            } else if (radio.audioService.isPaused()) {
                                changed = true;
                                radio.audioCacheService.setStatus(audioId, CacheState.PAUSED);
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only the cached-file check runs, and no status is
                // touched.
                int size = radio.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);

                    if (item != null) {
                        String audioId = item.getUri();
                        if (radio.audioCacheService.hasItem(audioId)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(audioId);
                            if (cacheItem.isCached()) {
                                boolean cacheFileExists = storageAvailable && radio.isCached(audioId);
                                if (!cacheFileExists) {
                                    changed = true;
                                    radio.audioCacheService.setCached(audioId, false);
                                }
                            }
                        }
                    }                    
                }
            }
        }
        
        // Wrapped as a Boolean because doInBackground returns Object.
        return new Boolean(changed);
    }

    /**
     * Nothing is rolled back on cancel. Each change was written to the cache service as it was
     * made, and the adapter is not refreshed.
     */
    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread. The list is redrawn only when the task was not cancelled and some
     * entry changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
        // Never null, because doInBackground always returns a Boolean. The unboxing in the test
        // below depends on that.
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed) {
            // The adapter is cast to BaseAdapter to reach notifyDataSetChanged. A null adapter is
            // skipped.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
