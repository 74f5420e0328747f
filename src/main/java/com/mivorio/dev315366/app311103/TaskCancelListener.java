/*
 * On dialog cancel, a running track-info loader is cancelled with cancel(true), loader and item
 * are cleared, and dialog 3 is removed.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener
{
	final Radio48764 radio;

	TaskCancelListener( final Radio48764 activity )
	{
		radio = activity;
	}

	public final void onCancel( final DialogInterface dialog )
	{
		// With no loader, cancelling changes nothing.
		if( radio.trackInfoLoader != null )
		{
			radio.trackInfoLoader.cancel( true );
			Radio48764.clearTrackInfoLoader( radio );
			Radio48764.clearTrackInfoItem( radio );
			radio.removeDialog( 3 );
		}
	}
}
