/*
 * Runs playlist work on an IntentService worker thread, one request at a time, and reports each
 * outcome by broadcast. LOAD reads a named file through PlaylistStorage and keeps the playlist
 * only if the file's timestamp is within a maximum age. EXPAND adds tracks from four string-array
 * resources to the static current playlist through PlaylistExpander, and can then save it. SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in a
 * private preferences file, which the static helpers read back. CANCEL is caught in onStartCommand
 * on the main thread and sets flags that the worker checks around its work.
 */
package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio48769_PlaylistManager extends IntentService {
	/**
	 * Static so code in the same process can read the result through getCurrentPlaylist. It is
	 * assigned before the LOADED and EXPANDED broadcasts are sent.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * CANCEL writes this on the main thread and the worker reads it, hence volatile. Nothing
	 * resets it, so after a cancel every later LOAD or EXPAND on this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load or save replaces this task, and cancels from the main thread mark whichever one it
	 * holds.
	 */
	private volatile PlaylistStorage storage;
	/**
	 * Only EXPAND assigns this, but LOAD also tests it. An expander left cancelled by an earlier
	 * EXPAND therefore makes a later LOAD report CANCELLED_LOADING.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio48769_PlaylistManager() {
	super("Radio48769_PlaylistManager");
}
	
	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called. The value is shared
	 * across instances in the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
  /**
   * Returns the playlist only when the load was neither cancelled nor failed and the file is
   * fresh. Every other outcome returns null and leaves a status for onHandleIntent to report. A
   * cancel without failure sets no status here, so the status stays LOADING and the caller detects
   * it through storage.isCancelled().
   */
  private Playlist loadPlaylist(String filename, long maximumAgeMillis) {
    Playlist playlist = null;
    storage = new PlaylistStorage();
    
    if (storage != null) {
			try {
				// The time is taken before load, so time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				storage.load(Radio48769_PlaylistManager.this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Check if it's still fresh.
					
					long age = now - storage.timestamp;
					
					// A maximum of 0 or less turns the check off. With the default 86400000 ms, a
					// file stamped 90000000 ms ago gives age 90000000 > 86400000, so the result is
					// STALE and null. A stamp in the future gives a negative age, which is also
					// STALE.
					if (maximumAgeMillis > 0L && (age < 0L || age > maximumAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.toPlaylist(Radio48769_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, its superclass, or it would be
				// unreachable and fail to compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    }
    
    return playlist;
  }
	
	/**
	 * Works from any ContextWrapper without a reference to the service, because the status lives
	 * in preferences. Returns UNKNOWN if nothing was ever stored. setStatus stores name(), which
	 * valueOf maps back to the constant.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
  static void setCurrentPlaylist(Playlist playlist) {
  	Radio48769_PlaylistManager.currentPlaylist = playlist;
  }
  
	/**
	 * Needs a non-null playlist and a non-empty filename, or it goes straight to ERROR_SAVING. On
	 * success the status moves from SAVING to SAVED, and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent resultIntent;
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage aims any cancel at this save, but onDestroy leaves the save alone
			// while the status is SAVING.
			storage = new PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(Radio48769_PlaylistManager.this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					// Return result.

					resultIntent = new Intent();
					resultIntent.setAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(resultIntent);
					
				}
			}
		}
		
		// One path covers both bad input and an IOException. With a null filename, the error
		// broadcast has no FILENAME extra.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
  private void setStatus(PlaylistStatus status) {
  	this.status = status;
  	
  	// Same preferences file and key as readStoredStatus. commit() writes before returning, so the
  	// status is stored before any broadcast that follows.
  	SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager", Context.MODE_PRIVATE);
  	if (sharedPreferences != null) {
	  	Editor editor = sharedPreferences.edit();
	  	if (editor != null) {
		  	editor.putString("STATUS", status.name());
		  	editor.commit();
	  	}
  	}
  }
  
  /**
   * Every failure shares this one action. Receivers tell failures apart by the STATUS extra, which
   * is read from the field, so callers must call setStatus first.
   */
  private void broadcastError(String filename, String playlistID) {
  	Intent errorIntent = new Intent();
  	
  	errorIntent.setAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.ERROR");
  	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
  	errorIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
	  	errorIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
	  	errorIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
  	sendBroadcast(errorIntent);
  }

  
  static boolean isExpanding(ContextWrapper contextWrapper) {
  	// Static version.
  	
  	return (readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    // Static version.
    
  	PlaylistStatus status = readStoredStatus(contextWrapper);
  	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

	/**
	 * These checks reflect only the last stored status. EXPAND with saving moves through
	 * EXPANDING, EXPANDED and SAVING, so this returns false while EXPANDED is stored.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    // Static version.
    
  	PlaylistStatus status = readStoredStatus(contextWrapper);
  	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
		super.onCreate();
  }

  /**
   * Runs on the main thread. Storage is marked cancelled only while pending or running and not
   * saving, so an unfinished save can complete. The expander is cancelled whenever it is pending
   * or running.
   */
  @Override
  public void onDestroy() {
		// Only cancel when not saving.
		
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = TaskState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
  }
  
  /**
   * Runs on the worker thread in arrival order. Each branch first stores its starting status and
   * then ends in a success broadcast, a PLAYLIST_NOT_LOADED broadcast or an ERROR broadcast. A
   * null or unknown action matches no branch.
   */
  @Override
  protected void onHandleIntent(Intent intent) {


		Intent resultIntent;
		String action;

    // *** Handle Intent ***
		
		// NOTE: Check intent is not null.
		
		if (intent != null) {
			action = intent.getAction();

			if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.LOAD".equals(action)) {

				// .......... *** LOAD ACTION *** ..........

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long maximumAgeMillis = intent.getLongExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;


				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maximumAgeMillis);

					// Checked after loadPlaylist returns, so a cancel that arrives during the load
					// wins even if a playlist came back, and currentPlaylist keeps its old value.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// && binds tighter than ||, so this reads as either task being cancelled.
						if (storage != null && storage.isCancelled()
								|| expander != null && expander.isCancelled()) {
							// Don't retrieve.
							
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null) {
							// Retrieved successfully.

							if (playlist != null) {
								// Return result.

								resultIntent = new Intent();
								resultIntent.setAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio48769_PlaylistManager.currentPlaylist = playlist;
								resultIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(resultIntent);

							}
						} else {
							// Notify no retrieve.

							resultIntent = new Intent();
							// Sent instead of ERROR when no playlist came back without a cancel.
							// STATUS then holds what loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							resultIntent.setAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(resultIntent);
						}
					}
				}
			} else if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.EXPAND".equals(action)) {

				// .......... *** EXPAND ACTION *** ..........

				Playlist result = null;
				boolean saveAfterExpanding = false;
				int filesResID, titlesResID, descriptionsResID, trackTypesResID;
				String filename;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Radio48769_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistID = playlist.getId();
					// A missing extra yields 0, which is no valid resource id, and getStringArray
					// then throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
					filesResID = intent.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = intent.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = intent.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = intent.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME");
					// Requires the flag and a filename other than "". A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before build runs, so a
								// CANCEL that arrives meanwhile can reach it.
								expander = new PlaylistExpander(playlist.getId(), playlist.getFolder());
								if (expander != null) {
									try {
										String[] files = resources.getStringArray(filesResID);
										String[] titles = resources.getStringArray(titlesResID);
										String[] descriptions = resources.getStringArray(descriptionsResID);
										String[] trackTypes = resources.getStringArray(trackTypesResID);


										result = expander.setOwnerClass(playlist.getOwnerClass()).setTracks(playlist.getTracks())
                        .addTracks(files, titles, descriptions, trackTypes)
                        .build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// Checked before the result, so a cancel during build() is reported as
					// cancelled even if a playlist came back, and currentPlaylist is then left
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						// Don't expand.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (result != null) {
						// Expanded successfully.

						setStatus(PlaylistStatus.EXPANDED);

						if (result != null) {
							// Return result.

							resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio48769_PlaylistManager.currentPlaylist = result;
							resultIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.PLAYLIST_ID", result.getId());

							sendBroadcast(resultIntent);

						}

						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						// Notify failed to be expanded.

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.SAVE".equals(action)) {

				// .......... *** SAVE ACTION *** ..........

				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Radio48769_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME");


				savePlaylist(playlist, filename);

			} else if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.CANCEL".equals(action)) {

				// .......... *** CANCEL ACTION *** ..........

				// NOTE: Cancel request is taken care of in onStartCommand().

			}
		}
  }

  /**
   * Runs on the main thread as each intent arrives, before the intent joins the worker's queue, so
   * a CANCEL reaches work in progress instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

    // *** Handle cancel here rather than in onHandleIntent(). ***
		
		// NOTE: Check intent is not null.
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.CANCEL".equals(action)) {
				// .......... *** CANCEL ACTION *** ..........
				
				cancelled = true;
				
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
  	// The superclass queues every intent for onHandleIntent, CANCEL included, and the CANCEL
  	// branch there does nothing.
  	return super.onStartCommand(intent, flags, startId);
  }
}
