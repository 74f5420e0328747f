/*
 * Runs a list screen for one fixed radio playlist: it builds or loads the playlist, shows it in a
 * list, and drives a bound AudioService with start-service intents for play, pause, stop, skip and
 * rewind. Loading, saving and expanding go through Radio48767_PlaylistManager, whose broadcasts
 * reach the receiver classes, which call back into the package-visible fields and static helpers
 * here. onStart binds the service and registers three receivers; onStop saves an expandable
 * playlist, unbinds and unregisters them. Track info, ringtones, sharing, cache downloads and
 * repeat or shuffle modes are driven from context menus, the options menu and dialogs.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio48767 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet resolved; onCreate asks ThemeUtils for it only in that case, and it also
	 * names the app title when sharing.
	 */
	int themeId = -1;

	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on each onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/**
	 * Created on first use by showToast and then reused, with its text replaced for each message.
	 */
	private Toast toast = null;

	/**
	 * Package-visible so the receivers can read it; onDestroy clears it, and the uses here test it
	 * for null before calling it.
	 */
	AudioService audioService;

	/**
	 * Checked by onStart and playTrack before binding; onStop unbinds only when it is set and then
	 * clears it together with bindRequested.
	 */
	boolean serviceBound = false;

	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(this);

	private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection3(this);

	AudioCacheService audioCacheService;

	/**
	 * Set before each bindService so onStart does not bind a second time while a bind is
	 * outstanding.
	 */
	private boolean bindRequested = false;

	private View trackInfoView;

	private TextView trackTitleView;

	/**
	 * Last text passed to setTrackTitle, kept even without a title view; saved as StatusText and
	 * compared against no_track by the service receiver.
	 */
	String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Looked up on demand by resetSeekBar and dropped in onStop, so the next use finds it again.
	 */
	SeekBar seekBar;

	TextView currentTimeView;

	private ImageView backgroundImage;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTaskAlt2 cacheSyncTask;

	AudioCacheStore audioCacheStore;

	private Radio48767$AudioServiceReceiver audioServiceReceiver;

	private Radio48767$SetRingtoneReceiver ringtoneReceiver;

	private Radio48767$PlaylistManagerReceiver playlistManagerReceiver;

	private boolean ringtoneAllowed = false;

	private boolean notificationSoundAllowed = false;

	private boolean alarmSoundAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareMenuVisible = false;

	boolean blinkVisible = false;

	Playlist playlist;

	/**
	 * True when the track resources make an expandable playlist; then the playlist is loaded or
	 * expanded through the manager, and it is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * List scroll state from onSaveInstanceState or onRestoreInstanceState, applied once in
	 * onResume and then cleared.
	 */
	private Parcelable savedListState;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when needRefreshAction
	 * is false.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved in instance
	 * state.
	 */
	private boolean needRefreshAction;

	private boolean progressWhenReady;

	TrackInfoLoader infoTask;

	private boolean retainingConfig;

	boolean audioCacheBound;

	/**
	 * When set, the next refreshList that has a playlist and a service plays track 0 if the
	 * service is stopped and then clears the flag; onCreate clears it.
	 */
	boolean autoPlayPending;

	/**
	 * Added to adapter positions in onListItemClick, onCreateContextMenu and onContextItemSelected
	 * to form playlist indices.
	 */
	private int listOffset;

	/**
	 * Item whose info dialog 3 is fetching; saved as GettingTrackInfo so that onCreate can force a
	 * fresh load and the fetch can run again after recreation.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Whether the track info dialog is showing; together with the trackInfo strings below it is
	 * saved in instance state and read by onPrepareDialog for dialog 2.
	 */
	boolean showingTrackInfo;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Scroll offset of the track info dialog, saved only while that dialog is showing.
	 */
	int scrollY;

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then or when no display is
	 * returned.
	 */
	private int rotation = -1;

	private static ActionBarStyler themeHelper = new ActionBarStyler();
	private static boolean enabled = true;

	/**
	 * Created with the activity, so the error runnables it posts run on the thread that created
	 * the activity.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Builds the listening_to text for an item: the title, then any of artist, album and year in
	 * parentheses joined by commas, then the URI when the item shows it. For example, title T with
	 * artist A and year Y gives "T (A, Y)". A null item formats an empty label.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackLabel = "";

		if (item != null) {
			trackLabel = item.getTitle();
			// Without a title the URI alone is used, and the metadata and showsUri steps are
			// skipped; a missing URI leaves the label empty.
			if (trackLabel == null || trackLabel.length() == 0) {
				String uri = item.getUri();
				trackLabel = uri != null && uri.length() > 0 ? item.getUri() : "";
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum)
							trackLabel += ", " + album;
						if (hasYear)
							trackLabel += ", " + year;
					} else if (hasAlbum) {
						trackLabel += album;
						if (hasYear)
							trackLabel += ", " + year;
					} else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				}

				if (item.showsUri())
					trackLabel += (trackLabel.length() > 0 ? " " : "")
							+ item.getUri();
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Maps one of the three RingtoneManager types to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * position holds an item, that it is not a live stream and, for the ringtone type, that the
	 * device has telephony. Each failed check shows a long toast. On success the item, the
	 * playlist folder and the type go to SetRingtoneService as extras.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					Radio48767.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(Radio48767.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;

			// An invalid position leaves item null, which leads to the could-not-get-item toast.
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);

			if (item != null) {
				if (item.getContainerType().isLiveStream()) {
					Toast.makeText(
							Radio48767.this,
							getString(
									R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					// Only the ringtone type depends on hasTelephony; notification and alarm sounds
					// are always sent on.
					if (hasTelephony()
							|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent;
						intent = new Intent(Radio48767.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(Radio48767.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(Radio48767.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service plays this playlist;
	 * otherwise the reverse. The buttons are looked up the first time they are needed.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		final boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Static entry points like this one let the receiver classes reach private instance methods.
	 */
	static void refreshPlayButtons(Radio48767 radio, boolean isPlaying) {
		radio.updatePlayButtons(isPlaying);
	}

	/**
	 * Stores the first visible row and its child's top offset in the activity's private
	 * preferences, which refreshList reads back. For example, row 5 scrolled up by 12 pixels saves
	 * listIndex 5 and listTop -12. With a playlist, its playback state name and current index are
	 * stored as well.
	 */
	private void saveListState() {
		final int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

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

	/**
	 * Creates the PlaylistAdapter on the first call and otherwise hands the existing adapter the
	 * current playlist, then restores the saved scroll position and handles a pending auto-play; a
	 * null listView does nothing.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio48767));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
				// Positions the list from getListView, not from the argument, using the values
				// saveListState wrote; with nothing saved, 0 and 0 put the first row at the top.
				getListView().setSelectionFromTop(index, top);
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 plays whenever the service reports stopped, whichever playlist it holds;
				// the pending flag is cleared either way.
				if (audioService.isStopped()
						|| (audioService.isStopped() && !samePlaylist))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	static void refreshListView(Radio48767 radio, ListView listView) {
		radio.refreshList(listView);
	}

	/**
	 * Does not look at playback state: a paused or stopped service holding this playlist also
	 * counts.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts the progress timer that drives ControlVisibilityBlinker; stopTimeBlinking reverses
	 * it.
	 */
	static void startTimeBlinking(Radio48767 radio) {
		if (radio.progressTimer != null)
			radio.progressTimer.start();
	}

	/**
	 * Needs both the blinker and the elapsed-time view. Without the view nothing is stopped.
	 */
	static void stopTimeBlinking(Radio48767 radio) {
		if (radio.progressTimer != null && radio.currentTimeView != null) {
			radio.progressTimer.stop();
			radio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up time_current on first use; without that view the text is dropped.
	 */
	private void setElapsedText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	static void updateElapsedText(Radio48767 radio, String text) {
		radio.setElapsedText(text);
	}

	static String formatPosition(int position) {
		return FormatUtils.formatDuration(position);
	}

	/**
	 * Sets the elapsed text to 0:00 even when no seek bar can be found.
	 */
	static void resetSeekBar(Radio48767 radio) {
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setElapsedText("0:00");
	}

	/**
	 * statusText is updated before the view lookup, so the text survives for instance state and
	 * receiver checks even without a title view.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	static void updateTrackTitle(Radio48767 radio, String title) {
		radio.setTrackTitle(title);
	}

	/**
	 * Acts only while the service holds this playlist. With a current track it shows the position
	 * (-1 is shown as 0:00) and, while playing, posts positionRunnable after 1000 ms; without a
	 * track it shows 0:00. The buttons always follow the service's isPlaying.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is rewritten only when the title view has not been looked up since
				// playTrack or onStop dropped it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setElapsedText(FormatUtils.formatDuration(position));
				} else {
					setElapsedText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(positionRunnable, 1000);
			} else {
				setElapsedText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Prefers the activity playlist's mode, then the service's, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;

		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Makes the service use the given playlist while keeping its place. A service playlist for a
	 * different playlist makes it return without any change. If the service holds another object
	 * for the same playlist, its current index carries over; when that index is -1 or no longer
	 * matches the service's current item, the item is looked up in the new playlist. For example,
	 * a service at index 3 that now plays an item found at 5 in the new playlist moves it to 5.
	 * The playback state is copied whenever the service had a playlist.
	 */
	static void syncPlaylistWithService(Radio48767 radio, Playlist playlist) {
		if (radio.audioService != null && playlist != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(radio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;

					int desiredTrackId = servicePlaylist.getCurrentIndex();
					if (desiredTrackId == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(desiredTrackId),
									radio.audioService.getCurrentItem())) {
						AudioItem audioTrack = radio.audioService.getCurrentItem();
						if (audioTrack != null) {
							desiredTrackId = playlist.indexOf(audioTrack);
							// Falls back to matching by URI when indexOf finds no matching item.
							if (desiredTrackId == -1)
								desiredTrackId = playlist.indexOfUri(audioTrack.getUri());
						} else {
							desiredTrackId = -1;
						}
					}

					// An index that is still -1, or outside the new playlist, leaves the
					// playlist's current index as it was.
					if (playlist.isValidIndex(desiredTrackId))
						playlist.setCurrentIndex(desiredTrackId);
				}

				playlist.setPlaybackState(radio.audioService.getPlaybackState());
			}

			radio.audioService.setPlaylist(playlist);
			radio.audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * True only with a cache service and a non-empty URI whose cache path exists as a file.
	 */
	static boolean isCached(Radio48767 radio, String uri) {
		return radio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(radio.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Fixed answers for this screen; of these, getDefaultRepeatMode is applied by the playlist
	 * receiver to each loaded or expanded playlist.
	 */
	static boolean isSeekable() {
		return false;
	}

	static boolean showsElapsedTime() {
		return true;
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	static boolean usesAudioCache() {
		return false;
	}

	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Each of these helpers clears one field of the given activity and returns the same null,
	 * false or 0 that it stored.
	 */
	static AudioItem clearPendingTrackItem(Radio48767 radio) {
		radio.pendingTrackItem = null;
		return null;
	}

	static int resetScrollY(Radio48767 radio) {
		radio.scrollY = 0;
		return 0;
	}

	static TrackInfoLoader clearInfoTask(Radio48767 radio) {
		radio.infoTask = null;
		return null;
	}

	static boolean clearAutoPlayPending(Radio48767 radio) {
		radio.autoPlayPending = false;
		return false;
	}

	static AudioCacheStore clearAudioCacheStore(Radio48767 radio) {
		radio.audioCacheStore = null;
		return null;
	}

	/**
	 * Builds a text/plain ACTION_SEND. With a current service track it uses listening_to with the
	 * now-playing text (unless that is no_track), plus the URI when the item shows it. Otherwise
	 * it formats the playlist's current item. If the text is still empty, it shares listening_to
	 * with the app title.
	 */
	private Intent createShareIntent() {
		Intent intent;
		String trackLabel = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				trackLabel = getString(R.string.listening_to, trackTitle);

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (trackLabel.length() > 0)
					trackLabel += " ";
				trackLabel += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1)
			trackLabel = formatTrackLabel(playlist.getCurrentItem());

		if (trackLabel.length() == 0) {
			// No current track
			trackLabel = getString(R.string.listening_to,
					ThemeUtils.getAppTitle(this, themeId));
		}
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
		return intent;
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * action starts, since the intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.action.SAVE", null,
				this, Radio48767_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
				"Radio48767_playlist.json");
		Radio48767_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAgeMillis becomes the manager's MAX_AGE extra; onCreate passes 0 when track info is
	 * showing or pending, and otherwise a day (86,400,000 ms).
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.action.LOAD", null, this,
				Radio48767_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
				"Radio48767_playlist.json");
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a playlist with folder, automatic fill, the current mode, repeat OFF and the owner
	 * class, and stores it as the manager's current playlist. The manager is then asked to fill it
	 * from the four track resource arrays and save it, and the refresh indicator is shown
	 * meanwhile. When the builder returns null, a toast is shown and the list is redrawn with the
	 * existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio48767_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		// This local shadows the field; the activity's playlist changes only when the playlist
		// receiver takes the manager's result.
		Playlist playlist = expander
				.setFolder("Radio48767/radio_playlist_311103_315366_48767").setFillMode(PlaylistFillMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwnerClass(getClass().getName()).build();
		if (playlist != null) {
			Radio48767_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio48767_track_files);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio48767_track_titles);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio48767_track_descriptions);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio48767_track_types);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
					"Radio48767_playlist.json");
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(
					Radio48767.this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}

	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then progressWhenReady records
	 * the request, and that method applies it. The flag also survives in instance state.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears progressWhenReady, so a later menu build does not start the indicator again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressWhenReady = false;
	}

	/**
	 * Applies the mode to the activity playlist and to the service's playlist object, stores it
	 * under PLAYLIST_MODE in the shared AudioActivity preferences, and shows a non-empty message
	 * as a toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMsg) {
		if (playlist != null)
			playlist.setPlaylistMode(playlistMode);

		Playlist servicePlaylist = audioService == null ? null
				: audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(playlistMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev315366.app311103.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Unlike setPlaylistMode, this goes through the service's own setRepeatMode rather than
	 * through its playlist; the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist.
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev315366.app311103.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Radio48767.this, "",
						Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The current track is set on the playlist before setPlaylist and notifyPlaylistChanged, so the
	 * service sees the new index. Auto-resume is turned off before the play intent is sent. If not
	 * yet bound, this also binds, and bindRequested stops onStart from binding a second time.
	 */
	private void playTrack(int pos) {
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		// The item is read from the adapter, so the adapter must already be set and pos is taken
		// as an adapter position.
		AudioItem clicked = (AudioItem) getListAdapter().getItem(pos);

		if (clicked != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getActionPlay(), null,
						Radio48767.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", pos);
				startService(intent);

				// Dropping the title view makes updateNowPlaying, called here or after binding,
				// look it up again and rewrite the title.
				trackTitleView = null;
				// Binding reuses the play intent; bindRequested keeps onStart from binding again.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection,
							BIND_AUTO_CREATE);
				} else
					updateNowPlaying();
			}
		}
	}

	static void playFirstTrack(Radio48767 radio) {
		radio.playTrack(0);
	}

	/**
	 * Drives ControlVisibilityBlinker; started for a paused service and stopped by
	 * stopTimeBlinking.
	 */
	ProgressTracker progressTimer = new ProgressTracker(
			new ControlVisibilityBlinker(this));

	/**
	 * Posted by updateNowPlaying one second later while the service is playing.
	 */
	Runnable positionRunnable = new PlaybackProgressUpdater(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdManager.onActivitySaveInstanceState(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service again and starts it at the current index (0 without a
	 * playlist) with player type 3. Prev and next go through the service only when it holds this
	 * playlist; otherwise they move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.getActionPlay(), null,
							Radio48767.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX",
							playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.trackEvent("Radio", "Play", "Radio48767");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionPause(), null,
							Radio48767.this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(), null,
							Radio48767.this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getActionRewind(), null,
							Radio48767.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio48767.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getActionSkip(), null,
							Radio48767.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(PlaylistAdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio48767.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; without a playlist it counts
				// as OFF, so the first press chooses ONE_TRACK, though without a playlist only the
				// service and preferences take it.
				RepeatMode oldRepeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

				switch (oldRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the adapter position and the group id picks the action: 1 to 3 ringtone
	 * types, 4 share, 6 track info, 16 to 18 pause, stop or reset of the current track, 11 to 13
	 * and 19 cache download, cancel and delete, and 14 and 15 play. listOffset turns the position
	 * into a playlist index.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean success = true;

		// Items with id -1 go to the superclass before any position is computed.
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);

		final int position = listOffset + item.getItemId();
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneAllowed) {
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (notificationSoundAllowed) {
				setAsRingtone(position,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (alarmSoundAllowed) {
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			}
			break;

		case 4:
			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String trackLabel = formatTrackLabel(audioItem);
						if (trackLabel.length() == 0) {
							trackLabel = getString(R.string.listening_to,
									ThemeUtils.getAppTitle(this, themeId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
			}
			break;

		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.getContainerType().isLiveStream();
					// showDialog(3) opens the progress dialog, and onPrepareDialog takes
					// pendingTrackItem from there and starts the info task.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case 16:
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Acts only on the track the service is currently on, and only when the service
				// holds this playlist.
				if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getActionPause(), null,
							Radio48767.this, audioService.getClass()));
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getActionStop(), null,
							Radio48767.this, audioService.getClass()));
				}
			}
			break;

		// Resets the stored progress: for the current track the service's position too, otherwise
		// only the cache progress, and only with a bound cache service; the list is redrawn only
		// when something was reset.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean refreshList = false;
				boolean playingThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					audioService.resetPosition();
					if (audioCacheService != null)
						audioCacheService.setProgress(
								playlist.getItemKey(position), 0);
					refreshList = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemKey(position), 0);
						refreshList = true;
					}
				}

				if (refreshList) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
			break;

		// Downloads need a downloadable item that is not a live stream; case 11 sends AUTOPLAY
		// true and case 12 false, and the direct call's last argument follows the same pattern.
		// Without a cache service the request goes as an intent.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.getUri(), false, true);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
								audioItem.getUri());
						downloadIntent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}

					Analytics.trackEvent("Radio", "Play", "Radio48767");
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.getUri(), false, false);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
								audioItem.getUri());
						downloadIntent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs a bound cache service; unlike download and delete, it has no intent
			// fallback.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.getUri());
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null)
						audioCacheService.deleteItem(audioItem.getUri());
					else {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev315366.app311103.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
								audioItem.getUri());
						startService(deleteIntent);
					}
				}
			}
			break;

		// Cases 14 and 15 both play the item at the position.
		case 14:
			playTrack(position);
			Analytics.trackEvent("Radio", "Play", "Radio48767");
			break;

		case 15:
			playTrack(position);
			Analytics.trackEvent("Radio", "Play", "Radio48767");
			break;

		default:
			success = super.onContextItemSelected(item);
			break;
		}

		return success;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons, applies the theme and restores
	 * saved fields, then picks the playlist source. When the manager is idle, an expandable
	 * playlist is loaded from storage, while a fixed one is built from the track resources and
	 * shown at once. While the manager is busy only the flags are set and progress is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean needShowTrackInfo = false;

		setContentView(R.layout.audio_list);
		ViewStub player = (ViewStub) findViewById(R.id.music_controls);
		if (player != null) {
			player.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id.
			player.setInflatedId(View.NO_ID);
			View view = player.inflate();
			if (view == null)
				player.setVisibility(View.GONE);
			else {
				TextView trackTextView = (TextView) view
					.findViewById(R.id.track_title);
				if (trackTextView != null)
					try {
						// parseColor throws IllegalArgumentException for a malformed color; it is
						// caught and the default color stays.
						trackTextView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ignore) {
					}
			}
		}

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

		if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeUtils.setupActionBar(ab, false,
					themeHelper.getStyle(this, "list"));
			ThemeUtils.applyTheme(this, ab, themeId);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BitmapLoader.loadScaledBitmap(backgroundImage, getResources(),
					R.drawable.radio48767_background_image);
		}

		View view = findViewById(R.id.background_frosting);
		if (view != null)
			view.setBackgroundColor(0x7f333333);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A saved in-flight track info request forces a fresh playlist load with max age 0
			// below.
			if (pendingTrackItem != null)
				needShowTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		if (!Radio48767_PlaylistManager.isLoadingOrExpanding(Radio48767.this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio48767_track_types, R.array.Radio48767_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 when track info is showing or pending, otherwise one day.
				loadPlaylist(showingTrackInfo || needShowTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS);
			} else {
				playlist = new PlaylistExpander(this)
						.setFolder("Radio48767/radio_playlist_311103_315366_48767")
						.setTracks(Radio48767.this, R.array.Radio48767_track_files,
								R.array.Radio48767_track_titles,
								R.array.Radio48767_track_descriptions,
								R.array.Radio48767_track_types)
						.setFillMode(PlaylistFillMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwnerClass(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// The flags are recomputed only on a fresh start; a recreated activity keeps its
			// restored values.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio48767_track_types, R.array.Radio48767_track_files);
			if (Radio48767_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this);

		LaunchTracker.onCreate(this);

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();

		if (d != null)
			rotation = d.getRotation();
	}

	/**
	 * Adds entries only for a valid playlist index; their item ids are the raw adapter position,
	 * to which onContextItemSelected adds listOffset. The track info entry appears only when the
	 * item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int position = info.position + listOffset;
		String title = "";

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				title = item.getTitle();
				menu.setHeaderTitle(title);
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs hasTelephony; the other entries depend only on their
			// flags.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id 0 comes from DialogFactory, 2 is the track info view that onPrepareDialog fills, and 3 is
	 * an indeterminate progress dialog whose cancel goes to TrackInfoCancelListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;

		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoDismissOkListener(this))
					.setOnCancelListener(new TrackInfoDismissCancelListener(this))
					.create();
			break;

		case 3:
			dialog = new ProgressDialog(this);
			ProgressDialog pd = ((ProgressDialog) dialog);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new TrackInfoCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share stays only when shareMenuVisible is set, and refresh only when needRefreshAction is;
	 * keeping the refresh item lets a recorded progress request be shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ThemeUtils.addMenuItems(inflater, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		} else {
			// Without a refresh item, showRefreshProgress can only record the request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info task and drops the service, the pending item and the background
	 * image's drawables.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onActivityDestroyed(this);
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;

		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Negative positions after adding listOffset are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackPosition = listOffset + position;

		if (trackPosition >= 0) {
			playTrack(trackPosition);
			Analytics.trackEvent("Radio", "Play", "Radio48767");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not marked processed, including both shuffle items and the repeat items when there is
	 * no playlist, are passed to ThemeUtils and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getActionStop(),
						null, Radio48767.this, audioService.getClass()));
			processed = true;
			break;

		case R.id.refresh:
			// The list position is saved first because expansion ends in refreshList, either
			// directly or through the playlist receiver, and refreshList restores the position
			// from preferences.
			saveListState();
			expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio48767");
			Analytics.logEvent("Radio", "Refresh", null);
			processed = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			processed = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
			break;

		}

		return processed || ThemeUtils.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is written to preferences on every pause.
	 */
	@Override
	protected void onPause() {
		AdManager.onActivityPaused(this);
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each of artist, album, year, shoutcast and description hides its heading, line
	 * and text when empty and shows them otherwise, and the title falls back to
	 * track_has_no_title. Dialog 3 starts the info task for pendingTrackItem: the stream task for
	 * live streams, the asset task for assets, and the remote task otherwise. Without a pending
	 * item, a failure toast is posted and an error is logged.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						titleView.setText(getString(R.string.track_has_no_title));
					else
						titleView.setText(trackInfoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null
						|| trackInfoDescription.length() == 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// Posted so the scroll runs only after the dialog's views have been laid
						// out.
						if (scrollView != null)
							scrollView.post(new ScrollToPositionRunnable(this,
									scrollView));
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.getContainerType().isLiveStream()) {
					pendingTrackItem = item;

					ShowTrackInfoListener listener = new ShowTrackInfoListener(this, item);

					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
					infoTask = streamTask;
					streamTask.execute(new String[] { item.getUri() });
				} else {
					pendingTrackItem = item;

					TrackInfoMetadataListener listener = new TrackInfoMetadataListener(
							this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
								listener);
						infoTask = assetTask;
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Asset URIs are relative to the playlist folder: folder F and uri
							// a.mp3 open F/a.mp3; a null or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;

							assetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(uri) });
						} catch (IOException e) {
							// On failure the task and the pending item are cleared and the error
							// runnable is posted to the handler.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable3(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
								listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoFailureToast2(this));
				}

				Analytics.logEvent("Radio", "Show Track Info",
						"Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, the manager's stored status picks the step: EXPANDED expands
	 * again, SAVED reloads if the file is under a day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus status = Radio48767_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Keeps the list state for onResume, which applies it once.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		AdManager.onActivityResumed(this);
	}

	/**
	 * retainingConfig stays true until the next onPause.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the pending info item, the dialog strings and the refresh flags; the
	 * dialog's scroll offset is saved only while the track info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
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

	/**
	 * Binds to AudioService with the START action and player type 3 unless already bound or
	 * requested, registers each receiver that is not yet registered, and only then refreshes the
	 * now-playing views.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.onActivityStarted(this);
		ThemeUtils.updateActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getPlaybackSource(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev315366.app311103.audio.action.START", null,
					Radio48767.this, AudioService.class);
			intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio48767$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio48767$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev315366.app311103.Radio48767.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio48767$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updateNowPlaying();

		Analytics.startSession(this, "Radio");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds, unregisters the receivers and drops the cached title view and seek
	 * bar, so the next use looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio48767_PlaylistManager.isSavingOrExpanding(Radio48767.this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();

		AdManager.onActivityStopped(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
