package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
	final Radio48764 radio;

	CacheServiceConnection( final Radio48764 activity )
	{
		radio = activity;
	}

	public final void onServiceConnected( final ComponentName name, final IBinder service )
	{
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.audioCacheBound = true;
		// The file name is per activity; the other activity passes its own name.
		radio.audioCacheService.loadCache( "Radio48764_cache.dat" );
	}

	public final void onServiceDisconnected( final ComponentName name )
	{
		// The flag is cleared before clearAudioCacheStore runs, so that code already sees the cache
		// as unbound.
		radio.audioCacheBound = false;

		Radio48764.clearAudioCacheStore( radio );
	}
}
