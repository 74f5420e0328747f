/*
 * Exercises the Radio48769 screen under Robolectric through ScreenHarness. It checks that the pls
 * entry expands to a live stream row followed by a jingle row, and that user actions reach the
 * shared AudioService. Each test starts a fresh screen whose playlist is the very object the
 * service holds. Playback is stepped with advance, finishTrack and idle, and assertRepeats covers
 * both repeat modes by ending the jingle on row 1. The tests fix no constant title for the stream
 * row; they read it from the playlist item or match the URI instead.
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
import static com.mivorio.dev315366.app311103.ScreenHarness.text;
import static com.mivorio.dev315366.app311103.ScreenHarness.visibilities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio48769Test {
    /** The pls entry expanded into its live stream, then the bundled jingle. */
    private static final String STREAM = "http://localhost:8000/radio48769/stream";
    /**
     * Title of row 1, the only row title the tests fix; the repeat, tap, share and track-info
     * checks all compare against it.
     */
    private static final String JINGLE = "Station jingle";

    /**
     * The started activity; tests also set and read its package-visible track-info fields.
     */
    private Radio48769 screen;
    /**
     * Service handed out by the harness; playback assertions go to it.
     */
    private AudioService service;

    /**
     * Builds a new screen and service before every test, so modes and positions never leak between
     * tests.
     */
    @Before
    public void startScreen() {
        screen = ScreenHarness.startScreen(Radio48769.class);
        service = ScreenHarness.service();
    }

    /**
     * Row 0 must be a live-stream container with the expected URI, and row 1 must render the
     * jingle title.
     */
    @Test
    public void listShowsThePlaylistExpandedFromThePlsEntry() {
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(STREAM, screen.playlist.getItem(0).getUri());
        assertTrue(screen.playlist.getItem(0).getContainerType().isLiveStream());
        assertEquals(JINGLE, ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(android.R.id.text1)).getText().toString());
        // The bind hands the list to the service without starting playback.
        assertSame(screen.playlist, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    /**
     * Each button must move the service and the play/pause display into matching states.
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
     * After prev, the stream row is matched by URI because the tests fix no title for it.
     */
    @Test
    public void previousAndNextMoveThroughTheList() {
        click(R.id.play);
        click(R.id.next);
        assertEquals(JINGLE, service.getCurrentItem().getTitle());
        assertEquals(1, screen.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(STREAM, service.getCurrentItem().getUri());
        assertTrue(service.isPlaying());
    }

    /**
     * Repeat clicks cycle through current song, all songs, then off. assertRepeats runs between
     * the first and second repeat click, while repeat-one is active, so the ended jingle must
     * replay.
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
        assertRepeats(RepeatMode.ONE_TRACK);
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs),
                ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Repeat-all chosen from the menu must make the ended jingle wrap round to row 0.
     */
    @Test
    public void shuffleAndRepeatFromTheMenu() {
        select(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        select(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
        select(R.id.repeat_mode_all);
        assertRepeats(RepeatMode.ALL_TRACKS);
    }

    /**
     * The second playRow starts timing from a stopped state. While playing, four samples see only
     * VISIBLE; while paused, six samples see both states and the value holds; after play, only
     * VISIBLE is seen again.
     */
    @Test
    public void timeAndSeekBarMoveWhilePlayingAndTheTimeBlinksWhilePaused() {
        // The screen finds its seek bar on the first stop.
        playRow(1);
        click(R.id.stop);
        playRow(1);
        advance(2000);
        String time = text(R.id.time_current);
        // While playing the time stays shown and moves on.
        assertEquals(Collections.singleton(View.VISIBLE), visibilities(4));
        // The time read before sampling must differ afterwards, which shows playback time moves on
        // across visibilities(4).
        assertFalse(time.equals(text(R.id.time_current)));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        click(R.id.pause);
        time = text(R.id.time_current);
        Set<Integer> seen = visibilities(6);
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals(time, text(R.id.time_current));
        click(R.id.play);
        assertEquals(Collections.singleton(View.VISIBLE), visibilities(4));
    }

    /**
     * A row tap starts that row in the service and shows its title in the track title view.
     */
    @Test
    public void tapOnARowPlaysThatTrack() {
        playRow(1);
        assertEquals(JINGLE, service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertEquals(JINGLE, text(R.id.track_title));
    }

    /**
     * Refresh runs here with nothing playing. The action view is set during the reload and cleared
     * after idle. The new playlist object has the same content, is handed to the service by
     * identity, and still gives two rows.
     */
    @Test
    public void refreshFromTheMenuExpandsThePlaylistAgain() {
        Playlist before = screen.playlist;
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() != null);
        ScreenHarness.idle();
        assertNull(refresh.getActionView());
        assertNotSame(before, screen.playlist);
        assertTrue(before.isSamePlaylist(screen.playlist));
        assertSame(screen.playlist, service.getPlaylist());
        assertEquals(2, screen.getListView().getAdapter().getCount());
    }

    /**
     * The dialog title must start with the stream item's own title. Once the statistics show, both
     * trackInfoItem and trackInfoLoadTask are back to null.
     */
    @Test
    public void trackInfoForTheLiveStreamShowsItsStatistics() {
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(dialogText(info, R.id.title_text).startsWith(screen.playlist.getItem(0).getTitle()));
        String stats = dialogText(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        assertNull(screen.trackInfoItem);
        assertNull(screen.trackInfoLoadTask);
    }

    /**
     * A file row shows its description from the track descriptions array and hides the statistics
     * view.
     */
    @Test
    public void trackInfoForTheAssetShowsItsDescription() {
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(JINGLE, dialogText(info, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Radio48769_track_descriptions)[1],
                dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // A lookup runs as the screen turns; Android prepares its restored dialog before the
        // playlist is loaded again (Robolectric restores no managed dialogs, so it is shown here).
        screen.trackInfoItem = screen.playlist.getItem(1);
        // screen must be reassigned because recreate hands back a new activity instance, which the
        // following lines act on.
        screen = (Radio48769) ScreenHarness.controller().recreate().get();
        screen.showDialog(3);
        ScreenHarness.idle();
        assertEquals(JINGLE, dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /**
     * With no item chosen, dialog 3 ends in the unable-to-get-track-info toast after idle.
     */
    @Test
    public void trackInfoWithNoItemShowsAToast() {
        screen.showDialog(3);
        ScreenHarness.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * For this station, the shared text is listening_to with the title alone and no URI.
     */
    @Test
    public void shareFromTheContextMenu() {
        contextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, JINGLE),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The about entry must open a showing dialog.
     */
    @Test
    public void aboutDialogFromTheMenu() {
        select(ThemeUtils.MENU_ABOUT);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The menu stop item must act like the stop button.
     */
    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        select(R.id.stop);
        assertTrue(service.isStopped());
        assertPlaying(false);
    }

    /**
     * Restart goes through start explicitly before resume. Afterwards the content, the two-row
     * count, current index 1 and playback all survive.
     */
    @Test
    public void playlistIsKeptOnStopAndBackOnRestart() {
        playRow(1);
        Playlist playlist = screen.playlist;
        ScreenHarness.controller().pause().stop();
        ScreenHarness.idle();
        ScreenHarness.controller().restart().start().resume();
        ScreenHarness.idle();
        assertTrue(playlist.isSamePlaylist(screen.playlist));
        assertEquals(2, screen.getListView().getAdapter().getCount());
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertPlaying(true);
    }

    /** Ends the jingle and checks what the repeat mode plays next. */
    private void assertRepeats(RepeatMode mode) {
        // Row 1 is the last of two rows. Under ONE_TRACK the jingle plays again; under ALL_TRACKS
        // the list wraps to row 0, whose title is read from the playlist.
        playRow(1);
        finishTrack();
        assertEquals(mode == RepeatMode.ONE_TRACK ? JINGLE : screen.playlist.getItem(0).getTitle(),
                service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
    }
}
