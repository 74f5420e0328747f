/*
 * Ends a track-info request without showing dialog 2. Unlike ItemFailureRunnable, it leaves
 * pendingTrackInfoItem and trackInfoTask as they are.
 */
package com.mivorio.dev315366.app311103;

import android.widget.Toast;

final class NoItemRunnable implements Runnable
{
	final Radio48763 radio;

	NoItemRunnable( final Radio48763 activity )
	{
		radio = activity;
	}

	public final void run()
	{
		// Removes dialog 3 and toasts; showingTrackInfo is left unchanged.
		radio.removeDialog( 3 );

		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
