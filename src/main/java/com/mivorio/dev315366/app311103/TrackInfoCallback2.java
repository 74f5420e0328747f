/*
 * Handles metadata for an AudioItem on a Radio48765. It removes dialog 3, fills the track-info
 * fields from the item and the metadata, clears the pending item and loader, shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev315366.app311103;

final class TrackInfoCallback2 implements MetadataCallback {

    final Radio48765 radio;

    final AudioItem item;

    TrackInfoCallback2(Radio48765 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.gettingTrackInfoItem = null;

        radio.trackInfoTitle = item.getTitle();
        // A null result still opens dialog 2, with artist, album and year blank and only the
        // item's title and description filled.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.getArtist();
            radio.trackInfoAlbum = metadata.getAlbum();
            radio.trackInfoYear = metadata.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll offset goes back to 0, so the new dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoLoader = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
