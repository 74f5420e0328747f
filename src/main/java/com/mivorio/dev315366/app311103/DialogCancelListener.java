/*
 * Clears radio.showingTrackInfo when the dialog is cancelled, so the activity no longer treats the
 * track-info dialog as shown.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final Radio48764 radio;

	DialogCancelListener( final Radio48764 activity )
	{
		radio = activity;
	}

	public final void onCancel( final DialogInterface dialog )
	{
		radio.showingTrackInfo = false;
	}
}
