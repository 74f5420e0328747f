/*
 * Links one download to its FileDownloader. The volatile cancelled flag can be set from another
 * thread and is read by saveTo's loop. onProgress forwards byte counts tagged with the source uri.
 */
package com.mivorio.dev315366.app311103;

/**
 * The download FileDownloader is running: ConnectionFilter.saveTo stops once it is cancelled and
 * reports its progress through it.
 */
public class DownloadTask {
    volatile boolean cancelled;
    private final FileDownloader downloader;
    private final String fromUri;

    public DownloadTask(FileDownloader downloader, String fromUri) {
        this.downloader = downloader;
        this.fromUri = fromUri;
    }

    void onProgress(long bytes, long totalBytes) {
        downloader.sendProgress(fromUri, bytes, totalBytes);
    }
}
