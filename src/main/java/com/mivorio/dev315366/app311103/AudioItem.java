/*
 * An immutable, Parcelable playlist track whose four fields make up its identity: equals, hashCode
 * and the parcel format all use uri, title, description and container type. The ASSET type decides
 * how the item is opened and shown, and isAsset, isDownloadable and showsUri are all derived from
 * it. Items are passed as parcels, so the field order in writeToParcel and CREATOR must stay the
 * same.
 */
package com.mivorio.dev315366.app311103;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (also the audio cache key), title, description and type.
 */
public class AudioItem implements Parcelable {
    /**
     * equals compares by value, so any item built with empty strings and the STREAM type equals
     * this shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaContainerType.STREAM);

    private final String uri;
    private final String title;
    private final String description;
    private final MediaContainerType type;

    public AudioItem(String uri, String title, String description, MediaContainerType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for none. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or a equals b. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isSameItem(AudioItem other) {
        return isSameItem(this, other);
    }

    public String getUri() { return uri; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public MediaContainerType getContainerType() { return type; }

    // No station data supplies these; the "listening to" label leaves empty values out.
    public String getArtist() { return ""; }
    public String getAlbum() { return ""; }
    public String getYear() { return ""; }

    /** A bundled audio file, opened from the assets under the playlist folder. */
    public boolean isAsset() {
        return type == MediaContainerType.ASSET;
    }

    /** A remote item, which the audio cache may download (callers also rule out live streams). */
    public boolean isDownloadable() {
        return !isAsset();
    }

    /** Whether the uri is worth showing and sharing: a remote one is, an asset name is not. */
    public boolean showsUri() {
        return !isAsset();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem a = (AudioItem) o;
        // The strings may be null, so they go through the null-aware eq; the enum is compared by
        // identity.
        return eq(uri, a.uri) && eq(title, a.title) && eq(description, a.description) && type == a.type;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal items hash alike, as HashMap
        // and HashSet require.
        return HashUtils.combineHash(17, new Object[] {uri, title, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by its enum name; on reading, a name MediaContainerType does not
        // have makes valueOf throw IllegalArgumentException.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three strings are read in the order
            // they were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    MediaContainerType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
