/*
 * Declares a broadcast receiver holding a Radio48768 reference; its onReceive ignores every intent
 * it is given.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48768$AudioCacheServiceReceiver
        extends BroadcastReceiver {
    Radio48768 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
