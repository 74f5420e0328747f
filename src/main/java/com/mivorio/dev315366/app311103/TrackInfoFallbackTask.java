package com.mivorio.dev315366.app311103;

/**
 * Shows dialog 2 with only the item's title and description when metadata could not be read.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Radio48768 radio;
    final AudioItem item;

    TrackInfoFallbackTask(Radio48768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearPendingTrackItem();
        // The loader is cleared here, before the fields are set.
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.resetScrollY();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
