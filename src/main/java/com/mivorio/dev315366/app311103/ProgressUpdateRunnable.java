/*
 * Shows the playback position from audioService as time text and, when a seek bar exists, as its
 * progress, then reposts radio.progressRunnable after 1000 ms while the service is playing.
 */
package com.mivorio.dev315366.app311103;

final class ProgressUpdateRunnable implements Runnable
{
	final Radio48764 radio;

	ProgressUpdateRunnable( final Radio48764 activity )
	{
		radio = activity;
	}

	public final void run()
	{
		int progress;

		if( radio.audioService != null )
		{
			if( radio.seekBar != null )
			{
				progress = radio.audioService.getCurrentPosition();

				// A position of -1 shows "0:00", though the seek bar still receives -1.
				if( progress != -1 )
				{
					radio.seekBar.setProgress( progress );
					Radio48764.showTimeText( radio, Radio48764.formatTime( progress ) );
				}
				else
				{
					radio.seekBar.setProgress( progress );
					Radio48764.showTimeText( radio, "0:00" );
				}

				// Reposts every 1000 ms while audioService.isPlaying() is true; once it is false the loop
				// ends until posted again.
				if( radio.audioService.isPlaying() )
					radio.seekBar.postDelayed( radio.progressRunnable, 1000 );
			}
			else
			{
				// Without a seek bar only the time text is set, and the repost goes through
				// timeCurrentView.
				progress = radio.audioService.getCurrentPosition();

				if( progress != -1 )
					Radio48764.showTimeText( radio, Radio48764.formatTime( progress ) );
				else
					Radio48764.showTimeText( radio, "0:00" );

				if( radio.audioService.isPlaying() )
					radio.timeCurrentView.postDelayed( radio.progressRunnable, 1000 );
			}
		}
	}
}
