/*
 * Drives the Radio48765 screen under Robolectric and checks that its list, transport buttons,
 * shuffle and repeat controls, time display, context menu, track-info dialog, menu and
 * stop/restart handling all stay in step with the AudioService. Every test starts from a new
 * screen created in the @Before method and keeps both that screen and the service the harness
 * reports. Assertions can then compare the screen's playlist with the one the service holds. The
 * statically imported ScreenHarness helpers (click, playRow, advance and the rest) act on that
 * started screen, so they only make sense after startScreen has run.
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
import static com.mivorio.dev315366.app311103.ScreenHarness.shown;
import static com.mivorio.dev315366.app311103.ScreenHarness.text;
import static com.mivorio.dev315366.app311103.ScreenHarness.visibilities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio48765Test {
    /**
     * Expected row titles in list order: row 0 is the stream entry and row 1 the second item, so
     * tests index this array by row number.
     */
    private static final String[] TITLES = {"Radio 48765", "News bulletin"};
    /**
     * The URI the first playlist item must carry once the m3u entry is expanded; the share test
     * also builds its expected text from it.
     */
    private static final String STREAM = "http://localhost:8000/radio48765/stream";

    private Radio48765 screen;
    private AudioService service;

    /**
     * Runs before each test, so no playback state, mode or dialog carries over from one test to
     * the next.
     */
    @Before
    public void startScreen() {
        screen = ScreenHarness.startScreen(Radio48765.class);
        service = ScreenHarness.service();
    }

    @Test
    public void listShowsThePlaylistExpandedFromTheM3uEntry() {
        ListView list = screen.getListView();
        // The count is checked first, so an expansion that drops or repeats an entry fails here
        // rather than with an index error in the loop.
        assertEquals(TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            // A null convertView makes the adapter build a fresh row, so the title read comes from
            // the adapter's data and not from a recycled view.
            TextView title = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1);
            assertEquals(TITLES[i], title.getText().toString());
        }
        assertEquals(STREAM, screen.playlist.getItem(0).getUri());
        // assertSame, not just equal contents: the service must hold this very Playlist object, so
        // later mode and index changes are seen on both sides.
        assertSame(screen.playlist, service.getPlaylist());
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
        // Next is clicked before anything plays, and the test expects the index to stay at 0.
        click(R.id.next);
        assertEquals(0, screen.playlist.getCurrentIndex());
        click(R.id.play);
        click(R.id.next);
        // After play on row 0, next moves to row 1 and prev returns to row 0, with playback
        // running throughout.
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorBoxes() {
        click(R.id.indicator_shuffle_box);
        // The shuffle toast is checked as literal text, while the repeat toasts below come from
        // string resources.
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        // Each click on the repeat box moves one step through three states: current song, all
        // songs, then off, as the three toasts show.
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song),
                ShadowToast.getTextOfLatestToast());
        playRow(1);
        finishTrack();
        // With repeat-current on, finishing row 1 leaves row 1 as the current item and still
        // playing, instead of moving on.
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs),
                ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // A second shuffle click returns the mode to SEQUENTIAL.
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
        // With repeat-all, finishing row 1 (the last row) wraps to row 0 and keeps playing.
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void timeAndSeekBarMoveWhilePlayingAndTheTimeBlinksWhilePaused() {
        playRow(1);
        // The display shows whole seconds only: 2500 ms of play is shown as "0:02".
        advance(2500);
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.stop); // the seek bar is looked up on the first Stopped state
        // Playback starts again after the stop so the later seek bar check runs after that first
        // Stopped state.
        playRow(1);
        // 3500 ms of play is shown as "0:03", and the seek bar must have moved above 0.
        advance(3500);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(shown(R.id.time_current));
        click(R.id.pause);
        Set<Integer> seen = visibilities(6);
        // While paused, the time must be seen both VISIBLE and INVISIBLE over the six samples, and
        // its text stays frozen at the paused value.
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.play);
        advance(2000);
        // Two seconds after play resumes, the time is visible again.
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        playRow(1);
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertPlaying(true);
    }

    @Test
    public void refreshFromTheMenuExpandsTheListAgainAndKeepsPlaying() {
        playRow(1);
        Playlist before = screen.playlist;
        select(R.id.refresh);
        // Refresh builds a new Playlist object, gives that same object to the service, and keeps
        // index 1 and playback.
        assertNotSame(before, screen.playlist);
        assertSame(screen.playlist, service.getPlaylist());
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertEquals(TITLES.length, screen.getListView().getAdapter().getCount());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackInfoForTheLiveStreamShowsItsStatistics() {
        Dialog info = trackInfo(0);
        // startsWith, because the stream's title line may carry more text after the entry title.
        assertTrue(dialogText(info, R.id.title_text).startsWith(TITLES[0]));
        String stats = dialogText(info, R.id.shoutcast_text);
        // The statistics text for the stream must begin with the online status string; stats is
        // passed as the failure message.
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(description(0), dialogText(info, R.id.description_text));
    }

    @Test
    public void trackInfoForTheFile() {
        Dialog info = trackInfo(1);
        assertEquals(TITLES[1], dialogText(info, R.id.title_text));
        assertEquals(description(1), dialogText(info, R.id.description_text));
        // For a non-stream row the statistics view is GONE rather than empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoWithNoItemShowsAToast() {
        // Calling showDialog(3) without first choosing a row from the context menu is expected to
        // end in the unable_to_get_track_info toast.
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
        // The shared text is listening_to formatted with the title, one space and the stream URI.
        assertEquals(screen.getString(R.string.listening_to, TITLES[0] + " " + STREAM),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutDialogFromTheMenu() {
        // The about item's id comes from ThemeUtils, not from R.id.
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
    public void playlistIsSavedOnStopAndLoadedBackOnRestart() {
        playRow(1);
        Playlist before = screen.playlist;
        // Pausing and then stopping the screen must leave the stored playlist status reading
        // SAVED.
        ScreenHarness.controller().pause().stop();
        ScreenHarness.idle();
        assertEquals(PlaylistStatus.SAVED, Radio48765_PlaylistManager.readStoredStatus(screen));
        ScreenHarness.controller().restart().resume();
        ScreenHarness.idle();
        // After restart the screen holds a new object with the same playlist, the full list, and
        // playback still running.
        assertNotSame(before, screen.playlist);
        assertTrue(before.isSamePlaylist(screen.playlist));
        assertEquals(TITLES.length, screen.getListView().getAdapter().getCount());
        assertTrue(service.isPlaying());
        assertPlaying(true);
    }

    /**
     * Returns the description resource for a row, so row must be within the array's bounds.
     */
    private String description(int row) {
        return screen.getResources().getStringArray(R.array.Radio48765_track_descriptions)[row];
    }

    /**
     * Checks that the menu offers the item before selecting it, so a test fails with a plain
     * assertion if the item is no longer there.
     */
    private void select(int id) {
        assertNotNull(menu().findItem(id));
        ScreenHarness.select(id);
    }

    /**
     * Opens track info for a row through the context menu and returns the latest dialog only after
     * asserting that it is showing.
     */
    private Dialog trackInfo(int row) {
        contextItem(row, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }
}
