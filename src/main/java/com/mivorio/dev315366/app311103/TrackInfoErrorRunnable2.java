/*
 * Removes dialog 3 and nulls the pending item and loader on a Radio48765. It then shows dialog 2
 * with only the item's title and description, blanks the other fields and sets the scroll offset
 * to 0. The analytics event uses an error label.
 */
package com.mivorio.dev315366.app311103;

final class TrackInfoErrorRunnable2 implements Runnable {

    final Radio48765 radio;

    final AudioItem item;

    TrackInfoErrorRunnable2(Radio48765 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.gettingTrackInfoItem = null;
        radio.trackInfoLoader = null;

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
