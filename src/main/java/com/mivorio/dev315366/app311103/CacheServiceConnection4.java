/*
 * Connects the screen to the audio cache service. On connect it stores the service, marks it bound
 * and loads the cache file; on disconnect it clears the bound flag and audioCacheStore.
 */
package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Radio48769 radio;

    CacheServiceConnection4(Radio48769 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires a ServiceBinder. The flag is set before loadCache runs.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        radio.audioCacheBound = true;
        // Each new connection loads the same fixed cache file name again.
        radio.audioCacheService.loadCache("Radio48769_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.audioCacheBound = false;
        radio.audioCacheStore = null;
    }
}
