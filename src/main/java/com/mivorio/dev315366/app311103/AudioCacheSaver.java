/*
 * Saves an AudioCacheMap on a worker thread. The caller starts it with FILENAME and AUDIO_CACHE
 * extras, the map is flattened with writeToParcel and Parcel.marshall, and the bytes replace the
 * private file that AudioCacheLoader later unmarshalls. The outcome comes back as a broadcast that
 * carries FILENAME.
 */
package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map it is given to the app's private file FILENAME, as parcel bytes, and
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev315366.app311103.extra.AUDIO_CACHE");
        // A missing filename or map skips the write and reports ERROR.
        String result = "ERROR";
        if (filename != null && cache != null) {
            Parcel parcel = Parcel.obtain();
            try {
                // Marshalled parcel bytes are only meant to be read back with Parcel.unmarshall on
                // the device, which is how AudioCacheLoader reads them.
                cache.writeToParcel(parcel, 0);
                FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        // The result word is the last part of the action, so receivers listen for the
        // broadcast.SAVED or broadcast.ERROR action.
        Intent broadcast = new Intent("com.mivorio.dev315366.app311103.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
