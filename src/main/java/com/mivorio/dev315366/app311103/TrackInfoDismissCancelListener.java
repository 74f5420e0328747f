/*
 * Clears the player's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class TrackInfoDismissCancelListener implements DialogInterface.OnCancelListener
{
	final Radio48767 fRadio;
	
	TrackInfoDismissCancelListener(Radio48767 radio)
	{
		fRadio = radio;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		fRadio.showingTrackInfo = false;
	}
}
