/*
 * Keeps one CacheItem per uri in a HashMap and is the AudioCacheStore that travels as a Parcelable
 * between the service, AudioCacheSaver and AudioCacheLoader. All writes go through entry, which
 * creates a record on first use. All reads go through getItem, which never adds one, so hasItem
 * turns true only after some setter has run. Status changes are forwarded to one optional
 * CacheCallback. The listener is not written to the parcel, so a map rebuilt from a parcel has
 * none until setListener is called.
 */
package com.mivorio.dev315366.app311103;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory and handed to the saver and from the loader as a Parcelable. Setters
 * create the entry of an uri that has none; getters give the defaults for an unknown uri.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** Placeholder for "no cache"; the service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items;
    /**
     * At most one listener is kept; setListener replaces it, and null turns notifications off.
     */
    private CacheCallback listener;

    public AudioCacheMap() {
        items = new HashMap<String, CacheItem>();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheMap(Parcel in) {
        // The map is rebuilt in the form ParcelMapUtils.writeParcelableMap wrote it in
        // writeToParcel.
        items = ParcelMapUtils.readParcelableMap(in, CacheItem.class);
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri reads as CacheItem.empty() so the getters need no null checks; that item
        // is not put into the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /** A folder of the app on external storage. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev315366.app311103/cache").getPath();
    }

    @Override
    public void setListener(CacheCallback callback) {
        listener = callback;
    }

    @Override
    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheState status) {
        entry(uri).progress = progress;
        // Progress is stored before setStatus, so a listener told of the new status already sees
        // the new progress.
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        entry(uri).state = status;
        // Only status changes notify the listener; progress, path and cached-flag updates are
        // silent.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setCached(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The path of a cached item, or "" while it is not cached. */
    @Override
    public String getLocalPath(String uri) {
        CacheItem item = getItem(uri);
        // Example: an entry with a path but cached false gives "", and only after setCached(uri,
        // true) does it give that path.
        return item.cached ? item.path : "";
    }

    /** Where a download of uri goes: its guessed file name in the cache directory. */
    @Override
    public String getTargetPath(String uri) {
        // Example: a uri ending in song.mp3 targets song.mp3 in the cache directory, so two uris
        // with the same file name share one target path.
        return FileUtils.withTrailingSeparator(getCacheDirectory()) + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelMapUtils.writeParcelableMap(items, out);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
