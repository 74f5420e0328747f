/*
 * A single-method listener. LoadedCacheListener implements it to turn each state change into a
 * broadcast.
 */
package com.mivorio.dev315366.app311103;

/**
 * Told by the cache map whenever the state of an item is set.
 */
public interface CacheCallback {
    void onStatusChanged(String uri, CacheState status);
}
