/*
 * Runs a radio playlist screen. It shows the playlist in a list, drives an AudioService through
 * start-service intents for play, pause, stop, skip and rewind, and mirrors the service's state in
 * play/pause buttons, a seek bar, a blinking time label and a title. The playlist is either built
 * at once from resource arrays or requested from Radio48768_PlaylistManager, which loads a saved
 * JSON copy or expands one. It then reaches the screen through the receiver classes. onStart binds
 * the service and registers three receivers; onStop saves the playlist, unbinds the service and
 * unregisters the receivers, and the receivers share the playlist, service and view fields.
 */
package com.mivorio.dev315366.app311103;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Radio48768 extends SherlockListActivity
        implements View.OnClickListener
{
    /**
     * The field is static, so one styler is shared by every instance. onCreate asks it for the
     * "list" action bar style.
     */
    private static ActionBarStyler styleHelper = new ActionBarStyler();
    /**
     * Each receiver field is non-null only between onStart, which registers it, and onStop, which
     * unregisters and clears it.
     */
    private Radio48768$PlaylistManagerReceiver playlistReceiver;
    private Radio48768$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the action bar refresh item captured in onCreateOptionsMenu. It is null until the menu
     * exists, or when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed. onCreateOptionsMenu applies it
     * once the item is found, and the flag survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Controls whether the options menu keeps the refresh item; it is set when the playlist can be
     * expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources allow expansion. It decides whether onStop saves the playlist
     * and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnectionAlt(this);
    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);
    private Radio48768$AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask2 cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * -1 means the theme is not resolved yet. onCreate fills it from ThemeUtils, and later code
     * passes it back to the theme and app-title helpers.
     */
    int themeId = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * One toast is reused so that rapid mode changes replace the shown text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from binding twice.
     * onStop resets both, but only when the service is bound.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The playlist shown in the list. It is null until it is built in onCreate or delivered by the
     * playlist receiver.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * These flags are private and not reassigned in this class. As a result, the ringtone,
     * notification and alarm entries stay out of the context menu, while share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * False makes onCreateOptionsMenu remove the share item.
     */
    private boolean shareMenuEnabled = false;
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * List scroll state restored by onRestoreInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    /**
     * Added to adapter positions to turn them into playlist indexes in click and context menu
     * handling.
     */
    private int listOffset;
    private static boolean showProgressEnabled = true;
    /**
     * The running track info lookup, if any; onDestroy cancels it.
     */
    TrackInfoLoader trackInfoTask;
    boolean showingTrackInfo;
    /**
     * The item whose details dialog 3 looks up. It must be set before showDialog(3), and it is
     * saved as "GettingTrackInfo" so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * These fields are shown by track info dialog 2 and are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog. It is saved while the dialog is showing and reset to
     * 0 through resetScrollY.
     */
    int scrollY;
    /**
     * The Handler is created with the activity, so tasks posted to it run on the thread that
     * constructed the activity.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    AudioCacheStore audioCacheStore;
    boolean audioCacheBound;
    /**
     * Cleared in onCreate. While it is set, the next updateListAdapter that has both a playlist
     * and a service may start track 0.
     */
    boolean autoPlayPending;
    /**
     * Drives the blinking of the time label while playback is paused. startTimeBlinking and
     * stopTimeBlinking start and stop it.
     */
    ProgressTracker progressTimer = new ProgressTracker(new ControlVisibilityBlinkerAlt(this));
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. The
     * receivers compare it with no_track, and onSaveInstanceState stores it.
     */
    String statusText;

    /**
     * Builds the "listening to" text for one item. With a title, non-empty artist, album and year
     * follow in brackets, comma separated, e.g. "Song (Blue, 2001)". Without a title only the URI
     * is used. With neither, or with a null item, an empty description is formatted.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            desc = item.getTitle();
            // An empty title falls back to the URI. The artist, album and year are added only when
            // a title exists.
            if (desc == null || desc.length() <= 0)
            {
                desc = item.getUri();
                if (desc != null && desc.length() > 0)
                {
                    desc = item.getUri();
                }
                else
                {
                    desc = "";
                }
            }
            else
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Parts after the first are joined with ", ". For example, artist Ann and year
                // 1999 with no album give "Song (Ann, 1999)".
                if (showArtist || showAlbum || showYear)
                {
                    desc += " (";
                    if (showArtist)
                    {
                        desc += artist;
                        if (showAlbum)
                        {
                            desc += ", " + album;
                        }
                        if (showYear)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        desc += album;
                        if (showYear)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        desc += year;
                    }
                    desc += ")";
                }
                // With showsUri, the URI follows the title part after one space.
                if (item.showsUri())
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }
                    desc += item.getUri();
                }
            }
        }
        // The description is passed as the format argument of the listening_to string even when it
        // is empty.
        return getString(R.string.listening_to, desc);
    }

     /**
      * Checks, in order, that external storage is mounted, a playlist exists, pos is a valid index
      * and the item is not a live stream. Each failure shows a long toast naming the problem. Only
      * when every check passes are the item, its playlist folder and the ringtone type handed to
      * SetRingtoneService.
      */
     private void setAsRingtone(int pos, int ringtoneType)
    {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(pos))
                {
                    item = playlist.getItem(pos);
                }
                if (item != null)
                {
                    if (item.getContainerType().isLiveStream())
                    {
                        // ringtoneTypeName throws IllegalArgumentException for any type other than
                        // notification, alarm or ringtone.
                        String ringtoneTypeName = ringtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // may be set on a device that reports no phone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Radio48768_PlaylistManager to load the saved Radio48768_playlist.json. maxAge is in
     * milliseconds, and callers here pass 86400000 (one day) or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.action.LOAD", null, this, Radio48768_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48768_playlist.json");
        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist. The first call creates a PlaylistAdapter, and later calls give
     * the existing adapter the new playlist. It then scrolls to the position saved by
     * saveListState and may start playback. A null listView skips all of this, although the scroll
     * restore itself uses getListView().
     */
    void updateListAdapter(ListView listView)
     {
         if (listView != null)
         {
             if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio48768));
            }
            else
            {
                PlaylistAdapter pAdapter = (PlaylistAdapter) getListAdapter();
                if (pAdapter != null)
                {
                    pAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences is the activity's own preference file, separate from the
            // AudioActivity file that holds the playlist and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int savedPosition = prefs.getInt("listIndex", 0);
                int savedTop = prefs.getInt("listTop", 0);
                ListView list = getListView();
                // For example, listIndex 12 and listTop -30 put row 12 at the top, scrolled 30
                // pixels past its top edge.
                list.setSelectionFromTop(savedPosition, savedTop);
            }
            // Runs at most once per autoPlayPending flag; the flag is cleared whether or not a track
            // starts.
            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist. A pause on this same playlist is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                 {
                     playTrack(0);
                 }
                 autoPlayPending = false;
             }
         }
     }

    /**
     * Applies the mode to the activity's playlist and to the playlist the service holds, which may
     * be the same object. It then stores the mode's name under PLAYLIST_MODE; a null or empty msg
     * skips the toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
        }
        Playlist musicPlaylist = null;
        if (audioService != null)
        {
            musicPlaylist = audioService.getPlaylist();
        }
        if (musicPlaylist != null)
        {
            musicPlaylist.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Unlike setPlaylistMode, this gives the service the mode directly rather than through its
     * playlist. The name is stored under REPEAT_MODE in the same preference file.
     */
    private void setRepeatMode(RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev315366.app311103.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                // The toast is created once with empty text; later calls only change its text and
                // show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is made visible. Each is looked up once and then
     * cached in its field.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing state counts only when the service is playing this playlist; otherwise the
        // play button is shown.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the audio cache holds a downloaded file for the given URI.
    boolean isCachedLocally(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Selects position in the playlist and asks the service to play it through TRACK_INDEX.
     * getListAdapter() is dereferenced without a check, so a list adapter must already be set.
     * Without a service, only the playlist's current index moves.
     */
    void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", position);
                startService(i);

                // Clearing the cached view matters because updateNowPlaying writes the title only
                // when this field is null, so the new title gets written.
                trackTitleView = null;
                // When unbound, the same play intent binds the service, and serviceBinding keeps
                // onStart from binding again in the meantime.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(i, audioConnection, AudioService.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Index alignment runs only when the service holds a playlist other than the
                // activity's. The receivers assign the new playlist to the activity before calling
                // this method.
                if (!servicePlaylist.equals(playlist))
                {
                    // A playlist from another source stays in the service untouched and is not
                    // replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is kept while it still points at the playing
                    // item. Otherwise that item is searched for in the new playlist, first as an
                    // item and then by URI, giving -1 when nothing is playing or nothing matches.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or any invalid one, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows of the new playlist show what the
                // service is doing.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            // This is also reached when the service held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * statusText is updated even when the title view is not found, so the saved state and the
     * receivers' no_track checks see the latest text.
     */
    void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A playlist is built with folder
     * and modes but without setTracks, and it becomes the manager's current playlist. The EXPAND
     * intent then names the file, title, description and type arrays and asks for a save
     * afterwards, and the refresh spinner is shown. If the builder returns null, a toast appears
     * and the list is rebuilt from the existing playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio48768_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        // This local variable shadows the field; the activity's playlist is replaced only later,
        // by the playlist receiver.
        Playlist playlist = expander.setFolder("Radio48768/radio_playlist_311103_315366_48768")
                .setFillMode(PlaylistFillMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwnerClass(getClass().getName())
                .build();

        if (playlist != null)
        {
            Radio48768_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID", R.array.Radio48768_track_files);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio48768_track_titles);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio48768_track_descriptions);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio48768_track_types);
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48768_playlist.json");
            intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * mode starts as null, so the branch always runs. The activity's playlist wins, then the
     * service, then SEQUENTIAL.
     */
    @SuppressWarnings({"ConstantConditions"})
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getPlaylistMode();
                }
                else
                {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top offset under listIndex and listTop, which
     * updateListAdapter reads back. It also stores the playlist's playback state and current
     * index.
     */
    private void saveListState()
    {
        int positionIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // The offset is negative when the first row is partly scrolled off; an empty list stores
        // 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", positionIndex);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares with isSamePlaylist, so a distinct Playlist object from the same source still
     * counts as this playlist.
     */
    final boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Until the time view has been looked up, this returns without stopping the timer or touching
     * the label.
     */
    void stopTimeBlinking()
    {
        if (progressTimer != null && currentTimeView != null)
        {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean has = telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return has;
    }

    /**
     * Chooses the share text. With a current service track, it uses the now-playing text (unless
     * that is no_track) followed by the URI when showsUri is set. Otherwise it uses the playlist's
     * current item through describeTrack. When both fail, it uses the app title in the
     * listening_to string.
     */
    private Intent createShareIntent()
    {
        String listeningTo = "";
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            {
                listeningTo = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsUri())
            {
                if (listeningTo.length() > 0)
                {
                    listeningTo += " ";
                }
                listeningTo += item.getUri();
            }
        }
        else
        {
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningTo = describeTrack(playlist.getCurrentItem());
            }
        }
        if (listeningTo.length() == 0)
        {
            listeningTo = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return shareIntent;
    }

    /**
     * Before the options menu exists, the request is only recorded in progressWhenReady, and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears a pending request, so a menu created later shows no spinner.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when
     * trackTitleView is null, which holds before the first lookup or after onStop or playTrack
     * cleared it. A position of -1 shows 0:00.
     */
    final void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int curPos = audioService.getCurrentPosition();
                if (curPos != -1)
                {
                    setCurrentTimeText(FormatUtils.formatDuration(curPos));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // The seek bar updater is scheduled one second later only while playing,
                        // and posting it needs the time view to have been found.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    Runnable progressUpdater = new SeekBarProgressTask(this);

    /**
     * The SAVE intent names only the file, so the playlist is passed by making it the manager's
     * current playlist before the service is started.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.action.SAVE", null, this, Radio48768_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME", "Radio48768_playlist.json");
        Radio48768_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void startTimeBlinking()
    {
        if (progressTimer != null)
        {
            progressTimer.start();
        }
    }

    /**
     * The three clears the track info callbacks call: the pending item, the dialog scroll and the
     * running task.
     */
    void clearPendingTrackItem()
    {
        pendingTrackItem = null;
    }

    void resetScrollY()
    {
        scrollY = 0;
    }

    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // AdManager is told before super, which may finish the activity.
        AdManager.onActivitySaveInstanceState(this);

        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent i = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev315366.app311103.extra.TRACK_INDEX", index);
                    i.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
                    startService(i);
                    Analytics.trackEvent("Radio", "Play", "Radio48768");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Rewind and skip go to the service only when it holds this playlist. Otherwise
                // only the selection in the list moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(PlaylistAdvanceMode.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                // Shuffle toggles from SEQUENTIAL to SHUFFLE; any other mode goes to SEQUENTIAL.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF. Without a playlist the mode
                // read is OFF, so a tap sets ONE_TRACK.
                RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;

                switch (mode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the adapter position given in onCreateContextMenu, and the group id
     * picks the action. Unhandled groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            // For example, with listOffset 0, a long press on row 5 acts on playlist index 5.
            int positionIndex = listOffset + menuItemIndex;
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        setAsRingtone(positionIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        setAsRingtone(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        setAsRingtone(positionIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(positionIndex);
                            if (audioItem != null)
                            {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        if (audioItem != null)
                        {
                            audioItem.getContainerType().isLiveStream();

                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        // Groups 11 and 12 download items that are downloadable and not live
                        // streams. They use the bound cache service when present, or else a
                        // DOWNLOAD intent. Group 11 asks for playback when the download is done,
                        // and group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(),false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.trackEvent("Radio", "Play", "Radio48768");
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getContainerType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(),false, false);
                            }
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

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case 14:
                    playTrack(positionIndex);
                    Analytics.trackEvent("Radio", "Play", "Radio48768");
                    break;

                case 15:
                    playTrack(positionIndex);
                    Analytics.trackEvent("Radio", "Play", "Radio48768");
                    break;

                case 16:
                {
                    //Pause
                    if (audioService != null)
                    {
                        // Pause and stop act only when the chosen row is the current item of the
                        // playlist the service holds.
                        boolean selectedTrackIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionIndex);
                        if (selectedTrackIsPlaying)
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            Intent i = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }

                case 17:
                {
                    //Stop
                    if (audioService != null)
                    {
                        boolean selectedTrackIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionIndex);
                        if (selectedTrackIsPlaying)
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            Intent i = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }

                case 18:
                {
                    // Resets the saved progress of the row to 0; if the row is the playing track,
                    // the service position is reset too. The list is redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean selectedTrackIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionIndex);
                        boolean viewChanged = false;
                        if (selectedTrackIsPlaying)
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemKey(positionIndex), 0);
                            }
                            viewChanged = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemKey(positionIndex), 0);
                                viewChanged = true;
                            }
                        }
                        if (viewChanged)
                        {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                {
                    //Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(positionIndex);
                        if (audioItem != null)
                        {
                            // Deletes the cached copy through the bound cache service, or else
                            // through a DELETE intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev315366.app311103.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen and decides how the playlist arrives. Layout, controls and theme come
     * first, and then saved state restores the track info fields, the title and the refresh flags.
     * Unless the manager is already loading or expanding, an expandable playlist is loaded from
     * its saved copy. A fixed playlist is instead built at once from the resource arrays and
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        boolean showingTrackInfoOnCreate = false;

        ViewStub replaceView = (ViewStub)findViewById(R.id.music_controls);
        if (replaceView != null)
        {
            // The stub is replaced by the radio controls. NO_ID lets the inflated layout keep its
            // own id instead of taking one from the stub.
            replaceView.setLayoutResource(R.layout.radio_controls);
            replaceView.setInflatedId(View.NO_ID);
            View inflatedView = replaceView.inflate();
            if (inflatedView == null)
            {
                replaceView.setVisibility(View.GONE);
            }
            else
            {
                TextView titleText = (TextView)inflatedView.findViewById(R.id.track_title);
                if (titleText != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException on a bad string; the title
                        // then keeps its layout color.
                        titleText.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        //Ignore
                    }
                }
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        Analytics.init(this);

        if (themeId == -1)
        {
            themeId = ThemeUtils.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeUtils.setupActionBar(actionBar, false, styleHelper.getStyle(this, "list"));
            ThemeUtils.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            BitmapLoader.loadScaledBitmap(backgroundImage, getResources(), R.drawable.radio48768_background_image);
        }

        View bgFrosting = findViewById(R.id.background_frosting);
        if (bgFrosting != null)
        {
            // The value is ARGB: alpha 0x7f makes the dark frosting about half transparent over
            // the background image.
            bgFrosting.setBackgroundColor(0x7f333333);
        }

        boolean hasOngoingMetaDataRequest = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfoOnCreate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoOnCreate;
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // A saved pending item means a track info lookup was running when the previous
                // instance went away.
                hasOngoingMetaDataRequest = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is busy, nothing is loaded here and only the flags are set. They are
        // recomputed on a fresh start and taken from the bundle after recreation.
        if (!Radio48768_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio48768_track_types, R.array.Radio48768_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A cached playlist up to a day old is accepted unless track info was being shown or fetched.
                long maxAge = !showingTrackInfo && !showingTrackInfoOnCreate && !hasOngoingMetaDataRequest
                        ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same folder and modes that expandPlaylist uses.
                playlist = expander.setFolder("Radio48768/radio_playlist_311103_315366_48768")
                        .setTracks(this, R.array.Radio48768_track_files,
                                R.array.Radio48768_track_titles,
                                R.array.Radio48768_track_descriptions,
                                R.array.Radio48768_track_types)
                        .setFillMode(PlaylistFillMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwnerClass(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio48768_track_types, R.array.Radio48768_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio48768_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this);
        LaunchTracker.onCreate(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Each item uses the adapter position as its id and a group number that onContextItemSelected
     * maps to an action. Nothing is added for an invalid index. Track info is offered only for a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int positionIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(positionIndex))
        {
            AudioItem item = playlist.getItem(positionIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 3 is the indeterminate progress shown while track
     * info is fetched, and cancelling it runs CancelTaskOnCancel. Dialog 2 is the track info
     * dialog, whose inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskOnCancel(this));
                break;
            }

            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ResetFlagOnClick(this))
                        .setOnCancelListener(new ResetFlagOnCancel(this))
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Removes share unless shareMenuEnabled is set, and removes refresh unless needRefreshAction
     * is set. The refresh item found here is what lets showRefreshProgress work, and a spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider shareAction = (ShareActionProvider)shareItem.getActionProvider();
                shareAction.setShareHistoryFileName("share_history.xml");
                shareAction.setShareIntent(createShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        ThemeUtils.addMenuItems(inflater, menu);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info task and drops references, so the destroyed activity holds no
     * service, pending item or background drawable.
     */
    @Override
    protected void onDestroy()
    {
        AdManager.onActivityDestroyed(this);

        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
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
        // listOffset turns the row into a playlist index; negative results are not played.
        int index = listOffset + position;
        if (index >= 0)
        {
            playTrack(index);
            Analytics.trackEvent("Radio", "Play", "Radio48768");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items left unhandled here go to ThemeUtils, then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.refresh:
                // The list position is saved first, so updateListAdapter scrolls back to it when
                // the expanded playlist is shown.
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio48768");
                Analytics.logEvent("Radio", "Refresh", null);
                break;

            case R.id.share:
                startActivity(createShareIntent());
                break;

            // Shuffle items report unhandled, so ThemeUtils and possibly the superclass also
            // receive them after the mode is stored.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items need a playlist; without one they fall through to ThemeUtils.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
        }

        // ThemeUtils is asked only about items not handled above, and the superclass only when
        // ThemeUtils declines.
        if (handled || ThemeUtils.handleMenuItem(this, item))
        {
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        AdManager.onActivityPaused(this);

        super.onPause();
        // The list position is saved on every pause for updateListAdapter to restore.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a dialog. For dialog 2 it fills the track info view, for dialog
     * 3 it starts the lookup for pendingTrackItem, and for dialog 0 DialogFactory prepares it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // The fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
             {
                 TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                 if (title != null)
                 {
                     if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     {
                         title.setText(trackInfoTitle);
                     }
                     else
                     {
                         // An empty title shows the track_has_no_title string instead of hiding
                         // the line.
                         title.setText(getString(R.string.track_has_no_title));
                     }
                 }

                 View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                 View artistLine = trackInfoView.findViewById(R.id.artist_line);
                 TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                 // When a field is empty, its heading, divider line and text are hidden together,
                 // so no empty section remains. The same pattern repeats for album, year,
                 // shoutcast and description.
                 if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                 {
                     if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                     if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                     if (artistText != null)
                     {
                         artistText.setText(trackInfoArtist);
                         artistText.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                     if (artistLine != null) artistLine.setVisibility(View.GONE);
                     if (artistText != null) artistText.setVisibility(View.GONE);
                 }

                 View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                 View albumLine = trackInfoView.findViewById(R.id.album_line);
                 TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                 {
                     if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                     if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                     if (albumText != null)
                     {
                         albumText.setText(trackInfoAlbum);
                         albumText.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                     if (albumLine != null) albumLine.setVisibility(View.GONE);
                     if (albumText != null) albumText.setVisibility(View.GONE);
                 }

                 View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                 View yearLine = trackInfoView.findViewById(R.id.year_line);
                 TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                 if (trackInfoYear != null && trackInfoYear.length() > 0)
                 {
                     if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                     if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                     if (yearText != null)
                     {
                         yearText.setText(trackInfoYear);
                         yearText.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                     if (yearLine != null) yearLine.setVisibility(View.GONE);
                     if (yearText != null) yearText.setVisibility(View.GONE);
                 }

                 View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                 View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                 TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                 {
                     if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                     if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                     if (shoutcastText != null)
                     {
                         shoutcastText.setText(trackInfoShoutcast);
                         shoutcastText.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                     if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                     if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                 }

                 View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                 View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                 TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                 if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                 {
                     if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                     if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                     if (descriptionText != null)
                     {
                         descriptionText.setText(trackInfoDescription);
                         descriptionText.setVisibility(View.VISIBLE);
                         ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                         if (scrollView != null)
                         {
                             // Posted so the scroll runs after the dialog has laid out the text;
                             // it restores the saved scrollY.
                             scrollView.post(new ScrollToPosition(this, scrollView));

                         }
                     }
                 }
                 else
                 {
                     if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                     if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                     if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                 }
               }

        }
        else if (id == 3)
        {
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams are queried by URI with StreamTrackInfoTask, and they use a
                // different callback class from other items.
                if (item.getContainerType().isLiveStream())
                {
                    pendingTrackItem = item;
                    ShowTrackInfoListenerAlt callback = new ShowTrackInfoListenerAlt(this, item);

                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.getUri());
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback3 callback = new TrackInfoCallback3(this, item);

                    // Asset items are opened from the app's assets, under the playlist folder when
                    // one is set. For example, folder F and URI a.mp3 open F/a.mp3.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor assetFd;

                        AssetManager assetManager = getAssets();
                        try
                        {
                            String audioFileName = item.getUri();
                            String audioFolder = playlist != null ? playlist.getFolder() : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                audioFileName = audioFolder + "/" + audioFileName;
                            }
                            assetFd = assetManager.openFd(audioFileName);
                            task.execute(assetFd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and TrackInfoFallbackTask is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Other items are fetched by URI with RemoteTrackInfoTask.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else
            {
                // A missing item posts an error toast task and logs the event.
                if (handler != null)
                {
                    handler.post(new ToastTrackInfoError(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }

        }
        else if (id == 0)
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

        // Refreshes an expandable playlist when the activity returns, according to the status the
        // manager stored. After an expansion it expands again; after a save it reloads the saved
        // copy if it is up to a day old; otherwise it does nothing.
        if (playlistExpandable)
        {
            AdManager.isEnabled();
            PlaylistStatus status = Radio48768_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The restored list state is applied once and then cleared, so later resumes keep the
        // current scroll.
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
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Stored only when set; onCreate treats a present value as an unfinished lookup.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read only while it is showing. Otherwise the key is absent and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

    @Override
    protected void onStart()
    {
        super.onStart();

        AdManager.onActivityStarted(this);

        ThemeUtils.updateActionBar(getSupportActionBar(), themeId);

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Binds only when the service is neither bound nor binding, so repeated starts, or a bind
        // already begun by playTrack, do not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev315366.app311103.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev315366.app311103.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, AudioService.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and clears them, so each start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio48768$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev315366.app311103.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio48768$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev315366.app311103.Radio48768.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio48768$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the title, time and buttons in case the service is already bound.
        updateNowPlaying();

        Analytics.startSession(this, "Radio");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio48768_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset only if the bind has completed.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;

        // Hides the spinner and clears any pending spinner request.
        hideRefreshProgress();

        AdManager.onActivityStopped(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}
