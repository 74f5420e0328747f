/*
 * Receiver that keeps an activity reference in a package-visible field; its onReceive takes no
 * action on any intent it gets.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48763$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio48763 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
