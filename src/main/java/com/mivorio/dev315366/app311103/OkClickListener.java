/*
 * Works together with CancelListener. This listener clears showingTrackInfo when a button is
 * pressed, and CancelListener clears it when the dialog is cancelled.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener
{
	final Radio48763 radio;

	OkClickListener( final Radio48763 activity )
	{
		radio = activity;
	}

	/**
	 * Any button clears the flag; whichButton is ignored.
	 */
	public final void onClick( final DialogInterface dialog, final int whichButton )
	{
		radio.showingTrackInfo = false;
	}
}
