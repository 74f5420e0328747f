/*
 * Runs a radio playlist screen: a list of tracks with play, pause and stop controls, driven by a
 * bound AudioService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Radio48766_PlaylistManager service, whose broadcasts reach
 * PlaylistManagerReceiver, while playback broadcasts reach AudioServiceReceiver. Both receivers
 * work through this class's package fields and static helpers. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters. Track details are fetched by
 * a loader started from a loading dialog, shown in a second dialog, and carried through saved
 * instance state.
 */
package com.mivorio.dev315366.app311103;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

public class Radio48766 extends SherlockListActivity implements View.OnClickListener {

	private static boolean enabledFlag = true;
	
	/**
	 * Null until the service is bound and cleared in onDestroy; callers check it, or rely on
	 * isPlayingThisPlaylist, before use.
	 */
	AudioService audioService = null;
	/**
	 * The playlist this screen shows; built in onCreate, or replaced by PlaylistManagerReceiver
	 * when the manager loads or expands one.
	 */
	Playlist playlist = null;
	/**
	 * When null, cache actions fall back to starting AudioCacheService with an intent instead of
	 * calling it.
	 */
	AudioCacheService audioCacheService = null;
	private View trackInfoView = null;
	/**
	 * Item whose details the "getting track info" dialog is loading. It is saved under
	 * GETTING_TRACK_INFO so a recreated activity can start the load again.
	 */
	AudioItem pendingTrackInfoItem = null;
	/**
	 * The running track-info task, started in onPrepareDialog and cancelled in onDestroy.
	 */
	TrackInfoLoader trackInfoLoader = null;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and applied by
	 * ScrollToSavedPositionTask when a description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Values the track-info dialog shows; they are saved in onSaveInstanceState and read back in
	 * onCreate, so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioCacheStore audioCacheStore = null;

	/**
	 * Cached seek bar; onStop drops it so it is looked up again after a restart.
	 */
	SeekBar seekBar = null;
	/**
	 * Clock view, found lazily by setTimeText; stopTimeBlinking and the delayed position update do
	 * nothing with it until then.
	 */
	TextView currentTimeView = null;
	private TextView trackTitleView = null;
	private MenuItem refreshMenuItem = null;
	private ImageView backgroundImage = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;
	/**
	 * Last title given to setTrackTitle, kept even when the view is missing and saved under
	 * STATUS_TEXT.
	 */
	String statusText = null;
	
	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * -1 until onCreate resolves the theme, which it does only once per instance.
	 */
	int themeId = -1;
	boolean audioCacheBound = false;

	/**
	 * Set by onRetainNonConfigurationInstance and cleared by onPause.
	 */
	private boolean retainingInstance = false;

	/**
	 * Drives the blinking of the clock while paused, through BlinkIndicatorRunnable.
	 */
	ProgressTracker progressTimer = new ProgressTracker(new BlinkIndicatorRunnable(this));

	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * then shows it.
	 */
	private boolean progressWhenReady = false;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Whether the playlist comes from the playlist manager rather than being built directly in
	 * onCreate.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	private Toast toast = null;
	private Radio48766$AudioServiceReceiver audioServiceReceiver = null;
	private Radio48766$SetRingtoneReceiver setRingtoneReceiver = null;
	private Radio48766$PlaylistManagerReceiver playlistManagerReceiver = null;
	
	/**
	 * onStop unbinds only when this is set, and then clears it along with bindRequested.
	 */
	boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not request a second binding.
	 */
	private boolean bindRequested = false;
	private CacheRefreshTask2 cacheSyncTask = null;
	/**
	 * Posted by updateNowPlaying to refresh the clock after PLAYBACK_PROGRESS_DELAY.
	 */
	Runnable positionUpdater = new PlaybackProgressRunnable(this);
	/**
	 * Added to each list position to get the playlist index, in both menus and on list clicks.
	 */
	private int playlistOffset = 0;
	/**
	 * When set, the next updateListAdapter may start track 0; onCreate clears it.
	 */
	boolean autoPlayPending = false;
	boolean blinkVisible = false;
	boolean showingTrackInfo = false;
	/**
	 * Gates for context menu entries; each is checked both when the menu is built and when an
	 * entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;
	
	/**
	 * Context menu group ids, each choosing an action in onContextItemSelected; the item id
	 * carries the list position.
	 */
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_PLAY_FILE = 14;
	private static final int CONTEXT_PLAY_STREAM = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET = 18;
	private static final int CONTEXT_DOWNLOAD = 11;
	private static final int CONTEXT_DOWNLOAD_NOPLAY = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_REMOVE_FROM_CACHE = 19;

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Keys of the saved instance state bundle.
	 */
	static final String STATUS_TEXT = "StatusText";
	static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * This key holds pendingTrackInfoItem.
	 */
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Shared by all instances; styles the action bar in onCreate.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();

	/**
	 * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The ad manager sees the back press before the activity finishes.
		AdManager.onActivitySaveInstanceState(this);
		super.onBackPressed();
	}

	private void setTrackTitle(String title) {
		// Stored first, so the title is saved and restored even when the view is not on screen.
		statusText = title;
		// The view is looked up lazily and cached; onStop and playTrack drop the cache so a later
		// call finds it again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setTimeText(String text) {
		// Looked up on first use and cached, for later calls and for stopTimeBlinking.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Accessors used by the broadcast receivers and helper classes.
	static String formatTime(int position) {
		// Static so the receivers format positions with the same rules as updateNowPlaying.
		return FormatUtils.formatDuration(position);
	}

	/**
	 * Lets the receivers reinstall the adapter without reaching the private updateListAdapter.
	 */
	static void refreshList(Radio48766 radio, ListView view) {
		radio.updateListAdapter(view);
	}

	static boolean usesSeekBar() {
		// Constant flag consulted by the receivers; always false here.
		return false;
	}

	static boolean isCached(Radio48766 radio, String uri) {
		// True only when the cache service is bound, the URI is non-empty and the file at its
		// cache path exists; an unbound cache gives false for every URI.
		return radio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(radio.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track and playback
	 * state. If the service's playlist differs from the activity's and is not the same playlist as
	 * newPlaylist, it returns without touching the service, so another playlist's playback stays
	 * in place. A service without a playlist simply receives newPlaylist.
	 */
	static void syncServicePlaylist(Radio48766 radio, Playlist newPlaylist) {
		if (radio.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When equals matches the service playlist to the activity's playlist, only the
				// playback state is copied below.
				if (!servicePlaylist.equals(radio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Example: index 3 holding a different item makes the current
					// item be searched in newPlaylist, first as an object, then by URI; if not
					// found the index is -1 and newPlaylist's current index is left alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
						AudioItem audioItem = radio.audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the track search above is skipped.
				newPlaylist.setPlaybackState(radio.audioService.getPlaybackState());
			}
			radio.audioService.setPlaylist(newPlaylist);
			radio.audioService.notifyPlaylistChanged();
		}
	}

	static void showPlaying(Radio48766 radio, boolean playing) {
		// Pause shows only if the service is playing this activity's playlist; see
		// updatePlayPauseButtons.
		radio.updatePlayPauseButtons(playing);
	}

	static boolean showsElapsedTime() {
		return true;
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	static AudioItem clearPendingTrackInfoItem(Radio48766 radio) {
		// Clears the pending track-info item and returns null.
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static boolean usesAudioCache() {
		// Constant flag consulted by the receivers; always false here.
		return false;
	}

	static int resetTrackInfoScrollY(Radio48766 radio) {
		// Resets the saved track-info scroll offset and returns 0.
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static RepeatMode defaultRepeatMode() {
		// Repeat mode given to every playlist PlaylistManagerReceiver installs, whatever mode the
		// playlist had before.
		return RepeatMode.OFF;
	}

	static TrackInfoLoader clearTrackInfoLoader(Radio48766 radio) {
		// Forgets the track-info task without cancelling it and returns null.
		radio.trackInfoLoader = null;
		return null;
	}

	/**
	 * Static entry for the receivers to the private setTrackTitle, which also records statusText.
	 */
	static void showTrackTitle(Radio48766 radio, String title) {
		radio.setTrackTitle(title);
	}

	static void showTimeText(Radio48766 radio, String text) {
		radio.setTimeText(text);
	}

	/**
	 * Ends the paused-time blink and shows the time, once the time view has been found.
	 */
	static void stopTimeBlinking(Radio48766 radio) {
		if (radio.progressTimer != null && radio.currentTimeView != null) {
			radio.progressTimer.stop();
			radio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	static void resetPosition(Radio48766 radio) {
		// Unlike the receiver's Preparing branch, this looks the seek bar up when it is not cached
		// yet.
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setTimeText("0:00");
	}

	/**
	 * Starts blinking the time while paused.
	 */
	static void startTimeBlinking(Radio48766 radio) {
		// The timer starts even when the clock view has not been found yet.
		if (radio.progressTimer != null) {
			radio.progressTimer.start();
		}
	}

	static void playFirstTrack(Radio48766 radio) {
		// Plays list position 0 through playTrack.
		radio.playTrack(0);
	}

	static boolean clearAutoPlayPending(Radio48766 radio) {
		// Clears the auto-play request and returns false.
		radio.autoPlayPending = false;
		return false;
	}

	static AudioCacheStore clearAudioCacheStore(Radio48766 radio) {
		// Drops the reference to the cache store and returns null.
		radio.audioCacheStore = null;
		return null;
	}

	private String getRingtoneTypeName(int type) {
		// Maps a RingtoneManager type to its display name for toasts; any other type throws
		// IllegalArgumentException, and the callers here pass only the three handled ones.
		String name;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION: {
			name = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			name = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			name = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return name;
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
		// device without it.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private Intent buildShareIntent() {
		// Takes the first text found among the service's now-playing title with its URI, the
		// activity playlist's current item, and a generic listening_to line with the app title.
		String text = "";
		
		// Check to see if we are currently listening.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a title. Example: now-playing text T and
			// a current item that shows its URI U give the listening_to text for T, a space, then
			// U.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.showsUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += currentItem.getUri();
			}
		}
		else if (playlist != null) {
			// Without a current service track the activity playlist's current item is described
			// instead; index -1 leaves the text empty.
			int index = playlist.getCurrentIndex();
			if (index != -1) {
				AudioItem item = playlist.getCurrentItem();
				text = describeItemText(item);
			}
		}

		// Fallback when neither source gave text.
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
		}
		
		// Plain-text ACTION_SEND intent; callers start it directly or hand it to the share action
		// provider.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	private String describeItemText(AudioItem item) {
		// Builds title (artist, album, year) from the non-empty parts, adds the URI when the item
		// shows it, and uses the URI alone when there is no title; the result is always wrapped in
		// the listening_to string, even for a null item.
		String text = "";
		
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				text = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasValues = ((artist != null && artist.length() > 0) || 
						(album != null && album.length() > 0) || 
						(year != null && year.length() > 0));
				// Example: title Song with an empty artist, album A and year 1999 gives Song (A,
				// 1999); with only a year it is Song (1999).
				if (hasValues) {
					text += " (";
					if (artist != null && artist.length() > 0) {
						text += artist;
						if (album != null && album.length() > 0) {
							text += ", " + album;
						}
						if (year != null && year.length() > 0) {
							text += ", " + year;
						}
					}
					else if (album != null && album.length() > 0) {
						text += album;
						if (year != null && year.length() > 0) {
							text += ", " + year;
						}
					}
					else if (year != null && year.length() > 0) {
						text += year;
					}
					text += ")";
				}
				if (item.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			}
			else {
				// This path is taken only when the title is missing, and then no parentheses are
				// added.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				}
			}
		}
		
		text = getString(R.string.listening_to, text);
		return text;
	}
	
	private void setRingtone(int index, int type) {
		// The request needs mounted external storage; otherwise a toast names the sound type and
		// nothing is started.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			// An out-of-range index leaves item null and reports that the selected item could not
			// be got.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				final MediaContainerType sourceType = item.getContainerType();
				// Live streams cannot become a sound, and only the ringtone type also requires
				// telephony.
				if (sourceType.isLiveStream()) {
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					// The item, playlist folder and type go to SetRingtoneService;
					// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each context entry carries the list position as item id and the action as group id; the
	 * position plus playlistOffset is the playlist index. Every known group reports the item as
	 * handled even when a gate or a missing service keeps the action from running.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// An item that carries no list position is left to the superclass.
		if (item.getItemId() == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		boolean handled = false;
		// Example: a long press on row 2 with offset 0 gives playlist index 2.
		int index = item.getItemId() + playlistOffset;
		
		switch (item.getGroupId()) {
		case CONTEXT_SET_RINGTONE: {
			// Each sound entry acts only while its gate is set.
			if (ringtoneAllowed) {
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			}
			handled = true;
			break;
		}
		case CONTEXT_SET_NOTIFICATION_SOUND: {
			if (notificationSoundAllowed) {
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			handled = true;
			break;
		}
		case CONTEXT_SET_ALARM_SOUND: {
			if (alarmSoundAllowed) {
				setRingtone(index, RingtoneManager.TYPE_ALARM);
			}
			handled = true;
			break;
		}
		case CONTEXT_REMOVE_FROM_CACHE: {
			// A bound cache deletes the file directly; otherwise a DELETE intent with the URI
			// starts AudioCacheService.
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(playlistItem.getUri());
					}
					else {
						Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", playlistItem.getUri());
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_CANCEL_DOWNLOAD: {
			// Cancelling needs the bound cache; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					audioCacheService.cancelDownload(playlistItem.getUri());
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_RESET: {
			if (audioService != null && playlist != null) {
				boolean updated = false;
				// For the service's current track in this playlist, playback is reset too; for any
				// other track only the stored progress is zeroed, which needs a bound cache. The
				// list is redrawn only when something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(index), 0);
					}
					updated = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemKey(index), 0);
					updated = true;
				}
				if (updated) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_STOP: {
			if (audioService != null && playlist != null) {
				// Stop and pause act only on the track the service is currently on in this
				// playlist, and auto resume is turned off before the action is sent.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getActionStop(), null, Radio48766.this, 
							audioService.getClass()));
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_PAUSE: {
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getActionPause(), null, Radio48766.this, 
							audioService.getClass()));
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_PLAY_FILE: {
			// Both play entries start the track the same way, through playTrack.
			playTrack(index);
	        handled = true;
			Analytics.trackEvent("Radio", "Play", "Radio48766");
			break;
		}
		case CONTEXT_PLAY_STREAM: {
			playTrack(index);
	        handled = true;
			Analytics.trackEvent("Radio", "Play", "Radio48766");
			break;
		}
		case CONTEXT_TRACK_INFO: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.getContainerType().isLiveStream();
					// Stored for onPrepareDialog, which starts the loader when the loading dialog
					// is shown; it is also saved with the instance state meanwhile.
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_SHARE: {
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Shares the chosen item's description rather than the now-playing text
						// used by the options-menu share.
						String title = describeItemText(audioItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, title);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_DOWNLOAD_NOPLAY: {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				// Only downloadable, non-live items are fetched. The NOPLAY entry passes false
				// where DOWNLOAD passes true, matching the AUTOPLAY extra of the intent used when
				// the cache is not bound.
				if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getContainerType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(playlistItem.getUri(), false, false);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", playlistItem.getUri());
						intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			handled = true;
			break;
		}
		case CONTEXT_DOWNLOAD: {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.getContainerType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(playlistItem.getUri(), false, true);
					}
					else {
						Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", playlistItem.getUri());
						intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", true);
						startService(intent);
					}
					// Only the download entry that plays is counted as a play.
					Analytics.trackEvent("Radio", "Play", "Radio48766");
				}
			}
			handled = true;
			break;
		}
		default: {
			// Unknown groups go to the superclass.
			handled = super.onContextItemSelected(item);
		}
		}
		
		return handled;
	}

	/**
	 * Sets up layout, controls, theme and ads, restores saved state, then gets the playlist:
	 * through the manager when it is expandable, else built here from the resource arrays. The
	 * layout must exist before the saved title is restored, since setTrackTitle finds its view in
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub; if inflation gives no view the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id it has in the layout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) stubView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// The title text of the controls gets a fixed light gray.
						titleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore.
					}
				}
			}
		}
		
		// Play, pause and stop are wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		Analytics.init(this);
		
		// Resolved only once per instance; later theme work reuses it.
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeUtils.setupActionBar(actionBar, false, actionBarStyler.getStyle(this, "list"));
			ThemeUtils.applyTheme(this, actionBar, themeId);
		}

        ListView listView = getListView();
        // A long press opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);
        
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BitmapLoader.loadScaledBitmap(backgroundImage, getResources(), R.drawable.radio48766_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB 0x7f333333: dark gray at about half opacity laid over the background image.
			frosting.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// Restores the title, the track-info state and the refresh flags written by
			// onSaveInstanceState; absent keys give null, false or 0.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

    	// Auto play is never pending right after creation.
    	autoPlayPending = false;
    	// While the manager is idle the playlist is requested now; while it is busy loading or
    	// expanding, its result arrives later through PlaylistManagerReceiver.
    	if (!Radio48766_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio48766_track_types, R.array.Radio48766_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// Example: 24*60*60*1000 is 86,400,000 ms, one day, as the max age of a saved
	        	// playlist; 0 is passed instead while track info is shown or pending.
	        	long maxAge = 0;
	        	if (!showingTrackInfo && pendingTrackInfoItem == null) {
		        	maxAge = 24 * 60 * 60 * 1000;
	        	}
	        	loadPlaylist(maxAge);
	        }
	        else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				playlist = new PlaylistExpander(this)
					.setFolder("Radio48766/radio_playlist_311103_315366_48766")
					.setTracks(this, R.array.Radio48766_track_files, R.array.Radio48766_track_titles, 
							R.array.Radio48766_track_descriptions, R.array.Radio48766_track_types)
					.setFillMode(PlaylistFillMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwnerClass(getClass().getName())
					.build();
	        	updateListAdapter(listView);
	        }
    	}
    	else {
    		// On a fresh start expandability is worked out here; after recreation the saved flags
    		// already hold it.
    		if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Radio48766_track_types, R.array.Radio48766_track_files);
    	        if (playlistExpandable) {
    	        	needRefreshAction = true;
    	        }
    		}
    		
    		// Only an expansion shows the spinner, not a plain load.
    		if (Radio48766_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
    	}
    	
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this);
        LaunchTracker.onCreate(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	/**
	 * Built only for a valid playlist index. Item ids are list positions, not playlist indexes;
	 * onContextItemSelected adds playlistOffset again. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int index = contextMenuInfo.position + playlistOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// A null item gets the generic header and no track-info entry, but still the sound
				// and share entries.
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_TRACK_INFO, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(CONTEXT_SET_RINGTONE, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundAllowed) {
				menu.add(CONTEXT_SET_NOTIFICATION_SOUND, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(CONTEXT_SET_ALARM_SOUND, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Runs once per dialog id; onPrepareDialog fills the dialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_ABOUT: {
			dialog = DialogFactory.createDialog(this);
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the loading dialog is handled by CancelTrackInfoHandler.
			progressDialog.setOnCancelListener(new CancelTrackInfoHandler(this));
			break;
		}
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(Radio48766.this);
			// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DismissOnClickHandler(this))
				.setOnCancelListener(new DismissOnCancelHandler(this))
				;
			
			dialog = builder.create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		
		return dialog;
	}

	/**
	 * The share action is kept only when showShareAction is true. The refresh item is kept only
	 * when needRefreshAction is true, and a spinner requested earlier (progressWhenReady) is shown now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share intent is built once here, from the playback state at the time the menu is
		// created.
		final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
		        shareProvider.setShareHistoryFileName("share_history.xml");
		        shareProvider.setShareIntent(buildShareIntent());
	        }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        // ThemeUtils adds its own items, which onOptionsItemSelected passes to
        // ThemeUtils.handleMenuItem.
        ThemeUtils.addMenuItems(inflater, menu);
        if (needRefreshAction) {
        	// Kept for showRefreshProgress and hideRefreshProgress; null when the item is removed.
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressWhenReady) {
        		showRefreshProgress();
        	}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info task, forgets the service and releases the background
	 * drawables; unbinding happens in onStop, not here.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onActivityDestroyed(this);
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Playlist index of the tapped row; a negative index plays nothing.
		int index = position + playlistOffset;
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Radio", "Play", "Radio48766");
		}
		super.onListItemClick(l, v, position, id);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			// Stop goes to the service as a start intent carrying its stop action.
			if (audioService != null) {
				startService(new Intent(audioService.getActionStop(), null, Radio48766.this, 
						audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved before the manager rebuilds the playlist.
			savePreferences();
			expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio48766");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;
		}
		case R.id.share: {
			Intent sendIntent = buildShareIntent();
			startActivity(sendIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat items count as handled only when there is a playlist.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.goto_current_track: {
			// This item only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}
		
		if (!handled) {
			handled = ThemeUtils.handleMenuItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * The list scroll position and playback state go to preferences on every pause.
	 */
	@Override
	protected void onPause() {
		AdManager.onActivityPaused(this);
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For the track-info dialog, each section is filled in, and its heading, rule and text are
	 * hidden when the value is empty. For the loading dialog, a loader is started by source:
	 * StreamTrackInfoTask on the URI for live streams, AssetTrackInfoTask on the asset's file descriptor
	 * for assets, and RemoteTrackInfoTask on the URI otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while showingTrackInfo is set and the dialog view exists.
			if (showingTrackInfo && trackInfoView != null) {
	        	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        	if (textView != null) {
	    			// A missing title shows a placeholder; the other sections are hidden instead.
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    	        	textView.setText(trackInfoTitle);
	    			}
	    			else {
	    				textView.setText(getString(R.string.track_has_no_title));
	    			}
	        	}
	        	
	        	// Each section's heading, rule and text are shown or hidden together.
	        	View headingView = trackInfoView.findViewById(R.id.artist_heading);
	        	View lineView = trackInfoView.findViewById(R.id.artist_line);
	        	TextView textField = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textField != null) {
	        			textField.setText(trackInfoArtist);
	        			textField.setVisibility(View.VISIBLE);
	        		}
	        	}
	    		else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textField != null) {
	        			textField.setVisibility(View.GONE);
	        		}
	    		}

	        	headingView = trackInfoView.findViewById(R.id.album_heading);
	        	lineView = trackInfoView.findViewById(R.id.album_line);
	        	textField = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textField != null) {
	        			textField.setText(trackInfoAlbum);
	        			textField.setVisibility(View.VISIBLE);
	        		}
	    		}
	    		else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textField != null) {
	        			textField.setVisibility(View.GONE);
	        		}
	    		}

	        	headingView = trackInfoView.findViewById(R.id.year_heading);
	        	lineView = trackInfoView.findViewById(R.id.year_line);
	        	textField = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textField != null) {
	        			textField.setText(trackInfoYear);
	        			textField.setVisibility(View.VISIBLE);
	        		}
	    		}
	    		else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textField != null) {
	        			textField.setVisibility(View.GONE);
	        		}
	    		}
	        	
	        	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	        	textField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textField != null) {
	        			textField.setText(trackInfoShoutcast);
	        			textField.setVisibility(View.VISIBLE);
	        		}
	    		}
	    		else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textField != null) {
	        			textField.setVisibility(View.GONE);
	        		}
	    		}
	        	
	        	headingView = trackInfoView.findViewById(R.id.description_heading);
	        	lineView = trackInfoView.findViewById(R.id.description_line);
	        	textField = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.VISIBLE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.VISIBLE);
	        		}
	        		if (textField != null) {
	        			textField.setText(trackInfoDescription);
	        			textField.setVisibility(View.VISIBLE);
	    				// The scroll is posted, so it runs after the dialog has been laid out.
	    				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (scrollView != null) {
	    					scrollView.post(new ScrollToSavedPositionTask(this, scrollView));
	    				}
	        		}
	    		}
	    		else {
	        		if (headingView != null) {
	        			headingView.setVisibility(View.GONE);
	        		}
	        		if (lineView != null) {
	        			lineView.setVisibility(View.GONE);
	        		}
	        		if (textField != null) {
	        			textField.setVisibility(View.GONE);
	        		}
	    		}
	        }
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The loader is chosen by source and kept in trackInfoLoader; its callback gets the
			// same item.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				final MediaContainerType sourceType = audioItem.getContainerType();
				if (sourceType.isLiveStream()) {
					pendingTrackInfoItem = audioItem;
					StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
					trackInfoLoader = new StreamTrackInfoTask(callback);
					((StreamTrackInfoTask) trackInfoLoader).execute(audioItem.getUri());
				}
				else {
					pendingTrackInfoItem = audioItem;
					TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, audioItem);
					if (audioItem.isAsset()) {
						trackInfoLoader = new AssetTrackInfoTask(callback);
						try {
							String assetPath = audioItem.getUri();
							// Example: folder F and URI a.mp3 open F/a.mp3; an empty or missing
							// folder opens a.mp3 as is.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							((AssetTrackInfoTask) trackInfoLoader).execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// If the asset cannot be opened the request is dropped, and the error
							// is reported through the handler after this method returns.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorTask(this, audioItem));
							}
						}
					}
					else {
						trackInfoLoader = new RemoteTrackInfoTask(callback);
						((RemoteTrackInfoTask) trackInfoLoader).execute(audioItem.getUri());
					}
				}
			}
			else {
				// Without a pending item a failure message is posted and the event is logged.
				if (handler != null) {
					handler.post(new TrackInfoFailureMessage(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ABOUT) {
			DialogFactory.prepareDialog(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		// For expandable playlists the manager's stored status decides: EXPANDED expands again,
		// SAVED reloads with a one-day max age, and any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus status = Radio48766_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume applies it to the list.
		listState = savedInstanceState.getParcelable("listState");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The saved scroll state is applied once and then dropped.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null; 
		}
		AdManager.onActivityResumed(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field, though onRestoreInstanceState reads it back from the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Absent when nothing is pending, so onCreate then reads null.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putBoolean(Radio48766.SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the dialog shows; otherwise onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(Radio48766.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// Binds the service once, registers each receiver that is not registered yet, and
		// refreshes the now-playing display.
		super.onStart();
        AdManager.onActivityStarted(this);
		ThemeUtils.updateActionBar(getSupportActionBar(), themeId);

		playbackSource = PodcastPreferences.getPlaybackSource(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and PLAYER_TYPE 3 go with the binding; the play button sends the
			// same type.
			Intent svcIntent = new Intent("com.mivorio.dev315366.app311103.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
			bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Receivers exist only between onStart and onStop; the null checks keep each from being
		// registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio48766$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio48766$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio48766$PlaylistManagerReceiver(Radio48766.this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes title, clock and buttons in case playback moved while the activity was
		// stopped.
		updateNowPlaying();
		
		Analytics.startSession(this, "Radio");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is already running. It then cancels
		// cacheSyncTask, unbinds, and unregisters all receivers. The cached views are dropped
		// so they are looked up again after a restart.
		super.onStop();
		
		// Expansion saves by itself, so the save is skipped while the manager is saving or
		// expanding.
		if (playlistExpandable && !Radio48766_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is reset only together with an actual unbinding.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Also clears progressWhenReady, so no spinner is requested for the next menu.
		hideRefreshProgress();
		
		AdManager.onActivityStopped(this);
		Analytics.endSession(this);
	}
	
	/**
	 * Installs the playlist in the list, restores the scroll position saved by savePreferences,
	 * and handles a pending auto-play.
	 */
	private void updateListAdapter(ListView list) {
		if (list != null) {
			// The first call creates the adapter; later calls swap its playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio48766));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Example: listIndex 5 and listTop -12 put row 5 twelve pixels above the list's
				// top edge.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Grouped as hasCurrentTrack() || (isPaused() && !samePlaylist). An active service
				// always restarts at track 0, but a paused one only does so when it holds another
				// playlist.
				if (audioService.hasCurrentTrack() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				// Cleared only when both a playlist and the service are present; otherwise the
				// request waits for a later call.
				autoPlayPending = false;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Handles the on-screen controls by view id; an id without a branch does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int itemId = view.getId();
			if (itemId == R.id.play) {
		        if (audioService != null) {
		            // The service is given this playlist before playing its current index, or
		            // index 0 without a playlist.
		            audioService.setPlaylist(playlist);
		            audioService.notifyPlaylistChanged();
		        	Intent playIntent = new Intent(audioService.getActionPlay(), null, this, 
		        			audioService.getClass());
		        	int index = (playlist != null ? playlist.getCurrentIndex() : 0);
		        	playIntent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", index);
		        	playIntent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
		    		startService(playIntent);
					Analytics.trackEvent("Radio", "Play", "Radio48766");
		        }
			}
			else if (itemId == R.id.pause) {
		        if (audioService != null) {
					startService(new Intent(audioService.getActionPause(), null, Radio48766.this,
							audioService.getClass()));
		        }
			}
			else if (itemId == R.id.stop) {
		        if (audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, Radio48766.this,
							audioService.getClass()));
		        }
			}
			else if (itemId == R.id.prev) {
				// While the service plays this playlist it rewinds or skips itself; otherwise only
				// the playlist's cursor moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getActionRewind(), null, Radio48766.this, 
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (itemId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getActionSkip(), null, Radio48766.this,
							audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(PlaylistAdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (itemId == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (itemId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
				// counts as OFF and moves to ONE_TRACK.
				switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Milliseconds before positionUpdater runs after updateNowPlaying.
	 */
	private static final int PLAYBACK_PROGRESS_DELAY = 1000;
	
	/**
	 * False while the service is unbound or there is no playlist; otherwise whether the service
	 * holds the same playlist as this one.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean matches = false;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			matches = playlist.isSamePlaylist(serviceList);
		}
		return matches;
	}
	
	/**
	 * The activity playlist's mode wins, then the service's, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode effective = null;
		if (effective == null) {
			if (playlist != null) {
				effective = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				effective = audioService.getPlaylistMode();
			}
			else {
				effective = PlaylistMode.SEQUENTIAL;
			}
		}
		return effective;
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only when it plays this playlist; once both buttons are found,
		// exactly one of play and pause is visible.
		playing = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity's and the service's playlist objects, stores its name
	 * under PLAYLIST_MODE in the shared AudioActivity preferences, and toasts only a non-empty
	 * message; the menu callers pass null.
	 */
	private void setPlaylistMode(PlaylistMode requestedMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(requestedMode);
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(requestedMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", requestedMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the mode on the service itself rather than on its playlist, and on the activity's
	 * playlist, then stores it under REPEAT_MODE as setPlaylistMode does.
	 */
	private void setRepeatMode(RepeatMode requestedMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(requestedMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(requestedMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", requestedMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so each message replaces the text of the previous
			// one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * The current index moves first, even when nothing can be played. The adapter is read at the
	 * same index, so the list adapter must already be set.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            // The service receives this playlist, auto resume is turned off, and the play intent
            // names the index.
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);
        	Intent playIntent = new Intent(audioService.getActionPlay(), null, this, 
        			audioService.getClass());
        	playIntent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", index);
    		startService(playIntent);
        	
    		// Dropping the cached title view makes updateNowPlaying write the new title.
    		trackTitleView = null;
    		// Without a binding the play intent itself is used to bind; otherwise the display is
    		// refreshed now.
    		if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
    		}
    		else {
    			updateNowPlaying();
    		}
        }
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is written only when
	 * trackTitleView is not cached, so broadcasts keep control of it otherwise; a position of -1
	 * shows 0:00.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setTimeText(FormatUtils.formatDuration(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// While playing, positionUpdater runs after PLAYBACK_PROGRESS_DELAY, but only
					// once the clock view has been found.
					currentTimeView.postDelayed(positionUpdater, PLAYBACK_PROGRESS_DELAY);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	
	final void hideRefreshProgress() {
		// progressWhenReady is cleared even when there is no menu item yet.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}
	
	final void savePlaylist() {
	    // Hands the activity's playlist to the manager through its static current playlist before
	    // asking it to save under Radio48766_playlist.json, the same file that load and expand
	    // use.
	    Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.action.SAVE", null, this,
	    		Radio48766_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48766_playlist.json");
        Radio48766_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}

	final void expandPlaylist() {
    	// Requests a rebuild from the resource arrays, saved once expanded, and shows the spinner
    	// until PLAYLIST_EXPANDED or the manager's ERROR_EXPANDING status hides it.
    	Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Radio48766_PlaylistManager.class);
		// This local playlist has only folder, modes and owner set; it shadows the field, which
		// changes only when PLAYLIST_EXPANDED arrives.
		Playlist playlist = new PlaylistExpander(this).setFolder("Radio48766/radio_playlist_311103_315366_48766")
				.setFillMode(PlaylistFillMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwnerClass(getClass().getName())
				.build();
    	if (playlist != null) {
    		Radio48766_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio48766_track_files);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio48766_track_titles);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio48766_track_descriptions);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio48766_track_types);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
					"Radio48766_playlist.json");
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
    	}
    	else {
    		// If no playlist can be built, the list is redrawn with the existing one.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		updateListAdapter(getListView());
    	}
	}

	private void loadPlaylist(long maxAge) {
		// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver start an expansion.
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.action.LOAD", null, this,
				Radio48766_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48766_playlist.json");
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePreferences() {
        // Stores the first visible row and its top offset, plus the playback state and current
        // track when there is a playlist, in this activity's private preferences.
        final int index = getListView().getFirstVisiblePosition();
        int top = 0;
        View view = getListView().getChildAt(0);
        if (view != null) {
            // Example: row 5 scrolled 12 px up stores listIndex 5 and listTop -12; an empty list
            // stores 0 and 0.
            top = view.getTop();
        }
        
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putInt("listIndex", index);
    			editor.putInt("listTop", top);
    			if (playlist != null) {
    				editor.putString("playerState", playlist.getPlaybackState().name());
    				editor.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			editor.commit();
    		}
    	}
	}

	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);

	/**
	 * Carries the list's scroll state from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;
	
	/**
	 * Created with the activity on the thread that constructs it; onPrepareDialog posts track-info
	 * errors through it.
	 */
	private final Handler handler = new Handler();

}
