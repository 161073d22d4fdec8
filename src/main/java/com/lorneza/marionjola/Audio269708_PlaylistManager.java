/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each stage as a PlaylistStatus, both in a field and in private shared preferences,
 * and reports each outcome through a local broadcast. A LOAD stores its result in the static
 * loadedPlaylist, a later EXPAND reads and replaces it, and a SAVE writes whatever it currently
 * holds. A CANCEL intent is acted on at once in onStartCommand on the main thread: it flags the
 * field and the current loader and expander, and the worker checks those flags after its blocking
 * call returns. Static readers let other components query the persisted status without binding to
 * the service.
 */
package com.lorneza.marionjola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio269708_PlaylistManager
        extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts report its name, so it must be set before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; it is replaced only by a successful load or
     * expansion.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The loader for the current load or save, replaced on each call; volatile so a cancel on the
     * main thread reaches the instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader fileStore;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true in this class, so once set it affects every later LOAD and EXPAND this
     * instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast below relies on it being non-null.
     */
    private LocalBroadcastManager broadcaster;

    public Audio269708_PlaylistManager() {
        super("Audio269708_PlaylistManager");
    }

    public static String getActionPrefix() {
        // The action and broadcast names used below all start with this prefix.
        return "com.lorneza.marionjola.Audio269708.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so another component calling readStatus right after sees
        // the new stage; blocking here is acceptable because this runs on the worker thread.
        SharedPreferences sharedPref = getSharedPreferences(
                "com.lorneza.marionjola.Audio269708.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when nothing has been stored yet; a stored name that is not a constant
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                "com.lorneza.marionjola.Audio269708.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both report busy during
        // an expansion.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can reach work that is
        // already running on the worker.
        if ((intent != null) && "com.lorneza.marionjola.Audio269708.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                // Sets the loader state directly, because the worker thread is still inside load
                // and cannot be interrupted any other way here.
                fileStore.state = Playlist.PlaylistLoader
                        .LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and it reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone so a save in progress is not marked cancelled;
        // pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isRunning() || fileStore.isPending()) {
                    fileStore.state = Playlist.PlaylistLoader
                            .LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the one-day default (86400000 ms) instead.
        Intent intent = new Intent("com.lorneza.marionjola.Audio269708.PlaylistManager.action.LOAD", null, context,
                Audio269708_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.lorneza.marionjola.Audio269708.PlaylistManager.action.LOAD".equals(action)) {
                // Set before loading so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
                long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename,
                            maxAgeInMilliseconds);

                    // The result is discarded if anything was cancelled, including an expander
                    // left over from an earlier EXPAND in this instance.
                    boolean loadCancelled =
                            this.cancelled ||
                                    (fileStore != null &&
                                            fileStore.isCancelled()) ||
                                    (expander != null &&
                                            expander.isCancelled());

                    if (!loadCancelled) {
                        if (result != null) {
                            if (result != null) {
                                Intent outgoingIntent = new Intent();
                                outgoingIntent.setAction(
                                        "com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                outgoingIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getLoadedPlaylist already see the new playlist.
                                loadedPlaylist = result;
                                outgoingIntent.putExtra(
                                        "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
                                outgoingIntent.putExtra(
                                        "com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcaster.sendBroadcast(outgoingIntent);
                            }
                        } else {
                            // A null result that was not cancelled means loadPlaylist has already
                            // set STALE, NOT_FOUND or ERROR_LOADING, and that status is sent as
                            // the reason.
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoingIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            outgoingIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(outgoingIntent);
                        }
                    } else {
                        // A cancelled load is reported through the generic ERROR broadcast, with
                        // CANCELLED_LOADING as its status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ("com.lorneza.marionjola.Audio269708.PlaylistManager.action.EXPAND".equals(action)) {
                // Set first so both isLoading and isSaving report busy while expanding.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = loadedPlaylist;
                if (source != null) {
                    Playlist result = null;
                    String sourcePlaylistId = source.id;
                    // Each resource id defaults to 0 when absent, which getStringArray rejects
                    // with Resources.NotFoundException, so callers must supply all four.
                    int filesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveExpansionAsFilename = intent.getStringExtra(
                            "com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
                    boolean saveExpansionAs = false;

                    // A null filename passes this test, so the flag can still be read;
                    // savePlaylist then rejects the null name and ends in ERROR_SAVING.
                    if (!"".equals(saveExpansionAsFilename)) {
                        saveExpansionAs = intent.getBooleanExtra(
                                "com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before expansion starts ends the request here without
                    // reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so a CANCEL on the main
                                // thread can reach it while expand runs.
                                this.expander =
                                        new Playlist.PlaylistExpander(
                                                source.id, source.title);
                                if (expander != null) {
                                    String[] files =
                                            resources.getStringArray(
                                                    filesResId);
                                    String[] titles =
                                            resources.getStringArray(
                                                    titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(
                                                    descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(
                                                    trackTypesResId);
                                    Playlist.PlaylistExpander localExpander;
                                    localExpander = this.expander;
                                    // carry the source playlist's properties over to the expander
                                    localExpander.creator = source.creator;
                                    localExpander.info = source.info;
                                    localExpander.annotation = source.annotation;
                                    localExpander.image = source.image;

                                    // expand returns a builder, and build produces the new
                                    // playlist that replaces the source.
                                    result = localExpander.expand(files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancellation wins even when a result was
                    // produced.
                    boolean expanderInterrupted = (this.expander != null)
                        && this.expander.isCancelled();

                    if (expanderInterrupted) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                sourcePlaylistId);
                    }
                    else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is notified with the expanded result, not with the
                            // source playlist.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent outgoingIntent = new Intent();
                                outgoingIntent.setAction(
                                        "com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                outgoingIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later SAVE writes the
                                // expanded version.
                                loadedPlaylist = result;
                                outgoingIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID",
                                        result.id);
                                broadcaster.sendBroadcast(outgoingIntent);
                            }
                            // The save runs only after the EXPANDED broadcast; status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveExpansionAs) {
                                savePlaylist(result,
                                        saveExpansionAsFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,
                                    sourcePlaylistId);
                        }
                    }

                } else {
                    // There is nothing to expand until a LOAD has succeeded, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.lorneza.marionjola.Audio269708.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null loaded playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist source = loadedPlaylist;
                String filename = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
                savePlaylist(source, filename);
            }

            else if ("com.lorneza.marionjola.Audio269708.PlaylistManager.action.CANCEL".equals(action)) {
            }

        }

    }

    private Playlist loadPlaylist(String filename,
                                        long maxAgeMillisecs) {

        Playlist result = null;
        // Assigned to the shared field before load, so onStartCommand and onDestroy can cancel
        // this exact loader.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Captured before loading, so the time spent reading the file does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled load falls through both branches, returns null and leaves the status
                // at LOADING; the caller sees the cancellation and sets CANCELLED_LOADING.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long playlistAgeMillisecs = currentTime
                            - fileStore.timestamp;

                    // With a max age of 86400000, a timestamp 1000 ms in the future gives an age
                    // of -1000 and a 25-hour-old file gives 90000000; both count as STALE, and a
                    // max age of 0 accepts any age.
                    if (maxAgeMillisecs > 0L
                            && ((playlistAgeMillisecs < 0L )
                                || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built and handed to the audio service only when it is
                        // fresh, so a stale file yields null.
                        result = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // send result to audio service.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist source,
                                    String filename) {

        // Rejects a null playlist and a null or empty filename before any loader is created.
        if (source != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader, so the SAVING check in onDestroy protects this save from
            // being cancelled.
            fileStore = new Playlist.PlaylistLoader(source);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    // SAVED is set only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        // Reads the current status field, so every caller sets the failure status before calling;
        // the filename and id extras are added only when they are non-null.
        intent.setAction("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
