/*
 * Holds one audio-cache entry and lets it travel in a Parcel. The cache code sets the
 * package-private fields directly. writeToParcel and CREATOR must handle the same four fields in
 * the same order, or every field after the mismatch is read wrongly.
 */
package com.mivorio.dev315366.app311103;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: local path, download progress, state and whether the file is cached.
 */
public class CacheItem implements Parcelable {
    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    int progress;
    CacheState state = CacheState.NONE;
    boolean cached;

    /** The shared item returned for uris the cache has no entry for; it is never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return state;
    }

    public boolean isCached() {
        return cached;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeInt(progress);
        // The state travels as its enum name. CREATOR rebuilds it with valueOf, which throws on a
        // name that is not a constant.
        out.writeString(state.name());
        // The flag travels as an int, 1 for true and 0 for false. Any non-zero value reads back as
        // true.
        out.writeInt(cached ? 1 : 0);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.progress = in.readInt();
            item.state = CacheState.valueOf(in.readString());
            item.cached = in.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
