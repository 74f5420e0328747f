package com.mivorio.dev315366.app311103;

/**
 * Shows dialog 2 with only the item's title and description when metadata could not be read.
 */
final class TrackInfoFallbackTaskTwo implements Runnable {
    final Radio48769 radio;
    final AudioItem item;

    TrackInfoFallbackTaskTwo(Radio48769 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoItem();
        // The loader is cleared here, before the fields are set.
        radio.clearTrackInfoLoadTask();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.resetTrackInfoScrollY();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
