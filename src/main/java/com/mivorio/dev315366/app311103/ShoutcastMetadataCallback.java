/*
 * Fills the screen's track-info fields from Shoutcast stream metadata for one item, then swaps
 * dialog 3 for dialog 2. With no metadata, only the item's title and description are used.
 * Otherwise the song title goes under the item title, and a status block with listener counts and
 * bitrate fills trackInfoShoutcast. Artist, album and year are always set to empty. Before the
 * dialog opens, the scroll offset is reset, showingTrackInfo is set and the load task is cleared.
 */
package com.mivorio.dev315366.app311103;

final class ShoutcastMetadataCallback implements ShoutcastMetadataListener {
    final Radio48769 radio;
    final AudioItem item;

    ShoutcastMetadataCallback(Radio48769 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfoItem();

        // Metadata that is the same object as ShoutcastMetadata.empty() is handled like null.
        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Jazz FM" with song title "Blue" gives "Jazz FM", an empty
                // line, then "Blue"; an empty song title leaves only the item title.
                radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            // Any nonzero stream status counts as online.
            String status = metadata.getStreamStatus() != 0
                    ? radio.getString(R.string.metadata_status_online)
                    : radio.getString(R.string.metadata_status_offline);

            // Five lines follow: status, current and unique listeners, peak, maximum and bitrate.
            radio.trackInfoShoutcast = status + newline +
                    radio.getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(),
                            metadata.getUniqueListeners()) + newline +
                    radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline +
                    radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline +
                    radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
        }

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.resetTrackInfoScrollY();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoLoadTask();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "7.html");
    }
}
