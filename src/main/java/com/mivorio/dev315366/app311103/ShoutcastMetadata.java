/*
 * Immutable value holding the seven statistics of a SHOUTCAST v1 server, with one shared EMPTY
 * instance standing for no data.
 */
package com.mivorio.dev315366.app311103;

/**
 * A SHOUTCAST v1 server's statistics, as its 7.html page lists them.
 */
final class ShoutcastMetadata {
    /**
     * All zeros and an empty title; because callers test identity, a separately built all-zero
     * instance is not treated as empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    /**
     * StreamTrackInfoCallback calls length() on it, so it must not be null; an empty string means
     * no current song.
     */
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no statistics"; callers compare with ==.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /**
     * Nonzero when the stream is online.
     */
    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
