/*
 * Holds a station's tracks and the navigation state over them. moveToNext and moveToPrevious apply
 * the shuffle and repeat modes to currentIndex. The track list is copied at construction and never
 * replaced, but getTracks hands out that live list. Index lookups return null instead of throwing,
 * so callers can loop over a size they read earlier.
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current index, playback state and play modes. Built by
 * PlaylistExpander, saved and loaded by PlaylistStorage, shared by the screen and AudioService.
 * equals is Object identity; isSamePlaylist compares ids.
 */
public class Playlist {
    private static final Random RANDOM = new Random();

    private final String id;
    private final String folder;
    private final List<AudioItem> tracks;
    private final String ownerClass;
    /**
     * Stays -1 until a track is chosen. setCurrentIndex stores any value without a range check, so
     * getCurrentItem can return null.
     */
    private int currentIndex = -1;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    public Playlist(String id, String folder, List<AudioItem> tracks, String ownerClass) {
        this.id = id;
        this.folder = folder;
        // Copied, so later changes to the caller's list do not change this playlist. A null list
        // throws NullPointerException.
        this.tracks = new ArrayList<AudioItem>(tracks);
        this.ownerClass = ownerClass;
    }

    /** True when the types array names a pls or m3u entry with a file beside it. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // Only indexes that also have a file entry are checked. For example, types {stream, pls}
        // with files {a} returns false. parse throws on an unknown type string.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (MediaContainerType.parse(types[i]).isPlaylistFile()) {
                return true;
            }
        }
        return false;
    }

    public String getId() { return id; }
    public String getFolder() { return folder; }
    public String getOwnerClass() { return ownerClass; }
    public List<AudioItem> getTracks() { return tracks; }
    public int size() { return tracks.size(); }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The uri of the item at index, the audio cache's key, or null. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? tracks.get(index).getUri() : null;
    }

    public int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            String u = tracks.get(i).getUri();
            // This comparison also accepts nulls, so a track without a uri matches a null
            // argument. For duplicate uris the first index wins.
            if (u == null ? uri == null : u.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 means no current track. */
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int index) { currentIndex = index; }
    public boolean isCurrentIndex(int index) { return index == currentIndex; }
    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public PlaybackState getPlaybackState() { return playbackState; }
    public void setPlaybackState(PlaybackState state) { playbackState = state; }
    public PlaylistMode getPlaylistMode() { return playlistMode; }
    public void setPlaylistMode(PlaylistMode mode) { playlistMode = mode; }
    public RepeatMode getRepeatMode() { return repeatMode; }
    public void setRepeatMode(RepeatMode mode) { repeatMode = mode; }

    /** Same id: the same station's list, though perhaps another instance of it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Moves to the next track. SHUFFLE picks another index at random. At the end of the list a
     * MANUAL move wraps round; an AUTOMATIC one (a track has ended) follows the repeat mode:
     * ONE_TRACK keeps the index, ALL_TRACKS wraps round, OFF stops. False when there is nowhere
     * to go.
     */
    public boolean moveToNext(PlaylistAdvanceMode mode) {
        int n = tracks.size();
        if (n == 0) return false;
        // Repeat-one applies only to automatic advances with a valid current track. A manual next,
        // or a playlist with no track selected, falls through to normal movement.
        if (mode == PlaylistAdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle is checked before the end of the list, so repeat OFF never stops a shuffled
        // list.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
            return true;
        }
        // For example, with 3 tracks at index 2, an automatic advance under OFF returns false and
        // keeps index 2, while a manual advance goes to 0. A stale index past the end also wraps
        // to 0.
        if (currentIndex >= n - 1) {
            if (mode == PlaylistAdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            currentIndex = 0;
        } else {
            // Math.max lifts any index below -1 to 0, and -1 plus 1 is already 0. Either way, with
            // no current track the first move selects index 0.
            currentIndex = Math.max(currentIndex + 1, 0);
        }
        return true;
    }

    /** Moves to the previous track, wrapping round at the start; SHUFFLE picks another index. */
    public boolean moveToPrevious() {
        int n = tracks.size();
        if (n == 0) return false;
        if (playlistMode == PlaylistMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else {
            // Index 0, -1, or a stale index past the end all go to the last track. For example,
            // with 3 tracks, 0 becomes 2 and 2 becomes 1.
            currentIndex = currentIndex <= 0 || currentIndex >= n ? n - 1 : currentIndex - 1;
        }
        return true;
    }

    private int randomOtherIndex() {
        int n = tracks.size();
        // With a single track, or no valid current index, any index may be picked, including the
        // current one.
        if (n == 1 || !isValidIndex(currentIndex)) return RANDOM.nextInt(n);
        // Adds between 1 and n-1 to the current index modulo n, so the result is never the current
        // index. For example, with n=4 and current 3, a draw of 0 gives 0 and a draw of 2 gives 2.
        return (currentIndex + 1 + RANDOM.nextInt(n - 1)) % n;
    }
}
