/*
 * Shows a radio playlist as a list screen with play, pause and stop controls, and controls
 * playback through a bound audio service rather than playing audio itself. On start it binds to
 * the audio service and registers receivers for the audio service, the ringtone service and the
 * playlist manager. On stop it unbinds and unregisters them, so those fields are live only between
 * onStart and onStop. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded or expanded by a separate playlist manager service. That service's broadcasts
 * replace the activity's playlist and resync it with the audio service. Long-pressing a row offers
 * sharing, track info and sound-setting actions; track info is fetched by an asynchronous loader
 * whose callback fills the trackInfo fields and shows the info dialog.
 */
package com.mivorio.dev315366.app311103;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so the transport buttons wired up in onCreate, and the mode
 * indicators, all route through onClick and are told apart by view id.
 */
public class Radio48770 extends SherlockListActivity implements View.OnClickListener
{
	public Radio48770()
	{
	}

	/**
	 * Shared by every instance; onCreate asks it for the "list" style when it sets up the action
	 * bar.
	 */
	static private ActionBarStyler actionBarStyler = new ActionBarStyler();
	
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and it
	 * is compared with the no_track string to decide whether a stop erases the title.
	 */
	String						statusText;
	/**
	 * The refresh action item, or null when the menu has no refresh item or has not been created
	 * yet; showRefreshing swaps a progress view into it.
	 */
	private MenuItem			refreshItem;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean				retainingConfig;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and survives recreation through the saved state.
	 */
	private boolean				needRefreshAction;
	/**
	 * Records a request to show the refresh spinner that arrived before refreshItem existed, so
	 * that onCreateOptionsMenu can honour it once the item is created.
	 */
	private boolean				progressWhenReady;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask			cacheSyncTask;
	/**
	 * List view scroll state carried from onRestoreInstanceState to onResume, then cleared so that
	 * it is applied only once.
	 */
	private Parcelable			listState;
	/**
	 * Set by AudioServiceConnection when the bind completes and nulled in onDestroy; almost every
	 * caller checks it for null first.
	 */
	AudioService				audioService;
	AudioCacheService			audioCacheService;
	/**
	 * True between a successful connect and onStop's unbind; playTrack uses it to decide whether
	 * it must bind again.
	 */
	boolean						serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while a bind is still in flight; onStop
	 * clears it together with serviceBound.
	 */
	private boolean				bindRequested = false;
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver	ringtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from ThemeUtils.
	 */
	int							themeId = -1;
	/**
	 * True when the track list must come from the playlist manager instead of being built directly
	 * from the resource arrays.
	 */
	private boolean				playlistExpandable;
	/**
	 * Re-read from the podcast preferences on each onStart.
	 */
	private PlaybackSource		playbackSource = PlaybackSource.STREAM;
	/**
	 * One toast reused by showToast, so quick mode changes replace the text shown instead of
	 * queuing several toasts.
	 */
	private Toast				toast = null;
	/**
	 * The playlist shown in the list. It may be replaced by the audio service's own object when
	 * both hold the same playlist.
	 */
	Playlist					playlist;
	/**
	 * Cleared in onCreate. When it is set, refreshList or the service connection plays track 0 and
	 * then clears it.
	 */
	boolean						autoPlayPending;
	/**
	 * The ringtone, notification and alarm flags each gate both adding their context menu item and
	 * acting on it.
	 */
	private boolean				ringtoneEnabled = false;
	private boolean				notificationEnabled = false;
	private boolean				alarmEnabled = false;
	/**
	 * Sharing is on for the context menu; the options-menu share action stays off, so that item is
	 * removed from the menu.
	 */
	private boolean				shareEnabled = true;
	private boolean				shareMenuEnabled = false;
	/**
	 * Item whose track info is being looked up. It is saved with the instance state so a recreated
	 * activity knows a lookup was pending, and cleared by each callback or by cancelling.
	 */
	AudioItem					pendingItem;
	/**
	 * The running track info lookup; it is kept so that it can be cancelled from the progress
	 * dialog or in onDestroy.
	 */
	TrackInfoLoader				trackInfoLoader;
	private View				infoView;
	/**
	 * Filled by the track info callbacks and read by onPrepareDialog; a null or empty value hides
	 * that section of the dialog.
	 */
	String						trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the track info dialog is meant to be on screen; OK and cancel clear it, and
	 * onCreate uses it to choose the playlist load age.
	 */
	boolean						showingTrackInfo;
	/**
	 * Vertical scroll of the track info text, saved in onSaveInstanceState and reapplied by
	 * TrackInfoScrollRestorer.
	 */
	int							infoScrollY;
	private ImageView			backgroundImage;
	/**
	 * Added to list positions to map them onto playlist indices.
	 */
	private int					positionOffset;
	/**
	 * These views are found lazily because the controls come from a ViewStub and can appear after
	 * the first lookup.
	 */
	private ImageButton			playButton, pauseButton, stopButton;
	TextView					timeCurrent;
	SeekBar						seekBar;
    private TextView			trackTitleView;
    /**
     * Used to post track info results so they run after onPrepareDialog has returned.
     */
    final private Handler		handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int					rotation = -1;

	/**
	 * The same connection object must be passed to unbindService, so each connection is created
	 * once per activity.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    /**
     * Its listener toggles the time text's visibility. It is started when playback pauses and
     * stopped on preparing, playing and stopped, so the time blinks only while paused.
     */
    ProgressTracker				progressTracker = new ProgressTracker(new ProgressTrackerListener(this));
	/**
	 * A single runnable that ProgressUpdater reposts every 1000 ms while the service is playing.
	 */
	Runnable					progressUpdater = new ProgressUpdater(this);
	

	/**
	 * Updates the now-playing title, the time text and the play/pause buttons from the audio service.
	 */
	final void updateNowPlaying()
	{
		// Only touches the controls when the service is playing this activity's playlist;
		// otherwise they would show another playlist's track.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is written only while the cached view is null, which happens on first
				// use or after playTrack clears it; later title changes arrive by broadcast.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				// getCurrentPosition returns -1 when no position is known, and that case is shown
				// as 0:00.
				int position = audioService.getCurrentPosition();
				if (position != -1)
					setTimeText(FormatUtils.formatDuration(position));
				else
					setTimeText("0:00");
				// Starts the progress loop; ProgressUpdater keeps reposting itself at 1000 ms for
				// as long as the service reports playing.
				if (audioService.isPlaying() && timeCurrent != null)
					timeCurrent.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * holds this playlist; for example, playing=true with another playlist loaded still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		// Gives the ad manager its save-state hook before back finishes the activity, because a
		// finishing activity does not receive onSaveInstanceState.
		AdManager.onActivitySaveInstanceState(this);
		super.onBackPressed();
	}


	@Override
	public void onClick(View v)
	{
		// A null view has no id to dispatch on, so nothing happens.
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Hands this playlist to the service before the play intent, so play always starts
				// this screen's list even when the service held another one.
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				// With no playlist the service is asked for index 0; otherwise the playlist's
				// current index is sent.
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				serviceIntent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				Analytics.trackEvent("Radio", "Play", "Radio48770");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist, prev and next are sent to the service.
			// Otherwise they only move the local selection and redraw the rows, so nothing starts
			// playing.
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.moveToNext(PlaylistAdvanceMode.MANUAL);
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle_box)
		{
			// Toggles between the two modes; setPlaylistMode also updates the service's list and
			// stores the choice.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			else
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
		}
		else if (id == R.id.indicator_repeat_box)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the cycle
			// starts from OFF, so the first press selects ONE_TRACK.
			switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
        // onCreateContextMenu uses the adapter position as the item id, so adding positionOffset
        // here turns it back into a playlist index.
        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            int listIndex = positionOffset + itemIndex;
            switch (item.getGroupId())
			{
			// Groups 1, 2 and 3 map to the three RingtoneManager types, the only values
			// getRingtoneTypeLabel accepts; any other type throws.
			case 1: // Ringtone
				if (ringtoneEnabled)
					setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
	
			case 2: // Notification
				if (notificationEnabled)
					setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
	
			case 3: // Alarm
				if (alarmEnabled)
					setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				break;
	
			// Builds a plain-text send intent from the row's description and starts it only if the
			// item was found.
			case 4: // Share
				if (shareEnabled)
				{
	                Intent sharingIntent = null;
	    			if (playlist != null)
	    			{
	    				AudioItem audioItem = playlist.getItem(listIndex);
	                    if (audioItem != null)
	                    {
	    					String text = describeItem(audioItem);
							// Falls back to the app title when the description text is empty.
							if (text.length() == 0)
								text = Radio48770.this.getString(R.string.listening_to, ThemeUtils.getAppTitle(Radio48770.this, themeId));
							sharingIntent = new Intent(Intent.ACTION_SEND);
	                        sharingIntent.setType("text/plain");
	                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
	                    }
	                    else
	                    	Toast.makeText(Radio48770.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    			}
	    			else
						Toast.makeText(Radio48770.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            if (sharingIntent != null) 
		            	this.startActivity(sharingIntent);
				}
				break;
	
			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// actual lookup for pendingItem.
			case 6:	// Track Info
                if (playlist != null)
                {
    				AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                    	audioItem.getContainerType().isLiveStream();
                    	pendingItem = audioItem;
                    	showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
				break;
	
			// Downloads through the bound cache service when there is one; otherwise it starts the
			// service with a DOWNLOAD intent carrying the same URI and the autoplay flag.
			case 11: // Play with caching (start playing as soon as file download completes)
                if (playlist != null)
                {
    				AudioItem audioItem = playlist.getItem(listIndex);
                    // Live streams and items that cannot be downloaded are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream())
                    {
                		if (audioCacheService != null)
            				audioCacheService.download(audioItem.getUri(), false, true);
            			else
            			{
            				Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            				intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
            				intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", true);
            				startService(intent);
            			}
            			Analytics.trackEvent("Radio", "Play", "Radio48770");
                    }
                }
				break;
			
			case 12: // Cache
                if (playlist != null)
                {
    				AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream())
                    {
                		if (audioCacheService != null)
            				audioCacheService.download(audioItem.getUri(), false, false);
            			else
            			{
            				Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            				intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
            				intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
            				startService(intent);
            			}
                    }
                }
				break;
			
			// Cancelling needs the bound cache service; with no binding the item is ignored.
			case 13: // Cancel download
                if (playlist != null && audioCacheService != null)
                {
    				AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    	audioCacheService.cancelDownload(audioItem.getUri());
                }
				break;
			
			// Groups 14 and 15 both simply play the chosen index.
			case 14: // From start
				playTrack(listIndex);
				Analytics.trackEvent("Radio", "Play", "Radio48770");
				break;

			case 15: // Play in order
				playTrack(listIndex);
				Analytics.trackEvent("Radio", "Play", "Radio48770");
				break;

			// Acts only when the pressed row is the current item of the playlist the service
			// holds. Auto-resume is switched off before the pause intent is sent.
			case 16: // Pause
    			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
    			{
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(serviceIntent);
    			}
				break;
			
			// Same check as pause, sending the stop action instead.
			case 17: // Stop
    			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
    			{
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(serviceIntent);
    			}
				break;
			
			// Resets the stored progress of the row to 0. For the playing item the service's
			// position is reset as well; rows are redrawn only if something changed.
			case 18: // Clear
                if (audioService != null && playlist != null)
                {
    				boolean changed = false;
    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))	// Is it the playing item?
        			{
    					audioService.notifyPlaylistChanged();
    					audioService.setAutoResume(false);
    					audioService.resetPosition();
    					if (audioCacheService != null)
    						audioCacheService.setProgress(playlist.getItemKey(listIndex), 0);
    					changed = true;
        			}
    				else if (audioCacheService != null)
    				{
						audioCacheService.setProgress(playlist.getItemKey(listIndex), 0);
						changed = true;
    				}
    				if (changed)
    				{
    					BaseAdapter adapter = (BaseAdapter)getListAdapter();
    					if (adapter != null)
    						adapter.notifyDataSetChanged();
    				}
                }
				break;
			
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// no service is bound.
			case 19: // Delete audio file
                if (playlist != null)
                {
    				AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                		if (audioCacheService != null)
                			audioCacheService.deleteItem(audioItem.getUri());
                		else
                		{
                			Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                			intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
                			startService(intent);
                		}
                    }
                }
				break;
			
			// Unknown groups go to the superclass. A known group returns true below even when its
			// feature flag left it doing nothing.
			default: 
	            return super.onContextItemSelected(item);
			}
            return true;
        }
        else
        {
        	// An item id of -1 carries no row, so the superclass handles it.
        	return super.onContextItemSelected(item);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, including the ViewStub lookup.
		setContentView(R.layout.audio_list);
		
		// The transport controls live in a ViewStub, and it is inflated here with the radio
		// controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id set in the inflated controls' own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
			else
			{
				TextView titleView = (TextView) view.findViewById(R.id.track_title);
				if (titleView != null)
				{
					// parseColor throws IllegalArgumentException for a malformed colour string,
					// and in that case the default text colour is kept.
					try
					{
						titleView.setTextColor(Color.parseColor("#bebebe"));	// Light gray
					}
					catch (IllegalArgumentException ex)
					{
						// Ignore errors
					}
				}
			}
		}
		// The buttons are looked up now that the stub is inflated, and each one is routed to
		// onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		Analytics.init(this);

		// Keeps an already resolved theme; only -1 triggers a lookup.
		if (themeId == -1)
	    	themeId = ThemeUtils.getThemeId(this);
		
		// Create the ActionBar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
            ThemeUtils.setupActionBar(actionBar, false, actionBarStyler.getStyle(this, "list"));
			ThemeUtils.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long-presses on rows open onCreateContextMenu.
		registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			BitmapLoader.loadScaledBitmap(backgroundImage, getResources(), R.drawable.radio48770_background_image);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);	// 50% transparent dark gray


		// True when a lookup was in flight or the info dialog was showing before recreation; it
		// stops the 24-hour load age from being used below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the lookup was still running; otherwise the saved showing
            // flag decides.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-shows the last title before the service connects, so the title does not flash
            // empty after rotation.
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				this.setTrackTitle(statusText);

			// These flags come back from the saved state; the branch below may overwrite
			// playlistExpandable and needRefreshAction.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is made; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Radio48770_PlaylistManager.isLoadingOrExpanding(this))
        {
	        // Expandable lists are fetched through the manager and the refresh action is shown;
	        // other lists are built synchronously from the resource arrays.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio48770_track_types, R.array.Radio48770_track_files);
	        if (playlistExpandable)
	        {
	        	needRefreshAction = true;
	        	// A fresh launch passes 86400000 ms; restoring a track info dialog passes 0
	        	// instead.
	        	loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);	// 24 hours
	        }
	        else
	        {
	        	// The fixed playlist keeps the current playlist mode, starts with repeat off and
	        	// records this class as its owner.
	        	playlist = new PlaylistExpander(this).setFolder("Radio48770/radio_playlist_311103_315366_48770").setTracks(this, R.array.Radio48770_track_files, R.array.Radio48770_track_titles,
		                    R.array.Radio48770_track_descriptions, R.array.Radio48770_track_types).setFillMode(PlaylistFillMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).
		                    setOwnerClass(getClass().getName()).build();
	        	// Installs or updates the adapter and restores the saved scroll position.
	        	refreshList(listView);
	        }
        }
        else	// Already loading or expanding
        {
			// After recreation the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio48770_track_types, R.array.Radio48770_track_files);
				needRefreshAction = playlistExpandable;
			}
        	// The spinner is shown only while expanding, not while merely loading.
        	if (Radio48770_PlaylistManager.isExpanding(this))
        		showRefreshing();
        }
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.onActivityCreated(this);
		LaunchTracker.onCreate(this);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the list view is registered for a context menu.
        AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int listIndex = contextInfo.position + positionOffset;
		// Invalid indices get no menu at all.
		if (playlist != null && playlist.isValidIndex(listIndex))
		{
			AudioItem audioItem = playlist.getItem(listIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				// Each item id carries the adapter position rather than the playlist index;
				// onContextItemSelected adds positionOffset back.
				menu.add(6, contextInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone choice also needs a phone radio; see hasTelephony.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, contextInfo.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, contextInfo.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, contextInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, contextInfo.position, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		
		// The inflated view is kept in infoView so that onPrepareDialog and onSaveInstanceState
		// can reach its fields and scroll view.
		case DIALOG_TRACK_INFO:
        	infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
            	setTitle(R.string.track_info_dialog_title).setView(infoView).
            	setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).
            	setOnCancelListener(new TrackInfoCancelListener(this)).
            	create();
            break;

		// Indeterminate progress shown while a lookup runs; cancelling it stops the loader.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
			dialog = progressDialog;
            break;

		case DIALOG_ABOUT:
			dialog = DialogFactory.createDialog(this);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share provider gets its history file and the current share intent; with sharing off,
		// the item is removed so it never shows.
		if (shareMenuEnabled)
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
        	{
		    	ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
		    	shareActionProvider.setShareHistoryFileName("share_history.xml");
		    	shareActionProvider.setShareIntent(createShareIntent());
        	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
    	
		ThemeUtils.addMenuItems(inflater, menu);
		
		// Keeps the refresh item so that showRefreshing can reach it, and shows the spinner now if
		// a request was deferred through progressWhenReady.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshing();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy()
	{
		AdManager.onActivityDestroyed(this);
		super.onDestroy();
		
		// Stops any running lookup so its callback does not show dialogs on a destroyed activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		this.audioService = null;
        
		// Drops both drawables so the scaled background bitmap is no longer referenced by the
		// view.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
		
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Negative indices are skipped; any other click plays that row.
		int listIndex = positionOffset + position;
		if (listIndex >= 0)
		{
			playTrack(listIndex);
			Analytics.trackEvent("Radio", "Play", "Radio48770");
		}
		super.onListItemClick(l, v, position, id);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Stays false for the shuffle items, so they still go on to ThemeUtils.handleMenuItem and
    	// then to the superclass.
    	boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position first, so that refreshList can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio48770");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		}
    	// The handlers are tried in order: this activity first, then the theme items, then the
    	// superclass.
    	return handled || ThemeUtils.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }


	@Override
	protected void onPause()
	{
		AdManager.onActivityPaused(this);
		super.onPause();
		// Stores the scroll position and play state each time the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section is filled only while showingTrackInfo is set. A null or empty value hides
		// its heading, divider line and text.
		if (id == DIALOG_TRACK_INFO)
        {
			if (showingTrackInfo && infoView != null)
			{
	            TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
	            if (titleView != null)
	            {
	            	// A missing title shows the track_has_no_title string instead of an empty
	            	// line.
	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	            		titleView.setText(trackInfoTitle);
	            	else
	            		titleView.setText(getString(R.string.track_has_no_title));
	            }
	            View heading = infoView.findViewById(R.id.artist_heading);
	            View line = infoView.findViewById(R.id.artist_line);
	            TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
		            if (line != null)
		            	line.setVisibility(View.VISIBLE);
	            	if (artistView != null)
	            	{
	            		artistView.setText(trackInfoArtist);
	            		artistView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (artistView != null)
	            	{
	            		artistView.setVisibility(View.GONE);
	            	}
	            }
	            heading = infoView.findViewById(R.id.album_heading);
	            line = infoView.findViewById(R.id.album_line);
	            TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
		            if (line != null)
		            	line.setVisibility(View.VISIBLE);
	            	if (albumView != null)
	            	{
	            		albumView.setText(trackInfoAlbum);
	            		albumView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (albumView != null)
	            	{
	            		albumView.setVisibility(View.GONE);
	            	}
	            }
	            heading = infoView.findViewById(R.id.year_heading);
	            line = infoView.findViewById(R.id.year_line);
	            TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0)
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
		            if (line != null)
		            	line.setVisibility(View.VISIBLE);
	            	if (yearView != null)
	            	{
	            		yearView.setText(trackInfoYear);
	            		yearView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (yearView != null)
	            	{
	            		yearView.setVisibility(View.GONE);
	            	}
	            }
	            heading = infoView.findViewById(R.id.shoutcast_heading);
	            line = infoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
		            if (line != null)
		            	line.setVisibility(View.VISIBLE);
	            	if (shoutcastView != null)
	            	{
	            		shoutcastView.setText(trackInfoShoutcast);
	            		shoutcastView.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (shoutcastView != null)
	            	{
	            		shoutcastView.setVisibility(View.GONE);
	            	}
	            }
	            heading = infoView.findViewById(R.id.description_heading);
	            line = infoView.findViewById(R.id.description_line);
	            TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.VISIBLE);
		            if (line != null)
		            	line.setVisibility(View.VISIBLE);
	            	if (descriptionView != null)
	            	{
	            		descriptionView.setText(trackInfoDescription);
	            		descriptionView.setVisibility(View.VISIBLE);
	            		final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is restored in a posted runnable, so it runs after the
							// dialog has laid out its text; before layout there is nothing to
							// scroll.
							scrollView.post(new TrackInfoScrollRestorer(this, scrollView));
						}
	            	}
	            }
	            else
	            {
	            	if (heading != null)
	            		heading.setVisibility(View.GONE);
	            	if (line != null)
	            		line.setVisibility(View.GONE);
	            	if (descriptionView != null)
	            	{
	            		descriptionView.setVisibility(View.GONE);
	            	}
	            }
			}
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
        	// Preparing the progress dialog is what starts the lookup. Live streams, bundled
        	// assets and remote files each use their own task type.
        	AudioItem audioItem = pendingItem;
        	if (audioItem != null)
        	{
	        	if (audioItem.getContainerType().isLiveStream())
	        	{
	            	pendingItem = audioItem;
	            	StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, audioItem);
	            	StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
	            	trackInfoLoader = streamTask;
	            	streamTask.execute(audioItem.getUri());
	        	}
	        	else
	        	{
		            pendingItem = audioItem;
	            	FileTrackInfoCallback callback = new FileTrackInfoCallback(this, audioItem);
	            	// Asset paths are relative to the playlist folder; for example, folder "f" and
	            	// URI "a.mp3" open "f/a.mp3", while an empty folder leaves the URI unchanged.
	            	if (audioItem.isAsset())
	            	{
		            	AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
		            	trackInfoLoader = assetTask;
						try
						{
							String path = audioItem.getUri();
							if (playlist != null)
							{
								String folder = playlist.getFolder();
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
							}
							// openFd throws IOException when the asset cannot be opened as a
							// descriptor. The catch then clears the loader and pending item and
							// posts the error notifier.
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(fd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
			            	trackInfoLoader = null;
			            	pendingItem = null;
							// Posting defers removal of the progress dialog until after the dialog
							// framework has finished preparing it.
							if (handler != null)
								handler.post(new TrackInfoErrorNotifier(this, audioItem));
						}
	            	}
	            	else
	            	{
		            	RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
		            	trackInfoLoader = remoteTask;
		            	remoteTask.execute(audioItem.getUri());
	            	}
	        	}
        	}
        	else
        	{
    			// With no pending item there is nothing to look up; the posted notifier removes
    			// the dialog and shows a toast.
    			if (handler != null)
    				handler.post(new MissingTrackInfoNotifier(this));
    			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        	}
        }
        else if (id == DIALOG_ABOUT)
        {
        	DialogFactory.prepareDialog(dialog);
        }
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On returning to the screen an expandable list is refreshed: an EXPANDED status
		// re-expands, and a SAVED status reloads with a 24-hour age limit.
		if (playlistExpandable)
		{
			AdManager.isEnabled();
			PlaylistStatus status = Radio48770_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);	// 24 hours
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, when the list view can take it.
        listState = savedInstanceState.getParcelable("listState");
	}


	@Override
	protected void onResume()
	{
		super.onResume();
        // Applied once, then cleared so later resumes do not jump back.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

    	AdManager.onActivityResumed(this);
	}


	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        // The list state is stored both in the bundle and in the field.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Written only when a lookup is pending; otherwise onCreate's getParcelable returns null
        // and treats the lookup as finished.
        if (pendingItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is dropped from the bundle.
        if (showingTrackInfo)
        {
            if (infoView != null)
            {
				View scrollV = infoView.findViewById(R.id.scrollview);
				if (scrollV != null)
				{
					infoScrollY = scrollV.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		AdManager.onActivityStarted(this);

		ThemeUtils.updateActionBar(getSupportActionBar(), themeId);

		playbackSource = PodcastPreferences.getPlaybackSource(this);
		
		// Binds once per start. The START intent also carries the same player type extra used for
		// play.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev315366.app311103.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, so registration and unregistration stay paired.
		if (audioServiceReceiver == null)
		{
	    	// Register to receive notifications from the audio service
	    	IntentFilter audioFilter = new IntentFilter("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
	    	audioFilter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	audioFilter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
	    	audioFilter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
	    	audioFilter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
	    	audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
	    	// Register to receive notifications from the ringtone service
	    	IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
	    	ringtoneFilter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
	    	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
	    	// Register to receive notifications from the playlist manager service
	    	IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	playlistManagerFilter.addAction("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	playlistManagerFilter.addAction("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	playlistManagerFilter.addAction("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	playlistManagerFilter.addAction("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.ERROR");
	    	playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// The service may not be bound yet, in which case this does nothing; the connection
		// callback refreshes the controls again.
		updateNowPlaying();
		Analytics.startSession(this, "Radio");
	}


	@Override
	protected void onStop()
	{
		super.onStop();

		// Writes the playlist file unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio48770_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens only after a connect has completed; bindRequested is cleared so the
		// next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next start look them up again, which picks up a
		// freshly set title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
		
		AdManager.onActivityStopped(this);
		Analytics.endSession(this);
	}
	

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;


	/**
	 * Hands the given playlist to the audio service, keeping the item the service is playing selected.
	 */
	static void syncServicePlaylist(Radio48770 activity, Playlist playlist)
	{
		if (activity.audioService != null && playlist != null)
		{
    		Playlist list = activity.audioService.getPlaylist();
			if (list != null)
			{
				// When the service already holds the activity's playlist object, only the playback
				// state is copied below.
				if (!list.equals(activity.playlist))
				{
					// A different playlist in the service is left untouched, and the method
					// returns without handing over.
					if (!list.isSamePlaylist(playlist))
						return;
		    		// Finds the playing item in the new playlist: first its own index if that
		    		// still matches, then by item equality, then by URI. For example, an item
		    		// found only by URI at index 4 makes 4 current.
		    		int playingItemIndex = list.getCurrentIndex();
		    		if (playingItemIndex == -1 || !AudioItem.isSameItem(list.getItem(playingItemIndex), activity.audioService.getCurrentItem()))
		    		{
			    		AudioItem playingItem = activity.audioService.getCurrentItem();
			    		if (playingItem != null)
			    		{
			    			playingItemIndex = playlist.indexOf(playingItem);
			    			if (playingItemIndex == -1)
				    			playingItemIndex = playlist.indexOfUri(playingItem.getUri());
			    		}
			    		else
			    			playingItemIndex = -1;
		    		}
		    		// An index of -1 keeps the new playlist's current index unchanged.
		    		if (playlist.isValidIndex(playingItemIndex))
		    		{
		        		playlist.setCurrentIndex(playingItemIndex);
		    		}
				}
	    		playlist.setPlaybackState(activity.audioService.getPlaybackState());
			}
    		// The service then takes the new object and is told that its list changed.
    		activity.audioService.setPlaylist(playlist);
			activity.audioService.notifyPlaylistChanged();
		}
	}


	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio48770 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Radio48770 activity;

		public AudioServiceReceiver(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so they never
			// overwrite this screen's controls.
			if (!activity.isPlayingPlaylist())
				return;

			if ("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.STATE");
				intent.getIntExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 0);
				// valueOf throws when the extra is null or names no PlaybackState constant.
				switch (PlaybackState.valueOf(stateString))
				{
				// Preparing shows the new title and the pause button, stops the blink and resets
				// the time and seek bar to zero.
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					if (activity.progressTracker != null && activity.timeCurrent != null)
					{
						activity.progressTracker.stop();
		            	activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
	            		activity.seekBar.setProgress(0);
	           		activity.setTimeText("0:00");
					break;

				case Playing:
					activity.updateNowPlaying();
					activity.updatePlayPauseButtons(true);
					if (activity.progressTracker != null && activity.timeCurrent != null)
					{
						activity.progressTracker.stop();
		            	activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					break;

				// A pause starts the blinking of the time text.
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressTracker != null)
						activity.progressTracker.start();
					break;

				// The seek bar is looked up here if needed, and the time is reset to 0:00.
				case Stopped:
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					if (activity.seekBar != null)
	            		activity.seekBar.setProgress(0);
	           		activity.setTimeText("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressTracker != null && activity.timeCurrent != null)
					{
						activity.progressTracker.stop();
		            	activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");	// If it was "No Track" we leave it
					break;
				}
				// Rows are redrawn for every state change so their play markers follow the
				// service.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when missing; the seek bar is updated only when
				// it has been found.
				if (activity.seekBar != null)
				{
		            int pos = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
		            activity.seekBar.setProgress(pos);
	           		activity.setTimeText(FormatUtils.formatDuration(pos));
				}
				else
				{
		            int pos = intent.getIntExtra("com.mivorio.dev315366.app311103.extra.SEEK_POSITION", 0);
	           		activity.setTimeText(FormatUtils.formatDuration(pos));
				}
			}
			else if ("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows no_track. While stopped, any other text erases the title
				// unless it currently reads no_track.
				String text = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.NOW_PLAYING_TEXT");
	           	if (text == null || text.length() == 0)
	           		text = activity.getString(R.string.no_track);
	           	else if (   activity.audioService != null
	           			 && activity.audioService.getPlaybackState() == PlaybackState.Stopped
	           			 && activity.statusText != null
	           			 && !activity.statusText.equals(activity.getString(R.string.no_track)))
	           	{
	           		// Erase the title (while preserve "No Track")
	           		text = "";
	           	}
	           	activity.setTrackTitle(text);
			}
			else if ("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev315366.app311103.broadcast.ERROR".equals(action))
			{
				// Shows the error message in the title line; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
				if (message != null)
				{
					activity.setTrackTitle(message);
				}
			}
		}
	}


	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Radio48770 activity;

		public PlaylistManagerReceiver(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// syncWithService must be computed before activity.playlist is replaced below,
				// because it compares the service's playlist with the playlist the activity held
				// before this load.
				boolean syncWithService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				// A loaded playlist always starts with repeat off, but it keeps the mode the
				// activity had before the swap.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
		        Playlist playlist = Radio48770_PlaylistManager.getCurrentPlaylist();
		        if (playlist != null)
		        {
		        	activity.playlist = playlist;
			        activity.playlist.setRepeatMode(repeatMode);
			        activity.playlist.setPlaylistMode(playlistMode);
					syncServicePlaylist(activity, activity.playlist);
					activity.refreshList(activity.getListView());
					// Writes the loaded list back to the playlist file.
					activity.savePlaylistFile();
					if (syncWithService)
					{
			    		activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					activity.updateNowPlaying();
				    // If the service is paused on this playlist, the blinking time is resumed for
				    // the new object.
				    if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlaybackState() == PlaybackState.Paused)
				    {
				    	if (activity.progressTracker != null)
				    		activity.progressTracker.start();
				    }
		        }
			}
			else if ("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no stored playlist could be loaded, the list is expanded instead.
				activity.expandPlaylist();
			}
			else if ("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for a load but without saving, since the expand request asks the
				// manager to save after expanding.
				boolean syncWithService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
		        Playlist playlist = Radio48770_PlaylistManager.getCurrentPlaylist();
		        if (playlist != null)
		        {
		        	activity.playlist = playlist;
			        activity.playlist.setRepeatMode(repeatMode);
			        activity.playlist.setPlaylistMode(playlistMode);
					syncServicePlaylist(activity, activity.playlist);
					activity.refreshList(activity.getListView());
					if (syncWithService)
					{
			    		activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
		        }
		        // The spinner is hidden even when no playlist came back.
		        activity.hideRefreshing();
			}
			else if ("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws on a status name it does not know. Only ERROR_EXPANDING hides the
				// spinner; other statuses are ignored.
				String status = intent.getStringExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
					case ERROR_EXPANDING:
						activity.hideRefreshing();
						break;
					}
				}
			}
		}
	}


	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Radio48770 activity;

		public SetRingtoneReceiver(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Classifies the broadcast as success or error; anything else returns at once.
			boolean ringtoneSet = "com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean gotError = "com.mivorio.dev315366.app311103.SetRingtoneService.ERROR".equals(action);
			
			if (!ringtoneSet && !gotError)
			{
				return;
			}
		}
	}


	/**
	 * Binds this activity to the audio service. A service without a playlist takes this one; a
	 * service playing the same playlist gives its own object to this activity.
	 */
	static class AudioServiceConnection implements ServiceConnection
	{
		final Radio48770 activity;

		AudioServiceConnection(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is assumed to be the app's ServiceBinder wrapping an AudioService.
			activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
			activity.serviceBound = true;
			activity.updateNowPlaying();
			// A paused session of this playlist starts the blinking of the time.
			if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (activity.progressTracker != null)
					activity.progressTracker.start();
			}
			if (activity.playlist != null && activity.audioService != null)
			{
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// An empty or missing service playlist takes this one, and auto-resume is switched
				// off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
					activity.audioService.setAutoResume(false);
				}
				else if (activity.playlist.isSamePlaylist(servicePlaylist))
				{
					// When both hold the same playlist, the activity and the adapter adopt the
					// service's object, so both share one current index and playback state.
					activity.playlist = servicePlaylist;
					activity.audioService.notifyPlaylistChanged();
					activity.audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Plays the first track if a pending auto-play was requested before the bind
				// completed.
				if (activity.autoPlayPending)
				{
					activity.playTrack(0);
					activity.autoPlayPending = false;
				}
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			activity.serviceBound = false;
		}
	}


	static class AudioCacheServiceConnection implements ServiceConnection
	{
		final Radio48770 activity;

		AudioCacheServiceConnection(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			// Loads this screen's cache index file as soon as the service is bound.
			activity.audioCacheService.loadCache("Radio48770_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	}


	static class ProgressTrackerListener implements Runnable
	{
		final Radio48770 activity;
		private boolean visible;

		ProgressTrackerListener(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void run()
		{
			if (activity.timeCurrent != null)
			{
				// visible starts false, so the first run hides the time and the next run shows it
				// again, alternating on each call.
				activity.timeCurrent.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				visible = !visible;
			}
		}
	}


	/**
	 * Shows the position in the time text and the seek bar, again every 1000 ms while playing.
	 */
	static class ProgressUpdater implements Runnable
	{
		final Radio48770 activity;

		ProgressUpdater(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void run()
		{
			if (activity.audioService == null)
				return;
			int pos = activity.audioService.getCurrentPosition();
			if (activity.seekBar != null)
				activity.seekBar.setProgress(pos);
			// A position of -1 shows 0:00. Playback reposts to the seek bar when there is one, and
			// otherwise to the time text.
			activity.setTimeText(pos != -1 ? FormatUtils.formatDuration(pos) : "0:00");
			if (activity.audioService.isPlaying())
			{
				if (activity.seekBar != null)
					activity.seekBar.postDelayed(activity.progressUpdater, 1000);
				else
					activity.timeCurrent.postDelayed(activity.progressUpdater, 1000);
			}
		}
	}


	static class TrackInfoOkListener implements DialogInterface.OnClickListener
	{
		final Radio48770 activity;

		TrackInfoOkListener(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Clearing the flag stops a recreated activity from reopening the dialog.
			activity.showingTrackInfo = false;
		}
	}


	static class TrackInfoCancelListener implements DialogInterface.OnCancelListener
	{
		final Radio48770 activity;

		TrackInfoCancelListener(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Cancelling the dialog has the same effect as pressing OK.
			activity.showingTrackInfo = false;
		}
	}


	/**
	 * Cancelling the progress dialog stops the lookup, so no track info dialog follows.
	 */
	static class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener
	{
		final Radio48770 activity;

		GettingTrackInfoCancelListener(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void onCancel(DialogInterface dialog)
		{
			// With no running loader there is nothing to stop, and the dialog closes normally.
			if (activity.trackInfoLoader != null)
			{
				activity.trackInfoLoader.cancel(true);
				activity.trackInfoLoader = null;
				activity.pendingItem = null;
				// removeDialog discards the dialog, so the next showDialog builds a new one and
				// onPrepareDialog starts a new lookup.
				activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}


	static class TrackInfoScrollRestorer implements Runnable
	{
		final Radio48770 activity;
		final ScrollView view;

		TrackInfoScrollRestorer(Radio48770 activity, ScrollView view)
		{
			this.activity = activity;
			this.view = view;
		}


		@Override
		public void run()
		{
			// Reapplies the offset saved in infoScrollY.
			view.scrollTo(0, activity.infoScrollY);
		}
	}


	/**
	 * Fills the track info dialog from a live stream's statistics. Artist, album and year stay
	 * empty.
	 */
	static class StreamTrackInfoCallback implements ShoutcastMetadataListener
	{
		final Radio48770 activity;
		final AudioItem item;

		StreamTrackInfoCallback(Radio48770 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}


		@Override
		public void onMetadataReceived(ShoutcastMetadata metadata)
		{
			// The progress dialog is removed first, and the lookup state is cleared before the
			// info dialog opens.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.pendingItem = null;
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
			// Both null and the shared empty instance leave only the item title and an empty
			// statistics section.
			if (metadata != null && metadata != ShoutcastMetadata.empty())
			{
				String newline = System.getProperty("line.separator");
				// The song title is appended after a blank line; for example, station "S" with
				// song "T" gives "S", a blank line, then "T".
				if (metadata.getSongTitle().length() > 0)
					activity.trackInfoTitle += newline + newline + metadata.getSongTitle();
				// A non-zero stream status shows as online. The statistics are joined by the
				// system line separator.
				activity.trackInfoShoutcast = activity.getString(metadata.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
						+ activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline
						+ activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline
						+ activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline
						+ activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
			}
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoDescription = item.getDescription();
			activity.infoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.trackInfoLoader = null;
			// Showing the dialog triggers onPrepareDialog, which fills it from the fields set
			// above.
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "7.html");
		}
	}


	/**
	 * Fills the track info dialog from a file's tags. Null metadata leaves artist, album and year
	 * empty.
	 */
	static class FileTrackInfoCallback implements MetadataCallback
	{
		final Radio48770 activity;
		final AudioItem item;

		FileTrackInfoCallback(Radio48770 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}


		@Override
		public void onMetadataReceived(TrackMetadata metadata)
		{
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.pendingItem = null;
			activity.trackInfoTitle = item.getTitle();
			// Null metadata leaves artist, album and year empty, and onPrepareDialog then hides
			// those sections.
			activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
			activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
			activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.infoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.trackInfoLoader = null;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}


	/**
	 * Shows the track info dialog with only the item's title and description when its asset
	 * could not be opened.
	 */
	static class TrackInfoErrorNotifier implements Runnable
	{
		final Radio48770 activity;
		final AudioItem item;

		TrackInfoErrorNotifier(Radio48770 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}


		@Override
		public void run()
		{
			// Same steps as the callbacks, with only the item's own title and description.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.pendingItem = null;
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.infoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.trackInfoLoader = null;
			activity.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}


	static class MissingTrackInfoNotifier implements Runnable
	{
		final Radio48770 activity;

		MissingTrackInfoNotifier(Radio48770 activity)
		{
			this.activity = activity;
		}


		@Override
		public void run()
		{
			// Removes the progress dialog and explains with a toast; no info dialog follows.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}


	final boolean isPlayingPlaylist()
	{
		// True only when the service's playlist is this playlist by isSamePlaylist, not merely any
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * Returns true if the audio cache holds a downloaded file for the given URI.
	 */
	boolean isTrackCached(String uri)
	{
		// A null or empty URI returns false before the cache path is built; otherwise the answer
		// is whether that file exists.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}


	final void showRefreshing()
	{
		// Before the menu exists the request is only remembered, and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}


	final void hideRefreshing()
	{
		// Clears any deferred request as well, so a later menu creation will not show the spinner.
		if (refreshItem != null)
			refreshItem.setActionView(null);
		progressWhenReady = false;
	}


	final void expandPlaylist()
	{
        Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio48770_PlaylistManager.class);
        
        // The template playlist has no tracks. It is handed over through the manager's
        // current-playlist slot, and the resource ids of the track arrays travel in the intent.
        Playlist playlist = new PlaylistExpander(this).setFolder("Radio48770/radio_playlist_311103_315366_48770").setFillMode(PlaylistFillMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).
        	setRepeatMode(RepeatMode.OFF).setOwnerClass(getClass().getName()).build();

        if (playlist != null)
        {
	        Radio48770_PlaylistManager.setCurrentPlaylist(playlist);
	        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID", R.array.Radio48770_track_files);
	        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio48770_track_titles);
	        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio48770_track_descriptions);
	        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio48770_track_types);
	        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48770_playlist.json");
	        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
			showRefreshing();
        }
        else
        {
			// On failure the user is told, and the list is redrawn with the existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
        }
	}


	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		if (playlistMode == null)
		{
			// The mode comes from the playlist first, then from the service, and otherwise
			// defaults to SEQUENTIAL.
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null)
		    	playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}


	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.action.LOAD", null, this, Radio48770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48770_playlist.json");
		// The manager receives the age limit in milliseconds; onCreate and onRestart pass 86400000
		// for 24 hours.
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	private void playTrack(int pos)
	{
		// The index is made current even when the service is missing, so the row still shows as
		// selected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(pos);
		if (audioItem != null && audioService != null)
		{
			// The service gets this playlist with auto-resume off, and then a play intent for the
			// index.
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", pos);
			startService(intent);
			trackTitleView = null;	// Make sure that the new title is picked up
			// If the service is not bound, the play intent is also used to bind; otherwise the
			// controls refresh right away.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}


	private String describeItem(AudioItem audioItem)
	{
		String itemText;
		// Title first, then the known extras in brackets. For example, title "Song", album "Live"
		// and artist "Band" give "Song (Live, Band)".
		if (audioItem != null)
		{
			itemText = audioItem.getTitle();
			if (itemText != null && itemText.length() > 0)
			{
				String album = audioItem.getAlbum(), artist = audioItem.getArtist(), year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					String suffix = " (";
					if (hasAlbum)
					{
						suffix += album;
						if (hasArtist)
							suffix += ", " + artist;
						if (hasYear)
							suffix += ", " + year;
					}
					else if (hasArtist)
					{
						suffix += artist;
						if (hasYear)
							suffix += ", " + year;
					}
					else if (hasYear)
					{
						suffix += year;
					}
					itemText = itemText + suffix + ")";
				}
				// Items that show their URI add it after a space.
				if (audioItem.showsUri())
				{
					String text = "";
					if (itemText.length() > 0)
						text = " ";
					text += audioItem.getUri();
					itemText += text;
				}
			}
			else
			{
				// Without a title the URI is used, or an empty string when there is no URI.
				String path = audioItem.getUri();
				if (path != null && path.length() > 0)
					itemText = audioItem.getUri();
				else
					itemText = "";
			}
		}
		else
			itemText = "";
		// The text is always wrapped in the listening_to string, even when it is empty.
		return getString(R.string.listening_to, itemText);
	}
	

	private void setTimeText(String text)
	{
		// The time view is found lazily for the same reason as the buttons.
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setText(text);
		}
	}


	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}


	private void refreshList(ListView listView)
	{
		if (listView != null)
		{
	    	// Creates the adapter the first time and afterwards only swaps in the new playlist.
	    	if (getListAdapter() == null)
	    	{
	    		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio48770));
	    	}
	    	else
	    	{
	    		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	    		if (adapter != null)
	    			adapter.setPlaylist(playlist);
	    	}
	    	// Restore list position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
		        // Missing keys restore the list to the top.
		        int listIndex = preferences.getInt("listIndex", 0);
		        int listTop = preferences.getInt("listTop", 0);
		        getListView().setSelectionFromTop(listIndex, listTop);
			}
			// autoPlayPending is cleared in onCreate. When it is set, the first track auto-plays if
			// the service is stopped, or if it has a track of another playlist.
			if (autoPlayPending && playlist != null && audioService != null)
			{
        		boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || audioService.hasCurrentTrack() && !samePlaylist)
        			playTrack(0);
            	autoPlayPending = false;
			}
		}
	}


	final void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48770.PlaylistManager.action.SAVE", null, this, Radio48770_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48770_playlist.json");
		// The playlist is handed to the manager through its static current-playlist slot, not
		// inside the intent.
		Radio48770_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void setPlaylistMode(PlaylistMode playlistMode, String toastText)
	{
		if (playlist != null)
			playlist.setPlaylistMode(playlistMode);
		// The service's own list is updated too, so running playback follows the new mode at once.
		Playlist list = audioService != null ? audioService.getPlaylist() : null;
		if (list != null)
		{
			list.setPlaylistMode(playlistMode);
		}
        // Save the playlistMode preference
        SharedPreferences mainPreferences = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
        if (mainPreferences != null)
        {
            SharedPreferences.Editor editor = mainPreferences.edit();
            if (editor != null)
            {
            	// The mode is stored by name with a synchronous commit.
            	editor.putString("PLAYLIST_MODE", playlistMode.name());
            	editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
	}


	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		// The service and the playlist both take the mode, and it is stored by name as well.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
        // Save the repeatMode preference
        SharedPreferences mainPreferences = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
        if (mainPreferences != null)
        {
            SharedPreferences.Editor editor = mainPreferences.edit();
            if (editor != null)
            {
            	editor.putString("REPEAT_MODE", repeatMode.name());
            	editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
	}


	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once with empty text and updated on each later call.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	
	/**
	 * Accepts only the ringtone, notification and alarm types, matching their menu groups. Any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String ringtoneStr;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneStr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneStr = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneStr = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneStr;
	}
	
	
	/**
	 * Setting a sound requires mounted external storage and a valid, non-live item. The ringtone
	 * type also needs a phone radio.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
        // Without mounted storage a toast is shown that names the type of sound.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else
        {
    		AudioItem audioItem = null;
    		
    		if (playlist != null)
    		{
    			// An invalid position leaves audioItem null, which leads to the could-not-get-item
    			// toast.
    			if (playlist.isValidIndex(position))
    				audioItem = playlist.getItem(position);
	            if (audioItem != null)
	            {
	            	if (audioItem.getContainerType().isLiveStream())
	            	{
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	            	}
	            	else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
	            	{
	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	}
	            	else
	            	{
	                	// SetRingtoneService receives the item, the playlist folder and the type;
	                	// its result arrives at SetRingtoneReceiver.
	                	Intent intent = new Intent(this, SetRingtoneService.class);
	                	intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM", audioItem);
	                	intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                	intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                	startService(intent);
	            	}
	            }
	            else
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
    		else
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
	}
	
	
	private Intent createShareIntent()
    {
		String text = "";
        // Prefers the service's now-playing text, skipping the no_track placeholder, and adds the
        // URI when the item shows it.
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String trackText = audioService.getNowPlayingText();
            if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, trackText);
        	AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null && playingItem.showsUri())
            {
            	if (text.length() > 0)
            		text += " ";
            	text += playingItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
        	text = describeItem(playlist.getCurrentItem());
        }
		// An empty result shares the app title instead.
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
		}
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sharingIntent;
    }


	private void saveListPosition()
	{
		// Stores the first visible row and its top offset, so that setSelectionFromTop in
		// refreshList restores a partly scrolled row; for example, row 5 at -30 px.
		int listIndex = getListView().getFirstVisiblePosition();
        View listElement = getListView().getChildAt(0);
        int listTop = listElement == null ? 0 : listElement.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
	        {
		        editor.putInt("listIndex", listIndex);
		        editor.putInt("listTop", listTop);
				if (playlist != null)
				{
			        // The playback state and the current track index are stored too when there is
			        // a playlist.
			        editor.putString("playerState", playlist.getPlaybackState().name());
			        editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
		        editor.commit();
	        }
        }
	}

}
