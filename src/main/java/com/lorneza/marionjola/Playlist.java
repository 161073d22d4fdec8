package com.lorneza.marionjola;

import android.content.Context;
import android.content.res.Resources;

import com.lorneza.marionjola.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The tracks of an audio screen, with the one that is current and the order they play in. The
 * rows of a screen follow the tracks' own order; shuffling changes only the play order.
 */
public class Playlist {
    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the current track moves on: a user's command, or the end of the track playing.
     */
    enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    String id;
    String title;
    /**
     * The assets folder of the playlist's bundled tracks, named after the playlist's id.
     */
    String folder;
    String creator;
    String info;
    String annotation;
    String image;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 while no track is current. next() also sets it to -1 when an ended track passes the last
     * one with repeat off.
     */
    private int currentIndex = -1;
    /**
     * The play order while shuffled: the item indexes in the order they play.
     */
    private List<Integer> order;

    /**
     * True when a track type of the arrays needs its manager to expand it.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // True as soon as one entry is a PLAYLIST, which expand() replaces by its streams.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (TrackType.fromString(type) == TrackType.PLAYLIST) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called before a screen compares playlists; nothing has to be made ready for that.
     */
    static void prepare() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Not checked against the size; getCurrentItem() then returns null for an index out of
        // range.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matched with isSameAs, not equals. The first match wins when a track appears twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }

        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first equal uri wins; a null argument matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }

        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, even when both are one object.
        return other != null && id != null && id.equals(other.id);
    }

    boolean matches(Object other) {
        return this == other;
    }

    /**
     * True when the other playlist holds the same tracks in the same play order, as it does when
     * it is this playlist.
     */
    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }

        // A shuffled and an unshuffled list never match, even with the same tracks. Play orders
        // are compared by value.
        if (other == null || other.size() != size() || (order == null) != (other.order == null)
                || (order != null && !order.equals(other.order))) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }

        return true;
    }

    void shuffle() {
        // Builds a new permutation of 0..size-1 on each call, e.g. [2, 0, 1] for three items. The
        // current index is left as it is.
        order = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }

        Collections.shuffle(order);
    }

    /**
     * Moves to the track after the current one in the play order. A track that ends plays again
     * while repeating one track, and ends the list at its end unless repeating all tracks; a
     * user's command always moves on, from the last track to the first.
     */
    void next(AdvanceType type) {
        // An empty list, or a track that ended while repeating one track, keeps the current index.
        if (items.isEmpty() || (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }

        // With no current track, playPosition() is -1, so this starts at position 0 of the play
        // order.
        int position = playPosition() + 1;

        if (position >= items.size()) {
            // Only a track that ends with repeat off stops at the end. Repeat-all and user
            // commands wrap to position 0.
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }

            position = 0;
        }

        currentIndex = playOrder().get(position);
    }

    /**
     * Moves to the track before the current one in the play order, from the first to the last.
     */
    void previous() {
        if (!items.isEmpty()) {
            // With no current track, -1 - 1 = -2, which also wraps to the last position.
            int position = playPosition() - 1;

            currentIndex = playOrder().get(position < 0 ? items.size() - 1 : position);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one built for a different number of items, is reshuffled before
            // use.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }

            return order;
        }

        // Builds a new identity order on each call, e.g. [0, 1, 2]. A shuffled order is kept but
        // not used here.
        List<Integer> sequence = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }

        return sequence;
    }

    /**
     * The current track's place in the play order, or -1 without one.
     */
    private int playPosition() {
        // currentIndex is boxed, so indexOf(Object) searches for that value rather than reading a
        // position.
        return playOrder().indexOf(currentIndex);
    }

    /**
     * Builds a playlist from the four parallel arrays of files, titles, descriptions and track
     * types: a screen's from its resources at once, a manager's expanding the playlist entries
     * from the network.
     */
    static class PlaylistExpander {
        String id;
        /**
         * The class name of the screen that the playlist belongs to.
         */
        String owner;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String creator;
        String info;
        String annotation;
        String image;

        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private volatile boolean failed;

        PlaylistExpander(Context context) {
            // Starts with no id and no title.
            this(null, null);
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the array resources as they are, without expanding any.
         */
        PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources res = context.getResources();

            add(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId), false);

            return this;
        }

        /**
         * Adds the tracks, replacing each playlist entry by the streams its PLS file lists. This
         * reads from the network, so it runs on a worker thread.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The flags are volatile so isRunning() and isPending() called on another thread see
            // each change.
            running = true;
            add(files, titles, descriptions, types, true);
            running = false;
            done = true;

            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // Stops at the first cancel or failed PLS read. The arrays are read in step, so each
            // has to be at least as long as files.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                TrackType type = TrackType.fromString(types[i]);

                if (expand && type == TrackType.PLAYLIST) {
                    addStreams(files[i], titles[i], descriptions[i]);
                }
                else {
                    // Entries are kept as they are, playlist entries included when not expanding.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
        }

        /**
         * Reads the FileN and TitleN entries of a PLS file; a stream without a title takes the
         * playlist entry's.
         */
        private void addStreams(String url, String title, String description) {
            Properties pls = new Properties();

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    pls.load(in);
                }
                finally {
                    connection.disconnect();
                }
            }
            catch (IOException e) {
                // One unreadable PLS file fails the whole expansion, and build() then returns
                // null.
                failed = true;
                return;
            }

            // Reads from File1 upward and stops at the first missing number, so File1, File2 and
            // File4 give two streams.
            for (int n = 1; pls.getProperty("File" + n) != null; n++) {
                items.add(new AudioItem(pls.getProperty("File" + n), pls.getProperty("Title" + n, title),
                        description, TrackType.STREAM));
            }
        }

        /**
         * The playlist, or null when the expansion was cancelled or failed.
         */
        Playlist build() {
            if (cancelled || failed) {
                return null;
            }

            Playlist playlist = new Playlist();

            playlist.id = id;
            playlist.title = title;
            // The folder is always the id here.
            playlist.folder = id;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            // Copied into the playlist's own list, so later adds to the expander leave it
            // unchanged.
            playlist.items.addAll(items);

            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            // True only before expand() starts; after withTracks() alone it stays pending.
            return !running && !done;
        }
    }

    /**
     * Reads a playlist from a file in the app's files directory, or writes one there, as JSON.
     * The file's age is its last change.
     */
    static class PlaylistLoader {
        enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread while the manager's worker thread loads.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's lastModified time in milliseconds, set by load(); 0 until then.
         */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;

            try {
                File file = context.getFileStreamPath(fileName);
                // The whole file is read into one buffer sized by its length. A missing file has
                // length 0 and then throws FileNotFoundException when opened.
                byte[] data = new byte[(int) file.length()];

                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }

                timestamp = file.lastModified();
                json = new JSONObject(new String(data, "UTF-8"));
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }

            // A cancel that came in during the load is kept rather than overwritten by FINISHED.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Call only after load() has succeeded, since json is set there.
         */
        Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist playlist = new Playlist();
                // A file without a tracks array fails as a whole. The other keys are optional and
                // read back as null.
                JSONArray tracks = json.getJSONArray("tracks");

                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.folder = json.optString("folder", null);
                playlist.creator = json.optString("creator", null);
                playlist.info = json.optString("info", null);
                playlist.annotation = json.optString("annotation", null);
                playlist.image = json.optString("image", null);

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A type name that is no TrackType constant throws IllegalArgumentException,
                    // which is reported as a failed read.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), TrackType.valueOf(track.getString("type")));

                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    playlist.items.add(item);
                }

                return playlist;
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;

            try {
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();

                // put() with a null value removes the key, so null fields are left out and read
                // back as null by optString(..., null).
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);

                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();

                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    // Stored by name and read back with valueOf, so constants may be reordered but
                    // not renamed.
                    track.put("type", item.type.name());
                    tracks.put(track);
                }

                json.put("tracks", tracks);

                // MODE_PRIVATE replaces an existing file of that name.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }

            state = LoaderState.FINISHED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
