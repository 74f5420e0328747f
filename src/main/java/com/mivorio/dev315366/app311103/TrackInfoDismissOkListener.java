/*
 * Clears the player's showingTrackInfo flag whenever any button of its dialog is clicked; which is
 * ignored.
 */
package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class TrackInfoDismissOkListener implements DialogInterface.OnClickListener
{
	final Radio48767 fRadio;
	
	TrackInfoDismissOkListener(Radio48767 radio)
	{
		fRadio = radio;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		fRadio.showingTrackInfo = false;
	}
	
}
