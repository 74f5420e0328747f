/*
 * Scrolls the track-info view to radio.trackInfoScrollY read at run time, not at construction,
 * always with horizontal offset 0.
 */
package com.mivorio.dev315366.app311103;

import android.widget.ScrollView;

final class ScrollToOffsetRunnable implements Runnable
{
	final Radio48764 radio;
	final ScrollView scrollView;

	ScrollToOffsetRunnable( final Radio48764 activity, final ScrollView view )
	{
		radio = activity;
		scrollView = view;
	}

	public final void run()
	{
		scrollView.scrollTo( 0, radio.trackInfoScrollY );
	}
}
