/*
 * Exercises AudioCacheService, the FileDownloader it starts and SetRingtoneService under
 * Robolectric, with the local StationServer serving the downloads. Services started by the code
 * are only queued by the application shadow, so startNext and runStartedServices hand each intent
 * to a real service instance. Cache commands always go to the one instance the tests inspect.
 * Results are read from the cache's getters, the files on disk, the media store and the recorded
 * broadcasts, and idleUntil polls for work that finishes later.
 */
package com.mivorio.dev315366.app311103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.mivorio.dev315366.app311103.station.StationServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Given without a trailing dot, so every action and extra name adds "." first.
     */
    static final String PKG = "com.mivorio.dev315366.app311103";
    static final String NEWS = "http://localhost:8000/radio48763/news.wav";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioCacheService> cacheController;
    AudioCacheService cache;
    /**
     * Start id of the last command given to the cache service; startNext raises it for each one.
     */
    int startId;

    @Before
    public void setUp() {
        StationServer.ensureRunning();
        // External storage is marked mounted before the cache service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The controller is kept so every cache command reaches this same instance.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
    }

    @Test
    public void downloadsAnUriIntoTheCacheFindsItThereAndDeletesIt() {
        // The AUTOPLAY extra comes back on the DOWNLOADED broadcast.
        app.startService(cacheIntent("DOWNLOAD", NEWS).putExtra(PKG + ".extra.AUTOPLAY", true));
        runStartedServices();
        File file = new File(cache.getPath(NEWS));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(NEWS));
        assertTrue(cache.isCached(NEWS));
        // The cached file takes the last segment of the URI as its name, inside the cache
        // directory.
        assertEquals(new File(cache.getCacheDirectory(), "news.wav"), file);
        assertTrue(file.length() > 44);
        assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADING").size());
        assertTrue(broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
        assertTrue(broadcasts("FileDownloader.broadcast.PROGRESS").size() > 0);
        Intent status = last(broadcasts("AudioCache.broadcast.STATUS_CHANGE"));
        assertEquals("DOWNLOADED", status.getStringExtra(PKG + ".extra.STATUS"));
        assertEquals(NEWS, status.getStringExtra(PKG + ".extra.FILE"));

        // A second DOWNLOAD of a cached URI sends ALREADY_IN_CACHE with the file's path and starts
        // no new download, as the DOWNLOADING count stays 1. It also leaves the status READY.
        startCache("DOWNLOAD", NEWS);
        runStartedServices();
        assertEquals(file.getPath(), broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(PKG + ".extra.TO_PATH"));
        assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(CacheState.READY, cache.getStatus(NEWS));

        startCache("DELETE", NEWS);
        runStartedServices();
        // Deletion is not finished when the command returns, so the test waits for the DELETED
        // broadcast before checking the file.
        idleUntil(() -> broadcasts("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(NEWS));
        assertEquals("", cache.getLocalPath(NEWS));
    }

    @Test
    public void cancelStopsADownloadAndLeavesNoPartialFile() {
        String stream = "http://localhost:8000/radio48764/stream";
        startCache("DOWNLOAD", stream);
        // The first call hands DOWNLOAD to the cache service. The second starts the FileDownloader
        // that the cache service queued, and that downloader is kept to receive the cancel.
        startNext();
        ServiceController<? extends Service> downloader = startNext();
        File file = new File(cache.getPath(stream));
        // Waits until bytes have reached the file and the status says DOWNLOADING, so the cancel
        // meets a running download.
        idleUntil(() -> file.length() > 0 && cache.getStatus(stream) == CacheState.DOWNLOADING);

        cache.cancelDownload(stream);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        // The cancel goes to the running downloader instance as its second command, with start id
        // 2.
        downloader.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Cancelling removes the partial file, though not at once, so the test waits for it to go.
        idleUntil(() -> !file.exists());
        assertEquals(CacheState.CANCELLED, cache.getStatus(stream));
        assertFalse(cache.isCached(stream));
        // the same cancel again, with no download running, is not taken for a download
        idleUntil(shadowOf(Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get())::isStoppedBySelf);
        assertEquals(CacheState.CANCELLED, cache.getStatus(stream));
    }

    @Test
    public void aMissingFileOrAnUnacceptableTypeEndsInError() {
        // One URI names no file on the server, and the other is an HTML page, a type the download
        // refuses.
        for (String uri : new String[] {"http://localhost:8000/radio48763/missing.wav", "http://localhost:8000/index.html"}) {
            startCache("DOWNLOAD", uri);
            runStartedServices();
            assertEquals(uri, CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertEquals(2, broadcasts("AudioCache.broadcast.ERROR").size());
        assertTrue(broadcasts("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void savesTheCacheMapAndLoadsItBackAndPlayItemSwitchesCacheFiles() {
        // Fills an entry directly, with a path that need not exist, so only the saved map can
        // bring it back.
        cache.setPath(NEWS, "/sdcard/news.wav");
        cache.setCached(NEWS, true);
        cache.setStatus(NEWS, CacheState.DOWNLOADED);
        app.startService(cacheIntent("SAVE_CACHE", null).putExtra(PKG + ".extra.FILENAME", "first.dat"));
        runStartedServices();
        assertEquals("first.dat", broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(PKG + ".extra.FILENAME"));

        // A new instance starts empty, so whatever LOAD_CACHE restores comes from first.dat.
        cacheController.destroy();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        assertFalse(cache.hasItem(NEWS));
        app.startService(cacheIntent("LOAD_CACHE", null).putExtra(PKG + ".extra.FILENAME", "first.dat"));
        runStartedServices();
        assertEquals(1, broadcasts("AudioCache.broadcast.LOADED").size());
        assertTrue(cache.isCached(NEWS));
        assertEquals("/sdcard/news.wav", cache.getLocalPath(NEWS));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(NEWS));
        // setStatus itself sends STATUS_CHANGE with the state's name.
        cache.setStatus(NEWS, CacheState.QUEUED);
        assertEquals("QUEUED", last(broadcasts("AudioCache.broadcast.STATUS_CHANGE")).getStringExtra(PKG + ".extra.STATUS"));

        // a first run's cache file does not exist yet: it loads as an empty cache
        cache.loadCache("second.dat");
        runStartedServices();
        assertEquals(2, broadcasts("AudioCache.broadcast.SAVED").size());
        assertEquals("second.dat", last(broadcasts("AudioCache.broadcast.LOADED")).getStringExtra(PKG + ".extra.FILENAME"));
        assertFalse(cache.hasItem(NEWS));
        assertEquals(CacheState.NONE, cache.getStatus(NEWS));
    }

    @Test
    public void setsAnAssetAsRingtoneAndAFileAsNotificationSound() throws IOException {
        AudioItem jingle = new AudioItem("jingle.wav", "Jingle", "", MediaContainerType.ASSET);
        app.startService(ringtoneIntent(jingle, RingtoneManager.TYPE_RINGTONE));
        runStartedServices();
        assertEquals(1, broadcasts("SetRingtoneService.RINGTONE_SET").size());
        assertSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "jingle.wav");

        AudioItem news = new AudioItem(NEWS, "News", "", MediaContainerType.FILE);
        app.startService(ringtoneIntent(news, RingtoneManager.TYPE_NOTIFICATION));
        runStartedServices();
        assertEquals(2, broadcasts("SetRingtoneService.RINGTONE_SET").size());
        assertSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "news.wav");
    }

    /** The default sound of the type is a media store audio file of that kind, with the item's bytes. */
    void assertSound(int type, String kind, String name) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reads only the kind flag and the display name, in that order, so indexes 0 and 1 below
        // refer to them.
        Cursor row = app.getContentResolver().query(uri, new String[] {kind, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals(name, row.getString(1));
        row.close();
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertTrue(in.skip(100000) > 44);
        in.close();
    }

    @Test
    public void anItemThatCannotBeReadEndsInError() {
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", MediaContainerType.ASSET);
        app.startService(ringtoneIntent(missing, RingtoneManager.TYPE_ALARM));
        runStartedServices();
        assertEquals(1, broadcasts("SetRingtoneService.ERROR").size());
        assertTrue(broadcasts("SetRingtoneService.RINGTONE_SET").isEmpty());
        // No default alarm sound is set when the item cannot be read.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    Intent ringtoneIntent(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PKG + ".SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER", "Radio48763/radio_playlist_311103_315366_48763")
                .putExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", type);
    }

    Intent cacheIntent(String action, String uri) {
        return new Intent(PKG + ".AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PKG + ".extra.FROM_URI", uri);
    }

    void startCache(String action, String uri) {
        app.startService(cacheIntent(action, uri));
    }

    /** Hands the next started-service intent to its real service, as the system would. */
    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> startNext() {
        // Idling first runs posted work, which may start further services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Null means nothing is queued, which ends runStartedServices.
        if (intent == null) {
            return null;
        }
        // Cache commands go to the kept controller with a rising start id. Any other service is
        // built fresh for its one intent, with start id 1.
        if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
            return cacheController.withIntent(intent).startCommand(0, ++startId);
        }
        try {
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            // A component name that is not a loadable class fails the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the started services until none is left; an IntentService is destroyed once it stops itself. */
    void runStartedServices() {
        for (ServiceController<? extends Service> c; (c = startNext()) != null; ) {
            // The cache service is never destroyed here, so its state survives between commands.
            // Other services run until they stop themselves and are then destroyed.
            if (c != cacheController) {
                Service service = c.get();
                idleUntil(() -> shadowOf(service).isStoppedBySelf());
                c.destroy();
            }
        }
    }

    static void idleUntil(BooleanSupplier condition) {
        // Deadline of 20 seconds of real time. Each pass idles the main looper and then sleeps 5
        // ms so background threads can move on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle delivers anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches the full action exactly, so actions that merely share a prefix don't count.
            if ((PKG + "." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    static Intent last(List<Intent> intents) {
        // An empty list throws IndexOutOfBoundsException.
        return intents.get(intents.size() - 1);
    }
}
