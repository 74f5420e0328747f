/*
 * Removes dialog 3 and clears the pending item and loader of a Radio48766 through static helpers.
 * It then opens dialog 2 showing only the item's title and description, with artist, album, year
 * and stream text blank. It resets the scroll position and logs the event under an error label.
 */
package com.mivorio.dev315366.app311103;

final class TrackInfoErrorTask implements Runnable {

    final Radio48766 radio;

    final AudioItem item;

    TrackInfoErrorTask(Radio48766 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio48766.clearPendingTrackInfoItem(radio);
        Radio48766.clearTrackInfoLoader(radio);

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.getDescription();
        Radio48766.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
