/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand with
 * action intents and then advancing the paused main looper, whose clock the shadow media player
 * follows. Each test reads the outcome from the service's getters, the playlist and the broadcasts
 * the application shadow records. Setup gives every data source the same fake length and prepare
 * delay. The live stream test needs the local StationServer on port 8000.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.mivorio.dev315366.app311103.station.StationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Ends with a dot; action, extra and broadcast names are formed by appending to it.
     */
    private static final String PKG = "com.mivorio.dev315366.app311103.";
    /**
     * Length of every fake source, in milliseconds of looper time.
     */
    private static final int DURATION = 5000;
    /**
     * Delay before a fake source reports prepared, so a PLAY stays Preparing until the looper
     * advances this far.
     */
    private static final int PREPARE = 100;

    private final Context app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, PREPARE));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Index 0 is an asset, index 1 a file with a title and index 2 a file with an empty title.
        playlist = playlist(
                new AudioItem("jingle.wav", "Jingle", "", MediaContainerType.ASSET),
                new AudioItem("http://localhost:8000/radio48763/news.wav", "News", "", MediaContainerType.FILE),
                new AudioItem("http://localhost:8000/radio48764/news.wav", "", "", MediaContainerType.FILE));
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(AudioItem... items) {
        return new Playlist("Radio48763/radio_playlist_311103_315366_48763",
                "Radio48763/radio_playlist_311103_315366_48763", Arrays.asList(items), null);
    }

    /**
     * A negative index sends the bare action, as PAUSE, STOP, SKIP and REWIND do; otherwise it
     * adds the track index and player type 3, which the STATE_CHANGED broadcast echoes.
     */
    private void send(AudioService target, String action, int index) {
        Intent intent = new Intent(action, null, app, target.getClass());
        if (index >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", index);
            intent.putExtra(PKG + "extra.PLAYER_TYPE", 3);
        }
        // Calls onStartCommand directly with startId 1, so the command runs on the test thread
        // before send returns.
        target.onStartCommand(intent, 0, 1);
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs every callback that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PKG + "broadcast.")) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /**
     * Returns the latest broadcast with exactly that name, or null if none was sent.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            if (intent.getAction().equals(PKG + "broadcast." + name)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playsTheTrackAtTheIndexAndBroadcastsEachChange() {
        assertTrue(service.onBind(new Intent()) instanceof ServiceBinder);
        // -1 means no track has been started.
        assertEquals(-1, service.getCurrentPosition());
        send(service, service.getActionPlay(), 1);

        assertEquals(PlaybackState.Preparing, service.getPlaybackState());
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts()) {
            names.add(intent.getAction().substring((PKG + "broadcast.").length()));
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        }
        // A single PLAY sends these three broadcasts in this order, all before the source is
        // prepared.
        assertEquals(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED"), names);
        Intent state = lastBroadcast("STATE_CHANGED");
        assertEquals("Preparing", state.getStringExtra(PKG + "extra.STATE"));
        assertEquals(3, state.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertEquals("News", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));

        // After PREPARE ms the source is prepared, playback starts and the service goes to the
        // foreground with notification id 3.
        idleFor(PREPARE);
        assertEquals("Playing", lastBroadcast("STATE_CHANGED").getStringExtra(PKG + "extra.STATE"));
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals("News", service.getNowPlayingText());
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        idleFor(1000);
        // The position follows the looper clock: 1000 ms of idling gives 1000.
        assertEquals(1000, service.getCurrentPosition());

        service.resetPosition();
        // Idling for zero still runs what is already due, which lets the reset and its
        // POSITION_CHANGED broadcast complete.
        idleFor(0);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, lastBroadcast("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));

        // An item with no title shows its uri.
        send(service, service.getActionPlay(), 2);
        assertEquals(playlist.getItemKey(2), service.getNowPlayingText());
    }

    @Test
    public void pausesResumesAndStops() {
        send(service, service.getActionPlay(), 0);
        // PREPARE + 1000 ms leaves the jingle 1000 ms in.
        idleFor(PREPARE + 1000);
        assertTrue(service.isPlaying());

        send(service, service.getActionPause(), -1);
        assertTrue(service.isPaused());
        assertTrue(service.hasCurrentTrack());
        // While paused, the position stays at 1000 though the clock moves on.
        idleFor(1000);
        assertEquals(1000, service.getCurrentPosition());

        // PLAY on the paused item resumes it where it was.
        send(service, service.getActionPlay(), 0);
        assertTrue(service.isPlaying());
        idleFor(500);
        // Resumed at 1000, another 500 ms gives 1500.
        assertEquals(1500, service.getCurrentPosition());

        send(service, service.getActionStop(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // STOP drops the current track: the position is -1 again, and the text falls back to the
        // no_track string while the broadcast carries an empty text. The service also leaves the
        // foreground and stops itself.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals("", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra(PKG + "extra.STATE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void skipsToTheNextAndRewindsToThePreviousTrack() {
        send(service, service.getActionPlay(), 0);
        idleFor(PREPARE);
        send(service, service.getActionSkip(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Preparing, service.getPlaybackState());

        send(service, service.getActionRewind(), -1);
        idleFor(PREPARE);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // The index expected after index 2 completes: -1 for stopped under OFF, 2 again under
        // ONE_TRACK, and 0 under ALL_TRACKS, wrapping past the last item.
        int[] expected = {-1, 2, 0};
        RepeatMode[] modes = {RepeatMode.OFF, RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS};
        for (int i = 0; i < modes.length; i++) {
            // STOP first, so each mode starts from a stopped service.
            send(service, service.getActionStop(), -1);
            service.setRepeatMode(modes[i]);
            send(service, service.getActionPlay(), 2);
            // PREPARE + DURATION runs the track to its end. The next item is then preparing and
            // needs another PREPARE before it plays from 0.
            idleFor(PREPARE + DURATION);
            if (expected[i] < 0) {
                assertTrue(service.isStopped());
            } else {
                assertEquals(PlaybackState.Preparing, service.getPlaybackState());
                assertEquals(expected[i], playlist.getCurrentIndex());
                assertEquals(playlist.getItem(expected[i]), service.getCurrentItem());
                idleFor(PREPARE);
                assertTrue(service.isPlaying());
                assertEquals(0, service.getCurrentPosition());
            }
        }
    }

    @Test
    public void aPlayerErrorStopsAndIsBroadcast() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(DURATION, PREPARE);
            // The fake source fails 500 ms into playback, which the idle below reaches.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        send(service, service.getActionPlay(), 1);
        idleFor(PREPARE + 500);
        assertTrue(service.isStopped());
        assertTrue(lastBroadcast("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("news.wav"));

        // A missing asset cannot be opened: the same.
        service.setPlaylist(playlist(new AudioItem("missing.wav", "Missing", "", MediaContainerType.ASSET)));
        send(service, service.getActionPlay(), 0);
        // An asset that cannot be opened stops the service at once, with no idling.
        assertTrue(service.isStopped());
        assertTrue(lastBroadcast("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("missing.wav"));
    }

    @Test
    public void focusLossPausesAndItsReturnResumesUnlessTheUserPaused() {
        send(service, service.getActionPlay(), 1);
        idleFor(PREPARE);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last audio focus request, made while starting
        // playback.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After a user PAUSE, a focus gain leaves playback paused.
        send(service, service.getActionPause(), -1);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aLiveStreamShowsTheStreamTitleItCarries() throws InterruptedException {
        // Makes sure the local server on port 8000 is up before the stream item is played.
        StationServer.ensureRunning();
        List<String> titles = Arrays.asList("Morning Show", "The Afternoon Mix", "Evening Jazz");
        AudioItem stream = new AudioItem("http://localhost:8000/radio48763/stream", "Radio 48763", "",
                MediaContainerType.STREAM);
        service.setPlaylist(playlist(stream));
        // The stand-in moves to its next title with each block it sends, so three plays in a row
        // meet each title, among them the one that fills its metadata blocks exactly.
        for (int i = 0; i < 3; i++) {
            send(service, service.getActionStop(), -1);
            send(service, service.getActionPlay(), 0);
            // Waits up to 600 × 50 ms, 30 seconds of real time, while the text is still the item's
            // title. The title arrives from a background thread, so the loop sleeps and then idles
            // the main looper to deliver it.
            for (int wait = 0; wait < 600 && service.getNowPlayingText().equals("Radio 48763"); wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String title = service.getNowPlayingText();
            assertTrue(title, titles.contains(title));
            assertEquals(title, lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        }
    }

    @Test
    public void aStreamTitleTaskGivesUpOnAServerThatSendsNothing() throws Exception {
        // Port 0 lets the system pick a free port. The test never accepts on the socket or writes
        // to it, so the task gets no reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            StreamTitleTask task = new StreamTitleTask(null, 500);
            String url = "http://localhost:" + silent.getLocalPort() + "/";
            // doInBackground runs on another thread and must end with an empty title within 5
            // seconds, or get throws a TimeoutException.
            assertEquals("", CompletableFuture.supplyAsync(() -> task.doInBackground(url)).get(5, TimeUnit.SECONDS).title);
        }
    }

    @Test
    public void soundboardRestartsAPlayingSoundFromItsStart() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(playlist);
        // Soundboard commands use their own action prefix; the helper still adds the index and
        // player type.
        send(soundboard, PKG + "soundboard.action.PLAY", 0);
        idleFor(PREPARE + 2000);
        assertTrue(soundboard.isPlaying());
        assertEquals(2000, soundboard.getCurrentPosition());
        assertEquals(1, shadowOf(soundboard).getLastForegroundNotificationId());

        // A second PLAY of the sound already playing restarts it at position 0 rather than
        // resuming it.
        send(soundboard, PKG + "soundboard.action.PLAY", 0);
        idleFor(0);
        assertTrue(soundboard.isPlaying());
        assertEquals(0, soundboard.getCurrentPosition());

        send(soundboard, PKG + "soundboard.action.STOP", -1);
        assertTrue(soundboard.isStopped());
    }
}
