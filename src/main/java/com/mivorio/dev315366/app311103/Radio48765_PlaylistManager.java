package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio48765_PlaylistManager extends IntentService {

    // Actions

    /**
     * Action for loading a saved playlist. Can be called with or without specifying a
     * maximum age.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.action.LOAD";

    /**
     * Action for expanding a current playlist and optionally saving it to file.
     */
    public static final String ACTION_EXPAND =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.action.EXPAND";

    /**
     * Action for saving the current playlist.
     */
    public static final String ACTION_SAVE =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.action.SAVE";

    /**
     * Action for cancelling load, expand or save.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.action.CANCEL";

    // Broadcasters

    /**
     * Broadcaster for playlist saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcaster for playlist loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcaster for playlist expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcaster for playlist failed to load from file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcaster for an error or cancellation while loading, expanding or saving.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager.broadcast.ERROR";

    // Extras

    /**
     * Extra for file name.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.FILENAME";

    /**
     * Extra for playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra for max age in milliseconds. A value <= zero means no max age is checked during
     * load; if the extra is absent, the max age is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ID of a string array holding the files to append on expand. It defaults to 0 when
     * absent and is passed straight to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID of the string array of titles, read alongside EXTRA_FILES_RES_ID with the same
     * default of 0.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID of the string array of descriptions, read alongside EXTRA_FILES_RES_ID with the
     * same default of 0.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the string array of track types, read alongside EXTRA_FILES_RES_ID with the
     * same default of 0.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean, default false. It is ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra for status.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.STATUS";

    /**
     * Name of the shared preferences holding the persisted status.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev315366.app311103.Radio48765.PlaylistManager";

    /**
     * Returns the singleton playlist (i.e. current).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The currently loaded playlist (i.e. "the" playlist).
     */
    private static Playlist currentPlaylist;

    /**
     * Loads the playlist from the given file. Returns null if it is missing, stale,
     * cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // A new storage object per load is kept in the field so a cancel handled on the main
        // thread can mark this read as cancelled.
        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled read returns null and leaves the status as it was, normally
                // LOADING; a failed read sets ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Age in milliseconds.
                    long age = now - storage.timestamp;
                    // With the 24 hour default of 86,400,000 ms, a file saved 25 hours ago (age
                    // 90,000,000) is STALE. A timestamp in the future gives a negative age and is
                    // also STALE, unless the max age is zero or less.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * File storage for a loaded or to-be saved playlist, or null.
     */
    private volatile PlaylistStorage storage;

    /**
     * Default ctor.
     */
    public Radio48765_PlaylistManager() {
        super("Radio48765_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running task instead of waiting behind it. The cancel intent is still queued by super,
        // but onHandleIntent matches no action for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancels the running load, save and expansion, then stops the service.
                 */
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set once a cancel action has been received.
     */
    private volatile boolean cancelled;

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // A cancel can arrive while loadPlaylist runs, so all three cancel sources are
                    // checked afterwards. The cancelled flag is never reset, so every later load
                    // in this instance takes the cancelled branch.
                    if (!(cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled()))) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or FRESH if conversion gave null.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                String playlistId = null;
                // The shared static is copied into a local so that a concurrent setCurrentPlaylist
                // cannot swap it mid-expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name still asks for a save;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Once a cancel has been received, every later expand in this instance ends
                    // here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                        return;
                    }
                    else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new PlaylistExpander(current.getId(), current.getFolder());
                                if (expander != null) {
                                    try {
                                        String[] files = res.getStringArray(filesResId);
                                        String[] titles = res.getStringArray(titlesResId);
                                        String[] descs = res.getStringArray(descsResId);
                                        String[] trackTypes = res.getStringArray(trackTypesResId);
                                        pl = expander.setOwnerClass(current.getOwnerClass()).setTracks(current.getTracks()).
                                                addTracks(files,titles,descs,trackTypes).build();
                                    }
                                    catch (Resources.NotFoundException nfx) {
                                        nfx.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // This is checked after build() because a cancel may arrive while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (pl != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before any save, so a
                                // failed save still leaves it current.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // The status then moves on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(pl, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current at this moment; null ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the status of the given context's playlist manager, or UNKNOWN if it hasn't
     * been set or doesn't exist.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        // Status is read from preferences rather than the instance, so any component can query it
        // even when the service is not running.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // Stored values come from enum names written by setStatus. Renaming a constant makes
            // valueOf throw IllegalArgumentException for an older stored value.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * Set the singleton for Playlist Manager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty file name, is reported as an error without touching
        // storage.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that a cancel during the write targets this storage.
            storage = new PlaylistStorage(pl);
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status to new state, and persists it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on this worker thread, so readStoredStatus sees the
                // new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a BROADCAST_ERROR with the current status.
     *
     * @param filename Optional. If present, file name is included in the broadcast.
     * @param playlistId Optional. If present, ID is included in the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Current status for the manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Optional playlist expander instance.
     */
    private volatile PlaylistExpander expander;

    @Override
    public void onDestroy() {
        // A save that is in progress is left running. Only other pending or running storage work
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null &&
            (storage.isPending() || storage.isRunning())) {
            storage.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns true if the context's playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last persisted status, which remains in preferences after the service
        // stops.
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the context's playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the context's playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        // EXPANDING counts as saving too, since an expand may finish with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
