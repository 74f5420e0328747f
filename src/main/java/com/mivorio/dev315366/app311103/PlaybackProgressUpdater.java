package com.mivorio.dev315366.app311103;

/**
 * Updates the elapsed time, and the seek bar if there is one. positionRunnable is posted again
 * every 1000 ms only while the service is playing, so updates stop when playback does.
 */
final class PlaybackProgressUpdater implements
		Runnable
{
	@Override
	public void run()
	{
		if (fRadio.fAudioService == null)
			return;

		if (fRadio.seekBar != null) {
			int pos = fRadio.fAudioService.getPosition();
			// A position of -1 means there is none yet, and the time reads 0:00.
			if (pos != -1) {
				fRadio.seekBar.setProgress(pos);
				Radio48767.setElapsedText(fRadio, Radio48767.formatTime(pos));
			}
			else {
				fRadio.seekBar.setProgress(pos);
				Radio48767.setElapsedText(fRadio, "0:00");
			}

			if (fRadio.fAudioService.isPlaying()) {
				fRadio.seekBar.postDelayed(
						fRadio.positionRunnable,
						1000L);
			}
		}
		else {
			
			// Make sure we've synchronized the audio service with our player
			Radio48767.syncPlayer();

			// Otherwise, only update the time
			int pos = fRadio.fAudioService.getPosition();
			if (pos != -1)
				Radio48767.setElapsedText(fRadio, Radio48767.formatTime(pos));
			else
				Radio48767.setElapsedText(fRadio, "0:00");
			
			if (fRadio.fAudioService.isPlaying()) {
				// Without a seek bar the time view schedules the next update, so currentTimeView
				// must not be null here.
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
