/*
 * A broadcast receiver whose onReceive only calls the static Radio48764.usesAudioCache, which
 * returns false, and ignores the result.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48764$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Radio48764 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio48764.usesAudioCache();
	}

}
