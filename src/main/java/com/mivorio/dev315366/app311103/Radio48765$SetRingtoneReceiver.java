/*
 * Receiver that the Radio48765 screen registers in onStart for SetRingtoneService's RINGTONE_SET
 * and ERROR actions and unregisters in onStop. It keeps its owner reference, but onReceive only
 * reads the action.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48765$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio48765 owner;

    public Radio48765$SetRingtoneReceiver(Radio48765 context) {
        this.owner = context;
    }

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// both results are currently ignored
		if ("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
