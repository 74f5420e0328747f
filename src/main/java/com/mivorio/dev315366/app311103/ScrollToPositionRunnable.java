/*
 * Scrolls the given ScrollView to the player's saved scrollY offset when run, keeping the
 * horizontal offset at zero.
 */
package com.mivorio.dev315366.app311103;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable
{
	final Radio48767 fRadio;
	final ScrollView view;
	
	ScrollToPositionRunnable(Radio48767 radio, ScrollView target)
	{
		fRadio = radio;
		view = target;
	}
	
	@Override
	public void run()
	{
		view.scrollTo(0, fRadio.scrollY);
	}
}
