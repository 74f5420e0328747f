/*
 * Static helpers for the stream and download tasks. openConnection rejects non-2xx answers,
 * isExcluded and hasUnacceptableType test a response against name lists, and saveTo copies the
 * body to a file while watching a DownloadTask's cancel flag. saveTo always disconnects the
 * connection it is given. No state is kept between calls.
 */
package com.mivorio.dev315366.app311103;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Checks on URL connections for the stream and download tasks. */
final class ConnectionFilter {

    private ConnectionFilter() {
    }

    /**
     * True when the connection's content type (without parameters), its host, the user agent it
     * sent or one of its response header names equals an entry, ignoring case.
     */
    static boolean isExcluded(URLConnection connection, List<String> entries) {
        // Copied into a new list because the key set of the header map cannot be modified. The
        // extra values are appended to the copy.
        List<String> values = new ArrayList<String>(connection.getHeaderFields().keySet());
        String type = connection.getContentType();
        // For example, "audio/mpeg; charset=UTF-8" is compared as "audio/mpeg". A missing type
        // adds null instead.
        values.add(type != null ? type.split(";")[0].trim() : null);
        values.add(connection.getURL().getHost());
        // The tasks set no User-Agent, so the connection sends the default one.
        values.add(System.getProperty("http.agent"));
        for (String value : values) {
            for (String entry : entries) {
                // Called on the entry, so a null value simply gives false. With an empty entries
                // list the inner loop never runs and the method returns false.
                if (entry.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens url with the given Accept and User-Agent headers (either may be null) and timeouts,
     * following redirects. Throws when the answer is not a 2xx, so a connection is always usable.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode is what actually connects and sends the request, so a failure to connect
        // throws IOException from this call.
        int code = connection.getResponseCode();
        // For example, 204 passes, while 304 or 404 disconnects and throws.
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** True when the response's MIME type, without its parameters, is one of types. */
    static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // A response without a Content-Type counts as acceptable.
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim();
        for (String unacceptable : types) {
            if (unacceptable.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file, reporting progress through task. It stops when the task
     * is cancelled; a cancelled or failed copy leaves no partial file behind.
     */
    static void saveTo(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
        // getContentLength gives -1 when the length is unknown, and that -1 is passed to
        // onProgress as the total.
        long total = connection.getContentLength();
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            // The flag is checked before each read, so a cancel stops the copy before the next
            // read. Progress is reported after every chunk is written.
            for (int n; !task.cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                task.onProgress(bytes, total);
            }
            // A loop that ended on cancel leaves complete false even without an exception. An
            // exception skips this line, which also leaves complete false.
            complete = !task.cancelled;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
