/*
 * Reads a bundled asset's artist, album and year tags off the main thread and hands the result to
 * a MetadataCallback on the main thread. execute is given one AssetFileDescriptor, doInBackground
 * reads the tags through MediaMetadataRetriever, and onPostExecute passes the result, which may be
 * null, to the callback. The task owns the descriptor from then on, so callers must not close or
 * reuse it.
 */
package com.mivorio.dev315366.app311103;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset; null when they cannot be read. The
 * descriptor is closed afterwards.
 */
final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
        implements TrackInfoLoader {
    private final MetadataCallback callback;

    AssetTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and execute must be given at least one or this index
        // throws.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length restrict reading to this asset's span within the package's
            // file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable file.
            return null;
        } finally {
            try {
                retriever.release();
                // This runs in finally, so the retriever and descriptor are released after both a
                // successful read and a failed one.
                descriptor.close();
            } catch (IOException e) {
                // The tags are read; nothing is left to do with either.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null here means the tags could not be read, so the callback must accept null.
        callback.onMetadataReceived(metadata);
    }
}
