/*
 * Refreshes the playback position shown by a Radio48766 from its audio service. It updates the
 * seek bar when one exists and always updates the time text. While playback continues, it posts
 * radio.positionUpdater again one second later. It does nothing when no service is attached.
 */
package com.mivorio.dev315366.app311103;

final class PlaybackProgressRunnable implements Runnable {
    final Radio48766 radio;

    PlaybackProgressRunnable(Radio48766 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar, but the text shows 0:00 instead of
                // a formatted time.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    Radio48766.showTimeText(radio, Radio48766.formatTime(position));
                } else {
                    radio.seekBar.setProgress(position);
                    Radio48766.showTimeText(radio, "0:00");
                }

                // reschedule every second while playing
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
                }
            } else {
                // Without a seek bar, the next update is posted through currentTimeView, which
                // must then be non-null.
                int position = radio.audioService.getCurrentPosition();
                if (position != -1) {
                    Radio48766.showTimeText(radio, Radio48766.formatTime(position));
                } else {
                    Radio48766.showTimeText(radio, "0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
                }
            }
        }
    }
}
