/*
 * Runs the radio playlist screen. It builds or loads a Playlist, shows it in a list and drives a
 * bound AudioService by sending play, pause, stop, skip and rewind intents. onStart binds the
 * service and registers three receivers (audio state, ringtone results, playlist manager), and
 * onStop unbinds and unregisters them, so the receivers only update the UI while the activity is
 * started. Playlist loading and expansion run in Radio48769_PlaylistManager: the Playlist object
 * passes through its static current-playlist slot, and the outcome comes back as a broadcast.
 * Track info is fetched by background tasks started from a progress dialog's onPrepareDialog,
 * shown in a second dialog and kept across recreation in the saved bundle.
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

/**
 * Acting as its own click listener, the activity routes every view wired to it through onClick,
 * which dispatches on the clicked view's ID.
 */
public class Radio48769 extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * -1 means no theme has been resolved yet. onCreate fills it from ThemeUtils only in that
     * case, and the value then styles the action bar and the fallback share text.
     */
    private int themeId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    private ImageView backgroundImage;

    /**
     * A single Toast is reused by showToast, so each new shuffle or repeat message replaces the
     * text of the previous one.
     */
    private Toast statusToast = null;

    /**
     * serviceBound, or serviceBinding while a bind is pending, guards the unbindService call in
     * onStop. Both flags are reset there so the next onStart binds again.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu. onCreateContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while the matching flag is true; the ringtone entry
     * also needs phone hardware.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = false;
    /**
     * True when the playlist is built by the PlaylistManager service through load or expand rather
     * than directly from resources in onCreate. It is saved in the bundle and decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    boolean blinkVisible = false;
    /**
     * The list's scroll state is taken from the saved bundle and applied once in onResume, then
     * cleared so later resumes don't jump back.
     */
    private Parcelable listState;
    /**
     * Added to each list position to get a playlist index; for example, position 3 with offset 0
     * is index 3. The context menu stores the raw position as the item ID and adds the offset
     * again when an item is chosen.
     */
    private int playlistOffset;

    /**
     * Cached by setTrackTitle. onStop and playTrack set it to null so the next title is written
     * through a fresh lookup, and updateNowPlaying only rewrites the title while it is null.
     */
    private TextView trackTitleView;
    /**
     * The last title passed to setTrackTitle, kept even when no view exists. It is saved in the
     * bundle, and the receiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    String statusText;
    TextView timeCurrentView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Records a request to show the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu honours it, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    Playlist playlist;
    /**
     * Static, so every instance of this screen shares one styler.
     */
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();
    private static boolean firstRun = true;

    AudioService audioService;
    private Radio48769$AudioServiceReceiver audioServiceReceiver;
    boolean audioCacheBound = false;
    /**
     * The same connection object must go to both bindService and unbindService, so it is created
     * once per activity.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);

    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

    private Radio48769$SetRingtoneReceiver setRingtoneReceiver;

    private Radio48769$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the UI thread with the activity. onPrepareDialog uses it to post the track-info
     * fallback and the error toast so they run after the dialog has been shown.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int rotationValue = -1;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Drives the blinking of the elapsed time while paused. startTimeBlinking and stopTimeBlinking
     * switch it.
     */
    ProgressTracker progressTimer = new ProgressTracker(new BlinkRunnable2(this));
    /**
     * Posted by updateNowPlaying one second ahead while the service is playing.
     */
    Runnable progressUpdater = new ProgressTimerTask(this);

    /**
     * ID of the indeterminate progress dialog shown while track info is fetched. Showing it starts
     * the lookup in onPrepareDialog. Dialog 2 displays the results and dialog 0 is the About
     * dialog.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    AudioCacheStore audioCacheStore;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running track-info lookup. onDestroy cancels it, and the callbacks clear it through
     * clearTrackInfoLoadTask.
     */
    TrackInfoLoader trackInfoLoadTask;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, so a lookup in
     * progress is noticed again after recreation.
     */
    AudioItem trackInfoItem;
    private CacheSyncTask cacheSyncTask;

    /**
     * Results shown by track-info dialog 2. A null or empty value hides that field's heading, line
     * and text, and all of them are saved in the bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the track-info dialog. It is saved only while that dialog is showing and
     * restored as 0 when absent.
     */
    int trackInfoScrollY;

    /**
     * When true, the next refreshList that sees both a playlist and a bound service starts track
     * 0. onCreate clears it.
     */
    boolean autoPlayPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view has to be set before any findViewById below; otherwise every lookup
        // returns null.
        setContentView(R.layout.audio_list);

        // The controls layout goes into the stub. NO_ID keeps the inflated root's own ID, and if
        // inflation yields no view the stub is hidden instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView != null) {
                TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a string it can't parse,
                        // so a bad colour only skips the tint.
                        titleView.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {
                        // Ignore
                    }
                }
            }
            else {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and wired to onClick. A control missing from the layout
        // is skipped rather than causing a crash.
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

        if (themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The action bar is styled with the "list" style first, and the resolved theme is
            // applied on top.
            ThemeUtils.setupActionBar(actionBar, false, actionBarStyler.getStyle(this, "list"));

            ThemeUtils.applyTheme(this, actionBar, themeId);
        }

        ListView listView = this.getListView();

        // A long press on a row opens onCreateContextMenu, which relies on this registration to
        // receive an AdapterContextMenuInfo.
        registerForContextMenu(listView);

        // Load the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BitmapLoader.loadScaledBitmap(backgroundImage, getResources(),
                    R.drawable.radio48769_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB colour with alpha 0x7F, roughly half opaque, laid over the background image.
            frostingView.setBackgroundColor(0x7F333333);
        }

        // True when the activity was recreated while a track-info lookup was still running.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setTrackTitle both shows the text and keeps statusText in step.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The PlaylistManager may already be loading or expanding from before a recreation. In
        // that case its broadcast will deliver the playlist, so nothing is started here.
        autoPlayPending = false;
        if (!Radio48769_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist counts as expandable according to the track type and file arrays. An
            // expandable playlist comes from the manager; otherwise it is built synchronously
            // here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio48769_track_types,
                    R.array.Radio48769_track_files);

            if (playlistExpandable) {
                // Remember to show the refresh button on the Options Menu
                needRefreshAction = true;

                // Load the stored playlist, if it's no older than a day
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 86400000);
            }
            else {
                // The playlist is built directly from the resource arrays, so it is ready before
                // onStart. refreshList then installs the adapter.
                playlist = new PlaylistExpander(this)
                        .setFolder("Radio48769/radio_playlist_311103_315366_48769")
                        .setTracks(this, R.array.Radio48769_track_files,
                                R.array.Radio48769_track_titles,
                                R.array.Radio48769_track_descriptions,
                                R.array.Radio48769_track_types)
                        .setFillMode(PlaylistFillMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwnerClass(this.getClass().getName())
                        .build();

                refreshList(listView);
            }
        }
        else {
            // The flags are recomputed only on a fresh start, because a recreation already
            // restored them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio48769_track_types,
                        R.array.Radio48769_track_files);
            }

            if (Radio48769_PlaylistManager.isExpanding(this)) {
                // If the refresh menu item does not exist yet, this only records the request in
                // progressWhenReady.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.onActivityCreated(this);
        LaunchTracker.onCreate(this);

        // Remember the display rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        // The rotation is read only when the window manager returns a display; otherwise it stays
        // -1.
        if (display != null) {
            rotationValue = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Menu groups are 1 ringtone, 2 notification sound, 3 alarm, 4 share and 6 track info.
        // Each item's ID is the row position, which onContextItemSelected turns back into a
        // playlist index.
        super.onCreateContextMenu(menu, view, menuInfo);

        // The cast relies on the menu coming from the list view registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + playlistOffset;

        // Nothing is added for an index outside the playlist, so no menu appears.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                menu.add(6,  // Group,
                        info.position, // Item ID
                        0, // Order
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs phone hardware, as checked by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,  // Group,
                        info.position, // Item ID
                        0, // Order
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2,  // Group,
                        info.position, // Item ID
                        0, // Order
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3,  // Group,
                        info.position, // Item ID
                        0, // Order
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,  // Group,
                        info.position, // Item ID
                        0, // Order
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        // An item without an ID (-1) is not one of this menu's entries and goes straight to the
        // superclass.
        if (itemId != -1) {
            int index = itemId + playlistOffset;

            // Groups 11 to 19 act on the same index as the others: download with or without
            // playback, cancel, play, pause, stop, reset and delete.
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    // Set as notification
                    if (notificationSoundEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    // Set as alarm
                    if (alarmSoundEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        // The share intent stays null when the item or the playlist is missing. A
                        // toast explains why, and no chooser is started.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String shareText =
                                        describeItem(audioItem);

                                // Fall back on default share text, in case we
                                // can't get a track title
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeUtils.getAppTitle(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.getContainerType().isLiveStream();

                            // The item is stored before showDialog, because onPrepareDialog for
                            // GET_TRACK_INFO_DIALOG reads trackInfoItem to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(Radio48769.GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            // Live streams can't be downloaded and are skipped silently.
                            if (!audioItem.getContainerType().isLiveStream()) {
                                // A bound cache service is called directly. Otherwise the request
                                // goes as a DOWNLOAD intent, whose AUTOPLAY extra mirrors the last
                                // argument of the direct call (true here).
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(),
                                            false, true);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY",
                                            true);

                                    startService(intent);
                                }

                                Analytics.trackEvent("Radio", "Play", "Radio48769");
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getContainerType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Same as download and play, but AUTOPLAY and the last
                                    // argument are false, so the file is only cached.
                                    audioCacheService.download(audioItem.getUri(),
                                            false, false);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY",
                                            false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:
                    // Play
                    playTrack(index);

                    Analytics.trackEvent("Radio", "Play", "Radio48769");
                    break;

                case 15:
                    // Play
                    playTrack(index);

                    Analytics.trackEvent("Radio", "Play", "Radio48769");
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getActionPause(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getActionStop(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.resetPosition();

                            // Reset the cache entry
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }

                            doUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            // Reset the cache entry
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);

                            doUpdate = true;
                        }

                        if (doUpdate) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Delete, like download, uses the bound cache service when present and
                            // otherwise sends a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev315366.app311103.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",
                                        audioItem.getUri());

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly and skip the handled
                    // flag below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * IDs: 0 is the About dialog, 2 is the track-info result, and 3 (GET_TRACK_INFO_DIALOG) is the
     * lookup in progress. Managed dialogs are created once per ID, and onPrepareDialog runs each
     * time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;

            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new ResetFlagOnClickTwo(this))
                        .setOnCancelListener(new ResetFlagOnCancelTwo(this))
                        .create();
                break;

            case GET_TRACK_INFO_DIALOG:
                // Getting track info
                progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new CancelTaskOnCancelTwo(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title falls back to the track_has_no_title text
                        // rather than being hidden.
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Artist, album, year, Shoutcast and description follow one rule: a non-empty
                    // value shows its heading, divider line and text, and an empty one hides all
                    // three, so no empty rows remain.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);

                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);

                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);

                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);

                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);

                            text.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted instead of run now. It then happens
                                // on a later UI pass, after the description text has been set.
                                scrollView.post(
                                        new ScrollToPositionTwo(this, scrollView));
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG:
                // The lookup starts each time the progress dialog is shown. The task type depends
                // on the item: live stream, bundled asset or remote file.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are looked up through StreamTrackInfoTask on the stream URI, with the
                    // result handled as Shoutcast metadata.
                    if (item.getContainerType().isLiveStream()) {
                        trackInfoItem = item;

                        ShoutcastMetadataCallback callback =
                                new ShoutcastMetadataCallback(this, item);

                        StreamTrackInfoTask t = new StreamTrackInfoTask(callback);

                        trackInfoLoadTask = t;

                        t.execute(new String[] {item.getUri()});
                    }
                    else {
                        trackInfoItem = item;

                        TrackInfoCallbackTwo callback =
                                new TrackInfoCallbackTwo(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask t =
                                    new AssetTrackInfoTask(callback);

                            trackInfoLoadTask = t;

                            try {
                                // Assets live under the playlist folder. For example, folder
                                // "Radio48769/radio_playlist_311103_315366_48769" and URI "a.mp3"
                                // open "Radio48769/radio_playlist_311103_315366_48769/a.mp3"; with
                                // no folder the URI is used as is.
                                String fileName = item.getUri();
                                String playlistFolder = playlist != null ? playlist.getFolder() : null;

                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    fileName = playlistFolder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset can't be opened as a
                                // file descriptor.
                                t.execute(
                                        getAssets().openFd(fileName));
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();

                                // The failed task and item are cleared before the fallback is
                                // posted, so no stale lookup is left for onDestroy or the saved
                                // bundle.
                                trackInfoLoadTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(
                                            new TrackInfoFallbackTaskTwo(this, item));
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask t =
                                    new RemoteTrackInfoTask(callback);

                            trackInfoLoadTask = t;

                            t.execute(new String[]{item.getUri()});
                        }
                    }
                }
                else {
                    // With no item there is nothing to look up. The error toast is posted rather
                    // than shown inside the dialog preparation.
                    if (handler != null) {
                        handler.post(new ToastTrackInfoErrorTwo(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            case 0:
                DialogFactory.prepareDialog(dialog);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider gets its intent once, when the menu is created. It reflects the track
        // at that moment, while the share menu action builds a fresh intent each time.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)
                        shareMenuItem.getActionProvider();

                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ThemeUtils.addMenuItems(inflater, menu);

        // refreshMenuItem is kept only while the refresh item stays in the menu. A pending spinner
        // request is applied now that the item exists, and the field is nulled otherwise so the
        // show and hide methods never touch a removed item.
        if (needRefreshAction) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new playlist arrives.
                savePlayerState();
                expandPlaylist();

                Analytics.trackEvent("Radio", "Refresh", "Radio48769");
                Analytics.logEvent("Radio", "Refresh", null);

                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass()));
                }

                handled = true;
                break;

            // The shuffle items leave handled false, so ThemeUtils and the superclass still get to
            // see them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).
                        show();

                handled = true;
                break;

            default:
                break;
        }

        // Items not handled above are offered to ThemeUtils and then to the superclass, and any of
        // them can claim the item.
        if (handled || ThemeUtils.handleMenuItem(this, item) ||
                super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();

            if (resId == R.id.play) {
                // The service is given this playlist before the play intent, so it plays the
                // current track. That is index 0 when there is no playlist, and PLAYER_TYPE 3 is
                // the same value onStart binds with. Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.trackEvent("Radio", "Play", "Radio48769");
                }
            }
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this,
                            audioService.getClass()));
                }
            }
            else if (resId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass()));
                }
            }
            else if (resId == R.id.prev) {
                // While the service plays this playlist, the rewind goes to the service. Otherwise
                // only the local current index moves back and the rows are redrawn to show it.
                // isPlayingThisPlaylist being true implies audioService is non-null.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionRewind(), null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        // Refresh the item titles, if they're visible
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resId == R.id.next) {
                // Same as previous, using skip and a MANUAL advance.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionSkip(), null, this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(PlaylistAdvanceMode.MANUAL);

                        // Refresh the item titles, if they're visible
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (resId == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (resId == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
                // counts as OFF, so the first tap asks for ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + playlistOffset;

        // A negative index, which only a negative offset could produce, is ignored.
        if (index >= 0) {
            playTrack(index);

            Analytics.trackEvent("Radio", "Play", "Radio48769");
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdManager.onActivityStarted(this);

        ThemeUtils.updateActionBar(getSupportActionBar(), themeId);

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Connect, or re-connect, to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev315366.app311103.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null. onStop unregisters them and
        // nulls the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio48769$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio48769$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio48769$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this does nothing, because updateNowPlaying needs
        // audioService.
        updateNowPlaying();

        Analytics.startSession(this, "Radio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio48769_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is needed if a bind was only requested, too. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // View references are dropped so the next updates find the views again.
        trackTitleView = null;
        seekBar = null;

        // The spinner and any pending spinner request are cleared, so a new menu doesn't show
        // stale progress.
        hideRefreshProgress();

        AdManager.onActivityStopped(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved scroll state is applied once after recreation and then cleared.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AdManager.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        AdManager.onActivityPaused(this);

        super.onPause();

        // The list position and playback state go to preferences on every pause.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, the stored status decides the action: EXPANDED triggers a new
        // expansion, and SAVED reloads the file if it is no older than a day. Any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.isEnabled();

            PlaylistStatus playlistStatus =
                    Radio48769_PlaylistManager.readStoredStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // 1 day in milliseconds
            }
        }
    }

    @Override
    protected void onDestroy() {
        AdManager.onActivityDestroyed(this);

        super.onDestroy();

        // The running lookup is cancelled so its callback doesn't update a destroyed activity.
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }
        trackInfoItem = null;

        this.audioService = null;

        // The background drawables are released together with the view reference.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The list state is only kept here. onResume applies it once the list has its adapter.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is stored both in the field and in the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // A lookup still running is saved. onCreate sees it and asks for a playlist with maximum
        // age 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is saved only while the info dialog is showing; onCreate
        // reads 0 when the key is absent.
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

        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // The title is saved under the same key onCreate reads back into setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        AdManager.onActivitySaveInstanceState(this);

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio48769_PlaylistManager.class);

        // The playlist built here has a folder and modes but no tracks. The manager fills it from
        // the resource arrays whose IDs go in the intent.
        Playlist newPlaylist = new PlaylistExpander(this)
                .setFolder("Radio48769/radio_playlist_311103_315366_48769")
                .setFillMode(PlaylistFillMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwnerClass(this.getClass().getName())
                .build();

        if (newPlaylist != null) {
            // Pass the playlist object to the manager through memory
            Radio48769_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio48769_track_files);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio48769_track_titles);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio48769_track_descriptions);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio48769_track_types);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
                    "Radio48769_playlist.json");

            // The manager also saves the expanded playlist to the JSON file, so the receiver
            // doesn't save it again.
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showRefreshProgress();
        } else {
            // If no playlist could be built, the user is told and the list is redrawn with
            // whatever playlist it already had.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    private void showRefreshProgress() {
        // The spinner needs the menu item. Before the item exists, the request is stored and
        // onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    private void savePlayerState() {
        // The first visible row and its top edge in pixels are stored, so refreshList can restore
        // the list with setSelectionFromTop. For example, row 5 scrolled 20 px up stores listIndex
        // 5 and listTop -20; an empty list stores top 0.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Playback state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlaybackState().name());

                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously before returning.
                editor.commit();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the JSON file only if it is no older than maxAgeMillis. It answers
        // with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
        // instead.
        Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.LOAD",
                null,
                this,
                Radio48769_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
                "Radio48769_playlist.json");
        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    final void refreshList(ListView l) {
        if (l != null) {
            // The adapter is created on the first call. Later calls swap in the current playlist,
            // which can be null, and the cast assumes the adapter set here.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio48769));
            }
            else {
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // The scroll position saved by savePlayerState is restored, or the top (0, 0) if none
            // was saved.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }

            // autoPlayPending is cleared only when both a playlist and the service exist, so a
            // later refresh retries. Track 0 starts when the service is idle or is active with a
            // different playlist.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Start the first track if the service is idle, or active
                // with a different playlist
                if (audioService.isStopped() ||
                        (audioService.hasCurrentTrack() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void setAsRingtone(int trackIndex, int type) {
        // Setting a sound needs mounted external storage. The checks then run in order: playlist,
        // valid index, not a live stream, and phone hardware for the ringtone type. Each failure
        // shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.getContainerType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without phone hardware; only
                        // TYPE_RINGTONE needs it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String name;

        // Only the three RingtoneManager types used in this class have names. Any other value
        // throws, which callers avoid by passing these constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    final void playTrack(int trackIndex) {
        // Ensure the playlist knows where the track is
        if (playlist != null) {
            // The playlist's current index is set before the service gets the playlist, so it
            // starts at this track.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the list adapter, so playTrack needs refreshList to have installed
        // one. Nothing is played while the service is unbound.
        AudioItem audioItem =
                (AudioItem) getListAdapter().getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the view reference lets updateNowPlaying rewrite the title for the new
                // track.
                trackTitleView = null;

                // If the service isn't bound, the play intent is also used to bind. The connection
                // then supplies the service, and the UI updates after that; otherwise it updates
                // now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    final boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            // Playlists are compared with isSamePlaylist rather than by identity, so a reloaded
            // copy of the same playlist still counts as this one.
            isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    final boolean isCached(String uri) {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // cache path for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony. Otherwise any phone type
        // other than PHONE_TYPE_NONE counts.
        return (telephonyManager == null || telephonyManager != null &&
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    final void updateNowPlaying() {
        if (audioService != null) {
            // Only playback of this playlist is reflected. For another playlist, nothing here
            // changes.
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0:00. Any other value is formatted as a
                    // duration in milliseconds.
                    int positionMilliSecs = audioService.getCurrentPosition();
                    if (positionMilliSecs != -1) {
                        setTimeText(FormatUtils.formatDuration(positionMilliSecs));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // While playing, progressUpdater runs once a second later. It needs the time
                    // view, which setTimeText above has just looked up.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setTimeText("0:00");
                }

                // The buttons follow the service's playing flag, and updatePlayPauseButtons checks
                // the playlist again.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    final PlaylistMode getPlaylistMode() {
        // The mode comes from the activity's playlist, then from the service, and defaults to
        // SEQUENTIAL when neither exists.
        PlaylistMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * The mode goes to both the local playlist and the service's playlist, which may be different
     * objects. Its name is stored under PLAYLIST_MODE in the shared AudioActivity preferences
     * file.
     */
    private void setPlaylistMode(PlaylistMode policy, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(policy);
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.setPlaylistMode(policy);
        }

        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev315366.app311103.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        policy.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Repeat is set on the service itself and on the local playlist. Its name is stored under
        // REPEAT_MODE in the same preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev315366.app311103.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        // null or empty messages, which the menu paths pass, change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse the previous Toast, if available
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private Intent createShareIntent() {
        String shareText = "";

        // The share text prefers the service's current track: "listening to" plus its title,
        // skipped when the title is the no_track text, then the URI after a space when the item
        // shows it. Without a service track, the local current item is described instead. An empty
        // result falls back to the app title.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0) {
                if (!trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
            }

            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null && nowPlayingItem.showsUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += nowPlayingItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText =
                    describeItem(playlist.getCurrentItem());
        }

        // Fall back on default share text, in case we can't get a track title
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ThemeUtils.getAppTitle(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    static void pushPlaylistToService(Radio48769 audioActivity, Playlist p) {
        // Does nothing without a bound service or a playlist to push.
        if (audioActivity.audioService != null) {
            if (p != null) {
                Playlist currentPlaylist =
                        audioActivity.audioService.getPlaylist();
                if (currentPlaylist != null) {

                    // Keep the service's current track selected in the new
                    // playlist
                    if (!currentPlaylist.equals(audioActivity.playlist)) {
                        if (currentPlaylist.isSamePlaylist(p)) {
                            int currentTrackIndex =
                                    currentPlaylist.getCurrentIndex();

                            // Prefer to match on track index, if it
                            // matches
                            if (currentTrackIndex == -1 ||
                                    !AudioItem.isSameItem(
                                            currentPlaylist.getItem(currentTrackIndex),
                                            audioActivity.audioService.getCurrentItem())) {
                                // Try to find the current track
                                AudioItem audioItem =
                                        audioActivity.audioService.getCurrentItem();
                                if (audioItem != null) {
                                    // Match on the item first
                                    currentTrackIndex = p.indexOf(audioItem);
                                    if (currentTrackIndex == -1) {
                                        // Otherwise match on its URI
                                        currentTrackIndex = p.indexOfUri(
                                                audioItem.getUri());
                                    }
                                }
                                else {
                                    currentTrackIndex = -1;
                                }
                            }

                            if (p.isValidIndex(currentTrackIndex)) {
                                p.setCurrentIndex(currentTrackIndex);
                            }
                        }
                        else {
                            return;
                        }
                    }

                    // p takes over the service's playback state, so the list shows the track as
                    // playing or paused.
                    p.setPlaybackState(audioActivity.audioService.getPlaybackState());
                }

                // The playlist goes to the service even if it had none before.
                audioActivity.audioService.setPlaylist(p);

                audioActivity.audioService.notifyPlaylistChanged();
            }
        }
    }

    final void setTrackTitle(String trackTitle) {
        // statusText is updated even when no title view exists, so the title survives recreation.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    final void setTimeText(String timeStr) {
        // The time view is looked up lazily. Calls made before the layout provides it do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    final void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist. Otherwise play shows, even
        // if another playlist is playing.
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48769.PlaylistManager.action.SAVE",
                null,
                this,
                Radio48769_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME",
                "Radio48769_playlist.json");

        // The manager writes whatever playlist is in the static slot, so the slot is set just
        // before the request. A null playlist is passed on as it is.
        Radio48769_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the paused-time blinking and shows the time. Requires the time view to have been
     * found. Otherwise nothing changes.
     */
    static void stopTimeBlinking(Radio48769 audioActivity) {
        if (audioActivity.progressTimer != null &&
                audioActivity.timeCurrentView != null) {
            audioActivity.progressTimer.stop();

            audioActivity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(Radio48769 audioActivity) {
        // The seek bar is looked up again when onStop cleared it, then set to 0, and the time
        // reads 0:00.
        if (audioActivity.seekBar == null) {
            audioActivity.seekBar =
                    (SeekBar) audioActivity.findViewById(R.id.seekbar);
        }
        if (audioActivity.seekBar != null) {
            audioActivity.seekBar.setProgress(0);
        }

        audioActivity.setTimeText("0:00");
    }

    /**
     * Starts blinking the time while playback is paused.
     */
    static void startTimeBlinking(Radio48769 audioActivity) {
        if (audioActivity.progressTimer != null) {
            audioActivity.progressTimer.start();
        }
    }

    /**
     * The track-info callbacks and the cancel listener call these three clears: the pending item,
     * the dialog scroll offset and the finished lookup.
     */
    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScrollY() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoLoadTask() {
        trackInfoLoadTask = null;
    }

    private String describeItem(AudioItem audioItem) {
        String itemText = "";

        // The text is built as "Title (artist, album, year)", leaving out empty parts, with the
        // URI appended when the item shows it. For example, title "Song" with no artist, album "A"
        // and year "1999" gives "Song (A, 1999)". With no title the URI alone is used, and the
        // result always goes through the listening_to format.
        if (audioItem != null) {
            itemText = audioItem.getTitle();

            if (itemText == null) {
                itemText = "";
            }

            if (itemText.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Commas go only between parts that are present, so a year alone gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";

                    if (hasArtist) {
                        itemText += artist;

                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            itemText += album;
                            if (hasYear) {
                                itemText += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                itemText += year;
                            }
                        }
                    }

                    itemText += ")";
                }

                if (audioItem.showsUri()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }

                    itemText += audioItem.getUri();
                }
            }
            else {

                // If we don't have a track title, use the item's URI
                String fileName = audioItem.getUri();
                if (fileName != null && fileName.length() > 0) {
                    itemText = audioItem.getUri();
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }
}
