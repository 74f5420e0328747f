package com.mivorio.dev315366.app311103;

import android.view.View;

/**
 * ControlVisibilityBlinker toggles the visibility of the current time view
 * each time it runs, so that the view blinks.
 */

final class ControlVisibilityBlinker implements Runnable
{

	ControlVisibilityBlinker(Radio48767 radio)
	{
		fRadio = radio;
	}
	
	@Override
	public void run()
	{
		// Each run changes visibility once, so the view only blinks if the run is posted
		// repeatedly. With no view, blinkVisible is not flipped.
		if (fRadio.currentTimeView != null) {
			
			if (fRadio.blinkVisible) {
				
				// Show the view
				fRadio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				
				// Set invisible so it still takes up the same space
				fRadio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			// Flip the state for the next run
			fRadio.blinkVisible =
					!fRadio.blinkVisible;
		}
	}
	
	final Radio48767 fRadio;
}
