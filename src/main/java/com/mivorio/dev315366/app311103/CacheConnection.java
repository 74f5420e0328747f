/*
 * Binds Radio48763 to AudioCacheService. On connect it stores the service, marks it bound and
 * loads the activity's cache file. On disconnect it clears the bound flag and the activity's
 * audioCacheStore field.
 */
package com.mivorio.dev315366.app311103;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection
{
	final Radio48763 radio;

	CacheConnection( final Radio48763 activity )
	{
		radio = activity;
	}

	public final void onServiceConnected( final ComponentName name, final IBinder service )
	{
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.audioCacheBound = true;
		// The file name is per activity.
		radio.audioCacheService.loadCache( "Radio48763_cache.dat" );
	}

	public final void onServiceDisconnected( final ComponentName name )
	{
		radio.audioCacheBound = false;
		radio.audioCacheStore = null;
	}
}
