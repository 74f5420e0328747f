/*
 * Keeps Radio48763's showingTrackInfo flag in step when the user cancels the dialog instead of
 * pressing a button.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
	final Radio48763 radio;

	CancelListener( final Radio48763 activity )
	{
		radio = activity;
	}

	/**
	 * Back or outside-touch dismissal also clears the showing flag.
	 */
	public final void onCancel( final DialogInterface dialog )
	{
		radio.showingTrackInfo = false;
	}
}
