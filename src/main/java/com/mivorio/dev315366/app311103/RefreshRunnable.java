/*
 * Copies the audio service's current position to the radio screen's seek bar and time text and,
 * while playing, posts itself again a second later, making a refresh loop that ends once playback
 * stops or the service is gone.
 */
package com.mivorio.dev315366.app311103;

final class RefreshRunnable implements Runnable
{
	final Radio48763 radio;

	RefreshRunnable( final Radio48763 activity )
	{
		radio = activity;
	}

	public final void run()
	{
		if( radio.audioService != null )
		{
			final int progress = radio.audioService.getCurrentPosition();

			// A position of -1 still goes to the seek bar, but the time text reads "0:00".
			if( radio.seekBar != null )
				radio.seekBar.setProgress( progress );

			radio.setTimeText( progress != -1 ? FormatUtils.formatDuration( progress ) : "0:00" );

			// Reposts every 1000 ms while playing; with no seek bar, on timeCurrentView instead.
			if( radio.audioService.isPlaying() )
			{
				if( radio.seekBar != null )
					radio.seekBar.postDelayed( radio.refreshRunnable, 1000 );
				else
					radio.timeCurrentView.postDelayed( radio.refreshRunnable, 1000 );
			}
		}
	}
}
