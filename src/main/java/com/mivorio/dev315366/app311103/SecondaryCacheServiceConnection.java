package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection implements ServiceConnection
{
	final Radio48765 radio;

	SecondaryCacheServiceConnection( final Radio48765 activity )
	{
		radio = activity;
	}

	public final void onServiceConnected( final ComponentName name, final IBinder service )
	{
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.audioCacheBound = true;
		// The file name is per activity; the other activity passes its own name.
		radio.audioCacheService.loadCache( "Radio48765_cache.dat" );
	}

	public final void onServiceDisconnected( final ComponentName name )
	{
		// The flag is cleared before the cache slot, so the screen already sees the cache as
		// unbound.
		radio.audioCacheBound = false;

		radio.audioCacheStore = null;
	}
}
