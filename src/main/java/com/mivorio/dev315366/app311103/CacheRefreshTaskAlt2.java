package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles each playlist item's cache flag and cache state with the audio
 * service. fRadio must be assigned before the task runs, since it is read without a null check.
 */
final class CacheRefreshTaskAlt2 extends AsyncTask<Object, Object, Boolean>
{
	Radio48767 fRadio;

	@Override
	protected Boolean doInBackground(Object... params)
	{
		boolean changed = false;
	
		// Make sure we are able to complete our job
		if (fRadio.playlist == null ||
				fRadio.audioCacheService == null) {
			// With no playlist or no cache service there is nothing to reconcile, so no change is
			// reported.
			return new Boolean(changed);
		}
		
		boolean storageAvailable = FileUtils.isStorageAvailable();
		boolean storageMounted = FileUtils.isStorageMounted();
		
		// Check everything we have in the cache
		if (fRadio.audioService != null) {
			
			// When the service holds another playlist, playingThisPlaylist is false, so the status
			// updates below are skipped.
			boolean playingThisPlaylist = fRadio.playlist.isSamePlaylist(fRadio.audioService.getPlaylist());
			AudioItem currentItem = playingThisPlaylist ?
					fRadio.audioService.getCurrentItem() : AudioItem.empty();
			
			int itemCount = fRadio.playlist.size();
			
			// A cancel ends the loop early. Changes already made stay in place, but the list is
			// not redrawn.
			for (int i = 0; i < itemCount && !isCancelled(); ++i) {
				
				AudioItem item = fRadio.playlist.getItem(i);
				if (item != null) {
					
					final String id = item.getUri();
					final boolean isCurrentItem = item.isSameItem(currentItem);
					
					if (fRadio.audioCacheService.hasItem(id)) {
						
						// Everything else depends on the fact we have
						// an item in the cache
						CacheItem cacheItem =
								fRadio.audioCacheService.getItem(id);
						
						// Clear the flag on flagged entries whose file is missing
						if (cacheItem.isCached()) {
							// When storageAvailable is false every flag is cleared; otherwise only
							// items whose file is missing lose theirs.
							if (!storageAvailable || !Radio48767.isCached(fRadio, id)) {
								fRadio.audioCacheService.setCached(id,
										false);
								changed = true;
							}
						}
						
						// Check the state of the item we have cached
						CacheState state = cacheItem.getState();
						
						// Start downloading items queued for download
						if (storageMounted &&
								state == CacheState.QUEUED) {
							
							// Only queued items that are remote and not live streams start
							// a download.
							if (item.isDownloadable() && !item.getContainerType().isLiveStream()) {
								fRadio.audioCacheService.download(item.getUri(),
										false, false);
							}
						}
						// Stop an active cache job if this isn't the
						// item we're currently using
						else if ((state == CacheState.PLAYING ||
								state == CacheState.STREAMING) &&
								(!playingThisPlaylist || !isCurrentItem)) {
							
							// Update the state of the item in the cache
							fRadio.audioCacheService.setStatus(id,
									CacheState.STOPPED);
							
							// QUEUED never matches this branch, so an item is either started or
							// stopped, never both. The live item is set again just below.
							changed = true;
							
						}
					}
					
					// Now check if we've loaded the currently playing item.
					// This will allow us to update its state if needed.
					if (playingThisPlaylist && isCurrentItem) {
						
						// This runs even when the item is not in the cache. The state is rewritten
						// on every pass, so changed is true whenever the item is playing or
						// paused. In any other state it is left alone.
						if (fRadio.audioService.isPlaying()) {
							
							if (fRadio.audioService.isStreaming()) {
								fRadio.audioCacheService.setStatus(id,
										CacheState.STREAMING);
								changed = true;
							}
							else {
								fRadio.audioCacheService.setStatus(id,
										CacheState.PLAYING);
								changed = true;
							}
						}
						else if (fRadio.audioService.isPaused()) {
							fRadio.audioCacheService.setStatus(id,
									CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} // for
		}
		else {
			
			// Check for flagged entries when the audio service
			// isn't bound
			
			int itemCount = fRadio.playlist.size();
			
			// Without the audio service only flags are reconciled and cache states are left
			// untouched.
			for (int i = 0; i < itemCount && !isCancelled(); ++i) {

				AudioItem item = fRadio.playlist.getItem(i);
				if (item != null) {

					final String id = item.getUri();
					
					if (fRadio.audioCacheService.hasItem(id)) {
						
						// Everything else depends on the fact we have
						// an item in the cache
						CacheItem cacheItem =
								fRadio.audioCacheService.getItem(id);
						
						// Clear the flag on flagged entries whose file is missing
						if (cacheItem.isCached()) {
							if (!storageAvailable ||
									!Radio48767.isCached(fRadio, id)) {

								fRadio.audioCacheService.setCached(id,
										false);
								changed = true;
							}
						}																									
					}
				}
			}			
		}
		
		return new Boolean(changed);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		
		// onPostExecute runs on the UI thread. The list adapter must be a BaseAdapter or the cast
		// fails.
		if (!isCancelled() && result.booleanValue()) {

			BaseAdapter adapter = (BaseAdapter) fRadio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after a cancel, so no redraw happens.
	 */
	@Override
	protected void onCancelled() {
	}	
}
