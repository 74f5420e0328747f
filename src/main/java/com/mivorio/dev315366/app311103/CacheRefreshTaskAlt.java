/*
 * Reconciles each playlist item's audio-cache entry with storage and with the playback service off
 * the UI thread, then redraws the list if anything changed. The file check is Radio48764.isCached;
 * cached flags are cleared when it fails. Queued downloadable non-live items start downloading
 * while storage is mounted, and entry statuses are moved to match the service. doInBackground
 * returns whether any entry was written, and onPostExecute uses that to call notifyDataSetChanged.
 */
package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskAlt extends AsyncTask<Void,Void,Boolean>
{
	/**
	 * Must be assigned before execute; doInBackground reads it with no null check.
	 */
	Radio48764 radio;
	@Override
    protected Boolean doInBackground( final Void... values )
	{
		boolean updated = false;

		if( radio.playlist != null && radio.audioCacheService != null )
		{
			final boolean storageAvailable = FileUtils.isStorageAvailable();
			final boolean storageMounted = FileUtils.isStorageMounted();

			if( radio.audioService != null )
			{
				final boolean isPlayingThisPlaylist = radio.playlist.isSamePlaylist( radio.audioService.getPlaylist() );
				// For another playlist the current item is AudioItem.empty(), and because
				// isPlayingThisPlaylist is false, the status update is skipped for every item.
				final AudioItem serviceItem = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				final int size = radio.playlist.size();

				// Cancellation is checked before each item, so a cancelled run stops mid-list and
				// keeps the writes already made.
				for( int index = 0; !isCancelled() && index < size; ++index )
				{
					final AudioItem item = radio.playlist.getItem( index );

					if( item != null )
					{
						final String cacheKey = item.getUri();
						final boolean isServiceItem = item.isSameItem( serviceItem );

						if( radio.audioCacheService.hasItem( cacheKey ) )
						{
							final CacheItem cacheItem = radio.audioCacheService.getItem( cacheKey );

							// Clears the entry's flag when isCached() holds, unless storage is available
							// and the item's file exists; with no storage even items with a file are
							// cleared.
							if( cacheItem.isCached() && !(storageAvailable && Radio48764.isCached( radio, cacheKey )) )
							{
								radio.audioCacheService.setCached( cacheKey, false );
								updated = true;
							}

							final CacheState cacheState = cacheItem.getState();

							if( storageMounted && cacheState == CacheState.QUEUED )
							{
								if( item.isDownloadable() )
								{
									if( !item.getContainerType().isLiveStream() )
										radio.audioCacheService.download( item.getUri(), false, false );
								}
							}
							else if( cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING )
							{
								// Example: an entry still marked STREAMING after the service
								// switched to another track becomes STOPPED.
								if( !isPlayingThisPlaylist || !isServiceItem )
								{
									radio.audioCacheService.setStatus( cacheKey, CacheState.STOPPED );
									updated = true;
								}
							}
						}

						// Runs whether or not the cache holds the key; the service's streaming,
						// playing or paused state is copied, and a stopped service writes nothing.
						if( isPlayingThisPlaylist && isServiceItem )
						{
							if( radio.audioService.isPlaying() )
							{
								if( radio.audioService.isStreaming() )
								{
									radio.audioCacheService.setStatus( cacheKey, CacheState.STREAMING );
									updated = true;
								}
								else
								{
									radio.audioCacheService.setStatus( cacheKey, CacheState.PLAYING );
									updated = true;
								}
							}
							else if( radio.audioService.isPaused() )
							{
								radio.audioCacheService.setStatus( cacheKey, CacheState.PAUSED );
								updated = true;
							}
						}
					}
				}
			}
			else
			{
				// With no playback service, only cached flags are checked; no download starts and
				// no status changes.
				final int size = radio.playlist.size();

				for( int index = 0; !isCancelled() && index < size; ++index )
				{
					final AudioItem item = radio.playlist.getItem( index );

					if( item != null )
					{
						final String cacheKey = item.getUri();

						if( radio.audioCacheService.hasItem( cacheKey ) )
						{
							final CacheItem cacheItem = radio.audioCacheService.getItem( cacheKey );

							if( cacheItem.isCached() && !(storageAvailable && Radio48764.isCached( radio, cacheKey )) )
							{
								radio.audioCacheService.setCached( cacheKey, false );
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
		// Only an uncancelled run that wrote something redraws the list.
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
