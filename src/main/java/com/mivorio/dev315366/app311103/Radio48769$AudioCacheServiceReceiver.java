/*
 * Broadcast receiver holding a Radio48769 reference; its onReceive ignores every intent it gets.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48769$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio48769 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
