/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no player field
 * changes.
 */
package com.mivorio.dev315366.app311103;

import android.widget.Toast;

final class TrackInfoFailureToast2 implements Runnable
{
	final Radio48767 fRadio;
	
	TrackInfoFailureToast2(Radio48767 radio)
	{
		fRadio = radio;
	}
	
	@Override
	public void run()
	{
		fRadio.removeDialog(3);

		Toast.makeText(
				fRadio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();		
	}
}
