/*
 * Receiver for the two result broadcasts of SetRingtoneService, RINGTONE_SET and ERROR. onReceive
 * tells them apart by action but takes no step for either, and ignores any other action.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48764$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio48764 activity;

    public Radio48764$SetRingtoneReceiver(Radio48764 activity) {
		super();
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR".equals(action)) {

        }
    }
}
