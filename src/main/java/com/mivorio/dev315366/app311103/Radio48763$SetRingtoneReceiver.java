/*
 * Listens for the ringtone service's success and error broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; onReceive matches both actions but takes
 * no step for either.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48763$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio48763 activity;
    public Radio48763$SetRingtoneReceiver(
            Radio48763 activity) {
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
