/*
 * Holds the service, uri and filename of one deletion, so that CacheFileTask can report back
 * without knowing anything about the cache.
 */
package com.mivorio.dev315366.app311103;

/**
 * Resets a cache item once CacheFileTask has deleted its file, and broadcasts DELETED.
 */
public class CachedFileCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String filename;

    public CachedFileCallback(AudioCacheService service, String uri, String filename) {
        this.service = service;
        this.uri = uri;
        this.filename = filename;
    }

    /**
     * Called from CacheFileTask.onPostExecute on the UI thread, and only after the delete returned
     * true.
     */
    void onFileDeleted() {
        service.setCached(uri, false);
        service.setStatus(uri, CacheState.READY);
        service.broadcastDeleted(uri, filename);
    }
}
