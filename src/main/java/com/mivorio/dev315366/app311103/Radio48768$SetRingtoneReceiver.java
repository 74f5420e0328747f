/*
 * Receives the ringtone service's result broadcasts for Radio48768. onReceive tests the action
 * against the set and error actions but changes nothing for either, so neither result has a
 * visible effect.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48768$SetRingtoneReceiver
        extends BroadcastReceiver {
    final Radio48768 activity;

    public Radio48768$SetRingtoneReceiver(Radio48768 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev315366.app311103.SetRingtoneService.ERROR".equals(action);
        }
    }
}
