/*
 * Broadcast receiver with a Radio48765 owner field; its onReceive takes no action on any intent it
 * receives.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48765$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio48765 owner;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// cache broadcasts need no handling here
	}

}
