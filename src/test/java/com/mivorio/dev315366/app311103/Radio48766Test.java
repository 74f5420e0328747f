/*
 * Drives the Radio48766 screen under Robolectric and checks its list, transport buttons, shuffle
 * and repeat controls, time display, track-info dialog, sharing, menu and stop/restart against the
 * AudioService. A new screen and the service the harness reports are set up before each test. The
 * statically imported ScreenHarness helpers act on that screen. Here the screen's playlist is
 * compared with the service's by isSamePlaylist rather than by identity. This screen offers no
 * refresh item, and stopping it must leave no bound service connection.
 */
package com.mivorio.dev315366.app311103;

import static com.mivorio.dev315366.app311103.ScreenHarness.advance;
import static com.mivorio.dev315366.app311103.ScreenHarness.assertPlaying;
import static com.mivorio.dev315366.app311103.ScreenHarness.click;
import static com.mivorio.dev315366.app311103.ScreenHarness.contextItem;
import static com.mivorio.dev315366.app311103.ScreenHarness.dialogText;
import static com.mivorio.dev315366.app311103.ScreenHarness.finishTrack;
import static com.mivorio.dev315366.app311103.ScreenHarness.menu;
import static com.mivorio.dev315366.app311103.ScreenHarness.playRow;
import static com.mivorio.dev315366.app311103.ScreenHarness.select;
import static com.mivorio.dev315366.app311103.ScreenHarness.shown;
import static com.mivorio.dev315366.app311103.ScreenHarness.text;
import static com.mivorio.dev315366.app311103.ScreenHarness.visibilities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio48766Test {
    /**
     * Expected row titles in list order: row 0 is the live entry and row 1 the second item, and
     * tests use the array index as the row number.
     */
    private static final String[] TITLES = {"Radio 48766 live", "Station jingle"};

    private Radio48766 screen;
    private AudioService service;

    /**
     * Runs before each test, so every test starts from a new screen with no playback, mode or
     * dialog state left over.
     */
    @Before
    public void startScreen() {
        screen = ScreenHarness.startScreen(Radio48766.class);
        service = ScreenHarness.service();
    }

    @Test
    public void listShowsTheStationPlaylistBuiltAtOnce() {
        ListView list = screen.getListView();
        // The row count is checked before the titles, so a missing or extra row fails here.
        assertEquals(TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1)).getText().toString());
        }
        // Only equal contents are required here, not the same Playlist object.
        assertTrue(screen.playlist.isSamePlaylist(service.getPlaylist()));
    }

    @Test
    public void playPauseAndStopFollowTheService() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertPlaying(true);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertPlaying(false);
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertPlaying(false);
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        click(R.id.play);
        click(R.id.next);
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        // Next moves both the service's current item and the screen's index to row 1.
        assertEquals(1, screen.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
        // Prev returns to row 0 while playback continues.
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorBoxes() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        // Repeat-box clicks step through current song, all songs and off, one state per click.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song),
                ShadowToast.getTextOfLatestToast());
        playRow(1);
        finishTrack();
        // With repeat-current on, finishing row 1 keeps row 1 current and still playing.
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs),
                ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Clicking shuffle a second time sets the mode back to SEQUENTIAL.
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() {
        select(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        select(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
        select(R.id.repeat_mode_all);
        playRow(1);
        finishTrack();
        // With repeat-all, finishing the last row (row 1) wraps to row 0 and keeps playing.
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void timeAndSeekBarMoveWhilePlayingAndTheTimeBlinksWhilePaused() {
        click(R.id.play);
        advance(2500);
        // Whole seconds only: 2500 ms of play is shown as "0:02".
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.time_current));
        // Stopping and playing again restarts the time, so the later "0:03" comes from 3500 ms of
        // new play.
        click(R.id.stop);
        click(R.id.play);
        advance(3500);
        assertEquals("0:03", text(R.id.time_current));
        // The seek bar must have moved above 0 while playing.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        click(R.id.pause);
        Set<Integer> seen = visibilities(6);
        // While paused, both VISIBLE and INVISIBLE must appear over the six samples, and the text
        // stays at "0:03".
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.play);
        // After play resumes, each of four 500 ms steps must show the time, so no blink carries
        // over from the pause.
        for (int i = 0; i < 4; i++) {
            advance(500);
            assertTrue(shown(R.id.time_current));
        }
    }

    @Test
    public void tapOnARowPlaysThatTrackAndNoRefreshIsOffered() {
        playRow(1);
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        // The title view follows the tapped row.
        assertEquals(TITLES[1], text(R.id.track_title));
        // This screen's menu must have no refresh item at all.
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void trackInfoForALiveStreamShowsItsStatistics() {
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // startsWith, because the live entry's title line may carry more text after the entry
        // title.
        assertTrue(dialogText(info, R.id.title_text).startsWith(TITLES[0]));
        String stats = dialogText(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        // The statistics for the live entry must start with the online status and include a
        // listener count label.
        assertTrue(stats, stats.contains("Listeners: "));
    }

    @Test
    public void trackInfoForAnAsset() {
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(TITLES[1], dialogText(info, R.id.title_text));
        // The description is read from this screen's array at the same row.
        assertEquals(screen.getResources().getStringArray(R.array.Radio48766_track_descriptions)[1],
                dialogText(info, R.id.description_text));
        // For the non-stream row the statistics view is GONE.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoForAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
        // Sets the pending item field directly with an asset that cannot be opened, to check that
        // the dialog still shows the given title and description.
        screen.pendingTrackInfoItem = new AudioItem("missing.wav", "Missing", "Gone.",
                MediaContainerType.ASSET);
        screen.showDialog(3);
        // Queued work is run before the latest dialog is read.
        ScreenHarness.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Missing", dialogText(info, R.id.title_text));
        assertEquals("Gone.", dialogText(info, R.id.description_text));
    }

    @Test
    public void trackInfoWithNoItemShowsAToast() {
        // Called with no pending item, showDialog(3) is expected to end in the
        // unable_to_get_track_info toast.
        screen.showDialog(3);
        ScreenHarness.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheContextMenu() {
        contextItem(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // With no URI constant in this test, the expected share text takes the first item's URI
        // from the playlist: title, one space, then the URI.
        assertEquals(screen.getString(R.string.listening_to,
                TITLES[0] + " " + screen.playlist.getItem(0).getUri()),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutDialogFromTheMenu() {
        // The about item's id comes from ThemeUtils rather than R.id.
        select(ThemeUtils.MENU_ABOUT);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertPlaying(false);
    }

    @Test
    public void playlistIsKeptOnStopAndBackOnRestart() {
        click(R.id.play);
        Playlist playlist = screen.playlist;
        // Pausing and then stopping the screen must leave no service connection bound on the
        // application.
        ScreenHarness.controller().pause().stop();
        ScreenHarness.idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .isEmpty());
        // After restart and resume, the playlist must match the old one, the list must be full,
        // and playback must still be running.
        ScreenHarness.controller().restart().resume();
        ScreenHarness.idle();
        // Only equal contents are checked, not a new or same object.
        assertTrue(playlist.isSamePlaylist(screen.playlist));
        assertEquals(TITLES.length, screen.getListView().getAdapter().getCount());
        assertTrue(service.isPlaying());
        assertPlaying(true);
    }
}
