/*
 * Collects tracks from two sources, a list taken as it is and groups of parallel arrays, and turns
 * them into one Playlist in build(). build() copies the ready tracks first, then walks each array
 * group in the order it was added. Ordinary entries become tracks directly, while pls and m3u
 * entries are fetched by fetchEntries, parsed by parsePls or parseM3u, resolved against the list's
 * own location and added as STREAM tracks. state and cancelled are volatile so another thread can
 * watch progress and stop the loop between entries. Setters return this, so calls can be chained
 * before build().
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Builds a Playlist from a folder and the four parallel track arrays (files, titles,
 * descriptions, types). Each pls or m3u entry is fetched (over HTTP, or from a file: URL) and
 * replaced by the live streams it lists. build() answers null when a fetch or parse fails or the
 * expansion is cancelled; cancel() may be called from another thread while build() runs.
 */
public class PlaylistExpander {
    /**
     * Used for both the connect and the read timeout, so one slow list server can hold build() for
     * up to 15 s in each phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * 64 × 1024 = 65536, passed to FileUtils as the size limit when reading a list file or an HTTP
     * response.
     */
    private static final int MAX_LIST_SIZE = 64 * 1024;

    private volatile TaskState state = TaskState.PENDING;
    /**
     * Nothing in this class clears it, so once cancel() has run every later build() answers null.
     */
    private volatile boolean cancelled;

    private String id;
    private String folder;
    /**
     * These tracks always come before every entry of the array groups in the built playlist.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Slots 0 to 3 hold files, titles, descriptions and types; the last three must be at least as
     * long as files, or the index error fails build() and it answers null.
     */
    private final List<String[][]> arrays = new ArrayList<String[][]>();
    private PlaylistFillMode fillMode = PlaylistFillMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClass;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /** The asset folder, which is also the playlist's id. */
    public PlaylistExpander setFolder(String folder) {
        this.id = folder;
        this.folder = folder;
        return this;
    }

    /** Reads the four string-array resources of a station's tracks. */
    public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources r = context.getResources();
        return addTracks(r.getStringArray(filesId), r.getStringArray(titlesId),
                r.getStringArray(descriptionsId), r.getStringArray(typesId));
    }

    /** Starts from the tracks of another playlist. */
    public PlaylistExpander setTracks(List<AudioItem> items) {
        // Replaces items from an earlier setTracks(List) but keeps the array groups added with
        // addTracks.
        tracks.clear();
        if (items != null) tracks.addAll(items);
        return this;
    }

    /** Appends the tracks of four parallel arrays; pls and m3u entries are expanded by build(). */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Only references are stored; nothing is read or fetched until build().
        arrays.add(new String[][] {files, titles, descriptions, types});
        return this;
    }

    public PlaylistExpander setFillMode(PlaylistFillMode mode) { fillMode = mode; return this; }
    public PlaylistExpander setPlaylistMode(PlaylistMode mode) { playlistMode = mode; return this; }
    public PlaylistExpander setRepeatMode(RepeatMode mode) { repeatMode = mode; return this; }
    public PlaylistExpander setOwnerClass(String className) { ownerClass = className; return this; }

    public void cancel() {
        cancelled = true;
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() { return cancelled; }
    public boolean isPending() { return state == TaskState.PENDING; }
    public boolean isRunning() { return state == TaskState.RUNNING; }

    /** The playlist, or null when expansion failed or was cancelled. */
    public Playlist build() {
        // A cancel before starting returns null and leaves state as cancel() set it.
        if (cancelled) return null;
        state = TaskState.RUNNING;
        // Working on a copy leaves the tracks field unchanged by the expansion.
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        try {
            for (String[][] a : arrays) {
                String[] files = a[0], titles = a[1], descriptions = a[2], types = a[3];
                for (int i = 0; i < files.length; i++) {
                    // Checked once per entry, so a cancel takes effect between entries, not during
                    // a fetch already under way.
                    if (cancelled) return null;
                    MediaContainerType type = MediaContainerType.parse(types[i]);
                    // Every entry of a fetched list becomes a STREAM track carrying this row's
                    // description; a title from the list wins over the array's title.
                    if (type.isPlaylistFile()) {
                        for (String[] e : fetchEntries(files[i], type)) {
                            // Example: an m3u line with no #EXTINF before it has a null title, so
                            // titles[i] is used.
                            String title = e[1] != null ? e[1] : titles[i];
                            items.add(new AudioItem(e[0], title, descriptions[i], MediaContainerType.STREAM));
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            state = TaskState.FAILED;
            return null;
        }
        // A cancel during the last fetch still discards the result.
        if (cancelled) return null;
        Playlist p = new Playlist(id, folder, items, ownerClass);
        p.setPlaylistMode(playlistMode);
        p.setRepeatMode(repeatMode);
        state = TaskState.FINISHED;
        return p;
    }

    /** Fetches a pls or m3u list and answers its entries (resolved) with their titles or null. */
    private List<String[]> fetchEntries(String listUrl, MediaContainerType type) throws IOException {
        String text;
        String localPath = null;
        // A file: URL is read from its local path, which is kept for resolving relative entries;
        // every other URL goes through HttpURLConnection.
        if (FileUtils.isFileUrl(listUrl)) {
            localPath = Uri.parse(listUrl).getPath();
            text = new String(FileUtils.readStream(FileUtils.openFileStream(localPath, MAX_LIST_SIZE), MAX_LIST_SIZE), "UTF-8");
        } else {
            HttpURLConnection c = (HttpURLConnection) new URL(listUrl).openConnection();
            c.setConnectTimeout(TIMEOUT_MILLIS);
            c.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200 fails this list and so the whole build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + listUrl);
                }
                InputStream in = c.getInputStream();
                // The stream is closed before disconnect, and both run even when reading throws.
                try {
                    text = new String(FileUtils.readStream(in, MAX_LIST_SIZE), "UTF-8");
                } finally {
                    in.close();
                }
            } finally {
                c.disconnect();
            }
        }
        // Any type other than PLS is parsed as m3u.
        List<String[]> entries = type == MediaContainerType.PLS ? parsePls(text) : parseM3u(text);
        for (String[] entry : entries) {
            // Entries not starting with http: or https: in any case are relative: against a local
            // list they go through FileUtils.resolvePath, otherwise URL resolution replaces the
            // list URL's last path segment with the entry.
            if (!entry[0].matches("(?i)https?:.*")) {
                entry[0] = localPath != null
                        ? FileUtils.resolvePath(entry[0], localPath)
                        : new URL(new URL(listUrl), entry[0]).toString();
            }
        }
        // Checked after parsing, so a list with no usable entries fails rather than adding
        // nothing.
        if (entries.isEmpty()) throw new IOException("no entries in " + listUrl);
        return entries;
    }

    /** FileN= lines give the entries, TitleN= lines their titles. */
    static List<String[]> parsePls(String text) {
        // TreeMap keeps entries in numeric order of N, so File2 precedes File10 whatever order the
        // lines come in.
        TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            // Keys are matched case-insensitively, and a value keeps any '=' after the first one.
            String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = line.substring(eq + 1).trim();
            boolean file = key.startsWith("file"), title = key.startsWith("title");
            if (!file && !title) continue;
            int n;
            try {
                // Example: key "file3" gives N = 3; "file" alone or "filename" does not parse and
                // the line is skipped.
                n = Integer.parseInt(key.substring(file ? 4 : 5));
            } catch (NumberFormatException e) {
                continue;
            }
            String[] entry = entries.get(n);
            // File and Title lines with the same N share one entry; a repeated key keeps its last
            // value.
            if (entry == null) entries.put(n, entry = new String[2]);
            entry[file ? 0 : 1] = value;
        }
        List<String[]> list = new ArrayList<String[]>();
        for (String[] entry : entries.values()) {
            // A Title without a matching non-empty File is dropped.
            if (entry[0] != null && entry[0].length() > 0) list.add(entry);
        }
        return list;
    }

    /** Non-comment lines give the entries; #EXTINF:secs,title gives the next entry's title. */
    static List<String[]> parseM3u(String text) {
        List<String[]> list = new ArrayList<String[]>();
        String title = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            // Case-insensitive match on the 8-character "#EXTINF:" prefix; the title is everything
            // after the first comma.
            if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                int comma = line.indexOf(',');
                // No comma, or a comma as the last character, leaves the title null;
                // "#EXTINF:-1,Jazz" gives "Jazz".
                title = comma >= 0 && comma < line.length() - 1 ? line.substring(comma + 1).trim() : null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                list.add(new String[] {line, title});
                // A title applies to the next entry only.
                title = null;
            }
        }
        return list;
    }
}
