/*
 * Loads the saved audio cache on a worker thread and reports it by broadcast. Callers start the
 * service with a FILENAME extra and listen for LOADED or ERROR. read turns the file's bytes back
 * into an AudioCacheMap with Parcel.unmarshall, which reverses what AudioCacheSaver writes. Both
 * broadcasts echo FILENAME so a receiver can tell which file they concern.
 */
package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE. A file not written yet (the first run) loads as an empty map; other failures
 * broadcast ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
        // The intent starts as ERROR and switches to LOADED only after read returns, so any
        // exception leaves the error action with no AUDIO_CACHE extra.
        Intent broadcast = new Intent("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.ERROR");
        try {
            broadcast.putExtra("com.mivorio.dev315366.app311103.extra.AUDIO_CACHE", read(filename));
            broadcast.setAction("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.LOADED");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    private AudioCacheMap read(String filename) throws IOException {
        byte[] bytes;
        try {
            FileInputStream in = openFileInput(filename);
            try {
                // The buffer is sized from the file channel, so readFully fills it in one pass and
                // throws EOFException if fewer bytes arrive.
                bytes = new byte[(int) in.getChannel().size()];
                new DataInputStream(in).readFully(bytes);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Only a missing file is treated as empty; any other IOException goes up to
            // onHandleIntent and becomes ERROR.
            return new AudioCacheMap();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end, so it is rewound before the creator
            // reads from the start.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
