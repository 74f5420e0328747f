/*
 * Updates the playlist screen's playback position once. It reads the audio service's position into
 * the seek bar, when there is one, and into the time text. While the service is playing it posts
 * progressUpdater again one second later, so updates keep coming every second until playback
 * stops. It does nothing if no audio service is connected.
 */
package com.mivorio.dev315366.app311103;

final class ProgressTimerTask implements Runnable {
    final Radio48769 radio;

    ProgressTimerTask(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService == null) return;

        // With no seek bar, only the time text is updated, and the next update is posted on
        // timeCurrentView.
        if (radio.seekBar == null) {
            int position = radio.audioService.getCurrentPosition();
            // A position of -1 shows "0:00" in place of a formatted duration.
            if (position != -1) {
                radio.setTimeText(FormatUtils.formatDuration(position));
            } else {
                radio.setTimeText("0:00");
            }
            if (radio.audioService.isPlaying()) {
                radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
            }
            return;
        }

        int position = radio.audioService.getCurrentPosition();
        if (position != -1) {
            radio.seekBar.setProgress(position);
            radio.setTimeText(FormatUtils.formatDuration(position));
        } else {
            radio.seekBar.setProgress(position);
            radio.setTimeText("0:00");
        }

        if (radio.audioService.isPlaying()) {
            radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
        }
    }
}
