/*
 * Runs the three track-info AsyncTasks against real sources and checks what each hands to its
 * callback. StreamTrackInfoTask reads the station server's statistics page, or gives
 * ShoutcastMetadata.empty() when nothing listens on the port. AssetTrackInfoTask and
 * RemoteTrackInfoTask read tags that ShadowMediaMetadataRetriever has been given for their data
 * source, and the remote task gives null when reading fails. Every result passes through the
 * one-slot field that deliver reads back.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev315366.app311103.station.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Written by the test's callbacks and read by deliver; kept in a field because anonymous
     * classes cannot assign locals.
     */
    private final Object[] received = new Object[1];

    private Object deliver(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits for the background result; the callback runs later, in onPostExecute posted to
        // the main looper, which the idle runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // If the callback never ran this is whatever the slot held before.
        return received[0];
    }

    @Test
    public void streamTrackInfoTaskReadsTheStationsStatisticsPage() throws Exception {
        // The URL below is fixed at port 8000, so it works only while station.port keeps its
        // default.
        StationServer.ensureRunning();
        ShoutcastMetadataListener listener = new ShoutcastMetadataListener() {
            @Override
            public void onMetadataReceived(ShoutcastMetadata metadata) {
                received[0] = metadata;
            }
        };
        ShoutcastMetadata stats = (ShoutcastMetadata) deliver(
                new StreamTrackInfoTask(listener).execute("http://localhost:8000/radio48763/stream"));
        // The shared empty instance means nothing was parsed, so a different object shows the page
        // was read.
        assertNotSame(ShoutcastMetadata.empty(), stats);
        // The server reports status 1, bitrate 128 and a maximum of 100, which is never below the
        // peak.
        assertTrue(stats.getStreamStatus() != 0);
        assertTrue(stats.getBitrate() > 0);
        assertTrue(stats.getMaxListeners() >= stats.getPeakListeners());

        // Binding port 0 gets a free port and closing it leaves nothing listening, so the request
        // is refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        // Cleared so that the statistics from the first request cannot pass the next check.
        received[0] = null;
        assertSame(ShoutcastMetadata.empty(), deliver(
                new StreamTrackInfoTask(listener).execute("http://localhost:" + closedPort + "/stream")));
    }

    @Test
    public void metadataTasksReadTheTagsOrGiveNull() throws Exception {
        MetadataCallback callback = new MetadataCallback() {
            @Override
            public void onMetadataReceived(TrackMetadata metadata) {
                received[0] = metadata;
            }
        };
        File file = File.createTempFile("track", ".mp3");
        // Empty file: the shadow retriever answers by data source, not by what the file holds.
        new FileOutputStream(file).close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
        // Tags are registered for the same descriptor, offset 0 and length 16 as the asset.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 16);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        TrackMetadata tags = (TrackMetadata) deliver(new AssetTrackInfoTask(callback).execute(asset));
        assertEquals("Artist", tags.getArtist());
        assertEquals("Album", tags.getAlbum());
        // No year was registered, and the task gives an empty string for it.
        assertEquals("", tags.getYear());

        String url = "http://localhost:8000/radio48763/news.wav";
        // Remote sources are keyed by the URL with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        tags = (TrackMetadata) deliver(new RemoteTrackInfoTask(callback).execute(url));
        assertEquals("1999", tags.getYear());

        String broken = "http://localhost:8000/radio48763/broken.wav";
        // The shadow throws this exception when the data source is set.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException());
        // The slot still holds the 1999 tags, so this passes only if the callback is called with
        // null.
        assertNull(deliver(new RemoteTrackInfoTask(callback).execute(broken)));
    }
}
