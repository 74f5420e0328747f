/*
 * Handles any broadcast by calling the static Radio48767.usesAudioCache query, which returns false
 * and changes no state.
 */
package com.mivorio.dev315366.app311103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio48767$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio48767 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Radio48767.usesAudioCache();
    }
}
