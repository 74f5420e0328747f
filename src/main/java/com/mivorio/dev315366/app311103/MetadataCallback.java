/*
 * A single-method callback, so the track-info tasks do not depend on the activity that shows their
 * result.
 */
package com.mivorio.dev315366.app311103;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask on the UI thread; null when
 * they could not be read.
 */
interface MetadataCallback {
    void onMetadataReceived(TrackMetadata metadata);
}
