/*
 * Handles metadata for an AudioItem on a Radio48766. It removes dialog 3, fills the track-info
 * fields, resets scroll and clears the pending item and loader through static helpers. It then
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev315366.app311103;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Radio48766 radio;

    final AudioItem item;

    TrackInfoMetadataCallback(Radio48766 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio48766.clearPendingTrackInfoItem(radio);

        radio.trackInfoTitle = item.getTitle();
        // With null metadata, artist, album and year become empty strings, so the dialog still
        // opens with the title and description.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.getArtist();
            radio.trackInfoAlbum = metadata.getAlbum();
            radio.trackInfoYear = metadata.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // No stream status text applies to this kind of result, so trackInfoShoutcast is blanked
        // in case an earlier stream set it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio48766.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio48766.clearTrackInfoLoader(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
