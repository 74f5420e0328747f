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
public class Radio48766_PlaylistManager extends IntentService {

    // Actions

    /**
     * Action for loading a saved playlist. Can be called with or without specifying a
     * maximum age.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.action.LOAD";

    /**
     * Action for expanding a current playlist and optionally saving it to file.
     */
    public static final String ACTION_EXPAND =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.action.EXPAND";

    /**
     * Action for saving the current playlist.
     */
    public static final String ACTION_SAVE =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.action.SAVE";

    /**
     * Action for cancelling load, expand or save.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.action.CANCEL";

    // Broadcasters

    /**
     * Broadcaster for playlist saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcaster for playlist loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcaster for playlist expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcaster for playlist failed to load from file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcaster for an error or cancellation while loading, expanding or saving.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager.broadcast.ERROR";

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
     * Resource ID of a string array with files appended on expand. It defaults to 0 when absent
     * and goes straight to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID of the titles string array, read with the files array and also defaulting to 0.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID of the descriptions string array, read with the files array and also defaulting
     * to 0.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the track types string array, read with the files array and also defaulting
     * to 0.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev315366.app311103.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean, default false. It has no effect when EXTRA_FILENAME is an empty string.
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
            "com.mivorio.dev315366.app311103.Radio48766.PlaylistManager";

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
        // Each load gets its own storage, held in the field so a cancel from the main thread can
        // mark it cancelled.
        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // Taking the time before reading keeps read time out of the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // On a cancelled read, null is returned and the status is left unchanged; a
                // failed read sets ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Age in milliseconds.
                    long age = now - storage.timestamp;
                    // With the default max age of 86,400,000 ms, a file written 30 hours ago (age
                    // 108,000,000) is STALE. A negative age, from a timestamp ahead of now, is
                    // also STALE unless the max age is zero or less.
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
    public Radio48766_PlaylistManager() {
        super("Radio48766_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, ahead of the worker queue, so it can
        // interrupt the current task. super still queues the cancel intent, which onHandleIntent
        // ignores.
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
                // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Any of the three cancel sources may have been set during loadPlaylist.
                    // Because cancelled is never cleared, later loads in this instance also report
                    // cancellation.
                    if (!(cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled()))) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist changes only when the load succeeded.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set: NOT_FOUND, STALE,
                            // ERROR_LOADING, or FRESH when conversion returned null.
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
                    // The file name was null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                String playlistId = null;
                // The static is read once into a local so a concurrent setCurrentPlaylist cannot
                // change it during expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // After any cancel, all later expands in this instance stop here.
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
                    // The expander is checked again here since a cancel can land during build().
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
                                // The current playlist is set before saving, so it stays expanded
                                // even if the save fails.
                                currentPlaylist = pl;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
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
                    // Reached when no playlist is current.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the playlist current at this point; null ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the status of the given context's playlist manager, or UNKNOWN if it hasn't
     * been set or doesn't exist.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
        // The status comes from preferences, so it can be read from any context whether or not the
        // service is alive.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if a stored name no longer matches an enum
            // constant.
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
        // Null or empty inputs fail before any storage is created.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so a cancel during the write reaches this storage.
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
                // commit() is synchronous on the worker thread, so readers see the value once this
                // returns.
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
        // The status is taken at send time, so set it before calling.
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
        // A running save is not cancelled here; only other pending or running storage work is.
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
        // The persisted status can remain EXPANDING after the service stops.
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the context's playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        // EXPANDING is treated as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the context's playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStoredStatus(context);
        // EXPANDING is treated as saving too, since an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
