/*
 * Scrolls the given view to trackInfoScrollY, reading the field when run, so the offset saved last
 * before running is the one used.
 */
package com.mivorio.dev315366.app311103;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable
{
	final Radio48763 radio;
	final ScrollView scrollView;

	ScrollRunnable( final Radio48763 activity, final ScrollView view )
	{
		radio = activity;
		scrollView = view;
	}

	/**
	 * Restores the saved vertical offset; horizontal scroll is always 0.
	 */
	public final void run()
	{
		scrollView.scrollTo( 0, radio.trackInfoScrollY );
	}
}
