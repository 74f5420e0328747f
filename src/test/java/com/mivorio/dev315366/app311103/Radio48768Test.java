/*
 * Drives the Radio48768 screen through ScreenHarness under Robolectric and checks each user action
 * against both the views and the shared AudioService. Every test starts from a freshly started
 * screen bound to the service, so the screen's playlist, the service's playlist and the list
 * adapter are expected to agree, with TITLES giving the two rows in order. Clicks, menu picks and
 * context items go through the harness helpers. Time is stepped with advance, finishTrack and idle
 * instead of real waiting. State is rebuilt in startScreen, so no test depends on another having
 * run first.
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

import com.actionbarsherlock.view.MenuItem;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio48768Test {
    /** The m3u entry expands into the station's stream, named by the list; then the news file. */
    private static final String[] TITLES = {"Radio 48768", "News bulletin"};

    /**
     * The started activity; tests read its package-visible playlist and track-info fields
     * directly.
     */
    private Radio48768 screen;
    /**
     * The service instance the harness hands out; playback state is asserted on it as well as on
     * the views.
     */
    private AudioService service;

    /**
     * Runs before each test, so every test gets its own screen and service with the playlist
     * already expanded.
     */
    @Before
    public void startScreen() {
        screen = ScreenHarness.startScreen(Radio48768.class);
        service = ScreenHarness.service();
    }

    /**
     * Row 0 must be a stream container whose URI ends with the station's stream path. The
     * service's playlist is compared by content, not by identity.
     */
    @Test
    public void listShowsThePlaylistExpandedFromTheM3uEntry() {
        assertRows();
        assertEquals(MediaContainerType.STREAM, screen.playlist.getItem(0).getContainerType());
        assertTrue(screen.playlist.getItem(0).getUri().endsWith("/radio48768/stream"));
        assertTrue(screen.playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * Each button must change the service state and the play/pause display together; stop leaves
     * the display in the not-playing state just as pause does.
     */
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

    /**
     * With two rows, next from row 0 lands on row 1 and prev returns to row 0. The screen's
     * current index follows the service, and playback keeps running throughout.
     */
    @Test
    public void previousAndNextMoveThroughTheList() {
        click(R.id.play);
        click(R.id.next);
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertEquals(1, screen.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
        assertEquals(0, screen.playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /**
     * Shuffle toasts are literal text, while repeat toasts come from string resources. Repeat
     * clicks cycle through current song, all songs, then off. Under repeat-one, finishing row 1
     * stays on row 1 and keeps playing.
     */
    @Test
    public void shuffleAndRepeatFromTheIndicatorBoxes() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song),
                ShadowToast.getTextOfLatestToast());
        playRow(1);
        finishTrack();
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs),
                ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The menu items set the same modes as the boxes. With repeat-all, finishing row 1, the last
     * of two rows, wraps to row 0 and playback goes on.
     */
    @Test
    public void shuffleAndRepeatFromTheMenu() {
        select(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        select(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
        select(R.id.repeat_mode_all);
        playRow(1);
        finishTrack();
        assertEquals(TITLES[0], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
    }

    /**
     * The clock drops partial seconds: 2500 ms shows "0:02" and 3500 ms shows "0:03". Stop resets
     * it to "0:00". While paused, the time view alternates between visible and invisible but keeps
     * its value, and play makes it shown again.
     */
    @Test
    public void timeAndSeekBarMoveWhilePlayingAndTheTimeBlinksWhilePaused() {
        playRow(1);
        advance(2500);
        assertEquals("0:02", text(R.id.time_current));
        // The seek bar is looked up when playback first stops; from then on it moves too.
        click(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        advance(3500);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        click(R.id.pause);
        Set<Integer> seen = visibilities(6);
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.play);
        advance(2500);
        assertTrue(shown(R.id.time_current));
        assertEquals("0:05", text(R.id.time_current));
    }

    /**
     * A row tap both starts the service on that row and puts the row's title in the track title
     * view.
     */
    @Test
    public void tapOnARowPlaysThatTrack() {
        playRow(1);
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertEquals(TITLES[1], text(R.id.track_title));
        assertPlaying(true);
    }

    /**
     * Calling onOptionsItemSelected directly lets the test see the action view set while the
     * reload runs and cleared after idle. The rebuilt playlist is a new object, yet it keeps row 1
     * current and is the very object the service holds, so the playing track carries on.
     */
    @Test
    public void refreshFromTheMenuExpandsAgainAndKeepsTheTrackPlaying() {
        playRow(1);
        Playlist before = screen.playlist;
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        ScreenHarness.idle();
        assertNull(refresh.getActionView());
        assertNotSame(before, screen.playlist);
        assertRows();
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertTrue(screen.playlist == service.getPlaylist());
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
    }

    /**
     * The stream row's dialog title only has to start with the row title, since it may carry more.
     * The statistics begin with the online status string, and the description is entry 0 of the
     * track descriptions array.
     */
    @Test
    public void trackInfoForTheLiveStreamShowsItsStatistics() {
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(dialogText(info, R.id.title_text).startsWith(TITLES[0]));
        String stats = dialogText(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(description(0), dialogText(info, R.id.description_text));
    }

    /**
     * A file row hides the statistics view. Once the dialog shows, the screen has cleared both its
     * pending item and its lookup task.
     */
    @Test
    public void trackInfoForTheFileShowsItsDescription() {
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(TITLES[1], dialogText(info, R.id.title_text));
        assertEquals(description(1), dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.pendingTrackItem);
        assertNull(screen.trackInfoTask);
    }

    /**
     * Showing dialog 3 with no row chosen yields the unable-to-get-track-info toast once the
     * looper is idle.
     */
    @Test
    public void trackInfoWithNoItemShowsAToast() {
        screen.showDialog(3);
        ScreenHarness.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * The shared text is listening_to formatted with one argument: the row title, a space and the
     * row URI.
     */
    @Test
    public void shareFromTheContextMenu() {
        contextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to,
                TITLES[1] + " " + screen.playlist.getItem(1).getUri()),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The about entry goes through the same menu path as the screen's own items.
     */
    @Test
    public void aboutDialogFromTheMenu() {
        select(ThemeUtils.MENU_ABOUT);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The menu stop item must act exactly like the stop button.
     */
    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertPlaying(false);
    }

    /**
     * Stopping the activity leaves no bound service connections and stores the playlist status as
     * SAVED. After restart and resume, the screen holds a new playlist object with the same
     * content. The service still plays row 1 and the display shows playing.
     */
    @Test
    public void playlistIsKeptOnStopAndBackOnRestart() {
        playRow(1);
        Playlist playlist = screen.playlist;
        ScreenHarness.controller().pause().stop();
        ScreenHarness.idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .isEmpty());
        assertEquals(PlaylistStatus.SAVED, Radio48768_PlaylistManager.readStoredStatus(screen));
        ScreenHarness.controller().restart().resume();
        ScreenHarness.idle();
        assertNotSame(playlist, screen.playlist);
        assertTrue(playlist.isSamePlaylist(screen.playlist));
        assertRows();
        assertEquals(TITLES[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertPlaying(true);
    }

    /**
     * Checks the adapter count against TITLES. It then renders each row with no recycled view and
     * compares its text1 title.
     */
    private void assertRows() {
        ListView list = screen.getListView();
        assertEquals(TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1);
            assertEquals(TITLES[i], title.getText().toString());
        }
    }

    /**
     * Reads a row's expected description from the screen's own resources, so the check follows the
     * array's contents.
     */
    private String description(int row) {
        return screen.getResources().getStringArray(R.array.Radio48768_track_descriptions)[row];
    }
}
