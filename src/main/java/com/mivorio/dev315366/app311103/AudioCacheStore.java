/*
 * Declares the per-uri cache operations used by download and playback code. Setters record
 * progress, state, path and the cached flag, and getters read them back. AudioCacheMap is its
 * implementation here.
 */
package com.mivorio.dev315366.app311103;

/**
 * The audio cache, keyed by item uri: each item's local path, download progress, state and cached flag.
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    /** Directory of the cached files (named apart from Context.getCacheDir). */
    String getCacheDirectory();

    /**
     * One callback hears status changes, and calling this again replaces it.
     */
    void setListener(CacheCallback callback);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setCached(String uri, boolean cached);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheState getStatus(String uri);

    String getPath(String uri);

    String getLocalPath(String uri);

    String getTargetPath(String uri);
}
