/*
 * Brings the audio cache service's per-track entries in line with storage and with the audio
 * service's playback, off the main thread, then refreshes the list if any entry changed.
 * doInBackground walks the playlist by index. For each track with a cache entry it clears a stale
 * cached flag, starts queued downloads, and stops entries marked playing or streaming that are no
 * longer current; the current track of the same playlist gets its live playback state. It returns
 * a Boolean that onPostExecute reads to decide on notifyDataSetChanged. The radio field has no
 * null check, so it must be set before the task runs.
 */
package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    Radio48768 radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        // With no playlist or no cache service there is nothing to check, and false means the list
        // is not refreshed.
        if (radio.playlist == null || radio.audioCacheService == null) return new Boolean(false);

        // Both storage checks are read once before the loops, so every track is judged against the
        // same reading.
        boolean audioStorageAvailable = FileUtils.isStorageAvailable();
        boolean storageMounted = FileUtils.isStorageMounted();
        boolean refreshNeeded = false;

        if (radio.audioService != null) {
            boolean samePlaylistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            // When another playlist is playing, items are compared with AudioItem.empty(), so
            // isCurrentItem holds only for a track that matches it.
            AudioItem currentItem = samePlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
            int playlistSize = radio.playlist.size();

            // isCancelled is checked on every pass, so a cancelled task stops early; onPostExecute
            // then drops its result.
            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item == null) continue;

                String id = item.getUri();
                boolean isCurrentItem = item.isSameItem(currentItem);

                if (radio.audioCacheService.hasItem(id)) {
                    CacheItem cacheItem = radio.audioCacheService.getItem(id);
                    // A flagged entry loses its flag when storage is unavailable or the track is
                    // not cached there.
                    if (cacheItem.isCached() && !(audioStorageAvailable && radio.isCachedLocally(id))) {
                        radio.audioCacheService.setCached(id, false);
                        refreshNeeded = true;
                    }

                    CacheState state = cacheItem.getState();
                    // A queued item is downloaded only while storage is mounted and only if it is
                    // downloadable and not a live stream.
                    if (storageMounted && state == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getContainerType().isLiveStream()) {
                            radio.audioCacheService.download(item.getUri(), false, false);
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // A playing or streaming mark becomes STOPPED unless this is the service's
                        // current track of the same playlist; the block below sets that track's
                        // real state.
                        if (!samePlaylistPlaying || !isCurrentItem) {
                            radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                            refreshNeeded = true;
                        }
                    }
                }

                // Example: for the current track of the same playlist, a playing stream gives
                // STREAMING, a playing local file gives PLAYING and a paused one gives PAUSED; in
                // any other state the entry is left as it was set above.
                if (samePlaylistPlaying && isCurrentItem) {
                    if (radio.audioService.isPlaying()) {
                        if (radio.audioService.isStreaming()) {
                            radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                        } else {
                            radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                        }
                        refreshNeeded = true;
                    } else if (radio.audioService.isPaused()) {
                        radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                        refreshNeeded = true;
                    }
                }
            }
        } else {
            // Without an audio service, only the cached-flag check applies.
            int playlistSize = radio.playlist.size();

            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item == null) continue;

                String id = item.getUri();
                if (radio.audioCacheService.hasItem(id)) {
                    CacheItem cacheItem = radio.audioCacheService.getItem(id);
                    if (cacheItem.isCached() && !(audioStorageAvailable && radio.isCachedLocally(id))) {
                        radio.audioCacheService.setCached(id, false);
                        refreshNeeded = true;
                    }
                }
            }
        }

        return new Boolean(refreshNeeded);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean refreshNeeded = (Boolean)result;
        // A cancelled task or a false result leaves the list as it is.
        if (isCancelled() || !refreshNeeded) return;

        BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
