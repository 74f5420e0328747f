/*
 * Checks the playlist model classes under Robolectric, with no screen or service involved. Most
 * tests build lists through list(n), whose tracks have predictable uris and the titles "T0", "T1"
 * and so on. They then assert how Playlist moves its current index, compares lists and items, and
 * looks items up. The expansion test runs PlaylistExpander against the local StationServer and a
 * file in app storage. The storage test round-trips PlaylistStorage through JSON files in the
 * app's private files, and the last test checks the rows PlaylistAdapter builds.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Parcel;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivorio.dev315366.app311103.station.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the playlist jobs rest on: moving, types, expansion, storage and the list rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
    /**
     * Robolectric's application gives every test a Context for resources, private files and views.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds n FILE tracks, where track i has a uri ending in t<i> and the title T<i>; n of 0
     * gives the empty list used for the edge cases.
     */
    private static Playlist list(int n) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("http://localhost:8000/t" + i, "T" + i, "", MediaContainerType.FILE));
        }
        return new Playlist("id", "folder", items, null);
    }

    @Test
    public void sequentialMovesFollowTheAdvanceAndRepeatModes() {
        // A new list has no current track (getCurrentItem is null below), so the first manual next
        // lands on 0, and previous from 0 wraps to the last index, 2.
        Playlist p = list(3);
        assertTrue(p.moveToNext(PlaylistAdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(PlaylistAdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // At the last index with repeat off, an automatic advance reports false and keeps index 2.
        // ONE_TRACK makes an automatic advance replay index 2, while a manual next still wraps to
        // 0.
        p.setCurrentIndex(2);
        assertFalse(p.moveToNext(PlaylistAdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(p.moveToNext(PlaylistAdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(PlaylistAdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // With ALL_TRACKS an automatic advance from the end wraps, so index 2 goes to 0.
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        assertTrue(p.moveToNext(PlaylistAdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // An empty list has nowhere to move in either direction, so both calls report false.
        assertFalse(list(0).moveToNext(PlaylistAdvanceMode.MANUAL));
        assertFalse(list(0).moveToPrevious());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist p = list(4);
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.setCurrentIndex(3);
        // Twenty alternating moves starting from index 3 must each land on a valid index other
        // than the one just left, so shuffle never repeats the current track.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            assertTrue(i % 2 == 0 ? p.moveToNext(PlaylistAdvanceMode.AUTOMATIC) : p.moveToPrevious());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            assertNotEquals(before, p.getCurrentIndex());
        }
    }

    @Test
    public void sameObjectSamePlaylistAndKeys() {
        // Two lists built alike count as the same playlist, yet they are not equal objects.
        Playlist a = list(2), b = list(2);
        assertTrue(a.isSamePlaylist(b));
        assertNotEquals(a, b);
        assertFalse(a.isSamePlaylist(null));
        // Keys are the item uris. Index 2 is past the end of a two-item list and gives null, and
        // so does the current item before any move.
        assertEquals("http://localhost:8000/t1", a.getItemKey(1));
        assertNull(a.getItemKey(2));
        assertNull(a.getCurrentItem());
        assertEquals(1, a.indexOfUri("http://localhost:8000/t1"));
        // Items compare by value, so an item taken from b is found in a and counts as the same
        // item.
        assertEquals(1, a.indexOf(b.getItem(1)));
        assertTrue(AudioItem.isSameItem(a.getItem(0), b.getItem(0)));
        assertFalse(AudioItem.empty().isSameItem(a.getItem(0)));
    }

    @Test
    public void onlyStationsWithAPlsOrM3uEntryAreExpandable() {
        // Only a station whose type array names a pls or m3u entry is expected to be expandable;
        // the 48763 and 48766 arrays are expected not to be.
        assertFalse(Playlist.isExpandable(app, R.array.Radio48763_track_types, R.array.Radio48763_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio48766_track_types, R.array.Radio48766_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Radio48764_track_types, R.array.Radio48764_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Radio48765_track_types, R.array.Radio48765_track_files));
    }

    @Test
    public void itemTypesAndParcel() {
        // The names follow the enum's declaration order, which values()[i] checks; only stream,
        // pls and m3u count as live streams.
        String[] names = {"stream", "pls", "m3u", "file", "asset"};
        boolean[] live = {true, true, true, false, false};
        for (int i = 0; i < names.length; i++) {
            MediaContainerType type = MediaContainerType.parse(names[i]);
            assertEquals(MediaContainerType.values()[i], type);
            assertEquals(live[i], type.isLiveStream());
            AudioItem item = new AudioItem("u", "t", "d", type);
            // Only ASSET items are assets, and every other type is downloadable and shows its uri.
            assertEquals(type == MediaContainerType.ASSET, item.isAsset());
            assertEquals(!item.isAsset(), item.isDownloadable());
            assertEquals(!item.isAsset(), item.showsUri());

            Parcel parcel = Parcel.obtain();
            item.writeToParcel(parcel, 0);
            // Writing leaves the parcel's position at the end, so it is rewound before CREATOR
            // reads the item back; recycle returns the parcel to the pool.
            parcel.setDataPosition(0);
            assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }

    @Test
    public void expansionResolvesEntriesAndFailsOnABadList() throws Exception {
        // The expander fetches the pls over HTTP from the local StationServer on port 8000, which
        // must be up first.
        StationServer.ensureRunning();
        File m3u = new File(app.getFilesDir(), "lists/local.m3u");
        m3u.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(m3u);
        // The m3u holds an EXTINF title for the relative entry a.mp3, then a blank line, then an
        // absolute stream uri with no EXTINF.
        out.write("#EXTM3U\n#EXTINF:-1,Local one\na.mp3\n\nhttp://localhost:8000/x/stream\n".getBytes("UTF-8"));
        out.close();
        // setTracks gives tracks that stay ahead of the expanded ones. addTracks takes parallel
        // arrays of uris, titles, descriptions and type names, one index per entry.
        PlaylistExpander e = new PlaylistExpander("id", "folder")
                .setTracks(Arrays.asList(new AudioItem("kept", "K", "", MediaContainerType.FILE)))
                .addTracks(new String[] {"file://" + m3u.getPath(), "http://localhost:8000/radio48764/listen.pls"},
                        new String[] {"List", "Pls"}, new String[] {"D1", "D2"}, new String[] {"m3u", "pls"});
        Playlist p = e.build();
        // 1 kept track + 2 m3u entries (the blank line is skipped) + 1 pls entry = 4. The relative
        // entry resolves against the m3u's folder and takes its EXTINF title. The untitled one
        // falls back to the entry title "List", and every entry takes its own description and
        // becomes STREAM.
        assertEquals(4, p.size());
        assertEquals("kept", p.getItem(0).getUri());
        assertEquals(new AudioItem(m3u.getParent() + "/a.mp3", "Local one", "D1", MediaContainerType.STREAM), p.getItem(1));
        assertEquals(new AudioItem("http://localhost:8000/x/stream", "List", "D1", MediaContainerType.STREAM), p.getItem(2));
        assertEquals(new AudioItem("http://localhost:8000/radio48764/stream", "Radio 48764", "D2",
                MediaContainerType.STREAM), p.getItem(3));
        // Once build has returned, the expander no longer reports itself as running.
        assertFalse(e.isRunning());

        // A pls the server cannot supply makes the whole build return null rather than a partial
        // list.
        assertNull(new PlaylistExpander("id", "f").addTracks(new String[] {"http://localhost:8000/radio48764/none.pls"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"pls"}).build());
        PlaylistExpander cancelled = new PlaylistExpander("id", "f").addTracks(new String[] {"s"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"stream"});
        // Cancelling before build also makes build return null.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void storageRoundTripsThroughJson() throws Exception {
        // One stream and one asset track; neither is a list, so building needs no network.
        Playlist p = new PlaylistExpander("id", "folder").addTracks(new String[] {"http://h/s", "a.wav"},
                new String[] {"S", "A"}, new String[] {"ds", "da"}, new String[] {"stream", "asset"}).build();
        // The saved timestamp must fall between this instant and the check after loading.
        long before = System.currentTimeMillis();
        new PlaylistStorage(p).save(app, "x.json");
        PlaylistStorage s = new PlaylistStorage();
        s.load(app, "x.json");
        assertFalse(s.hasFailed());
        assertTrue(s.timestamp >= before && s.timestamp <= System.currentTimeMillis());
        Playlist q = s.toPlaylist(app);
        assertTrue(q.isSamePlaylist(p));
        assertEquals("folder", q.getFolder());
        assertEquals(p.getTracks(), q.getTracks());

        // A missing file surfaces as FileNotFoundException from load, not as a failed state.
        try {
            new PlaylistStorage().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Malformed JSON instead marks the storage as failed, without throwing.
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        PlaylistStorage bad = new PlaylistStorage();
        bad.load(app, "bad.json");
        assertTrue(bad.hasFailed());
        PlaylistStorage cancelled = new PlaylistStorage();
        // A storage already marked CANCELLED yields no playlist, even after loading the valid
        // x.json.
        cancelled.state = TaskState.CANCELLED;
        cancelled.load(app, "x.json");
        assertNull(cancelled.toPlaylist(app));
    }

    @Test
    public void adapterShowsARowPerTrackAndMarksTheCurrentOne() {
        Playlist p = list(3);
        p.setCurrentIndex(1);
        // The adapter has no rows until setPlaylist gives it a list.
        PlaylistAdapter adapter = new PlaylistAdapter(app, null, R.layout.audio_list_row_radio48763);
        assertEquals(0, adapter.getCount());
        adapter.setPlaylist(p);
        assertEquals(3, adapter.getCount());
        assertEquals(p.getItem(2), adapter.getItem(2));
        FrameLayout parent = new FrameLayout(app);
        for (int i = 0; i < 3; i++) {
            TextView title = (TextView) adapter.getView(i, null, parent).findViewById(android.R.id.text1);
            assertEquals("T" + i, title.getText().toString());
            // Only the current row, index 1, is bold. The other rows may have no typeface at all,
            // hence the null check.
            Typeface face = title.getTypeface();
            assertEquals(i == 1, face != null && face.getStyle() == Typeface.BOLD);
        }
    }
}
