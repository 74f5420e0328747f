package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding through audioCacheBound.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Radio48766 radio;

    CacheServiceConnection2(Radio48766 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
        // The binder must be a ServiceBinder, or the cast throws ClassCastException.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).getService();
        radio.audioCacheBound = true;
        // Passes the cache file name as it stands to loadCache right after binding.
        radio.audioCacheService.loadCache("Radio48766_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.audioCacheBound = false;
        Radio48766.clearAudioCacheStore(radio);
    }


}
