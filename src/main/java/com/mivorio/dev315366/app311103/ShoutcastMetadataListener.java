package com.mivorio.dev315366.app311103;

/**
 * Receives ExpandTask's result on the UI thread.
 */
interface ShoutcastMetadataListener {
    void onMetadataReceived(ShoutcastMetadata metadata);
}
