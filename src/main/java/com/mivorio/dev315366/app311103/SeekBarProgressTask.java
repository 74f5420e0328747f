/*
 * Updates the screen's playback position once. It reads the audio service's position into the seek
 * bar, when there is one, and into the current-time text. While the service is playing it posts
 * progressUpdater again one second later, so it keeps ticking until playback stops. It does
 * nothing without an audio service.
 */
package com.mivorio.dev315366.app311103;

final class SeekBarProgressTask implements Runnable {
    final Radio48768 radio;

    SeekBarProgressTask(Radio48768 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService == null) return;
        // With no seek bar, only the time text changes, and the next update is posted on
        // currentTimeView.
        if (radio.seekBar == null) {
            int position = radio.audioService.getCurrentPosition();
            // A position of -1 shows "0:00" in place of a formatted duration.
            if (position != -1) {
                radio.setCurrentTimeText(FormatUtils.formatDuration(position));
            } else {
                radio.setCurrentTimeText("0:00");
            }
            if (radio.audioService.isPlaying()) {
                radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
                return;
            }
        } else {
            int position = radio.audioService.getCurrentPosition();
            if (position != -1) {
                radio.seekBar.setProgress(position);
                radio.setCurrentTimeText(FormatUtils.formatDuration(position));
            } else {
                radio.seekBar.setProgress(position);
                radio.setCurrentTimeText("0:00");
            }
            if (radio.audioService.isPlaying()) {
                radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
                return;
            }
        }
    }
}
