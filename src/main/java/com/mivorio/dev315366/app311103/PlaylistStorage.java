/*
 * Writes a Playlist as a JSON object holding timestamp, id, folder, ownerClass and a tracks array
 * of uri, title, description and container type name, and reads the same shape back. Both load and
 * save pass through start(), which refuses to run once state is CANCELLED, and end through
 * finish(), which never overwrites a cancel. save() needs the playlist given to the constructor;
 * the no-argument instance holds none until load() succeeds.
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON, with the time of saving, in the app's private files, and loads it
 * back. A missing file is a FileNotFoundException; unreadable JSON leaves the state FAILED. The
 * state may be set to CANCELLED from another thread while a load runs.
 */
public class PlaylistStorage {
    /**
     * Public and volatile so another thread can set CANCELLED; load checks it after reading, and
     * finish() keeps it.
     */
    public volatile TaskState state = TaskState.PENDING;
    /** When the playlist was saved, in milliseconds since the epoch. */
    public long timestamp;
    private Playlist playlist;

    /** For loading. */
    public PlaylistStorage() {
    }

    /** For saving the given playlist. */
    public PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isPending() { return state == TaskState.PENDING; }
    public boolean isRunning() { return state == TaskState.RUNNING; }
    public boolean isCancelled() { return state == TaskState.CANCELLED; }
    public boolean hasFailed() { return state == TaskState.FAILED; }

    public void load(Context context, String fileName) throws IOException {
        // A storage cancelled before starting returns silently, leaving playlist and timestamp as
        // they were.
        if (!start()) return;
        String text;
        // A missing file throws FileNotFoundException here, outside the try below, so that case is
        // not recorded as FAILED.
        InputStream in = context.openFileInput(fileName);
        try {
            // Passes 0 as the limit argument where PlaylistExpander passes its list size limit.
            text = new String(FileUtils.readStream(in, 0), "UTF-8");
        } catch (IOException e) {
            finish(TaskState.FAILED);
            throw e;
        } finally {
            in.close();
        }
        // A cancel during the read skips parsing, so playlist stays null and state stays
        // CANCELLED.
        if (isCancelled()) return;
        try {
            JSONObject json = new JSONObject(text);
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject t = array.getJSONObject(i);
                // getString throws JSONException for a missing key and valueOf throws
                // IllegalArgumentException for an unknown type name; both end in FAILED below.
                tracks.add(new AudioItem(t.getString("uri"), t.getString("title"),
                        t.getString("description"), MediaContainerType.valueOf(t.getString("type"))));
            }
            // save() leaves the ownerClass key out when it is null, because JSONObject.put with a
            // null value removes the mapping, and optString then gives null back.
            playlist = new Playlist(json.getString("id"), json.getString("folder"), tracks,
                    json.optString("ownerClass", null));
            // Read after the playlist is built, so a missing timestamp gives FAILED while playlist
            // is already set.
            timestamp = json.getLong("timestamp");
            finish(TaskState.FINISHED);
        } catch (JSONException e) {
            // Bad JSON fails quietly: state becomes FAILED without an exception, unlike a read
            // error.
            finish(TaskState.FAILED);
        } catch (IllegalArgumentException e) {
            finish(TaskState.FAILED);
        }
    }

    /** The loaded playlist. */
    public Playlist toPlaylist(Context context) {
        // Null until load() has built a playlist on the no-argument instance.
        return playlist;
    }

    public void save(Context context, String fileName) throws IOException {
        // Save goes through the same cancel check as load.
        if (!start()) return;
        try {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                tracks.put(new JSONObject()
                        .put("uri", item.getUri())
                        .put("title", item.getTitle())
                        .put("description", item.getDescription())
                        .put("type", item.getContainerType().name()));
            }
            // Kept in the field as well, so the caller can read the saved time.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.getId())
                    .put("folder", playlist.getFolder())
                    .put("ownerClass", playlist.getOwnerClass())
                    .put("tracks", tracks);
            // MODE_PRIVATE replaces any earlier file of the same name rather than appending.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish(TaskState.FINISHED);
        } catch (JSONException e) {
            finish(TaskState.FAILED);
            // Wrapped so callers of save() handle a single exception type.
            throw new IOException(e);
        } catch (IOException e) {
            finish(TaskState.FAILED);
            throw e;
        }
    }

    /**
     * A cancel that arrives after this check is still respected, because finish() will not
     * overwrite it.
     */
    private boolean start() {
        if (state == TaskState.CANCELLED) return false;
        state = TaskState.RUNNING;
        return true;
    }

    private void finish(TaskState end) {
        // Keeps CANCELLED from being replaced by FINISHED or FAILED.
        if (state != TaskState.CANCELLED) state = end;
    }
}
