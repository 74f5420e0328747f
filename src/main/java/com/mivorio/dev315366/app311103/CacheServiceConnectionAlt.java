package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the audio cache service and loads this player's own cache file.
 */
final class CacheServiceConnectionAlt implements ServiceConnection
{
	@Override
	public void onServiceConnected(ComponentName className,
		IBinder service)
	{
        // Cast the IBinder and get the cache service instance
        fRadio.audioCacheService =
        		(AudioCacheService) ((ServiceBinder) service).getService();
        // The bound flag is set before loadCache, and each player class uses its own file name.
        fRadio.audioCacheBound = true;

        // Load the cache file of this player
        fRadio.audioCacheService.loadCache(
        		"Radio48768_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
        // audioCacheService itself is not cleared here, only the flag and the player's cache
        // state.
        fRadio.audioCacheBound = false;
        
        // Release the cache state of the player
        fRadio.audioCacheStore = null;
	}
	
	final Radio48768 fRadio;
	CacheServiceConnectionAlt(Radio48768 radio)
	{
		fRadio = radio;
	}
}
