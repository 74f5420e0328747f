/*
 * Toggles the time view of the given Radio48763 screen between shown and hidden each time it runs,
 * driven by the screen's blinkVisible flag.
 */
package com.mivorio.dev315366.app311103;

import android.view.View;

final class TimeBlinkRunnable implements Runnable
{
	final Radio48763 radio;

	TimeBlinkRunnable( final Radio48763 activity )
	{
		radio = activity;
	}

	/**
	 * Flips visibility once per run and does not repost itself; whoever posts it sets the blink
	 * rate.
	 */
	public final void run()
	{
		// A screen without the view leaves the flag unchanged.
		if( radio.timeCurrentView != null )
		{
			if( radio.blinkVisible )
				radio.timeCurrentView.setVisibility( View.VISIBLE );
			else
				radio.timeCurrentView.setVisibility( View.INVISIBLE );

			// The flag holds the next phase: true means the next run shows the view.
			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
