/*
 * A list screen for a radio playlist that drives a bound AudioService for playback.
 * Radio48764_PlaylistManager loads, expands and saves the playlist; AudioCacheService handles
 * downloads and SetRingtoneService sets sounds. onCreate inflates the controls, then either asks
 * the manager to load a saved playlist or builds one directly from resource arrays. onStart binds
 * the audio service and registers three broadcast receivers, which call back through the static
 * helpers at the end of the class; onStop unregisters them and unbinds. The playlist field is
 * shared with the receivers and the service, and most playback commands go to the service as start
 * intents.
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

public class Radio48764 extends SherlockListActivity implements View.OnClickListener {
	private static boolean initialLoad = true;

	/**
	 * One styler shared by every instance; onCreate asks it for the "list" action bar style.
	 */
	private static ActionBarStyler styleHelper = new ActionBarStyler();

	private Radio48764$PlaylistManagerReceiver playlistManagerReceiver;

	private CacheRefreshTaskAlt cacheSyncTask;

	private View trackInfoView;

	/**
	 * Scroll offset of the track-info description. It is saved with the instance state and
	 * reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being looked up. The Info context entry sets it, onPrepareDialog for
	 * dialog 3 reads it, and it is saved across recreation.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * The running track-info lookup task, cancelled in onDestroy.
	 */
	TrackInfoLoader trackInfoLoader;

	/**
	 * True when the tracks need expansion by the playlist manager. Only then does the playlist go
	 * through the manager's load and save, and the refresh action appear.
	 */
	private boolean playlistExpandable;

	/**
	 * Consumed by refreshList, which may start the first track and then clears it.
	 */
	boolean autoPlayPending;

	/**
	 * Set true in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then dropped.
	 */
	private Parcelable listState;

	/**
	 * The refresh menu item while the menu keeps it, otherwise null.
	 */
	private MenuItem refreshItem;

	private boolean progressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * is expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * Added to list positions to get playlist indices in item clicks and context menus.
	 */
	private int listOffset;

	/**
	 * The activity's playlist. The playlist manager receiver replaces it after each load or
	 * expansion.
	 */
	Playlist playlist;

	AudioCacheStore audioCacheStore;

	/**
	 * May be null. resetPosition looks it up on demand, and onStop clears it.
	 */
	SeekBar seekBar;

	/**
	 * Looked up on first use by setTimeText; the blinking helpers also use it.
	 */
	TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeUtils.
	 */
	int themeId = -1;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and the service receiver
	 * compares it with the no-track string.
	 */
	String statusText;

	/**
	 * Null until the service connection supplies it, and cleared in onDestroy, so each use checks
	 * it first.
	 */
	AudioService audioService;

	private Radio48764$AudioServiceReceiver audioServiceReceiver;

	boolean audioCacheBound;

	/**
	 * When this is null, downloads and deletes go to AudioCacheService as start intents instead of
	 * direct calls.
	 */
	AudioCacheService audioCacheService;

	private Radio48764$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Reread from the podcast preferences in each onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/**
	 * A single Toast reused by showToast, so each message replaces the text of the last one.
	 */
	private Toast statusToast = null;

	/**
	 * bound and binding together stop onStart from binding while a bind is already in progress;
	 * onStop clears both after unbinding.
	 */
	boolean bound = false;

	private boolean binding = false;

	/**
	 * These flags gate the matching context-menu entries and, again, their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean showShareAction = false;

	boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts the track-info error and toast runnables to the
	 * thread that created the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new RadioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);

	/**
	 * Wraps BlinkRunnable. startTimeBlinking starts it while paused, and stopTimeBlinking stops
	 * it.
	 */
	ProgressTracker progressTimer = new ProgressTracker(new BlinkRunnable(this));

	/**
	 * Posted on the time view one second after updateNowPlaying finds the service playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable(this);

	/**
	 * Builds the "listening to" line for an item. A null item gives the line with an empty name.
	 * An untitled item falls back to its URI. A titled item gets a parenthetical with whichever of
	 * artist, album and year are non-empty, comma-separated. For example, title "News",
	 * artist "Morning" and year "2012" give "News (Morning, 2012)".
	 */
	private String formatTrackText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			trackName = item.getTitle();
			if (trackName == null || trackName.length() <= 0) {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					trackName = item.getUri();
				} else {
					trackName = "";
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				// For an item that shows its URI, the URI follows the title text after a single
				// space.
				if (item.showsUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound.
	 * The checks run in order: storage mounted, playlist present, valid position, not a live
	 * stream, and for a ringtone a telephony radio. Each failed check shows a long toast instead.
	 * type must be one of the three RingtoneManager types, or getSoundTypeName throws on the
	 * storage and live-stream paths.
	 */
	private void setTrackAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getContainerType().isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge through in
	 * milliseconds. The manager's broadcasts report the outcome to
	 * Radio48764$PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.LOAD", null, this,
				Radio48764_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48764_playlist.json");
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * On first use this creates the adapter, and afterwards points the existing adapter at the
	 * current playlist. It then restores the scroll saved by saveListPosition, which is row 0 at
	 * offset 0 when nothing was saved.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio48764));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, top);
			}
			// A pending auto-play plays the first track only when the service is idle, or
			// stopped on a different playlist. The flag is cleared either way, so the attempt
			// happens at most once.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isStopped() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Applies the mode both to the activity's playlist and to the service's, which may be
	 * different objects. The mode's enum name is then stored under PLAYLIST_MODE in the shared
	 * AudioActivity preferences, and commit writes it synchronously. A null or empty message shows
	 * no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode: the service, the activity's playlist and the REPEAT_MODE
	 * preference each get the new mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons. Pause shows only when playing is reported and the
	 * service is on this playlist; otherwise play shows. Both are looked up on demand because the
	 * controls come from a view stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Marks index as current, hands the playlist to the service and sends a play intent for that
	 * index. The adapter must exist and index must be in range for getItem. Without a service
	 * nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", index);
				startService(intent);
				// updateNowPlaying sets the title only while this view is null. Clearing it makes
				// the next call rewrite the title for the new track.
				trackTitleView = null;
				// When unbound, the same play intent is used to bind. binding keeps onStart from
				// starting a second bind.
				if (!bound) {
					binding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value.
	 */
	private String getSoundTypeName(int rType) {
		switch (rType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + rType);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text survives recreation
	 * through the saved state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist without tracks, configured like the one onCreate builds directly, and
	 * publishes it as the manager's current playlist. It then asks the manager to fill it from the
	 * four resource arrays, save it as JSON, and show the spinner meanwhile. If the builder
	 * returns null, the user gets a toast and the list redraws with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio48764_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist expandedPlaylist = expander
				.setFolder("Radio48764/radio_playlist_311103_315366_48764")
				.setFillMode(PlaylistFillMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwnerClass(getClass().getName()).build();
		if (expandedPlaylist != null) {
			Radio48764_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio48764_track_files);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio48764_track_titles);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio48764_track_descriptions);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio48764_track_types);
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
					"Radio48764_playlist.json");
			intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// Update the list
			refreshList(getListView());
		}
	}

	/**
	 * Prefers the activity's playlist, then the service's mode, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode m = null;
		if (m == null) {
			if (playlist != null) {
				m = playlist.getPlaylistMode();
			} else if (audioService != null) {
				m = audioService.getPlaylistMode();
			} else {
				m = PlaylistMode.SEQUENTIAL;
			}
		}
		return m;
	}

	/**
	 * Stores the first visible row and its top pixel so that refreshList can restore the scroll
	 * with setSelectionFromTop. For example, row 5 scrolled 20 px up saves listIndex 5 and listTop
	 * -20. It also stores the playlist's state and current index.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View topChild = getListView().getChildAt(0);
		int top = topChild == null ? 0 : topChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// Playlist state
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Compares the two playlists with isSamePlaylist rather than by reference.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Without a TelephonyManager the device is taken to have telephony; only PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasTelephony() {
		// Determine if the phone has a telephony service
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Share text is chosen in order. First comes the service's now-playing text, skipped when it
	 * is the no-track string, plus the URI when the item shows it. Next is the playlist's current
	 * item through formatTrackText. Last is "listening to" with the app title whenever the result
	 * is still empty.
	 */
	private Intent createShareIntent() {
		String trackName = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String currentTrack = audioService.getNowPlayingText();
			final String noTrack = getString(R.string.no_track);
			if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(noTrack)) {
				trackName = getString(R.string.listening_to, currentTrack);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackName = formatTrackText(playlist.getCurrentItem());
		}
		if (trackName.length() == 0) {
			String appTitle = ThemeUtils.getAppTitle(this, themeId);
			trackName = getString(R.string.listening_to, appTitle);
		}
		final Intent sending = new Intent(Intent.ACTION_SEND);
		sending.setType("text/plain");
		sending.putExtra(Intent.EXTRA_TEXT, trackName);
		return sending;
	}

	/**
	 * progressWhenReady records a spinner request made before the menu existed.
	 * onCreateOptionsMenu replays it, and the flag survives recreation through saved state.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clearing progressWhenReady here stops a later onCreateOptionsMenu from bringing the spinner
	 * back.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only while the service is on this playlist. The title is written only when
	 * trackTitleView is null, that is after playTrack or onStop cleared it; otherwise broadcasts
	 * keep the title current. A position of -1 shows 0:00. While playing, progressRunnable is
	 * posted once, one second later.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					setTimeText(FormatUtils.formatDuration(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager takes the playlist from its static current slot, so the slot is filled before
	 * the SAVE intent starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.action.SAVE", null, this,
				Radio48764_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48764_playlist.json");
		Radio48764_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Lets AdManager record state before the back press finishes the activity.
		AdManager.onActivitySaveInstanceState(this);
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 without a playlist, and first hands the playlist to the
	 * service. Previous and next go to the service only when it is on this playlist; otherwise
	 * they just move the local selection and redraw the rows. Pause and stop are sent whenever a
	 * service exists.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
					startService(intent);
					Analytics.trackEvent("Radio", "Play", "Radio48764");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(PlaylistAdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the box toggles
				// between the two.
				PlaylistMode mode = getPlaylistMode();
				if (mode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
				// mode reads as OFF, so a tap selects ONE_TRACK.
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}

		}
	}

	/**
	 * Each entry carries its list position as the item id and its action as the group id. The
	 * position is shifted by listOffset to get the playlist index, and an id of -1 or an unknown
	 * group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		int pos = item.getItemId();
		if (pos != -1) {
			pos += listOffset;
			switch (item.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneEnabled) {
					setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification Sound
				if (notificationEnabled) {
					setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm Sound
				if (alarmEnabled) {
					setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent intent = null;
					AudioItem audioItem = null;
					String name = "";
					if (playlist != null) {
						audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							name = formatTrackText(audioItem);
							if (name == null || name.length() <= 0) {
								String appTitle = ThemeUtils.getAppTitle(this, themeId);
								name = getString(R.string.listening_to, appTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, name);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Records the item and opens dialog 3. That dialog's onPrepareDialog starts the actual
			// lookup.
			case 6: // Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioItem.getContainerType().isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Play and save
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					// Only downloadable, non-live items are fetched. A bound cache service is
					// called directly; otherwise the DOWNLOAD intent starts the service with the
					// same URI and autoplay choice.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Radio", "Play", "Radio48764");
					}
				}
				break;
			case 12: // Save for later
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14: // Play
				playTrack(pos);
				Analytics.trackEvent("Radio", "Play", "Radio48764");
				break;
			case 15: // Play
				playTrack(pos);
				Analytics.trackEvent("Radio", "Play", "Radio48764");
				break;
			case 16: // Pause this stream
				// Pause and stop act only on the service's current item of this same playlist;
				// other positions are ignored.
				if (audioService != null && playlist != null) {
					boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if (current) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop this stream
				if (audioService != null && playlist != null) {
					boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if (current) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Clear
				// For the playing item, the service position is reset and its cached progress
				// zeroed. For other items only the cached progress is zeroed, which needs the
				// cache service.
				if (audioService != null && playlist != null) {
					boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					boolean changed = false;
					if (current) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(pos), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(pos), 0);
						changed = true;
					}
					if (changed) {
						// Update cache info.
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the radio controls into their stub and wires the buttons. It then applies the
	 * theme, restores dialog and menu flags from saved state, and obtains the playlist either from
	 * the manager or by building it directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				// Failed to inflate; hide the stub
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView view = (TextView) controls.findViewById(R.id.track_title);
				if (view != null) {
					try {
						int textColor = Color.parseColor("#bebebe");
						view.setTextColor(textColor);
					} catch (IllegalArgumentException e) {
						// Use default style setting
					}
				}
			}
		}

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

		// -1 marks the theme as not yet resolved.
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeUtils.setupActionBar(bar, false, styleHelper.getStyle(this, "list"));
			ThemeUtils.applyTheme(this, bar, themeId);
		}

		boolean showTrackInfo = false;

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BitmapLoader.loadScaledBitmap(backgroundImage, getResources(), R.drawable.radio48764_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB colour with alpha 0x7F, about half opaque, over grey 0x333333.
			frosting.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or an open info dialog both count as showing track info.
			showTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// No new request is made while the manager is still loading or expanding. The receiver
		// registered in onStart then gets that earlier result.
		if (!Radio48764_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio48764_track_types,
					R.array.Radio48764_track_files);
			// Expandable tracks go through the manager and arrive asynchronously. Otherwise the
			// playlist is built here from the resource arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist is used for up to a day; max age 0, while track info is shown or
				// being fetched, takes it at any age.
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || showTrackInfo) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				playlist = new PlaylistExpander(this)
						.setFolder("Radio48764/radio_playlist_311103_315366_48764")
						.setTracks(this, R.array.Radio48764_track_files,
								R.array.Radio48764_track_titles,
								R.array.Radio48764_track_descriptions,
								R.array.Radio48764_track_types)
						.setFillMode(PlaylistFillMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwnerClass(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// Without saved state the flags are computed fresh; with saved state they were already
			// restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio48764_track_types,
						R.array.Radio48764_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Puts the spinner back when an expansion is still running, for example after
			// recreation.
			if (Radio48764_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Let the volume buttons control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.onActivityCreated(this);

		LaunchTracker.onCreate(this);

		// getSystemService must return a WindowManager here, since its result is used without a
		// null check.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

	}

	/**
	 * The menu item id is the raw list position, not the playlist index. onContextItemSelected
	 * adds listOffset back, so with offset 2 a long press on row 3 acts on index 5.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position + listOffset;

		// Check that the list position holds a valid track
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory, dialog 2 shows track info and dialog 3 is the spinner
	 * shown while info loads. trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener(this)).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share appears only when showShareAction is set, with the provider preloaded with the current
	 * share text. Refresh is kept only when needRefreshAction is set; a spinner requested before
	 * the menu existed is then shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				actionProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ThemeUtils.addMenuItems(inflater, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info lookup and drops the background image drawables.
		AdManager.onActivityDestroyed(this);
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	/**
	 * Negative indices after the offset are ignored, and super is called in every case.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Radio", "Play", "Radio48764");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the scroll first, so refreshList can restore it once expansion finishes.
	 * Repeat choices count as handled only with a playlist, and items not handled here are passed
	 * to ThemeUtils and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Radio", "Refresh", "Radio48764");
			Analytics.logEvent("Radio", "Refresh", null);
			result = true;
		} else if (id == R.id.share) {
			Intent sending = createShareIntent();
			startActivity(sending);
			result = true;
		} else if (id == R.id.shuffle_mode_on) {
			// Shuffle choices leave result false, so ThemeUtils.handleMenuItem and super still see
			// the item.
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.goto_current_track) {
			// This entry only ever shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
				startService(intent);
			}
			result = true;
		}
		if (!result) {
			result = ThemeUtils.handleMenuItem(this, item);
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		AdManager.onActivityPaused(this);
		super.onPause();
		// Saves the scroll and the playlist state each time the activity leaves the foreground.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Dialog 2 fills its rows. For artist, album, year, shoutcast and description, the heading,
	 * line and text show when the value is non-empty and are all hidden otherwise, while the title
	 * falls back to a placeholder. Dialog 3 starts the lookup for gettingTrackInfoItem. Dialog 0
	 * goes to DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the scroll view has laid out its new
							// text.
							scrollView.post(new ScrollToOffsetRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams are looked up by URL with StreamTrackInfoTask. Files use the metadata tasks:
				// an asset task for bundled assets, a remote task otherwise.
				if (item.getContainerType().isLiveStream()) {
					gettingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
					trackInfoLoader = streamTask;
					String url = item.getUri();
					streamTask.execute(url);
				} else {
					gettingTrackInfoItem = item;
					TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoLoader = task;
						try {
							String filename = item.getUri();
							// Assets live under the playlist folder when there is a playlist and it
							// sets one, e.g. folder "audio" and file "a.mp3" give "audio/a.mp3".
							String assetFolder = playlist != null ? playlist.getFolder() : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the task never runs. The loader and
							// item are cleared and the error is reported from a posted runnable.
							trackInfoLoader = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoLoader = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// No item to look up
				if (handler != null) {
					// With no item recorded, the user gets a posted toast and the failure is
					// logged.
					handler.post(new TrackInfoToastRunnable(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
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
	 * Re-syncs with the manager's last stored status. EXPANDED runs expansion again, SAVED reloads
	 * with a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isEnabled();
			final PlaylistStatus status = Radio48764_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Only stashes the list state here; onResume applies it once and clears it.
		listState = savedState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AdManager.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, dialog state, menu flags and title. The description scroll offset is
	 * read from the view only while the info dialog is showing; otherwise it is not written and
	 * restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	protected void onStart() {
		super.onStart();
		AdManager.onActivityStarted(this);
		// Reloads the theme's action bar look and the playback source preference on each start.
		ThemeUtils.updateActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getPlaybackSource(this);
		// Binds with the START action only when neither bound nor already binding.
		if (!bound && !binding) {
			binding = true;
			Intent intent = new Intent("com.mivorio.dev315366.app311103.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when their field is null, which onStop restores, so each
		// start registers each one once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio48764$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio48764$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48764.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio48764$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Fills the now-playing area from an already bound service; otherwise it waits for the
		// connection.
		updateNowPlaying();
		Analytics.startSession(this, "Radio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save list if necessary
		if (playlistExpandable) {
			if (!Radio48764_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bound) {
			unbindService(audioServiceConnection);
			bound = false;
			binding = false;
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
		// Clearing the cached views makes them be looked up again, and lets updateNowPlaying
		// rewrite the title after the next start.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		AdManager.onActivityStopped(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The static helpers below give the receivers and other classes of the package access to
	 * private members and fixed settings.
	 */
	static String formatTime(int position) {
		return FormatUtils.formatDuration(position);
	}

	static void updateList(Radio48764 radio, ListView view) {
		radio.refreshList(view);
	}

	static boolean showsMediaController() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * cache service's path for it.
	 */
	static boolean isCached(Radio48764 radio, String uri) {
		return radio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(radio.audioCacheService.getPath(uri)).exists();
	}

	// Hands the playlist to the service, keeping the service's current track selected in it
	static void syncServicePlaylist(Radio48764 radio, Playlist playlist) {
		if (radio.audioService != null && playlist != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds radio.playlist by equals, the selection is left
				// alone and only the playback state is copied.
				if (!servicePlaylist.equals(radio.playlist)) {
					// A service on an unrelated playlist returns here without being handed the new
					// one.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept when its item matches the service's current
					// item. Otherwise the current item is looked up in the new playlist by item,
					// then by URI; -1 or an out-of-range index leaves the new playlist's index
					// unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
							radio.audioService.getCurrentItem())) {
						AudioItem item = radio.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlaybackState(radio.audioService.getPlaybackState());
			}
			// Also reached when the service has no playlist, in which case the new one is handed
			// over as it is.
			radio.audioService.setPlaylist(playlist);
			radio.audioService.notifyPlaylistChanged();
		}
	}

	static void showPlaying(Radio48764 radio, boolean isPlaying) {
		radio.updatePlayPauseButtons(isPlaying);
	}

	static boolean showsTimeText() {
		return true;
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	static AudioItem clearTrackInfoItem(Radio48764 radio) {
		radio.gettingTrackInfoItem = null;
		return null;
	}

	static boolean usesAudioCache() {
		return false;
	}

	static int resetTrackInfoScroll(Radio48764 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static TrackInfoLoader clearTrackInfoLoader(Radio48764 radio) {
		radio.trackInfoLoader = null;
		return null;
	}

	static void showStatusText(Radio48764 radio, String text) {
		radio.setTrackTitle(text);
	}

	static void showTimeText(Radio48764 radio, String time) {
		radio.setTimeText(time);
	}

	/**
	 * Does nothing until the time view has been looked up. Otherwise it stops the timer and then
	 * forces the time view visible.
	 */
	static void stopTimeBlinking(Radio48764 radio) {
		if (radio.progressTimer != null && radio.timeCurrentView != null) {
			radio.progressTimer.stop();
			radio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if needed, then zeroes it and shows 0:00 as the time.
	 */
	static void resetPosition(Radio48764 radio) {
		if (radio.seekBar == null) {
			radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
		}
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(0);
		}
		radio.setTimeText("0:00");
	}

	static void startTimeBlinking(Radio48764 radio) {
		if (radio.progressTimer != null) {
			radio.progressTimer.start();
		}
	}

	static void playFirstTrack(Radio48764 radio) {
		radio.playTrack(0);
	}

	static boolean clearAutoPlayPending(Radio48764 radio) {
		radio.autoPlayPending = false;
		return false;
	}

	static AudioCacheStore clearAudioCacheStore(Radio48764 radio) {
		radio.audioCacheStore = null;
		return null;
	}
}
