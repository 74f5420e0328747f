/*
 * One-method callback; StreamTrackInfoCallback implements it for the radio screen.
 */
package com.mivorio.dev315366.app311103;

/**
 * Receives StreamTrackInfoTask's result on the UI thread.
 */
interface ShoutcastMetadataListener {
    void onMetadataReceived(ShoutcastMetadata metadata);
}
