/*
 * Receives stream metadata for an AudioItem and removes dialog 3. It fills the Radio48766's
 * track-info fields from the item and the metadata, then shows dialog 2 and logs an analytics
 * event. With no metadata, only the item's title and description are used. Otherwise a non-empty
 * song title is appended to the title, and a status text is built for trackInfoShoutcast.
 */
package com.mivorio.dev315366.app311103;

final class StreamInfoCallback implements ShoutcastMetadataListener {

    final Radio48766 radio;

    final AudioItem item;

    StreamInfoCallback(Radio48766 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        radio.removeDialog(3);
        Radio48766.clearPendingTrackInfoItem(radio);

        // The comparison is by reference to ShoutcastMetadata.empty(), so only null or that exact
        // instance counts as missing.
        if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Jazz FM" and song "Blue" give "Jazz FM", two line
                // separators, then "Blue".
                radio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            StringBuilder builder = new StringBuilder();
            // A stream status of 0 reads as offline and any other value as online. Each statistic
            // after it goes on its own line.
            builder.append(metadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline));
            builder.append(lineSeparator);
            builder.append(radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()));
            builder.append(lineSeparator);
            builder.append(radio.getString(R.string.metadata_peak_listeners,metadata.getPeakListeners()));
            builder.append(lineSeparator);
            builder.append(radio.getString(R.string.metadata_max_listeners,metadata.getMaxListeners()));
            builder.append(lineSeparator);
            builder.append(radio.getString(R.string.metadata_bitrate,metadata.getBitrate()));
            radio.trackInfoShoutcast = builder.toString();
        }

        // Artist, album and year are blank in every stream result.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        Radio48766.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio48766.clearTrackInfoLoader(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "7.html");
    }
}
