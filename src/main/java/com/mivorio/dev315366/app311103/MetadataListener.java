/*
 * Callback given a stream's title and name, empty strings when unknown.
 */
package com.mivorio.dev315366.app311103;

public interface MetadataListener {
    void onMetadata(String streamTitle, String streamName);
}
