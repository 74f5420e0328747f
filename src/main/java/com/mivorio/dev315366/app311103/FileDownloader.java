/*
 * Downloads one URL per queued intent into a file and reports each stage as a broadcast carrying
 * the source URI. onHandleIntent runs on the service's worker thread: it reads the extras, calls
 * downloadFile, then broadcasts CANCELLED or DOWNLOADED. downloadFile holds a Wi-Fi lock while
 * ConnectionFilter opens the connection and saves it through a DownloadTask. onStartCommand runs
 * on the main thread before an intent is queued, so a CANCEL request sets the shared cancelled
 * flags at once instead of waiting behind the running download.
 */
package com.mivorio.dev315366.app311103;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;
    /**
     * The task for the download in progress; a cancel request or onDestroy sets its cancelled
     * field.
     */
    DownloadTask task;

    public FileDownloader(){
        super("FileDownloader");
    }

    /**
     * Returns the target file on success and also when an existing file is kept; returns null on
     * null arguments or any IOException, the latter after an ERROR broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableContentTypes, boolean overwrite ){
        if(fromUri == null || toPath == null ) return null;
        File toFile = new File(toPath);
        if(toFile.isDirectory()){
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename != null){
                toFile = new File(toFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        if(!overwrite){
            // An existing file counts as success, so the caller broadcasts DOWNLOADED without any
            // network access.
            if( toFile.exists()) return toFile;
        }
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try{
            if( wifiLock != null){
                // Not reference-counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
                try{
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe){
                    // A failed acquire is only logged; the download continues and isHeld in
                    // finally skips the release.
                    uoe.printStackTrace();
                }
            }
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev315366.app311103.extra.TO_PATH", toFile.getAbsolutePath());
            this.sendBroadcast(broadcast);
            task = new DownloadTask(this, fromUri);
            // Carries over a cancel that arrived before this task was created.
            task.cancelled = cancelled;
            HttpURLConnection connection = null;
            try{
                if(fromUri == null){
                    throw new IllegalArgumentException("spec cannot be null");
                }
                connection = ConnectionFilter.openConnection(fromUri, accept, null,30000,60000);
                // A null connection skips saving, yet toFile is still returned.
                if(connection != null ){
                    if(unacceptableContentTypes != null){
                        if(ConnectionFilter.hasUnacceptableType(connection, unacceptableContentTypes)){
                            // FileNotFoundException is an IOException, so this lands in the catch
                            // below: ERROR broadcast and null result.
                            throw new FileNotFoundException( "Unacceptable content-type.");
                        }
                    }
                    ConnectionFilter.saveTo(connection, toFile, task);
                }
            } catch (IOException e){
                e.printStackTrace();
                sendError(fromUri, e.getMessage());
                return null;
            }
        } finally {
            // Runs on the early return null and on unchecked exceptions too, so the lock is never
            // left held.
            if(wifiLock != null && wifiLock.isHeld()){
                wifiLock.release();
            }
        }
        return toFile;
    }

    private void sendCancelled(String fromUri){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String errorMessage){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE", errorMessage);
        this.sendBroadcast(broadcast);
    }

    /**
     * Package-visible rather than private, so other classes in the package can send progress for a
     * URI.
     */
    final void sendProgress(String fromUri, long progress, long contentLength){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",fromUri);
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.mivorio.dev315366.app311103.extra.TOTAL_BYTES",contentLength);
        this.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so a download still running when the service is destroyed sees the
        // cancel.
        cancelled = true;
        if(task != null) task.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops in turn.
        if("com.mivorio.dev315366.app311103.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        currentUri = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev315366.app311103.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev315366.app311103.extra.OVERWRITE",true);
        if( currentUri == null || targetPath == null){
            sendError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File result = downloadFile(currentUri, targetPath, accept, unacceptable, overwrite);
        // Checked before the result, so a cancelled download reports CANCELLED even if a file came
        // back.
        if(cancelled){
            sendCancelled(currentUri);
            return;
        }
        if(result != null){
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY",false);
            String toPath = result.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI",currentUri);
            broadcast.putExtra("com.mivorio.dev315366.app311103.extra.TO_PATH",toPath);
            broadcast.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY",autoplay);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            String action = intent.getAction();
            if(action != null && action.equals("com.mivorio.dev315366.app311103.FileDownloader.action.CANCEL")){
                String uri = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
                if(uri == null || (uri.length() > 0 && uri.equals(currentUri))){
                    cancelled = true;
                    if(task != null) task.cancelled = true;
                    sendCancelled(currentUri);
                    // Stops the service once the cancel has been applied.
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
