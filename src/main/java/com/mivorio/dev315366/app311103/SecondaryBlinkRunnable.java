/*
 * Toggles radio.currentTimeView between visible and invisible on each run, so posting it
 * repeatedly makes the current-time text blink.
 */
package com.mivorio.dev315366.app311103;

import android.view.View;

final class SecondaryBlinkRunnable implements Runnable
{
	final Radio48765 radio;

	SecondaryBlinkRunnable( final Radio48765 activity )
	{
		radio = activity;
	}

	public final void run()
	{
		// With no view the call does nothing and blinkVisible keeps its value.
		if( radio.currentTimeView != null )
		{
			if( radio.blinkVisible )
				radio.currentTimeView.setVisibility( View.VISIBLE );
			else
				radio.currentTimeView.setVisibility( View.INVISIBLE );

			radio.blinkVisible = !radio.blinkVisible;
		}
	}
}
