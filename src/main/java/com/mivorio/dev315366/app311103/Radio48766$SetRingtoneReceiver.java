/*
 * Listens for the two SetRingtoneService actions, RINGTONE_SET and ERROR, which the activity
 * registers it for in onStart; it matches the action against each and changes no state of the
 * activity.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48766$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio48766 activity;
	
	public Radio48766$SetRingtoneReceiver(Radio48766 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
