package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared current playlist, persisting each
 * status change and announcing results by broadcast.
 */
public class Radio48764_PlaylistManager extends IntentService
{
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;
	
	public Radio48764_PlaylistManager() { super("Radio48764_PlaylistManager"); }
	
	//load playlist with filename and expire max age millisecs
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		storage = new PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Time is taken before loading, so time spent in load does not add to the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					//check playlist age if expire param > 0
					long age = now - storage.timestamp;
					// A maxAgeMillis of zero or less disables expiry; a negative age, from a
					// timestamp after now, counts as stale. Example: default 86,400,000 with age
					// 90,000,000 gives STALE and a null result.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
					{
						//load playlist
						p = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{setStatus(PlaylistStatus.STALE);}
				}
				else if (storage.hasFailed())
				{setStatus(PlaylistStatus.ERROR_LOADING);}
			}
			catch (FileNotFoundException e)
			{setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	//check current status
	static PlaylistStatus readStoredStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status comes from shared preferences, not the status field, so other components can
		// query it without a reference to the service. The Radio48764 file name keeps it apart
		// from other managers. valueOf throws IllegalArgumentException if the stored text is not a
		// PlaylistStatus name.
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{return ((readStoredStatus(cw) == PlaylistStatus.EXPANDING));}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStoredStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStoredStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//set current playlist
	static void setCurrentPlaylist(Playlist p)
	{currentPlaylist = p;}
	
	//save playlist
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStorage(p); //set playlist in storage object to be saved
			if (storage != null)
			{
				try
				{
					storage.save(this, filename); //save playlist
					setStatus(PlaylistStatus.SAVED);
					
					//broadcast playlist saved
					Intent i = new Intent();
					i.setAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
					// Returning skips the error path; an IOException or a null or empty playlist
					// or filename ends in ERROR_SAVING.
					return;
				}
				catch (IOException e) {e.printStackTrace();} //save failed
			}
		}
		
		//failed because of file error or unset/blank playlist/filename
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//set current status
	private void setStatus(PlaylistStatus s)
	{
		status = s; //set current status

		//save status to shared prefs
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows, and readStoredStatus returns the same value the
				// broadcast reports.
				editor.commit();
			}
		}
	}

	//broadcast error
	private void broadcastError(String filename, String playlistID)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so callers must call setStatus first.
		i.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{i.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", filename);}
		if (playlistID != null)
		{i.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.PLAYLIST_ID", playlistID);}
		sendBroadcast(i);
	}

	//startup from oncreate
	@Override
	public void onCreate() {super.onCreate();}

	//cleanup from ondestroy
	@Override
	public void onDestroy()
	{
		//cancel single playlist load unless saving
		if (status != PlaylistStatus.SAVING)
		{
			// Storage is left alone while saving, so a playlist being written is not cut off when
			// the service stops.
			if (storage != null && (storage.isPending() || storage.isRunning()))
			{storage.state = TaskState.CANCELLED;}
		}
		
		//cancel playlist expansion
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{expander.cancel();}
		super.onDestroy();
	}

	//load, save and expand playlist
	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i != null)
		{
			final String action = i.getAction();
			if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.LOAD".equals(action)) //load and expire playlist if need
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fn = i.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME"); //get filename to load
				// Default 24*60*60*1000 = 86,400,000 ms, one day; it fits in int before widening
				// to long.
				final long mams = i.getLongExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); //get expire max age in millisecs
				if (fn != null && !"".equals(fn))
				{
					//try to load playlist
					final Playlist p = loadPlaylist(fn, mams);
					
					//check loading was not cancelled
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						//loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					}
					else
					{
						//not cancelled so process playlist
						if (p == null)
						{
							//broadcast playlist not loaded
							Intent b = new Intent();
							b.setAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							b.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS", status.name());
							b.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", fn);
							sendBroadcast(b);
						}
						else
						{
							//broadcast playlist loaded
							if (p != null)
							{
								Intent b = new Intent();
								b.setAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_LOADED");
								b.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers calling getCurrentPlaylist
								// already get the new playlist.
								currentPlaylist = p; //set currentPlaylist var
								b.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", fn);
								sendBroadcast(b);
							}
						}
					}
				}
				else
				{
					//filename not set so loading failed
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				}
			}
			else if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.EXPAND".equals(action)) //expand current playlist and optionally save
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// currentPlaylist is static and shared by all instances; the snapshot keeps this
				// expansion on one playlist even if it is replaced meanwhile.
				final Playlist p = currentPlaylist; //get current playlist
				Playlist q = null; //expanded playlist
				String pid = null; //playlist ID if playlist supplied
				if (p != null)
				{
					pid = p.getId();
					
					// All four IDs must name string-array resources; the default 0 makes getStringArray
					// throw Resources.NotFoundException, which ends in ERROR_EXPANDING.
					final int fid = i.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID", 0); //get R.array filenames for playlist
					final int tid = i.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID", 0); //array of titles
					final int did = i.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //array of descriptions
					final int yid = i.getIntExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //array of track types
					final String fn = i.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME"); //filename optionally used for saving
					// "".equals(null) is false, so a missing filename with the save flag set still
					// calls savePlaylist, which then reports ERROR_SAVING.
					final boolean isSave = (!"".equals(fn) && i.getBooleanExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); //see if playlist should be saved afterwards
					final Resources r = getResources(); //get R.array resources to get values

					//check for cancellation
					if (cancelled)
					{
						//cancelled flag set so expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
						return;
					}
					else
					{
						//not cancelled yet so expand
						if (p != null && r != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it during
							// build; its cancelled state is checked after build.
							expander = new PlaylistExpander(p.getId(), p.getFolder()); //set playlist ID and folder in expander
							if (expander != null)
							{
								try
								{
									String[] files = r.getStringArray(fid);
									String[] titles = r.getStringArray(tid);
									String[] descriptions = r.getStringArray(did);
									String[] types = r.getStringArray(yid);
									q = expander.setOwnerClass(p.getOwnerClass()).setTracks(p.getTracks())
											.addTracks(files, titles, descriptions, types)
											.build();
								}
								catch (Resources.NotFoundException e) {e.printStackTrace();} //no such arrays
							}
						}
					}
					
					//check if expansion has been cancelled
					if (expander != null && expander.isCancelled())
					{
						//expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					}
					else
					{
						//expansion was not cancelled
						if (q != null)
						{
							//set status
							setStatus(PlaylistStatus.EXPANDED);
							
							//broadcast playlist expanded
							if (q != null)
							{
								Intent b = new Intent();
								b.setAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								b.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = q;
								b.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.PLAYLIST_ID", q.getId());
								sendBroadcast(b);
							}
							
							//save if flags set
							if (isSave) {savePlaylist(q, fn);}
						}
						else
						{
							//expansion failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pid);
						}
					}
				}
				else
				{
					//playlist not set so expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.SAVE".equals(action)) //save current playlist
			{
				setStatus(PlaylistStatus.SAVING);
				
				//save current playlist to filename passed in intent
				savePlaylist(currentPlaylist, i.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.CANCEL".equals(action)) //cancel playlist operation
			{
				//cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService queues intents and handles them one at a time on a worker thread, so a CANCEL
	 * reaching onHandleIntent would only run after the work it was meant to stop. Cancellation is
	 * done here instead, on the main thread, as soon as the intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.CANCEL".equals(action))
			{
				// This flag is never cleared, so every later LOAD or EXPAND handled by this
				// instance reports as cancelled. The shared fields are volatile so the worker
				// thread sees the change.
				cancelled = true;
				if (storage != null) {storage.state = TaskState.CANCELLED;}
				
				if (expander != null) {expander.cancel();}
				
				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued as usual; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startid);
	}
}
