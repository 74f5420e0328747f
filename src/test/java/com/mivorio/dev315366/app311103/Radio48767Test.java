/*
 * Drives the Radio48767 screen under Robolectric and checks its list, transport buttons, shuffle
 * and repeat controls, time display, refresh, track-info dialog, sharing, menu and stop/restart
 * against the AudioService. A new screen and the service the harness reports are set up before
 * each test, and the statically imported ScreenHarness helpers act on that screen. The pls entry
 * is expanded into a playlist that is also written to Radio48767_playlist.json in the files
 * directory. The tests check that this file exists after start and is written again on stop. Some
 * tests reach into screen fields (pendingTrackItem, infoTask) and recreate the activity to check
 * that track info survives a configuration change.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio48767Test {
    /**
     * The URI the first playlist item must carry after the pls is expanded; the play and share
     * tests also check against it.
     */
    private static final String STREAM = "http://localhost:8000/radio48767/stream";
    /** The pls entry's own title, then the asset's title from the arrays. */
    private static final String[] TITLES = {"Radio 48767", "Station jingle"};

    private Radio48767 screen;
    private AudioService service;

    /**
     * Runs before each test, so each one starts from a new screen and the service the harness
     * reports.
     */
    @Before
    public void startScreen() {
        screen = ScreenHarness.startScreen(Radio48767.class);
        service = ScreenHarness.service();
    }

    @Test
    public void listShowsThePlaylistExpandedFromThePls() {
        ListView list = screen.getListView();
        // The row count is checked first, so an expansion that drops or adds an entry fails before
        // the title loop.
        assertEquals(TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1);
            assertEquals(TITLES[i], title.getText().toString());
        }
        assertEquals(STREAM, screen.playlist.getItem(0).getUri());
        assertTrue(screen.playlist.isSamePlaylist(service.getPlaylist()));
        // The playlist file must already exist right after the screen starts, without any stop.
        assertTrue(new File(screen.getFilesDir(), "Radio48767_playlist.json").exists());
    }

    @Test
    public void playPauseAndStopFollowTheService() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Playing from the start uses the first item's stream URI.
        assertEquals(STREAM, service.getCurrentItem().getUri());
        assertPlaying(true);
        // While the stream plays, the title view is expected to show something other than the pls
        // entry's own title.
        assertFalse(TITLES[0].equals(text(R.id.track_title)));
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
        // Prev moves both back to row 0, and playback keeps running.
        assertEquals(0, screen.playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // While the service holds another list, only the screen's current track moves.
        service.setPlaylist(new Playlist("other", "", Collections.<AudioItem>emptyList(), null));
        click(R.id.next);
        // Next still moves the screen's index, while the service's current item stays on the row 0
        // title.
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorBoxes() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        // A second shuffle click returns to SEQUENTIAL before repeat is tested, so repeat runs in
        // list order.
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
        // Each repeat-box click moves one step: current song, all songs, then off.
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
        // With repeat-all, finishing the last row (row 1) wraps to row 0.
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        select(R.id.repeat_mode_off);
        playRow(1);
        finishTrack();
        // With repeat off, finishing the last row stops the service instead of wrapping.
        assertTrue(service.isStopped());
    }

    @Test
    public void timeAndSeekBarMoveWhilePlayingAndTheTimeBlinksWhilePaused() {
        click(R.id.play);
        advance(2000);
        // Exactly 2000 ms of play shows as "0:02".
        assertEquals("0:02", text(R.id.time_current));
        // Stopping and playing again restarts the time, so 3000 ms of new play shows "0:03".
        click(R.id.stop);
        click(R.id.play);
        advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        click(R.id.pause);
        Set<Integer> seen = visibilities(6);
        // While paused, the time must appear both VISIBLE and INVISIBLE over six samples, and its
        // text stays at "0:03".
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.play);
        advance(2000);
        assertTrue(shown(R.id.time_current));
        // Two seconds after play resumes, the time is visible and no longer shows the paused
        // value.
        assertFalse("0:03".equals(text(R.id.time_current)));
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        playRow(1);
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        // The title view follows the tapped row.
        assertEquals(TITLES[1], text(R.id.track_title));
        assertPlaying(true);
    }

    @Test
    public void refreshFromTheMenuExpandsThePlaylistAgain() {
        Playlist before = screen.playlist;
        MenuBuilder menu = menu();
        // The item is passed straight to onOptionsItemSelected on the harness's MenuBuilder, so
        // the same item can be inspected before and after the work runs.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item carries an action view until the queued work has run, and loses it once
        // idle has let that work finish.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        ScreenHarness.idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertNotSame(before, screen.playlist);
        // The refreshed playlist is a new object with the same contents.
        assertTrue(before.isSamePlaylist(screen.playlist));
        // The service must hold this exact object, as an identity check.
        assertTrue(service.getPlaylist() == screen.playlist);
        assertEquals(TITLES.length, screen.getListView().getAdapter().getCount());
    }

    @Test
    public void trackInfoForALiveStreamShowsItsStatistics() {
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // startsWith, because the stream's title line may carry more text after the entry title.
        assertTrue(dialogText(info, R.id.title_text).startsWith(TITLES[0]));
        String stats = dialogText(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        // The statistics for the stream must start with the online status and include a listener
        // count label.
        assertTrue(stats, stats.contains("Listeners: "));
        assertDescription(info, 0);
    }

    @Test
    public void trackInfoForAnAssetShowsItsTitleAndDescription() {
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(TITLES[1], dialogText(info, R.id.title_text));
        // For the asset row the statistics view is GONE.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertDescription(info, 1);
        // Once the dialog is shown, both the pending item and the lookup task fields are back to
        // null.
        assertNull(screen.pendingTrackItem);
        assertNull(screen.infoTask);
        // A lookup runs as the screen turns; Android prepares its restored dialog before the
        // playlist is loaded again (Robolectric restores no managed dialogs, so it is shown here).
        screen.pendingTrackItem = screen.playlist.getItem(1);
        // The screen field is reassigned so later calls reach the recreated activity, not the old
        // one.
        screen = (Radio48767) ScreenHarness.controller().recreate().get();
        screen.showDialog(3);
        ScreenHarness.idle();
        // The dialog on the new instance shows row 1's title, so a pending item set before
        // recreate is still used after it.
        assertEquals(TITLES[1], dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoWithNoItemShowsAToast() {
        // With no pending item, showDialog(3) is expected to end in the unable_to_get_track_info
        // toast.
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
        // The shared text is listening_to formatted with the entry title, one space and the stream
        // URI.
        assertEquals(screen.getString(R.string.listening_to, TITLES[0] + " " + STREAM),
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
        // The menu's stop item stops the service as the button does.
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertPlaying(false);
    }

    @Test
    public void playlistIsKeptOnStopAndBackOnRestart() {
        playRow(1);
        Playlist playlist = screen.playlist;
        File saved = new File(screen.getFilesDir(), "Radio48767_playlist.json");
        // The saved file is deleted first, so finding it after stop shows that stop wrote it
        // again.
        assertTrue(saved.delete());
        ScreenHarness.controller().pause().stop();
        ScreenHarness.idle();
        assertTrue(saved.exists());
        ScreenHarness.controller().restart().resume();
        ScreenHarness.idle();
        assertNotSame(playlist, screen.playlist);
        assertTrue(playlist.isSamePlaylist(screen.playlist));
        assertEquals(TITLES.length, screen.getListView().getAdapter().getCount());
        // After restart the screen's index is still 1, the tapped row, and playback continues.
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertPlaying(true);
    }

    /**
     * Compares a dialog's description with this screen's description array at the given row, so
     * row must lie within the array's bounds.
     */
    private void assertDescription(Dialog info, int row) {
        assertEquals(screen.getResources().getStringArray(R.array.Radio48767_track_descriptions)[row],
                dialogText(info, R.id.description_text));
    }
}
