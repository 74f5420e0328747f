/*
 * Updates a Radio48765's seek bar and current-time text from its audio service's position. While
 * playing, it re-posts radio.timeUpdater after 1000 ms. It does nothing when no service is
 * attached.
 */
package com.mivorio.dev315366.app311103;

final class SeekProgressRunnable implements Runnable {
    final Radio48765 radio;

    SeekProgressRunnable(Radio48765 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getCurrentPosition();
                // A position of -1 still sets the bar to -1, but the text falls back to 0:00
                // rather than going through FormatUtils.formatDuration.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTime(FormatUtils.formatDuration(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTime("0:00");
                }

                // reschedule every second while playing
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
                }
            } else {
                // With no seek bar, re-posting goes through currentTimeView, so that view must
                // exist when audio is playing.
                int position = radio.audioService.getCurrentPosition();
                if (position != -1) {
                    radio.setCurrentTime(FormatUtils.formatDuration(position));
                } else {
                    radio.setCurrentTime("0:00");
                }

                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.timeUpdater, 1000L);
                }
            }
        }
    }
}
