/*
 * Plays the items of the playlist it is given, in the background. A bound screen sets the playlist
 * with setPlaylist, start intents carrying the action strings decide what to do, and MediaPlayer
 * callbacks drive what follows. play resets the one AudioPlayer, opens the item from assets or
 * from its uri, and prepares it asynchronously; onPrepared starts it, onCompletion advances the
 * playlist, and onError stops everything. playbackState answers every is-method and is copied into
 * the playlist on each change, while focusState sets the volume. The protected on-hooks are empty
 * here, and a subclass can override them to learn of pauses, resumes, resets, stops, source
 * changes and progress.
 */
package com.mivorio.dev315366.app311103;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the playlist it is given, one item at a time, with a MediaPlayer. The screens bind it,
 * hand it their playlist and send it the actions below; it tells them what happens through the
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 * A live stream's StreamTitle, read by StreamTitleTask, becomes the now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MetadataListener {
    private static final String PREFIX = "com.mivorio.dev315366.app311103.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * An int the caller chooses; it is kept across PLAY requests and sent back in every
     * STATE_CHANGED broadcast.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    // How long StreamTitleTask scans a stream's body for icy-metaint when no header gives it.
    private static final long STREAM_TITLE_TIMEOUT = 10000;
    /**
     * Volume used while another app allows ducking, on MediaPlayer's scale of 0 to 1.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Starts without focus; updateFocusState asks for focus before every play and resume, and
     * onAudioFocusChange moves it between states.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper focusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created in onCreate and released and set to null in onDestroy; the request handlers use it
     * without null checks, so they depend on the service being alive.
     */
    AudioPlayer player;

    private Playlist playlist;
    // The item being played and the playlist it was started from.
    private AudioItem currentItem;
    /**
     * Compared with playlist in startPlayback, so the same item in another playlist counts as a
     * new track.
     */
    private Playlist itemPlaylist;
    /**
     * Empty until a live stream reports a title; cleared on every play and stop, so
     * getNowPlayingText falls back to the item.
     */
    private String streamTitle = "";
    /**
     * True only after a pause the user did not make; only then do PLAY_IF_PAUSED and a focus gain
     * resume.
     */
    private boolean autoResume;
    private int playerType;
    private StreamTitleTask streamTitleTask;

    int getStartNotificationId() {
        return 3;
    }

    int getStopNotificationId() {
        return 4;
    }

    public String getActionPlay() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getActionPause() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getActionStop() {
        return PREFIX + "audio.action.STOP";
    }

    /** Next track. */
    public String getActionSkip() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Previous track. */
    public String getActionRewind() {
        return PREFIX + "audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new AudioPlayer();
        // A partial wake lock keeps the CPU running through playback with the screen off, and it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder that wraps this service; AudioConnection reads the service
        // back from it.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getActionPlay().equals(action)) {
                startPlayback(intent);
            } else if (getActionPause().equals(action)) {
                processPauseRequest(true);
            } else if (getActionSkip().equals(action)) {
                processSkipRequest();
            } else if (getActionStop().equals(action)) {
                processStopRequest();
            } else if (getActionRewind().equals(action)) {
                processRewindRequest();
            } else if ((PREFIX + "audio.action.URL").equals(action)) {
                processUrlRequest(intent);
            } else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
                processPauseIfPlayingRequest();
            } else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        // Not sticky, so a service the system kills is not recreated until a new start intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelStreamTitleTask();
        if (player != null) {
            player.release();
            player = null;
        }
        // Focus is given up and the notification removed even when playback had already stopped.
        focusHelper.abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays the playlist's item at TRACK_INDEX (default: its current index, or 0). Asking for the
     * item already in hand resumes it when paused and leaves it alone when playing or preparing.
     */
    void startPlayback(Intent intent) {
        // With no playlist or an empty one, PLAY does nothing, so setPlaylist must be called
        // first.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // Example: with no TRACK_INDEX extra and a current index of -1, playback starts at item 0.
        if (index == -1) {
            index = 0;
        }
        // A missing PLAYER_TYPE extra keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        AudioItem item = playlist.getItem(index);
        // A null item from getItem drops the request without touching playback.
        if (item == null) {
            return;
        }
        // Example: PLAY for index 2 while index 2 of the same playlist is paused resumes from the
        // pause position instead of restarting; while that item is Preparing or Playing, the
        // request is ignored.
        if (hasCurrentTrack() && item.equals(currentItem) && playlist.isSamePlaylist(itemPlaylist)) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        // The index is stored before play, so the next skip or automatic advance moves on from
        // this item.
        playlist.setCurrentIndex(index);
        play(item);
    }

    private void play(AudioItem item) {
        currentItem = item;
        itemPlaylist = playlist;
        // A stream title from the previous item must not carry over to this one.
        streamTitle = "";
        updateFocusState();
        // Any title reader for the previous stream is stopped before a new one may start below.
        cancelStreamTitleTask();
        String uri = item.getUri();
        // reset returns the player to the idle state that setDataSource needs, whatever state the
        // last item left it in.
        player.reset();
        try {
            if (item.isAsset()) {
                // Example: folder "stations" and uri "a.mp3" open stations/a.mp3, while a null or
                // empty folder opens a.mp3 from the asset root.
                String folder = playlist != null ? playlist.getFolder() : null;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            // The return skips the Preparing state and the track broadcasts, because onError has
            // already stopped playback.
            return;
        }
        // State and broadcasts go out only after prepareAsync was accepted; onPrepared later moves
        // the state to Playing.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(uri);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        updateNotification(getNowPlayingText());
        // Only live streams get a StreamTitleTask, which is given this service as its
        // MetadataListener.
        if (item.getContainerType().isLiveStream()) {
            streamTitleTask = new StreamTitleTask(this, STREAM_TITLE_TIMEOUT);
            streamTitleTask.execute(uri);
        }
    }

    private void resume() {
        // Focus is asked for again because the pause may have come from a focus loss.
        updateFocusState();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResume();
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync finishes; focus was already asked for in play, so it is not
        // requested again here.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Starts the player at the volume the focus state allows. */
    void startPlayer() {
        // Example: after AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK the player starts at 0.1 on both
        // channels; in every other focus state, including no focus at all, it starts at full
        // volume.
        float volume = focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
        player.setVolume(volume, volume);
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides whether an automatic advance is possible; when it is not, the end
        // of the item stops playback and the service.
        if (playlist != null && playlist.moveToNext(PlaylistAdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentItem());
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: an IOException in play builds the message with what set to MEDIA_ERROR_UNKNOWN
        // and extra set to MEDIA_ERROR_IO.
        String message = "Unable to play " + (currentItem != null ? currentItem.getUri() : "")
                + " (" + what + ", " + extra + ")";
        // Stopping first means ERROR arrives after the Stopped STATE_CHANGED and the empty
        // now-playing text.
        processStopRequest();
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onMetadata(String title, String name) {
        // Null or empty titles are ignored, so the item's own text stays shown until the stream
        // reports a real title.
        if (title != null && title.length() > 0) {
            streamTitle = title;
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
            // The notification is redrawn only while playing, because updateNotification calls
            // startForeground and would put a paused service back in the foreground.
            if (isPlaying()) {
                updateNotification(title + " (" + getString(R.string.audio_notification_playing) + ")");
            }
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The state is copied into the playlist so that it can be read from there as well.
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Intent broadcast(String name) {
        // An intent's categories must all appear in a filter for it to match, so receivers must
        // list CATEGORY_DEFAULT.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Shows the ongoing notification, which keeps the service in the foreground. */
    void updateNotification(String text) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true);
        // A playlist that names an owner activity opens that screen from the notification;
        // otherwise the app's launch intent is used, and with neither the notification has no tap
        // action.
        Intent open = playlist != null && playlist.getOwnerClass() != null
                ? new Intent().setClassName(this, playlist.getOwnerClass())
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // Each call replaces the notification under the same id.
        startForeground(getStartNotificationId(), builder.getNotification());
    }

    void updateFocusState() {
        // Focus is asked for only when not already held; a refused request leaves focusState
        // unchanged, and playback still goes ahead.
        if (focusState != FocusState.Focused && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Example: LOSS_TRANSIENT pauses with autoResume true, and the later GAIN restores full volume
     * and resumes through processPlayIfPausedRequest; a permanent LOSS pauses as if by the user,
     * so a GAIN does not resume it.
     */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (isPlaying()) {
                // Only a playing player has its volume changed here; a paused one gets the volume
                // in startPlayer when it resumes.
                player.setVolume(1.0f, 1.0f);
            }
            processPlayIfPausedRequest(null);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
            if (isPlaying()) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusState = FocusState.NoFocusNoDuck;
            processPauseIfPlayingRequest();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            focusState = FocusState.NoFocusNoDuck;
            processPauseRequest(true);
        }
    }

    /** A pause not asked for by the user (byUser false) may be resumed by PLAY_IF_PAUSED. */
    void processPauseRequest(boolean byUser) {
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // The hook receives the pause position in milliseconds.
            onSourceProgress(currentItem.getUri(), player.getCurrentPosition());
            onPlaybackPause();
            // A user pause clears autoResume, so neither a focus gain nor PLAY_IF_PAUSED restarts
            // it.
            autoResume = !byUser;
            // false keeps the notification shown while the service leaves the foreground.
            stopForeground(false);
        }
    }

    void processPauseIfPlayingRequest() {
        processPauseRequest(false);
    }

    void processPlayIfPausedRequest(Intent intent) {
        // Both conditions are needed: a user pause and a stopped player are never resumed here.
        if (isPaused() && autoResume) {
            resume();
        }
    }

    void processStopRequest() {
        // Stopping clears everything tied to the item: the player source, the title task, the
        // stream title and focus; currentItem itself is kept.
        player.reset();
        cancelStreamTitleTask();
        streamTitle = "";
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStop();
        focusHelper.abandonFocus();
        focusState = FocusState.NoFocusNoDuck;
        stopForeground(true);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        // stopSelf ends the service only once no screen is bound to it.
        stopSelf();
    }

    void processSkipRequest() {
        // MANUAL is passed so the playlist can treat a user skip apart from the automatic advance;
        // without a next item, the current one keeps playing.
        if (playlist != null && playlist.moveToNext(PlaylistAdvanceMode.MANUAL)) {
            play(playlist.getCurrentItem());
        }
    }

    void processRewindRequest() {
        // Without a previous item, the current one keeps playing.
        if (playlist != null && playlist.moveToPrevious()) {
            play(playlist.getCurrentItem());
        }
    }

    /** Plays the intent's data URL as a one-off stream. */
    void processUrlRequest(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The URL item is not added to the playlist; when it finishes, onCompletion advances
            // the playlist from its current index.
            play(new AudioItem(url, "", "", MediaContainerType.STREAM));
        }
    }

    private void cancelStreamTitleTask() {
        if (streamTitleTask != null) {
            // cancel(true) also interrupts the task's thread; the field is cleared so that a later
            // cancel does nothing.
            streamTitleTask.cancel(true);
            streamTitleTask = null;
        }
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackResume() {
    }

    protected void onPlaybackReset() {
    }

    protected void onPlaybackStop() {
    }

    protected void onSourceChanged(String url) {
    }

    protected void onSourceProgress(String url, long progress) {
    }

    /** Back to the start of the current item, where it can seek. */
    public void resetPosition() {
        // A seek is tried only on a playing or paused source with a known duration, but
        // POSITION_CHANGED 0 is sent either way, so screens reset their display even for live
        // streams.
        if ((isPlaying() || isPaused()) && player.supports(MediaAction.SEEK_TO)) {
            player.seekTo(0);
        }
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", 0));
        onPlaybackReset();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** May be null. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Re-reads the playlist in hand: when stopped, its current item becomes the service's; the
     * playback state is copied onto it. Playback is not changed.
     */
    public void notifyPlaylistChanged() {
        if (playlist != null) {
            // While playing or paused, the service keeps its current item even if the playlist now
            // points elsewhere.
            if (isStopped()) {
                currentItem = playlist.getCurrentItem();
                itemPlaylist = playlist;
            }
            playlist.setPlaybackState(playbackState);
        }
    }

    /** Whether PLAY_IF_PAUSED may resume the current pause. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The position in ms, or -1 when nothing is playing or paused. */
    public int getCurrentPosition() {
        // MediaPlayer is asked only when a source is playing or paused; while Preparing or Stopped
        // the result is -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        // Preparing, Playing and Paused all count as having a track.
        return playbackState != PlaybackState.Stopped;
    }

    /** Whether the current item comes from a URL rather than the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The live stream's StreamTitle, else the current item's title, else its uri; no_track when
     * there is no current track.
     */
    public String getNowPlayingText() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        // Example: a live stream that has reported a StreamTitle shows that title, while an asset
        // with an empty title shows its uri, which is the asset name.
        if (streamTitle.length() > 0) {
            return streamTitle;
        }
        String title = currentItem.getTitle();
        return title != null && title.length() > 0 ? title : currentItem.getUri();
    }
}
