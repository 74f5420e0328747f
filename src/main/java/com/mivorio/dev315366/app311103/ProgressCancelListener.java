/*
 * Cancels the radio screen's running track-info task when the dialog it listens to is cancelled,
 * then clears the task and pending item and removes dialog 3.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Radio48763 radio;

	ProgressCancelListener( final Radio48763 activity )
	{
		radio = activity;
	}

	/**
	 * Does nothing when no task is set; otherwise it cancels the task before clearing it.
	 */
	public final void onCancel( final DialogInterface dialog )
	{
		if( radio.trackInfoTask != null )
		{
			radio.trackInfoTask.cancel( true );
			radio.trackInfoTask = null;
			radio.pendingTrackInfoItem = null;
			radio.removeDialog( 3 );
		}
	}
}
