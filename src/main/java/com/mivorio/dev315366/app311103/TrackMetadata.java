/*
 * Immutable holder built once from three possibly null tag strings, so readers never need a null
 * check.
 */
package com.mivorio.dev315366.app311103;

/**
 * Artist, album and year tags of an audio file; a missing tag is "".
 */
final class TrackMetadata {
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Each null argument is stored as an empty string.
     */
    TrackMetadata(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
