/*
 * Reads the position from the player's audio service on each run, shows it on the seek bar if
 * there is one and as elapsed text, and posts the player's positionRunnable again after 1000 ms
 * only while playing.
 */
package com.mivorio.dev315366.app311103;

final class PlaybackProgressUpdater implements
		Runnable
{
	@Override
	public void run()
	{
		if (fRadio.audioService == null)
			return;

		if (fRadio.seekBar != null) {
			int pos = fRadio.audioService.getCurrentPosition();
			// A position of -1 still goes to the seek bar unchanged, but the text shows 0:00.
			if (pos != -1) {
				fRadio.seekBar.setProgress(pos);
				Radio48767.updateElapsedText(fRadio, Radio48767.formatPosition(pos));
			}
			else {
				fRadio.seekBar.setProgress(pos);
				Radio48767.updateElapsedText(fRadio, "0:00");
			}

			// Once playback stops, no repost is made and the updates end.
			if (fRadio.audioService.isPlaying()) {
				fRadio.seekBar.postDelayed(
						fRadio.positionRunnable,
						1000L);
			}
		}
		else {
			// Otherwise, only update the time
			int pos = fRadio.audioService.getCurrentPosition();
			if (pos != -1)
				Radio48767.updateElapsedText(fRadio, Radio48767.formatPosition(pos));
			else
				Radio48767.updateElapsedText(fRadio, "0:00");
			
			if (fRadio.audioService.isPlaying()) {
				fRadio.currentTimeView.postDelayed(
						fRadio.positionRunnable,
						1000L);
			}
		}
	}
	final Radio48767 fRadio;
	PlaybackProgressUpdater(Radio48767 radio)
	{
		fRadio = radio;
	}
}
