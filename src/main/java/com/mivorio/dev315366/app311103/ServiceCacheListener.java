/*
 * Forwards each cache status change for a URI straight to the service's broadcast method, on
 * whichever thread reports it.
 */
package com.mivorio.dev315366.app311103;

/**
 * Broadcasts the state changes of the cache map the service starts with.
 */
public class ServiceCacheListener implements CacheCallback {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
    }
}
