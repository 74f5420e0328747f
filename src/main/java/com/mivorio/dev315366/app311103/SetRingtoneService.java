/*
 * Handles one intent at a time on the IntentService worker thread: onHandleIntent reads the item,
 * asset folder and sound type, open() gives a stream for the sound, store() copies it into shared
 * storage and registers it with the media store, and the resulting uri becomes the system default.
 * A broadcast is sent at the end of every handled intent, with ERROR as the starting result so any
 * early exit reports failure. store() takes one of two paths by API level: insert then write on
 * Android 10 and later, write then insert before that.
 */
package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an AUDIO_ITEM (an asset under AUDIO_FOLDER, a file or a URL) into the media store's
 * ringtone, notification or alarm folder as a sound of RINGTONE_TYPE, makes it the default sound of
 * that type and broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev315366.app311103.SetRingtoneService.AUDIO_FOLDER");
        // With no RINGTONE_TYPE extra the type is TYPE_RINGTONE, and store() also files any type
        // other than notification or alarm in the ringtones folder.
        int type = intent.getIntExtra("com.mivorio.dev315366.app311103.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // A null item or unmounted storage sends ERROR without opening anything.
            if (item != null && FileUtils.isStorageMounted()) {
                InputStream in = open(item, folder);
                Uri uri;
                try {
                    uri = store(in, item, type);
                } finally {
                    // The source stream is closed here even when store() fails; copy() closes only
                    // the output.
                    in.close();
                }
                // A null uri from the media store also ends in ERROR.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Example: success sends the action ending in ".RINGTONE_SET", failure the one ending in
        // ".ERROR".
        Intent broadcast = new Intent("com.mivorio.dev315366.app311103.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        String uri = item.getUri();
        if (item.isAsset()) {
            // Asset paths are joined as folder/uri; a null or empty folder opens uri from the
            // assets root.
            return getAssets().open((folder == null || folder.length() == 0) ? uri : folder + "/" + uri);
        }
        // Anything that is not an asset is opened through java.net.URL, which covers file: URLs as
        // well as http.
        URLConnection connection = new URL(uri).openConnection();
        // 30 s to connect and 60 s between reads.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        return connection.getInputStream();
    }

    /** Adds the sound to the media store and returns its uri; a failed copy leaves nothing behind. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String uri = item.getUri();
        // The file name is the text after the last '/', or the whole uri when it has none, since
        // lastIndexOf gives -1 and substring starts at 0.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // Guessed from the file extension only; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store writes the file itself and refuses a file path.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The insert can answer null, in which case nothing is copied and null reaches
            // onHandleIntent.
            Uri media = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (media != null) {
                try {
                    copy(in, getContentResolver().openOutputStream(media));
                } catch (IOException e) {
                    // A failed copy deletes the new media row so no half-written sound is left
                    // listed.
                    getContentResolver().delete(media, null, null);
                    throw e;
                }
            }
            return media;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is not checked; a missing directory surfaces as a
        // FileNotFoundException from FileOutputStream.
        dir.mkdirs();
        // A file of the same name already in the folder is overwritten.
        File file = new File(dir, name);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        // Before Android 10 the row points at the written file through the DATA column.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read() returns -1.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is always closed here; the input is left for the caller to close.
            out.close();
        }
    }
}
