package com.lorneza.marionjola;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.lorneza.marionjola.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by uri. Screens read it from background tasks while the
 * service changes it on the main thread, so the entries are held in a concurrent map. Every change
 * is passed to the status listener.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface AudioCacheMapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    AudioCacheMapListener listener;
    /**
     * volatile because the listener is set on one thread and read from others. changed() copies it
     * to a local, so it cannot turn null between the check and the call.
     */
    volatile StatusListener statusListener;

    AudioCacheMap(AudioCacheMapListener listener) {
        this.listener = listener;
    }

    /**
     * Reads a map written by {@link #write(File)}.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read at once, so its length must fit in an int.
        byte[] data = new byte[(int) file.length()];

        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }

        AudioCacheMap cacheMap = new AudioCacheMap(null);
        // This uses the same UTF-8 that write() uses.
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        Iterator<String> uris = json.keys();

        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            // obtain() notifies no one; a freshly read map has no listener anyway.
            CacheItem item = cacheMap.obtain(uri);

            // Every field is required: a missing key throws JSONException. An unknown state name
            // throws IllegalArgumentException from valueOf.
            item.state = CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.cached = entry.getBoolean("cached");
            item.progress = entry.getInt("progress");
        }

        return cacheMap;
    }

    void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();

        for (CacheItem item : items.values()) {
            JSONObject entry = new JSONObject();

            entry.put("state", item.state.name());
            entry.put("fileName", item.fileName);
            entry.put("cached", item.cached);
            entry.put("progress", item.progress);
            // Keys are uris, so each entry appears once, as read() expects.
            json.put(item.uri, entry);
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * This creates the entry on first use, so the setters work for uris that are not yet in the
     * map.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }

        return item;
    }

    /**
     * The listener is told only the state, even when the flag, the progress or the path is what
     * changed.
     */
    private void changed(String uri, CacheItem item) {
        StatusListener statusListener = this.statusListener;

        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    boolean contains(String uri) {
        // The null check is needed because ConcurrentHashMap throws on null keys.
        return uri != null && items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;

        // Never null: an unknown uri gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    CacheState getState(String uri) {
        return getItem(uri).state;
    }

    void setState(String uri, CacheState state) {
        CacheItem item = obtain(uri);

        item.state = state;
        changed(uri, item);
    }

    boolean hasFile(String uri) {
        return getItem(uri).cached;
    }

    void setFlag(String uri, boolean value) {
        CacheItem item = obtain(uri);

        item.cached = value;
        changed(uri, item);
    }

    void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);

        item.progress = progress;
        changed(uri, item);
    }

    /**
     * The absolute path of the entry's file, or null before one is set.
     */
    String getPath(String uri) {
        String fileName = getItem(uri).fileName;

        // An empty file name means no path was set.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : null;
    }

    /**
     * Paths are made by {@link #createPath(String)}, so only the file's name is kept.
     */
    void setPath(String uri, String path) {
        CacheItem item = obtain(uri);

        // Only the name is kept. getPath() puts it back under getDirectory(), so a path from
        // another directory would come back as if it were in the cache directory.
        item.fileName = new File(path).getName();
        changed(uri, item);
    }

    /**
     * A path in the cache directory that no file holds yet, named after the uri and keeping its
     * extension so that the player can tell the file's type.
     */
    String createPath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // getFileExtensionFromUrl gives "" when the uri has none, and then there is no suffix.
        String suffix = extension.length() > 0 ? "." + extension : "";
        // hashCode may be negative; toHexString gives its two's complement, so -1 becomes
        // "ffffffff". Different uris can share a hash, and the loop below keeps their files apart.
        String name = Integer.toHexString(uri.hashCode());
        File file = new File(getDirectory(), name + suffix);

        // For example, "1a2b.mp3" is taken, so "1a2b_1.mp3" is tried, then "1a2b_2.mp3". Only
        // existence is checked; no name is reserved until its file is created.
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), name + "_" + n + suffix);
        }

        return file.getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorneza.marionjola/cache/audio").getPath();
    }

    /**
     * The other map's entries are newer, so they replace this map's entries for the same uris.
     */
    void mergeFrom(AudioCacheMap other) {
        // putAll puts the other map's item objects themselves in this map. The status listener is
        // not told.
        items.putAll(other.items);
    }
}
