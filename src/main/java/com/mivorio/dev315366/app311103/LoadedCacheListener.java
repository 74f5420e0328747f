/*
 * Passes each state change of a loaded cache map to the receiver's service, which broadcasts it.
 * It keeps no state beyond the receiver.
 */
package com.mivorio.dev315366.app311103;

/**
 * Broadcasts the state changes of a cache map that the loader has put in place.
 */
public class LoadedCacheListener implements CacheCallback {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}
