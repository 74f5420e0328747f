/*
 * Checks the eight per-station playlist managers one after another, calling each one's
 * onHandleIntent directly with EXPAND, SAVE, LOAD and CANCEL intents built from the station number
 * nn. The station's resource arrays supply the expected tracks. The STATUS string in the manager's
 * shared preferences and the last broadcasts give the outcome. Each manager class's static current
 * playlist is set and read through the two switch helpers. The local StationServer is started once
 * for the whole class.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev315366.app311103.station.StationServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/** Each of the eight playlist managers, driven by its own intents against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev315366.app311103.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Listed in station order, so station nn is at index nn - 63: 63 gives the first class, 70 the
     * last.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = java.util.Arrays.asList(
            Radio48763_PlaylistManager.class, Radio48764_PlaylistManager.class,
            Radio48765_PlaylistManager.class, Radio48766_PlaylistManager.class,
            Radio48767_PlaylistManager.class, Radio48768_PlaylistManager.class,
            Radio48769_PlaylistManager.class, Radio48770_PlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStation() {
        StationServer.ensureRunning();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsStation() throws Exception {
        for (int nn = 63; nn <= 70; nn++) {
            IntentService manager = manager(nn);
            String[] files = array(nn, "files"), types = array(nn, "types");
            String folder = "Radio487" + nn + "/radio_playlist_311103_315366_487" + nn;
            // Starts from an empty playlist built for the station's folder, which the expansion
            // fills and whose id it keeps.
            setCurrent(nn, new PlaylistExpander(app).setFolder(folder).build());

            // Saving after expanding leaves PLAYLIST_EXPANDED second to last and PLAYLIST_SAVED
            // last among the broadcasts.
            handle(manager, expand(nn, "track_files").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(PlaylistStatus.SAVED, status(nn));
            assertEquals(action(nn, "PLAYLIST_EXPANDED"), broadcast(2).getAction());
            assertEquals(action(nn, "PLAYLIST_SAVED"), broadcast(1).getAction());
            Playlist expanded = current(nn);
            assertEquals(folder, expanded.getId());
            assertEquals(files.length, expanded.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem item = expanded.getItem(i);
                // A pls or m3u entry becomes the station's stream, typed STREAM and titled with
                // the station name; any other entry keeps its file string as the URI.
                if (types[i].equals("pls") || types[i].equals("m3u")) {
                    assertEquals("http://localhost:8000/radio487" + nn + "/stream", item.getUri());
                    assertEquals(MediaContainerType.STREAM, item.getContainerType());
                    assertEquals("Radio 487" + nn, item.getTitle());
                } else {
                    assertEquals(files[i], item.getUri());
                }
            }

            // Clearing the current playlist makes the load rebuild it from the file just saved.
            setCurrent(nn, null);
            handle(manager, load(nn, "Radio487" + nn + "_playlist.json"));
            assertEquals(PlaylistStatus.FRESH, status(nn));
            assertEquals(action(nn, "PLAYLIST_LOADED"), broadcast(1).getAction());
            assertEquals(expanded.getTracks(), current(nn).getTracks());

            // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given next, so
            // that load reports STALE.
            Thread.sleep(5);
            handle(manager, load(nn, "Radio487" + nn + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertNotLoaded(nn, PlaylistStatus.STALE);
            handle(manager, load(nn, "missing.json"));
            assertNotLoaded(nn, PlaylistStatus.NOT_FOUND);
            // A lone brace is not valid JSON, so the load ends in ERROR_LOADING.
            java.nio.file.Files.write(app.getFileStreamPath("bad.json").toPath(), "{".getBytes());
            handle(manager, load(nn, "bad.json"));
            assertNotLoaded(nn, PlaylistStatus.ERROR_LOADING);
            // An EXPAND without resource ids ends in ERROR_EXPANDING.
            handle(manager, new Intent(PKG + "Radio487" + nn + ".PlaylistManager.action.EXPAND"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(nn));

            // SAVE writes the current playlist under the new file name.
            handle(manager, new Intent(PKG + "Radio487" + nn + ".PlaylistManager.action.SAVE")
                    .putExtra(EXTRA + "FILENAME", "copy" + nn + ".json"));
            assertEquals(PlaylistStatus.SAVED, status(nn));
            assertTrue(app.getFileStreamPath("copy" + nn + ".json").exists());

            Intent cancel = new Intent(PKG + "Radio487" + nn + ".PlaylistManager.action.CANCEL");
            // The CANCEL goes through onStartCommand rather than onHandleIntent. The LOAD handled
            // after it ends in CANCELLED_LOADING with an ERROR broadcast.
            manager.onStartCommand(cancel, 0, 2);
            handle(manager, load(nn, "Radio487" + nn + "_playlist.json"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(nn));
            assertEquals(action(nn, "ERROR"), broadcast(1).getAction());
            // A new manager instance is cancelled the same way before an EXPAND, which ends in
            // CANCELLED_EXPANDING after exactly one broadcast.
            manager = manager(nn);
            manager.onStartCommand(cancel, 0, 1);
            int sent = shadowOf(app).getBroadcastIntents().size();
            handle(manager, expand(nn, "track_files"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(nn));
            assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        }
    }

    @Test
    public void anExpansionWhosePlaylistUrlFailsEndsInErrorExpanding() throws Exception {
        // The titles stand in the files' place, so each pls or m3u entry names no valid URL.
        for (int nn : new int[] {64, 65, 67, 68, 69, 70}) {
            // The shell's folder has no playlist subfolder; after the failure the current playlist
            // is still this same shell.
            Playlist shell = new PlaylistExpander(app).setFolder("Radio487" + nn).build();
            setCurrent(nn, shell);
            handle(manager(nn), expand(nn, "track_titles"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(nn));
            Intent error = broadcast(1);
            assertEquals(action(nn, "ERROR"), error.getAction());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(shell, current(nn));
        }
    }

    private IntentService manager(int nn) {
        // Builds a new instance on each call; MANAGERS picks its class by nn - 63.
        return Robolectric.buildIntentService(MANAGERS.get(nn - 63)).create().get();
    }

    /** Runs the intent as the service's worker thread would. */
    private static void handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is called by reflection on the test thread, and the
        // checks that follow run right after it returns.
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        // An exception thrown by the handler arrives wrapped in an InvocationTargetException.
        m.invoke(manager, intent);
    }

    private Intent expand(int nn, String filesArray) {
        // Names the four resource arrays by id and the file to save to; filesArray lets a test
        // pass the titles in place of the files.
        return new Intent(PKG + "Radio487" + nn + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", id(nn, filesArray))
                .putExtra(EXTRA + "TITLES_RES_ID", id(nn, "track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(nn, "track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(nn, "track_types"))
                .putExtra(EXTRA + "FILENAME", "Radio487" + nn + "_playlist.json");
    }

    private static Intent load(int nn, String file) {
        return new Intent(PKG + "Radio487" + nn + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", file);
    }

    private void assertNotLoaded(int nn, PlaylistStatus expected) {
        assertEquals(expected, status(nn));
        Intent b = broadcast(1);
        assertEquals(action(nn, "PLAYLIST_NOT_LOADED"), b.getAction());
        assertEquals(expected.name(), b.getStringExtra(EXTRA + "STATUS"));
    }

    private static String action(int nn, String broadcast) {
        return PKG + "Radio487" + nn + ".PlaylistManager.broadcast." + broadcast;
    }

    /** The broadcast sent back-th from the end (1 = the last). */
    private Intent broadcast(int back) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - back);
    }

    private PlaylistStatus status(int nn) {
        // Null when the manager has never written a status.
        String s = app.getSharedPreferences(PKG + "Radio487" + nn + ".PlaylistManager", 0).getString("STATUS", null);
        return s == null ? null : PlaylistStatus.valueOf(s);
    }

    private int id(int nn, String name) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier("Radio487" + nn + "_" + name, "array", app.getPackageName());
    }

    private String[] array(int nn, String name) {
        // Adds the track_ prefix itself, so callers pass just files or types.
        return app.getResources().getStringArray(id(nn, "track_" + name));
    }

    private static Playlist current(int nn) {
        switch (nn) {
            case 63: return Radio48763_PlaylistManager.getCurrentPlaylist();
            case 64: return Radio48764_PlaylistManager.getCurrentPlaylist();
            case 65: return Radio48765_PlaylistManager.getCurrentPlaylist();
            case 66: return Radio48766_PlaylistManager.getCurrentPlaylist();
            case 67: return Radio48767_PlaylistManager.getCurrentPlaylist();
            case 68: return Radio48768_PlaylistManager.getCurrentPlaylist();
            case 69: return Radio48769_PlaylistManager.getCurrentPlaylist();
            // Any other number, 70 included, falls to the last manager.
            default: return Radio48770_PlaylistManager.getCurrentPlaylist();
        }
    }

    private static void setCurrent(int nn, Playlist p) {
        switch (nn) {
            case 63: Radio48763_PlaylistManager.setCurrentPlaylist(p); break;
            case 64: Radio48764_PlaylistManager.setCurrentPlaylist(p); break;
            case 65: Radio48765_PlaylistManager.setCurrentPlaylist(p); break;
            case 66: Radio48766_PlaylistManager.setCurrentPlaylist(p); break;
            case 67: Radio48767_PlaylistManager.setCurrentPlaylist(p); break;
            case 68: Radio48768_PlaylistManager.setCurrentPlaylist(p); break;
            case 69: Radio48769_PlaylistManager.setCurrentPlaylist(p); break;
            // Same mapping as current, with 70 as the default.
            default: Radio48770_PlaylistManager.setCurrentPlaylist(p); break;
        }
    }
}
