/*
 * Runs playlist loading, expanding and saving as queued jobs on a background service worker. It
 * reports each outcome through local broadcasts and records a status in shared preferences.
 * Callers start the service with intents whose action selects the job. onHandleIntent dispatches
 * on that action, while onStartCommand intercepts CANCEL on the main thread and flags the running
 * loader or expander. Load and expand store their result in a static current playlist, which a
 * later save writes out and other components read or replace through the static accessors.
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
 * A service to load and save playlist data.
 * 
 */
public class Audio267262_PlaylistManager extends IntentService {

    // statuses
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // intent actions
    private static String ACTION_PREFIX = "com.lorneza.marionjola.Audio267262.PlaylistManager.";
    /**
     * Each action is the shared prefix plus a suffix; getActionPrefix exposes the prefix to
     * callers.
     */
    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered inside
     * this app process get them.
     */
    private static String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    // intent extras
    private static String EXTRA_PREFIX = "com.lorneza.marionjola.PlaylistManager.extra.";
    /**
     * Extras use a different prefix from the actions and appear both in job intents and in result
     * broadcasts; FILENAME, for example, goes in with LOAD and comes back in PLAYLIST_LOADED.
     */
    private static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The four RES_ID extras name string-array resources read by EXPAND; a missing one reads as 0.
     */
    private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The key and preferences file name under which setStatus persists the status as an enum name
     * and readStatus reads it back.
     */
    private static String KEY_STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_PREFERENCES_TAG = "com.lorneza.marionjola.Audio267262.PlaylistManager";

    /**
     * The loader field is reused: loadPlaylist stores a reader and savePlaylist a writer, so
     * CANCEL and onDestroy reach whichever ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked after loading and before expanding. It stays set for the
     * rest of this service instance, so jobs queued later on it also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance: IntentService stops itself once its queue is
     * empty, yet a later SAVE or EXPAND still finds the playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio267262_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio267262_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this service, for the caller to pass to
     * startService; loads started this way never end as STALE.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio267262_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // a max age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // try to cleanly terminate any loader or expander that is currently running
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent when the service is restarted, and there is no
        // job to run then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // LOAD
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // default is one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An absent or empty name aborts with ERROR_LOADING before any loader is created.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                // abort
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            // Any cancel signal ends the job as CANCELLED_LOADING, even a cancelled expander left
            // in the field by an earlier job, and this check takes precedence over a loaded
            // result.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else {
                if (loadedPlaylist != null) {
                    // broadcast PLAYLIST_LOADED
                    if (loadedPlaylist != null) {
                        Intent broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(PLAYLIST_LOADED_ACTION);
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes the shared current one only on success; receivers
                        // get just the id, and the object itself is reachable through
                        // getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        broadcastLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastLoaded);
                    }
                } else {
                    // broadcast PLAYLIST_NOT_LOADED
                    Intent broadcastNotLoaded = new Intent();
                    broadcastNotLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist tells receivers why nothing was loaded,
                    // normally STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    broadcastNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastNotLoaded);
                }
            }
        }

        // EXPAND
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // we actually expand the current playlist, not from the file
            final Playlist basePlaylist = Audio267262_PlaylistManager.currentPlaylist;
            // Expansion needs an earlier load or setCurrentPlaylist; otherwise it fails at once,
            // with no playlist id in the error.
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = basePlaylist.id;
            // read the resource ids of the playlist data
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing file name is not equal to the empty string, so the flag can stay true;
            // savePlaylist then rejects the null name with ERROR_SAVING after the expansion has
            // already been broadcast.
            boolean saveAfterExpanding = (!"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            // A CANCEL that arrived earlier stops the job before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {

                    // The expander starts from the base playlist's id and title; the rest of the
                    // base metadata is copied onto it below before expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (playlistExpander != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypesStr;

						files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypesStr = resources.getStringArray(trackTypesResId);
                        
                        // copy the remaining playlist data
                        playlistExpander.creator = basePlaylist.creator;
                        playlistExpander.info = basePlaylist.info;
                        playlistExpander.annotation = basePlaylist.annotation;
                        playlistExpander.image = basePlaylist.image;

                        // expand and build run on the worker thread, while onStartCommand may
                        // cancel the expander from the main thread meanwhile.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                trackTypesStr).build();
                    }
                }
            }
            // Checked before the result, so a cancelled expansion is never broadcast or saved,
            // even when build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // user cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which currentPlaylist becomes too.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // broadcast PLAYLIST_EXPANDED
                if (expandedPlaylist != null) {
                    Intent broadcastExpanded = new Intent();
                    broadcastExpanded.setAction(PLAYLIST_EXPANDED_ACTION);
                    broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastExpanded);
                }
                // Saving runs inside this same job, so the status moves on from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // The id taken before expanding still names the base playlist here.
                broadcastError(null, currentPlaylistId);
            }
        }

        // SAVE
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // we always save the current playlist
            final Playlist basePlaylist = Audio267262_PlaylistManager.currentPlaylist;
            // Whatever playlist is current when this job runs is what gets saved, so a SAVE queued
            // after an EXPAND writes the expanded one.
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(basePlaylist, fileName);
        }

        // CANCEL
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a long job is still running on the worker; the queued CANCEL intent later
        // reaches onHandleIntent and does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // try to cleanly terminate any loader or expander that is currently running
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to end, and onDestroy then signals the loader and expander
            // once more.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the data loaded and is fresh enough, otherwise null, and
     * records the outcome in the status. The loader stays in the field so a CANCEL can reach it
     * during the load.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the duration of the load itself does not
                // count toward the data's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // cancelled or failed: nothing loaded
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: timestamp 1000 and now 90000 give age 89000, which is fresh with
                    // maxAge 86400000 but STALE with maxAge 50000. A timestamp later than now
                    // makes the age negative, which also counts as STALE.
                    long age = now - playlistLoader.timestamp;
                    // only check data age if maxAge is positive
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and broadcasts PLAYLIST_SAVED on
     * success. A missing playlist or name fails with ERROR_SAVING and an error broadcast that
     * carries the name if there is one.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            // abort
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The writer replaces the loader field, which lets CANCEL mark it and makes onDestroy skip
        // it while the status is SAVING.
        playlistLoader = (playlist != null) ? new Playlist.PlaylistLoader(playlist) : null;
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(PLAYLIST_SAVED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Each change is written with commit, which blocks until it is stored, so a readStatus call
     * right afterwards sees the new value; every caller here runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store the status in our shared preferences
        SharedPreferences sPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor sEditor = sPrefs.edit();
            if (sEditor != null) {
                sEditor.putString(KEY_STATUS, status.name());
                sEditor.commit();
            }
        }
    }

    /**
     * The extra carries the status current at call time, so setStatus must come first, as each
     * caller here does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(ERROR_ACTION);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastError.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastError);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is an enum name written
     * by setStatus and is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sPreferences = contextWrapper
                .getSharedPreferences(Audio267262_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (sPreferences != null) {
            if (sPreferences.contains(Audio267262_PlaylistManager.KEY_STATUS)) {
                String statusStr = sPreferences.getString(Audio267262_PlaylistManager.KEY_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded job state even
     * after the service has stopped; EXPANDING, for example, remains if the process ended in the
     * middle of an expansion.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audio267262_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio267262_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio267262_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that the next EXPAND or SAVE job uses.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio267262_PlaylistManager.currentPlaylist = currentPlaylist;
    }

}
