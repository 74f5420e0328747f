package com.mivorio.dev315366.app311103;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens an ICY stream and reads the first metadata block that follows icy-metaint audio bytes. It
 * then hands StreamTitle and icy-name to the listener on the UI thread.
 */
final class StreamTitleTask extends AsyncTask<String, Void, StreamInfo> {
    private MetadataListener listener;
    private long timeoutMillis;
    private String url;

    public StreamTitleTask(final MetadataListener listener, final long timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    private StreamInfo fetchStreamInfo(String... urls) {
        final StreamInfo res = new StreamInfo();
        InputStream stream = null;

        try {
            // Only the first URL is used. It is kept in the field so getUrl can report it.
            url = urls[0];

            final URLConnection urlConnection = new URL(url).openConnection();
            // Without Icy-MetaData: 1 the server sends plain audio, with no icy-metaint and no
            // metadata blocks.
            urlConnection.setRequestProperty("Icy-MetaData", "1");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setConnectTimeout((int) timeoutMillis);
            urlConnection.setReadTimeout((int) timeoutMillis);
            urlConnection.connect();

            final Map<String, List<String>> headers = urlConnection.getHeaderFields();
            final int metaDataOffset;

            stream = new BufferedInputStream(urlConnection.getInputStream());

            if (headers.containsKey("icy-name")) {
                res.name = headers.get("icy-name").get(0);
            }

            if (headers.containsKey("icy-metaint")) {
                // found icy-metaint in the response headers
                metaDataOffset = Integer.parseInt(headers.get("icy-metaint").get(0));
            }
            else {
                int excludeCapacity = ExcludedHeaders.entries.size()+ExcludedAgents.entries.size()+ExcludedTypes.entries.size()+ExcludedHosts.entries.size();
                List<String> excluded = new ArrayList<String>(excludeCapacity);
                excluded.addAll(ExcludedHeaders.entries);
                excluded.addAll(ExcludedAgents.entries);
                excluded.addAll(ExcludedTypes.entries);
                excluded.addAll(ExcludedHosts.entries);

                // icy-metaint is not a response header, so fail if the connection matches
                // one of the excluded entries
                if (ConnectionFilter.isExcluded(urlConnection, excluded)) {
                    return res;
                }

                // metadata not found as a response header, attempt to find it in the output stream.
                // create a header buffer that will identify when the header was sent
                final HeaderBuffer headerBuffer = new HeaderBuffer(4096);

                // start time and timeout
                final long startTime = System.currentTimeMillis();
                int bytesRead = 0;

                int data;

                // read the stream into the header buffer until the end of the headers is detected, the stream ends,
                // the task is cancelled or the timeout is reached
                while ((data = stream.read()) != -1) {
                    // add the byte to the header buffer
                    headerBuffer.append((char) data);

                    // response headers will be terminated with a blank line, check the header buffer
                    if (headerBuffer.endsWith("\r\n\r\n")) {
                        break;
                    }

                    // if the task has been cancelled, return and don't fire the onMetadata event
                    if (isCancelled()) {
                        return res;
                    }

                    // detect if reading is taking more than our timeout period. if a server keeps
                    // sending the response headers one character at a time, they will never be terminated so we check for a timeout.
                    // only every 32K as constantly calling system time isn't that efficient
                    if (bytesRead++ > 32768) {
                        final long timeElapsed = System.currentTimeMillis() - startTime;

                        bytesRead = 0;

                        // a negative means the system time has changed, this should never happen
                        if (timeElapsed < 0 || timeElapsed >= timeoutMillis) {
                            return res;
                        }
                    }
                }

                // build a pattern to match the icy-metaint response header
                final Pattern pattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                final Matcher matcher = pattern.matcher(headerBuffer.toString());

                metaDataOffset = matcher.find()
                        ? Integer.parseInt(matcher.group(2))
                        : -1;
            }

            // -1 means no icy-metaint was found in the headers or the body.
            if (metaDataOffset == -1) {
                return res;
            }

            // data int that will be read from the stream
            int data;
            int bytesRead = 0;
            // The largest possible block is a length byte of 255 times 16, which is 4080. Until
            // the length byte arrives, this keeps the stop test from firing early.
            int metaDataLength = 4080; // 4080 is the max length
            final StringBuilder metaData = new StringBuilder(metaDataLength);

            // read from the input stream
            while ((data = stream.read()) != -1) {

                bytesRead++;

                // the byte after metaDataOffset bytes holds the metadata length in blocks of 16 bytes
                if (bytesRead == metaDataOffset + 1) {
                    metaDataLength = data * 16;
                }

                // read the metadata
                final boolean shouldReadMetadata = bytesRead > metaDataOffset + 1 && bytesRead <= metaDataOffset + metaDataLength + 1;

                if (shouldReadMetadata) {
                    // only add bytes that aren't 0x00
                    if (data != 0x00) {
                        metaData.append((char)data);
                    }
                }

                // stop reading the stream if we have read more bytes than metaDataOffset + metaDataLength or if the task called cancel
                if (bytesRead > metaDataOffset + metaDataLength || isCancelled()) {
                    break;
                }
            }

            // parse the metaData that was read back from the stream
            final Map<String, String> metadata = parseMetadata(metaData.toString());

            // Without StreamTitle the title stays "" from StreamInfo.
            if (metadata.containsKey("StreamTitle")) {
                // use the trimmed stream title
                res.title = metadata.get("StreamTitle").trim();
            }


        } catch (MalformedURLException e) {
            // return what has been read so far
        } catch (IOException e) {
            // return what has been read so far
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * "StreamTitle='A - B';StreamUrl='';" gives StreamTitle "A - B" and StreamUrl "". Segments not
     * in key='value' form are dropped, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseMetadata(final String metaDataString) {
        final String[] split = metaDataString.split(";");
        final Map<String, String> metaData = new HashMap<String, String>();
        final Pattern pattern = Pattern.compile("^([a-zA-Z]+)=\\'(.*)\\'$");
        Matcher matcher;

        for (int i = 0; i < split.length; i++) {
            matcher = pattern.matcher(split[i]);

            if (matcher.find()) {
                metaData.put(matcher.group(1), matcher.group(2));
            }
        }

        return metaData;
    }

    /**
     * This only stops delivery. The background read still runs to its end.
     */
    public final void detach() {
        listener = null;
    }

    public final String getUrl() {
        return url != null ? url : "";
    }

    /**
     * Clears the URL so getUrl returns "" for a cancelled task.
     */
    @Override
    protected final void onCancelled() {
        listener = null;
        url = "";
    }

    @Override
    protected final StreamInfo doInBackground(String... params) {
        return fetchStreamInfo(params);
    }

    @Override
    protected final void onPostExecute(StreamInfo result) {

        // if cancelled or listener is null, don't fire the event (quickly switching streams or listener unregistered)
        if (isCancelled() || listener == null) return;


        if (result != null) {
            listener.onMetadata(result.title, result.name);
        } else {
            listener.onMetadata("", "");
        }

    }
}
