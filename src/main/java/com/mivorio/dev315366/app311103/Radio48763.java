/*
 * Shows a built-in radio playlist as a list screen with play, pause, stop, previous and next
 * controls, a time label and a seek bar, and drives playback by handing its playlist to a bound
 * AudioService and sending it action intents. An expandable playlist is loaded, expanded and saved
 * by Radio48763_PlaylistManager, whose results come back as broadcasts to the playlist receiver,
 * while the audio receiver mirrors service state into the views; other playlists are built at once
 * from resource arrays. onStart binds the service and registers the three receivers and onStop
 * saves, unbinds and unregisters them, so broadcast-driven updates happen only between those
 * calls. Context menu items set ringtones, share text, fetch track info through a progress dialog
 * and a details dialog, and control cached downloads.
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
import android.content.SharedPreferences.Editor;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

public class Radio48763 extends SherlockListActivity implements
        View.OnClickListener {
	private static boolean DEFAULT_FLAG = true;
	/**
	 * Shared by all instances; onCreate asks it for the "list" style when setting up the action
	 * bar.
	 */
	private static ActionBarStyler helper = new ActionBarStyler();
	/**
	 * -1 means not read yet; onCreate fills it only then, and it later styles the action bar and
	 * supplies the app title for share text.
	 */
	int themeId = -1;
	/**
	 * Cleared in onCreate; while true, the next updateListAdapter call with a bound service may
	 * start track 0 and then clears it.
	 */
	boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Whether the playlist goes through Radio48763_PlaylistManager: it picks loading over building
	 * in onCreate, re-expanding or reloading in onRestart, and saving in onStop. Kept across
	 * recreation as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state: written in onSaveInstanceState, read back in onRestoreInstanceState, then
	 * applied once and cleared in onResume.
	 */
	private Parcelable listState;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * The audio receiver stops the timer and resets visibility through this field directly;
	 * setTimeText looks it up on first use.
	 */
	TextView timeCurrentView;
	/**
	 * Cleared in onStop; the Stopped branch of the audio receiver looks it up again, while the
	 * other users skip it when null.
	 */
	SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, stored even when no view was found; saved as StatusText
	 * and reapplied in onCreate. Both receivers compare it with the no_track string before
	 * blanking the title.
	 */
	String statusText;
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	/**
	 * One toast reused by showToast, so its text is replaced and shown again rather than a new
	 * toast being made for each message.
	 */
	private Toast statusToast = null;
	private Radio48763$AudioServiceReceiver audioServiceReceiver;
	private Radio48763$SetRingtoneReceiver setRingtoneReceiver;
	private Radio48763$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while the audio service is bound; onStop unbinds only when it is set and then clears it
	 * together with bindRequested.
	 */
	boolean serviceBound = false;
	boolean audioCacheBound;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a bind is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Context menu switches: with these values only track info and share are offered. Each handler
	 * group checks its switch again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * False, so onCreateOptionsMenu removes the share action from the options menu.
	 */
	private boolean shareInMenu = false;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh action, and null again when it removes it;
	 * the spinner methods test it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem was null; onCreateOptionsMenu shows
	 * the spinner once the item exists. Saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity, so runnables posted from the track-info setup
	 * run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * Added to each list position to get a playlist index: context menu item ids hold the raw
	 * position and the handler adds this, as do list clicks.
	 */
	private int trackIndexOffset;
	/**
	 * The activity's playlist; the playlist receiver replaces it when a load or expansion
	 * finishes, and many actions skip their work or toast error_no_playlist while it is null.
	 */
	Playlist playlist;
	AudioCacheStore audioCacheStore;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask cacheSyncTask;
	/**
	 * Null at start and again after onDestroy; callers test it directly or through
	 * isServicePlayingPlaylist.
	 */
	AudioService audioService;
	/**
	 * When null, download and delete requests go to AudioCacheService as start intents instead of
	 * direct calls; cancelling and resetting progress need it set.
	 */
	AudioCacheService audioCacheService;
	private ImageView backgroundImage;
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
    /**
     * Contents of the track info dialog and its scroll offset; saved in onSaveInstanceState and
     * reloaded in onCreate, so a recreated activity can fill dialog 2 again.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; saved as GettingTrackInfo, and when restored it makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; onDestroy cancels it, and the asset path clears it when the file
     * cannot be opened.
     */
    TrackInfoLoader trackInfoTask;
	private View trackInfoView;
	/**
	 * Started when playback pauses on this playlist and stopped for the preparing, playing and
	 * stopped states.
	 */
	ProgressTracker progressTimer = new ProgressTracker(
			new TimeBlinkRunnable(this));
	/**
	 * Posted on the time view one second later by refreshNowPlaying while the service plays.
	 */
	Runnable refreshRunnable = new RefreshRunnable(this);
	/**
	 * Builds the share text for an item: the title, then a bracket of whichever of artist, album
	 * and year are non-empty, comma-joined, then the uri when showsUri is true; with no title only
	 * the uri is used. Example: title T, artist A, no album, year Y gives "T (A, Y)". The text
	 * then goes into the listening_to format string; a null item passes an empty string.
	 */
	private String getTrackLabel(AudioItem audioItem) {
	    String text = "";
	    if (audioItem != null) {
	        String title = audioItem.getTitle();
	        if (title != null && title.length() > 0) {
	            String artist = audioItem.getArtist();
	            String album = audioItem.getAlbum();
	            String year = audioItem.getYear();
	            boolean haveArtist = artist != null && artist.length() > 0;
	            boolean haveAlbum = album != null && album.length() > 0;
	            boolean haveYear = year != null && year.length() > 0;
	            if (haveArtist || haveAlbum || haveYear) {
	                StringBuilder builder = new StringBuilder(title);
	                builder.append(" (");
	                if (haveArtist) {
	                    builder.append(artist);
	                    if (haveAlbum) {
	                        builder.append(", ").append(album);
	                    }
	                    if (haveYear) {
	                        builder.append(", ").append(year);
	                    }
	                } else if (haveAlbum) {
	                    builder.append(album);
	                    if (haveYear) {
	                        builder.append(", ").append(year);
	                    }
	                } else if (haveYear) {
	                    builder.append(year);
	                }
	                builder.append(")");
	                title = builder.toString();
	            }
	            // The uri comes after the optional bracket, separated by one space.
	            if (audioItem.showsUri()) {
	                if (title.length() > 0) {
	                    title += " ";
	                }
	                title += audioItem.getUri();
	            }
	            text = title;
	        } else {
	            String uri = audioItem.getUri();
	            if (uri != null && uri.length() > 0) {
	                text = audioItem.getUri();
	            }
	        }
	    }
	    return getString(R.string.listening_to, text);
	}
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
	 * Handles the control buttons by view id; play, pause and stop are registered in onCreate.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// The service gets this activity's playlist before the play intent, so play starts
				// at the list's current index, or 0 with no playlist. PLAYER_TYPE 3 is the value
				// onStart binds with.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra(
							"com.mivorio.dev315366.app311103.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE",
							3);
					startService(serviceIntent);
					Analytics.trackEvent("Radio", "Play", "Radio48763");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getActionPause(),
							null, this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getActionStop(),
							null, this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this list the rewind goes to the service; otherwise only
				// the local current index moves and rows redraw, with no playback started.
				if (isServicePlayingPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getActionRewind(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
			} else if (id == R.id.next) {
				// Same split as previous: a skip in the service, or a MANUAL advance of the local
				// index.
				if (isServicePlayingPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getActionSkip(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
				} else {
	                if (playlist != null) {
	                    playlist.moveToNext(PlaylistAdvanceMode.MANUAL);
	                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	                } else {
	                    Toast.makeText(this, R.string.error_no_playlist,
	                        Toast.LENGTH_LONG).show();
	                }
				}
			} else if (id == R.id.indicator_shuffle_box) {
	            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
	            // naming the result.
	            PlaylistMode mode = getPlaylistMode();
	            if (mode == PlaylistMode.SEQUENTIAL) {
	                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
	            } else {
	                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
	            }
			} else if (id == R.id.indicator_repeat_box) {
	            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
	            // counts as OFF, so the first tap selects ONE_TRACK.
	            RepeatMode repeat = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeat) {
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
	 * Group ids pick the action and item ids carry the list position, to which trackIndexOffset is
	 * added; an id of -1 and unknown groups go to the base class. Example: a long-press on row 2
	 * with offset 0 gives item id 2, so the share group acts on playlist item 2.
	 */
	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
		    index += trackIndexOffset;
		    int group = item.getGroupId();
		    switch (group) {
	            // Groups 1 to 3 are ringtone, notification and alarm, each only while its switch
	            // is on; setRingtone does the checks and shows the toasts.
	            case 1:
	                if (ringtoneMenuEnabled) {
	                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
	                }
	                break;
	            case 2:
	                if (notificationMenuEnabled) {
	                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	                }
	                break;
	            case 3:
	                if (alarmMenuEnabled) {
	                    setRingtone(index, RingtoneManager.TYPE_ALARM);
	                }
	                break;
	            // A toast explains a missing playlist or item and no chooser starts; otherwise the
	            // item's label goes out as plain text, falling back to the app title when the
	            // label is empty.
	            case 4:
	                if (shareMenuEnabled) {
	                    Intent shareIntent = null;
	                    if (playlist != null) {
	                        AudioItem audioItem = playlist.getItem(index);
	                        if (audioItem != null) {
	                            String text = getTrackLabel(audioItem);
	                            if (text.length() == 0) {
	                                text = getString(R.string.listening_to,
	                                    ThemeUtils.getAppTitle(this, themeId));
	                            }
	                            shareIntent = new Intent(Intent.ACTION_SEND);
	                            shareIntent.setType("text/plain");
	                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	                        } else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
	                                    Toast.LENGTH_LONG).show();
	                        }
	                    } else {
	                        Toast.makeText(this, R.string.error_no_playlist,
	                                Toast.LENGTH_LONG).show();
	                    }
	                    if (shareIntent != null) {
	                        startActivity(shareIntent);
	                    }
	                }
	                break;
	            // Records the item and opens progress dialog 3; its onPrepareDialog starts the
	            // fetch.
	            case 6:
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null) {
	                        audioItem.getContainerType().isLiveStream();
	                        pendingTrackInfoItem = audioItem;
	                        showDialog(3);
	                    }
	                }
	                break;
	            // Only downloadable, non-live items: the download goes straight to a bound cache
	            // service, or else through a DOWNLOAD start intent. This group differs from group
	            // 12 in the last download argument, the AUTOPLAY extra (true here) and the
	            // analytics event.
	            case 11:
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null && audioItem.isDownloadable()) {
	                        MediaContainerType containerType = audioItem.getContainerType();
	                        if (!containerType.isLiveStream()) {
	                            if (audioCacheService != null) {
	                                audioCacheService.download(audioItem.getUri(), false, true);
	                            } else {
	                                Intent startIntent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD",
	                                        null, getApplicationContext(), AudioCacheService.class);
	                                startIntent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
	                                    audioItem.getUri());
	                                startIntent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", true);
	                                startService(startIntent);
	                            }
	                            Analytics.trackEvent("Radio", "Play", "Radio48763");
	                        }
	                    }
	                    break;
	                }
	                break;
	            case 12:
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null && audioItem.isDownloadable()) {
	                        MediaContainerType containerType = audioItem.getContainerType();
	                        if (!containerType.isLiveStream()) {
	                            if (audioCacheService != null) {
	                                audioCacheService.download(audioItem.getUri(), false, false);
	                            } else {
	                                Intent startIntent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD",
	                                        null, getApplicationContext(), AudioCacheService.class);
	                                startIntent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
	                                    audioItem.getUri());
	                                startIntent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
	                                startService(startIntent);
	                            }
	                        }
	                    }
	                }
	                break;
	            // Cancelling needs the cache service bound; without it nothing happens.
	            case 13:
	                if (playlist != null && audioCacheService != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null) {
	                        audioCacheService.cancelDownload(audioItem.getUri());
	                    }
	                }
	                break;
	            // Groups 14 and 15 both play the chosen track.
	            case 14:
	                playTrack(index);
	                Analytics.trackEvent("Radio", "Play", "Radio48763");
	                break;
	            case 15:
	                playTrack(index);
	                Analytics.trackEvent("Radio", "Play", "Radio48763");
	                break;
	            // Pauses only when this list is the service's list and the chosen item is its
	            // current one; auto-resume is turned off first.
	            case 16:
	                if (audioService != null && playlist != null) {
	                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                    if (samePlaylist && playlist.isCurrentIndex(index)) {
	                        audioService.notifyPlaylistChanged();
	                        audioService.setAutoResume(false);
	                        Intent pauseIntent = new Intent(audioService.getActionPause(),
	                                null, this, audioService.getClass());
	                        startService(pauseIntent);
	                    }
	                }
	                break;
	            // Stops under the same conditions as the pause group.
	            case 17:
	                if (audioService != null && playlist != null) {
	                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                    if (samePlaylist && playlist.isCurrentIndex(index)) {
	                        audioService.notifyPlaylistChanged();
	                        audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getActionStop(),
                                    null, this, audioService.getClass());
	                        startService(stopIntent);
	                    }
	                }
	                break;
	            // Resets saved progress. For the service's current item the service position is
	            // reset and, with a bound cache service, the cache progress is set to 0; for
	            // another item only the cache progress is reset, which needs the cache service.
	            // Rows redraw only when one of these ran.
	            case 18:
	                if (audioService != null && playlist != null) {
	                    boolean refresh = false;
	                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                    if (samePlaylist && playlist.isCurrentIndex(index)) {
	                        audioService.notifyPlaylistChanged();
	                        audioService.setAutoResume(false);
	                        audioService.resetPosition();
	                        refresh = true;
	                        if (audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
	                        }
	                    } else if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
	                        refresh = true;
	                    }
	                    if (refresh) {
	                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
	                    }
	                }
	                break;
	            // Deletes the cached copy directly, or through a DELETE start intent when the
	            // cache service is not bound.
	            case 19:
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null) {
	                        if (audioCacheService != null) {
	                            audioCacheService.deleteItem(audioItem.getUri());
	                        } else {
	                            Intent startIntent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DELETE",
	                                    null, getApplicationContext(), AudioCacheService.class);
	                            startIntent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
	                                audioItem.getUri());
	                            startService(startIntent);
	                        }
	                    }
	                }
	                break;
	            default:
	                handled = super.onContextItemSelected(item);
	                break;
		    }
		} else {
		    handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	/**
	 * Builds the views, wires the buttons and theme, restores saved dialog and status fields, then
	 * either asks the playlist manager for the playlist or builds it now.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
        // The stub is filled with the radio control layout; if inflating gives nothing the stub is
        // hidden, otherwise the title text gets its colour.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id the inflated layout declares for itself.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView)inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        int textColor = Color.parseColor("#bebebe");
                        textView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        // Buttons are looked up once and all go to onClick, which tells them apart by id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        Analytics.init(this);
        // Read only on the first create of this instance.
        if (themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeUtils.setupActionBar(actionBar, false,
                    helper.getStyle(this, "list"));
            ThemeUtils.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Enables the long-press context menu on list rows.
        registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BitmapLoader.loadScaledBitmap(backgroundImage,
					getResources(), R.drawable.radio48763_background_image);
		}
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            int color = 0x7f333333;
            background.setBackgroundColor(color);
        }
        boolean needLoad = false;
        // Restores the info dialog contents, the title text and the menu flags. A restored pending
        // info item sets needLoad, which forces a fresh load below.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			needLoad = pendingTrackInfoItem != null;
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
        // If the manager is not already busy, an expandable playlist is loaded and the refresh
        // action enabled; otherwise the playlist is built from the resource arrays and shown at
        // once.
        if (!Radio48763_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio48763_track_types,
            		R.array.Radio48763_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist: 0 when the info dialog is shown or pending,
                // otherwise 86400000 ms, which is 24*60*60*1000, one day.
                long maxAge = showingTrackInfo || needLoad ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Built directly with repeat OFF and the current playlist mode; with no playlist
                // yet, getPlaylistMode gives the service's mode or SEQUENTIAL.
                PlaylistExpander pe = new PlaylistExpander(this);
                playlist = pe
                        .setFolder("Radio48763/radio_playlist_311103_315366_48763")
                        .setTracks(this,
                            R.array.Radio48763_track_files,
                            R.array.Radio48763_track_titles,
                            R.array.Radio48763_track_descriptions,
                            R.array.Radio48763_track_types)
                        .setFillMode(PlaylistFillMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF).setOwnerClass(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // The manager is already working, so its result will arrive as a broadcast; on a fresh
            // start the flags are derived here, and a running expansion shows the spinner.
            boolean expandable;
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Radio48763_track_types,
                        R.array.Radio48763_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio48763_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this);
        LaunchTracker.onCreate(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
	}
	/**
	 * Item ids are set to the raw list position so onContextItemSelected adds trackIndexOffset
	 * once. Nothing is added with no playlist or an invalid index; track info needs a non-null
	 * item, and the ringtone item also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		int index = info.position + trackIndexOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6,
							info.position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						menu.add(1,
							info.position, 0,
							R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2,
							info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, info.position,
							0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, info.position,
							0, R.string.audio_context_menu_share);
				}
			}
		}
	}
    /**
     * Dialog 0 comes from DialogFactory; 2 shows track details and keeps its view for
     * onPrepareDialog and onSaveInstanceState; 3 is the indeterminate progress shown while info
     * loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                    .setOnCancelListener(new CancelListener(this))
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
	/**
	 * Inflates the options menu, sets up or removes the share action, adds the theme items and
	 * keeps the refresh action only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The provider gets the intent built now, so its text reflects the track at the
                // time the menu is created.
                ShareActionProvider actionProvider =
                		(ShareActionProvider)menuItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = buildShareIntent();
                actionProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ThemeUtils.addMenuItems(inflater, menu);
		// A spinner requested before this menu existed is shown now.
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Cancels a running info fetch and drops the service and background image references; clearing
	 * both drawables lets the loaded bitmap go.
	 */
	@Override
	protected void onDestroy() {
		AdManager.onActivityDestroyed(this);
		super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	/**
	 * Plays the clicked row; negative playlist indexes are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v,
			int position, long id) {
		int index = position + trackIndexOffset;
		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Radio", "Play", "Radio48763");
		}
		super.onListItemClick(l, v, position, id);
	}
	/**
	 * Handled items return true; the rest fall through to ThemeUtils and then the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
		int id = item.getItemId();
        if (id == R.id.stop) {
			if (audioService != null) {
				Intent actionIntent = new Intent(audioService.getActionStop(),
						null, this, audioService.getClass());
				startService(actionIntent);
			}
			handled = true;
		} else if (id == R.id.refresh) {
		    // Scroll position and playback state are saved before the expansion, so
		    // updateListAdapter can restore them when PLAYLIST_EXPANDED arrives.
		    savePlaybackState();
		    expandPlaylist();
            handled = true;
            Analytics.trackEvent("Radio", "Refresh", "Radio48763");
            Analytics.logEvent("Radio", "Refresh", null);
	    } else if (id == R.id.share) {
	        Intent shareIntent = buildShareIntent();
	        startActivity(shareIntent);
	        handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
	    } else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when there is a playlist.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
	    } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
        }
		return handled || ThemeUtils.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}
	/**
	 * Scroll position and playback state are saved on each pause, and the retain flag is reset.
	 */
	@Override
	protected void onPause() {
		AdManager.onActivityPaused(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
    /**
     * Dialog 2 is filled from the saved track info fields, dialog 3 starts the fetch for
     * pendingTrackInfoItem, and dialog 0 is prepared by DialogFactory.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows track_has_no_title; each other field with no text
                        // hides its heading, divider and text together, so the dialog lists only
                        // known values.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    int labelVisibility;
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        labelVisibility = View.GONE;
                        if (artistLabel != null) {
                            artistLabel.setVisibility(labelVisibility);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(labelVisibility);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(labelVisibility);
                        }
                    } else {
                        labelVisibility = View.VISIBLE;
                        if (artistLabel != null) {
                            artistLabel.setVisibility(labelVisibility);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(labelVisibility);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(labelVisibility);
                        }
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        labelVisibility = View.GONE;
                        if (albumLabel != null) {
                            albumLabel.setVisibility(labelVisibility);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(labelVisibility);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(labelVisibility);
                        }
                    } else {
                        labelVisibility = View.VISIBLE;
                        if (albumLabel != null) {
                            albumLabel.setVisibility(labelVisibility);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(labelVisibility);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(labelVisibility);
                        }
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        labelVisibility = View.GONE;
                        if (yearLabel != null) {
                            yearLabel.setVisibility(labelVisibility);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(labelVisibility);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(labelVisibility);
                        }
                    } else {
                        labelVisibility = View.VISIBLE;
                        if (yearLabel != null) {
                            yearLabel.setVisibility(labelVisibility);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(labelVisibility);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(labelVisibility);
                        }
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        labelVisibility = View.GONE;
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(labelVisibility);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(labelVisibility);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(labelVisibility);
                        }
                    } else {
                        labelVisibility = View.VISIBLE;
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(labelVisibility);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(labelVisibility);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(labelVisibility);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        labelVisibility = View.GONE;
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(labelVisibility);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(labelVisibility);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(labelVisibility);
                        }
                    } else {
                        labelVisibility = View.VISIBLE;
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(labelVisibility);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(labelVisibility);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(labelVisibility);
                            // Scrolling is posted to the scroll view rather than done now, so it
                            // runs after the pending layout pass.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollRunnable(this, scrollView));
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item: live streams by uri, assets through an opened file
            // descriptor, other items by remote uri. Each path sets trackInfoTask so onDestroy can
            // cancel it.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                MediaContainerType mediaContainerType = audioItem.getContainerType();
                if (mediaContainerType.isLiveStream()) {
                    pendingTrackInfoItem = audioItem;
                    StreamTrackInfoCallback streamCallback = new StreamTrackInfoCallback(this, audioItem);
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(streamCallback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] { audioItem.getUri() });
                } else {
                    pendingTrackInfoItem = audioItem;
                    MediaTrackInfoCallback cb = new MediaTrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
                        trackInfoTask = task;
                        AssetFileDescriptor source = null;
                        try {
                            String filename;
                            String uri = audioItem.getUri();
                            String folder = playlist.getFolder();
                            // Assets sit under the playlist folder: folder F and uri a.mp3 open
                            // F/a.mp3; with an empty or null folder the uri alone is the asset
                            // name.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + uri;
                            } else {
                                filename = uri;
                            }
                            source = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { source });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ItemFailureRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
                        trackInfoTask = task;
                        String uri = audioItem.getUri();
                        task.execute(new String[] { uri });
                    }
                }
            } else {
                // With no item to fetch, a runnable is posted and an analytics error is logged.
                if (uiHandler != null) {
                    uiHandler.post(new NoItemRunnable(this));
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
	 * On return from the background, an expandable playlist follows the stored status: EXPANDED
	 * re-expands, SAVED reloads, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus status = Radio48763_PlaylistManager
					.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 24*60*60*1000 = 86400000 ms, the same one-day maximum age onCreate uses.
				long updateInterval = 24 * 60 * 60 * 1000;
				loadPlaylist(updateInterval);
			}
		}
	}
	/**
	 * The list state is only stored here; onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	/**
	 * Applies any stored list state once and clears it; onSaveInstanceState stores it too, so
	 * resuming after a save without recreation reapplies that same state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		AdManager.onActivityResumed(this);
	}
	/**
	 * Marks a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Saves list position, info dialog contents and menu flags under the keys onCreate reads back.
	 * The dialog's scroll offset is taken only while the details dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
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
	/**
	 * Binds the audio service and registers the receivers, each only if not already done, then
	 * fills the now-playing views when a service is set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdManager.onActivityStarted(this);
        ThemeUtils.updateActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getPlaybackSource(this);
		// bindRequested stops a repeat bind when onStart runs again before the connection reports;
		// PLAYER_TYPE 3 matches the play button's intent.
		if (!serviceBound) {
		    if (!bindRequested) {
	            bindRequested = true;
	            Intent serviceIntent = new Intent(
	                    "com.mivorio.dev315366.app311103.audio.action.START", null, this,
	                    AudioService.class);
	            serviceIntent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE",
	                    3);
	            bindService(serviceIntent, audioConnection,
	                    Context.BIND_AUTO_CREATE);
		    }
		}
		// Receivers are created and registered only when null; onStop unregisters and nulls them,
		// so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio48763$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio48763$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
		if (playlistManagerReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter(
		    		"com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Radio48763$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	            registerReceiver(playlistManagerReceiver, intentFilter);
	        }
		}
        // Does nothing until audioService is set.
        refreshNowPlaying();
        Analytics.startSession(this, "Radio");
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable) {
            if (!Radio48763_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
		// Dropping these views makes setTrackTitle and the Stopped branch look them up again;
		// refreshNowPlaying rewrites the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner and any request still waiting for the menu.
		hideRefreshProgress();
		AdManager.onActivityStopped(this);
		Analytics.endSession(this);
	}
	@Override
	protected void onUserLeaveHint() {
	}
    /**
     * Needs mounted external storage, a playlist and a valid position, with a toast for each
     * failure. Live streams are refused. TYPE_RINGTONE is sent only when hasTelephony is true;
     * notification and alarm sounds are always sent.
     */
    private void setRingtone(int position, int ringtoneType) {
        // MEDIA_MOUNTED means external storage is present with read and write access; any other
        // state only shows a toast naming the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    MediaContainerType mediaContainerType = item.getContainerType();
                    if (mediaContainerType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the sound
                            // type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to labels; any other value throws
     * IllegalArgumentException. The context menu handler passes only these three.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }
    /**
     * Asks the manager to load the saved Radio48763_playlist.json, passing requestedAge in
     * milliseconds as the maximum age; the playlist receiver handles the outcomes and falls back
     * to expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long requestedAge) {
        Intent loadIntent = new Intent("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.action.LOAD",
        		null, this, Radio48763_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
        		"Radio48763_playlist.json");
        loadIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		requestedAge);
        startService(loadIntent);
    }
    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, so the
     * ListView keeps one adapter. Then restores the scroll position savePlaybackState stored, or
     * row 0 at offset 0 when nothing was saved. A null listView skips everything.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                PlaylistAdapter playListAdapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_radio48763);
                setListAdapter(playListAdapter);
            } else {
                // The cast holds because the only adapter set in this class is a PlaylistAdapter.
                PlaylistAdapter playListAdapter = (PlaylistAdapter)getListAdapter();
                if (playListAdapter != null) {
                    playListAdapter.setPlaylist(playlist);
                }
            }
    		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    		if (settings != null) {
    			int index = settings.getInt("listIndex", 0);
     			int y = settings.getInt("listTop", 0);
    			getListView().setSelectionFromTop(index, y);
    		}
    		// For a pending auto-play, track 0 starts when the service is stopped, or paused on a
    		// different playlist. The flag is cleared either way.
    		if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                		(audioService.isPaused() && !samePlaylist)) {
                	playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Applies the mode to the activity's list and to the service's list (they may be one object)
     * and stores its name under PLAYLIST_MODE; commit writes synchronously. A null or empty
     * message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist = audioService != null ?
        		audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * Sets the repeat mode on the service and on the activity's list and stores its name under
     * REPEAT_MODE, toasting only a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeat, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * Empty messages are skipped; the toast is made on first use with short duration and then
     * reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }
    /**
     * A playing request is confirmed against isServicePlayingPlaylist: if the service holds
     * another list, playing becomes false and the play button shows. When both views exist,
     * exactly one of play and pause is visible.
     */
    void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isServicePlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // True when the cache service holds a downloaded file for this uri.
    boolean isDownloaded(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }
    /**
     * Sets the index, hands the playlist to the service and starts it at trackIndex. The item
     * check reads the list adapter, so the adapter must already be set; with no service set
     * nothing starts.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(
                        audioService.getActionPlay(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes refreshNowPlaying rewrite the title from
                // the service.
                trackTitleView = null;
                // Not bound yet: the play intent is also used to bind. Bound: the views refresh
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshNowPlaying();
                }
            }
        }
    }
    /**
     * Looks the time view up on first use; if it is not found the text is dropped.
     */
    void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * statusText is updated even without a view, so the text is still saved and restored.
     */
    void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }
    /**
     * Builds a playlist shell with folder, modes and owner but no tracks, puts it in the manager's
     * shared slot, and sends the track resource arrays with an EXPAND request that also saves. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder returns
     * null, a toast appears and the list is redrawn with the current playlist.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Radio48763_PlaylistManager.class);
		PlaylistExpander pe = new PlaylistExpander(this);
		Playlist p = pe
		        .setFolder("Radio48763/radio_playlist_311103_315366_48763")
		        .setFillMode(PlaylistFillMode.AUTOMATIC)
		        .setPlaylistMode(getPlaylistMode())
		        .setRepeatMode(RepeatMode.OFF)
		        .setOwnerClass(getClass().getName())
		        .build();
        if (p != null) {
        	Radio48763_PlaylistManager.setCurrentPlaylist(p);
            expandIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID",
            		R.array.Radio48763_track_files);
            expandIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID",
            		R.array.Radio48763_track_titles);
            expandIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            		R.array.Radio48763_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            		R.array.Radio48763_track_types);
            expandIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
            		"Radio48763_playlist.json");
            expandIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }
	/**
	 * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
	    PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
	}
    /**
     * Stores the first visible row and its pixel top for updateListAdapter. Example: row 5
     * scrolled 20 px up gives listIndex 5 and listTop -20. Playback state and current index are
     * stored only when there is a playlist.
     */
    private void savePlaybackState() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            Editor editor = settings.edit();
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
     * True only when the service is bound and its playlist is the same playlist as ours; the
     * playback state is not checked.
     */
    final boolean isServicePlayingPlaylist() {
        Playlist current = audioService != null ?
        		audioService.getPlaylist() : null;
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(current);
        return playing;
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = telManager == null ||
            telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
	/**
	 * With a current service track: the service's now-playing text, unless empty or no_track, plus
	 * the uri when shown. Without one: the label of the playlist's current item. Empty text falls
	 * back to the app title. Example: service text S with a hidden uri gives listening_to filled
	 * with S.
	 */
	private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying =
            		audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
            		!nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.showsUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.getUri();
            }
        } else {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getTrackLabel(audioItem);
                }
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to,
                    ThemeUtils.getAppTitle(this, themeId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendIntent;
	}
    /**
     * Shows the spinner in the refresh action if it exists; otherwise records the request for
     * onCreateOptionsMenu.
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
     * Removes the spinner and cancels any request still waiting for the menu.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }
	/**
	 * Acts only when the service holds this list. The title is rewritten only when the title view
	 * is not cached, the time comes from the service position (-1 shows 0:00), and while playing
	 * refreshRunnable is posted one second later on the time view.
	 */
	final void refreshNowPlaying() {
	    if (audioService != null) {
	        if (isServicePlayingPlaylist()) {
	            if (audioService.hasCurrentTrack()) {
	                if (trackTitleView == null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
	                int position =
	                        audioService.getCurrentPosition();
	                if (position != -1) {
	                    setTimeText(FormatUtils.formatDuration(position));
	                } else {
	                    setTimeText("0:00");
	                }
	                boolean playing =
	                        audioService.isPlaying();
	                if (playing && timeCurrentView != null) {
                        timeCurrentView.postDelayed(refreshRunnable, 1000);
	                }
	            } else {
	                setTimeText("0:00");
	            }
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
	    }
	}
    /**
     * Puts the activity's playlist in the manager's shared slot, then asks for a save to the same
     * JSON file that load and expand use.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev315366.app311103.Radio48763.PlaylistManager.action.SAVE",
        		null, this, Radio48763_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
        		"Radio48763_playlist.json");
        Radio48763_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
