/*
 * When metadata arrives for one item, it removes dialog 3 and clears the pending item. It fills
 * the track-info fields from the item and the metadata, resets the scroll offset, marks the info
 * as showing, clears the task and opens dialog 2.
 */
package com.mivorio.dev315366.app311103;

final class TrackInfoCallback3 implements MetadataCallback {
    final Radio48768 radio;
    final AudioItem item;

    TrackInfoCallback3(Radio48768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearPendingTrackItem();
        radio.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year empty, so the dialog still opens with the
        // title and description.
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
        radio.resetScrollY();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoTask();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
