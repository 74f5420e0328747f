/*
 * Deletes one file on a worker thread. Back on the UI thread, it lets CachedFileCallback reset the
 * cache entry, but only when the delete worked.
 */
package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then tells its callback if the file is gone.
 */
public class CacheFileTask extends AsyncTask<String, Void, Boolean> {
    private final CachedFileCallback callback;

    public CacheFileTask(CachedFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... filenames) {
        // Only the first filename is used. File.delete returns false instead of throwing when the
        // file is missing, so no callback follows.
        return new File(filenames[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (deleted) {
            callback.onFileDeleted();
        }
    }
}
