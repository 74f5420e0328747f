/*
 * Runs MediaMetadataRetriever on a worker thread for the first URI passed to execute, packs three
 * tags into TrackMetadata and hands it, or null, to the callback on the UI thread.
 */
package com.mivorio.dev315366.app311103;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file by its URL; null when they cannot be
 * read.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoLoader {
    private final MetadataCallback callback;

    RemoteTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, so the URL is requested with no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // extractMetadata gives null for a tag the file lacks, so TrackMetadata can hold nulls
            // even on success.
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable file.
            return null;
        } finally {
            try {
                // Runs on every path, including the null return from the catch.
                retriever.release();
            } catch (IOException e) {
                // The tags are read; nothing is left to do with the retriever.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataReceived(metadata);
    }
}
