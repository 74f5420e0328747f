package com.mivorio.dev315366.app311103;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio48767 fRadio;
	
	TrackInfoCancelListener(Radio48767 radio)
	{
		fRadio = radio;
	}
	
	/**
	 * This only has an effect while infoTask exists. Without it, no reset happens and the progress
	 * dialog is not removed here.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Close the track info task
		if (fRadio.infoTask != null) {
			
			// Cancel the task
			fRadio.infoTask.cancel(true);
			
			// Reset the TrackInfo Data
			Radio48767.clearInfoTask(fRadio);
			Radio48767.clearPendingTrackItem(fRadio);
			
			// Remove the dialog
			fRadio.removeDialog(3);
		}
	}
}
