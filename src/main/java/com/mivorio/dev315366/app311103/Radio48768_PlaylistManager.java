/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load intent reads a
 * stored playlist and tests its age against a limit. An expand intent adds tracks from
 * string-array resources to the current playlist. A save intent writes the current playlist to a
 * file. The single in-memory playlist sits in a static field that load and expand replace and save
 * reads, so an expand or a save only succeeds after a successful load or expand. Each status
 * change is kept in a field and committed to shared preferences for the static query methods, and
 * each result is broadcast.
 */
package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio48768_PlaylistManager extends IntentService {
	
	// static accessors
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist survives across service instances and is reachable from other
	 * classes in the package.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	
	// task objects
	private volatile PlaylistStorage storage = null;
	/**
	 * Volatile since onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent works on the worker thread; loads and saves replace storage, and expands
	 * replace expander.
	 */
	private volatile PlaylistExpander expander = null;
	
	// state
	private volatile boolean cancelled = false;
	/**
	 * No code in the class clears cancelled once set, and status holds UNKNOWN until setStatus
	 * first runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// statically read status
	static PlaylistStatus readStoredStatus(ContextWrapper c) {
		// Yields UNKNOWN if the key is absent; otherwise valueOf maps the stored name back to the
		// enum, which matches because setStatus writes only s.name().
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences storedStuff = c.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
		if(storedStuff!=null && storedStuff.contains(Radio48768_PlaylistManager.Constant.PREF_STATUS)) {
			String statusStr = storedStuff.getString(Radio48768_PlaylistManager.Constant.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStoredStatus(c);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may
		// end in a save.
		if(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper c) {
		return readStoredStatus(c)==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStoredStatus(c);
		if(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	// instance methods
	public Radio48768_PlaylistManager() {
		super(Constant.DEFAULT_NAME);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android calls this on the main thread for each intent before IntentService queues it, so
		// a cancel can reach a running load or expand at once.
		if(intent!=null && Constant.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(storage!=null) {
				storage.state = TaskState.CANCELLED;
			}
			if(expander!=null) {
				expander.cancel();
			}
			// The cancel intent still goes to super below and is queued, and its onHandleIntent
			// branch is empty.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// A running save is allowed to complete so the file is not left half written; other
		// pending or running storage tasks are cancelled.
		if(status!=PlaylistStatus.SAVING) {
			if(storage!=null && (storage.isPending() || storage.isRunning())) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if(expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent==null) return;
    	String action = intent.getAction();
    	if (Constant.ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		boolean hasError = false;
    		boolean wasCancelled = false;
    		
    		String filename = intent.getStringExtra(Constant.EXTRA_FILENAME);
    		// Defaults to 60*60*24*1000 = 86,400,000 ms, one day; 0 or less disables the age
    		// check.
    		long okAge = intent.getLongExtra(Constant.EXTRA_MAX_AGE_MILLISECS, Radio48768_PlaylistManager.Constant.DEFAULT_PLAYLIST_MAX_AGE);
    		
    		Playlist playlist = null;
    		
    		if(filename==null || "".equals(filename)) {
    			hasError = true;
    		} else {
    			playlist = loadPlaylist(filename, okAge);
    			// Tested after loading, so any one of these cancel signals yields
    			// CANCELLED_LOADING even when a playlist was returned.
    			if(cancelled 
    					|| (storage!=null && storage.isCancelled()) 
    					|| (expander!=null && expander.isCancelled())) {
    				wasCancelled = true;
    			}
    		}
    		
    		if(hasError) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		} else if(wasCancelled) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    		} else if(playlist!=null) {
    			if(playlist!=null) {
    				Intent bcast = new Intent();
    				bcast.setAction(Constant.BROADCAST_PLAYLIST_LOADED);
    				bcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// Stored before the broadcast so receivers reading getCurrentPlaylist get the
    				// loaded playlist.
    				setCurrentPlaylist(playlist);
    				bcast.putExtra(Constant.EXTRA_FILENAME, filename);
    				sendBroadcast(bcast);
    			}
    		} else {
    			// Broadcast - not loaded
    			Intent notLoaded = new Intent();
    			// Reached when nothing was loaded and nothing was cancelled; the status extra says
    			// why, for example STALE, NOT_FOUND or ERROR_LOADING.
    			notLoaded.setAction(Constant.BROADCAST_PLAYLIST_NOT_LOADED);
    			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    			notLoaded.putExtra(Constant.EXTRA_STATUS, status.name());
    			notLoaded.putExtra(Constant.EXTRA_FILENAME, filename);
    			sendBroadcast(notLoaded);
    		}
    		
    	} else if (Constant.ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		Playlist raw = Radio48768_PlaylistManager.getCurrentPlaylist();
    		Playlist expanded = null;
    		String pid = null;
    		
    		boolean save = false;
    		String filename = "";
    		
    		// No playlist is in memory yet, so the error broadcast has no filename or id.
    		if(raw==null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    		} else {
    			pid = raw.getId();
    			
        		// An absent extra gives 0, which is not a valid resource id, and getStringArray
        		// then throws Resources.NotFoundException, which ends in ERROR_EXPANDING.
        		int filesResId = intent.getIntExtra(Constant.EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(Constant.EXTRA_TITLES_RES_ID, 0);
        		int descrsResId = intent.getIntExtra(Constant.EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trkTypesResId = intent.getIntExtra(Constant.EXTRA_TRACK_TYPES_RES_ID, 0);
        		
        		filename = intent.getStringExtra(Constant.EXTRA_FILENAME);
        		// A null filename passes the empty-string test, so a set flag makes save true and
        		// savePlaylist then ends in ERROR_SAVING; only an empty string disables saving.
        		save = !"".equals(filename) && intent.getBooleanExtra(Constant.EXTRA_SAVE_AFTER_EXPANDING, false);
    		
	    		String[] files;
				String[] titles;
				String[] descriptions;
				String[] types;
	    		
	    		// An earlier cancel ends the step here, before any resource arrays are read.
	    		if(cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, raw.getId());
	    			return;
	    		} else {
	    			Resources res = this.getResources();
	        		if(res!=null) {
	        			expander = new PlaylistExpander(raw.getId(), raw.getFolder());
	        			if(expander!=null) {
	        				try {
	            				files = res.getStringArray(filesResId);
	            				titles = res.getStringArray(titlesResId);
	            				descriptions = res.getStringArray(descrsResId);
	            				types = res.getStringArray(trkTypesResId);
	            				// Builds from the current playlist's owner class and tracks, then
	            				// adds the tracks given by the four arrays, and build returns the
	            				// new playlist.
	            				expanded = expander.setOwnerClass(raw.getOwnerClass()).setTracks(raw.getTracks())
	            						.addTracks(files, titles, descriptions, types)
	            						.build();
	        				} catch (Resources.NotFoundException e) {
	        					e.printStackTrace();
	        				}
	        			}
	        		}
	    		}
	    		
	    		// Cancellation wins over a built result, so a late cancel drops the new playlist
	    		// and leaves the shared one unchanged.
	    		if(expander!=null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, pid);
	    		} else if(expanded!=null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			if(expanded!=null) {
	    				Intent bcast = new Intent();
	    				bcast.setAction(Constant.BROADCAST_PLAYLIST_EXPANDED);
	    				bcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				Radio48768_PlaylistManager.setCurrentPlaylist(expanded);
	    				bcast.putExtra(Constant.EXTRA_PLAYLIST_ID, expanded.getId());
	    				sendBroadcast(bcast);
	    			}
	    			
	    			// Saving happens after the EXPANDED broadcast, so the stored status then
	    			// passes through SAVING to SAVED or ERROR_SAVING.
	    			if(save) {
	    				savePlaylist(expanded, filename);
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, pid);
	    		}
    		}
    		
    	} else if (Constant.ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Saves the playlist the last load or expand left behind; a null one makes
    		// savePlaylist report ERROR_SAVING.
    		Playlist pl = getCurrentPlaylist();
    		String filename = intent.getStringExtra(Constant.EXTRA_FILENAME);
    		savePlaylist(pl, filename);
    	} else if(Constant.ACTION_CANCEL.equals(action)) {
    		// The cancel flag has already been set.
    		// So we do nothing else here.
    	}
	}
	
	/**
	 * Returns a playlist only for a load that neither failed nor was cancelled and a file that is
	 * young enough. A cancel without a failure leaves the status at LOADING for onHandleIntent to
	 * turn into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long okAge) {
		Playlist result = null;
		storage = new PlaylistStorage();
		
		if(storage!=null) {
			try {	
				// Read before loading so reading time is not counted in the age.
				long currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				if(!storage.isCancelled() && !storage.hasFailed()) {
					long fileAge = currentTime - storage.timestamp;
					// Example: okAge 86,400,000 and a file stamped 90,000,000 ms ago give fileAge
					// above okAge, so STALE and null; a negative age from a future stamp is also
					// stale.
					if(okAge>0 && (fileAge<0 || fileAge>okAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch because FileNotFoundException extends it; a
				// missing file gives NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean hasError = false;
		
		if(playlist==null || filename==null || "".equals(filename)) {
			hasError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees this save, and with status SAVING it does not
			// cancel it.
			storage = new PlaylistStorage(playlist);
			if(storage!=null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction(Constant.BROADCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(Constant.EXTRA_FILENAME, filename);
					sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
					hasError = true;
				}
			}
		}
		
		if(hasError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated first because broadcasts read it next; commit is synchronous, so
	 * readStoredStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences storedStuff = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
		if(storedStuff!=null) {
			SharedPreferences.Editor editor = storedStuff.edit();
			if(editor!=null) {
				editor.putString(Radio48768_PlaylistManager.Constant.PREF_STATUS, s.name());
		    	editor.commit();
			}
		}
	}
	
	/**
	 * Reads status from the field, so callers must set it beforehand; null filename or id values
	 * are not added.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(Constant.BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(Constant.EXTRA_STATUS, status.name());
		if(filename!=null) {
			bcast.putExtra(Constant.EXTRA_FILENAME, filename);
		}
		if(playlistId!=null) {
			bcast.putExtra(Constant.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcast);
	}
	
	// others
	static interface Constant {
		// default name
		public static final String DEFAULT_NAME = "Radio48768_PlaylistManager";
		
		// Timings
		public static final long DEFAULT_PLAYLIST_MAX_AGE = 60*60*24*1000L;
		
		// intent actions, extras
		public static final String ACTION_LOAD = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.action.LOAD";
		public static final String ACTION_SAVE = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.action.SAVE";
		public static final String ACTION_EXPAND = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.action.EXPAND";
		public static final String ACTION_CANCEL = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.action.CANCEL";
		public static final String EXTRA_FILENAME = "com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String EXTRA_STATUS = "com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS";
		public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev315366.app311103.PlaylistManager.extra.PLAYLIST_ID";
		
		// broadcast actions
		public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_ERROR = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.ERROR";
		
		// preferences
		public static final String PREFS_NAME = "com.mivorio.dev315366.app311103.Radio48768.PlaylistManager";
		/**
		 * Preference key where setStatus stores the status name and from which readStoredStatus
		 * reads it.
		 */
		public static final String PREF_STATUS = "STATUS";
	}
}
