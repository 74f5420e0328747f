/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered by the activity in
 * onStart and unregistered in onStop; onReceive only compares the action string and changes no
 * state.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48767$SetRingtoneReceiver extends BroadcastReceiver
{

    final Radio48767 activity;

    public Radio48767$SetRingtoneReceiver(Radio48767 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(!"com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.mivorio.dev315366.app311103.SetRingtoneService.ERROR".equals(action);
        }
    }
}
