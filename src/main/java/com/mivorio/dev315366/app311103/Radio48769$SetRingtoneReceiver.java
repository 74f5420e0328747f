/*
 * Receives the ringtone service's result broadcasts for the host activity. onReceive only compares
 * the action string and changes no state.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48769$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * The class's host activity.
     */
    final Radio48769 radio;

    /**
     * Constructor.
     *
     * @param radio the host activity.
     */
    public Radio48769$SetRingtoneReceiver(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The comparison with ERROR runs only for actions other than RINGTONE_SET, and its result
        // is not used.
        if (!"com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev315366.app311103.SetRingtoneService.ERROR".equals(action);
        }
    }
}
