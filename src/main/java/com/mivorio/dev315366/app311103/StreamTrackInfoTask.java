/*
 * Fetches, on a background thread, the 7.html page of a SHOUTCAST v1 server at the same host and
 * port as the given stream URL, pulls the numbers and the title out of its body and builds
 * ShoutcastMetadata from them. onPostExecute then hands the result, real or empty, to the listener
 * on the main thread. Screens keep the task as a TrackInfoLoader so they can cancel it.
 */
package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics of a live stream's SHOUTCAST v1 server from its /7.html page. The page's body
 * holds current listeners, stream status, peak, max and unique listeners, bitrate and song title,
 * comma separated. Any failure gives ShoutcastMetadata.empty().
 */
final class StreamTrackInfoTask extends AsyncTask<String, Void, ShoutcastMetadata> implements TrackInfoLoader {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * DOTALL lets the body span several lines, and the greedy group runs to the last closing tag;
     * find() allows any markup around the body.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ShoutcastMetadataListener listener;

    StreamTrackInfoTask(ShoutcastMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Only the protocol, host and port are kept from the stream URL; a URL with no port
            // gives -1, which the new URL takes as the protocol's default port.
            URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTCAST v1 server sends 7.html only to browsers; other agents get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            InputStream in = connection.getInputStream();
            try {
                page = new String(FileUtils.readStream(in, 0), "UTF-8");
            } finally {
                in.close();
            }

            Matcher body = BODY.matcher(page);
            if (!body.find()) {
                return ShoutcastMetadata.empty();
            }
            // The song title is last and may hold commas itself.
            String[] fields = body.group(1).split(",", 7);
            // With limit 7, a body such as "5,1,9,100,4,128,Artist - Song, Live" splits into six
            // numbers and the title "Artist - Song, Live"; fewer than seven fields gives the empty
            // result.
            if (fields.length < 7) {
                return ShoutcastMetadata.empty();
            }
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onMetadataReceived(metadata);
    }
}
