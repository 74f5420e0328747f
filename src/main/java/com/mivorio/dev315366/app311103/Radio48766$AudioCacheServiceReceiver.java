/*
 * Receives audio cache broadcasts; each onReceive only makes a static call to
 * Radio48766.usesAudioCache and changes no activity state.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48766$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio48766 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio48766.usesAudioCache();
	}
}
