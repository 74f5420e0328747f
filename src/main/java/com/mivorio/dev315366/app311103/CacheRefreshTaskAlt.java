package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same pass as CacheRefreshTask for the other activity; radio must be set before execute().
 */
final class CacheRefreshTaskAlt extends AsyncTask<Void,Void,Boolean>
{
	Radio48764 radio;
	@Override
    protected Boolean doInBackground( final Void... values )
	{
		boolean updated = false;

		if( radio.playlist != null && radio.audioCache != null )
		{
			final boolean cacheAvail = FileUtils.isStorageAvailable();
			final boolean cacheMounted = FileUtils.isStorageMounted();

			if( radio.audioService != null )
			{
				final boolean isPlayingThisPlaylist = radio.playlist.b( radio.audioService.t() );
				final AudioItem serviceItem = isPlayingThisPlaylist ? radio.audioService.z() : AudioItem.a();
				final int size = radio.playlist.c();

				// isCancelled() is checked on every item, so a cancelled task stops part way and
				// reports only the changes already made.
				for( int index = 0; !isCancelled() && index < size; ++index )
				{
					final AudioItem item = radio.playlist.b( index );

					if( item != null )
					{
						final String cacheKey = item.b();
						final boolean isServiceItem = item.a( serviceItem );

						if( radio.audioCache.b( cacheKey ) )
						{
							final CacheItem cacheItem = radio.audioCache.a( cacheKey );

							// Clears the entry's flag when c() holds, unless storage is available
							// and the item is protected; with no storage even protected items are
							// cleared.
							if( cacheItem.c() && !(cacheAvail && Radio48764.isItemProtected( radio, cacheKey )) )
							{
								radio.audioCache.a( cacheKey, false );
								updated = true;
							}

							final CacheState cacheState = cacheItem.b();

							// Any entry left PLAYING or STREAMING that is not the service's
							// current item on this playlist is reset to STOPPED.
							if( cacheMounted && cacheState == CacheState.QUEUED )
							{
								if( item.l() )
								{
									if( !item.e().b() )
										radio.audioCache.a( item.b(), false, false );
								}
							}
							else if( cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING )
							{
								if( !isPlayingThisPlaylist || !isServiceItem )
								{
									radio.audioCache.a( cacheKey, CacheState.STOPPED );
									updated = true;
								}
							}
						}

						// Runs whether or not the cache held the key, and after the reset above,
						// so the current item ends with the service's live state.
						if( isPlayingThisPlaylist && isServiceItem )
						{
							if( radio.audioService.B() )
							{
								if( radio.audioService.F() )
								{
									radio.audioCache.a( cacheKey, CacheState.STREAMING );
									updated = true;
								}
								else
								{
									radio.audioCache.a( cacheKey, CacheState.PLAYING );
									updated = true;
								}
							}
							else if( radio.audioService.C() )
							{
								radio.audioCache.a( cacheKey, CacheState.PAUSED );
								updated = true;
							}
						}
					}
				}
			}
			else
			{
				// With no service bound, only the flag check runs; play states are left as they
				// are.
				final int size = radio.playlist.c();

				for( int index = 0; !isCancelled() && index < size; ++index )
				{
					final AudioItem item = radio.playlist.b( index );

					if( item != null )
					{
						final String cacheKey = item.b();

						if( radio.audioCache.b( cacheKey ) )
						{
							final CacheItem cacheItem = radio.audioCache.a( cacheKey );

							if( cacheItem.c() && !(cacheAvail && Radio48764.isItemProtected( radio, cacheKey )) )
							{
								radio.audioCache.a( cacheKey, false );
								updated = true;
							}
						}
					}
				}
			}
		}

		return new Boolean( updated );
	}

	@Override
	protected void onPostExecute( final Boolean updated )
	{
		// Runs on the UI thread; the adapter is refreshed only if something changed and the task
		// was not cancelled.
		if( !isCancelled() && updated.booleanValue() )
		{
			final BaseAdapter adapter = ((BaseAdapter)radio.getListAdapter());

			if( adapter != null )
				adapter.notifyDataSetChanged();
		}
	}

	@Override
    protected void onCancelled()
	{
	}
}
