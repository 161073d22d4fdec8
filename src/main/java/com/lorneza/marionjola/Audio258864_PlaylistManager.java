/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in a field and in a private preferences file, so the static
 * isLoading, isExpanding and isSavingOrExpanding checks can read progress from any Context without
 * a service instance. The static currentPlaylist carries a playlist from one request to the next:
 * a load or an expand replaces it, and expand and save read it. Cancel requests act in
 * onStartCommand, outside the worker queue, by setting a flag and cancelling whichever loader or
 * expander is stored at that moment.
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

public class Audio258864_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.lorneza.marionjola.Audio258864.PlaylistManager.";

    /**
     * Extra keys use a shorter prefix than actions, so they do not start with the value returned
     * by getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.lorneza.marionjola.PlaylistManager.";

    /**
     * This file holds only one entry, the status name under PREFKEY_STATUS, written by setStatus
     * and read back by loadStatus.
     */
    private static final String PREFS_NAME = "com.lorneza.marionjola.Audio258864.PlaylistManager";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * The broadcasts go out only through LocalBroadcastManager, so receivers must register with it
     * to see them.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 turns off the age check; if the extra is absent, onHandleIntent uses 86400000
     * ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String PREFKEY_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * The field is static so the playlist survives after the service instance stops once its queue
     * is empty, and so other classes can read it through getCurrentPlaylist and set it through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * This is assigned in onCreate, so every broadcasting method relies on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename)
    {
        // The max age is set to 0 so the saved file is accepted whatever its timestamp.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio258864_PlaylistManager.class);
        loadIntent.putExtra(Audio258864_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio258864_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing or unreadable file; each case
     * except cancel also records its status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        long now = 0;
        Playlist playlist = null;
        // A new loader is stored in the shared field so that a cancel arriving during load() marks
        // this operation.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                now = System.currentTimeMillis();
                // Load the playlist data
                loader.load(this, filename);
                // A cancelled load sets no status here, so LOADING stays in place until
                // onHandleIntent sees loader.isCancelled() and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                {
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // now is taken before load() runs. For example, with now = 10000, a timestamp of
                // 4000 and a max age of 5000, elapsed is 6000, which exceeds 5000, so the result
                // is STALE. A timestamp later than now gives a negative elapsed value, which is
                // also treated as stale.
                long elapsedTime = now - loader.timestamp;
                if (maxAgeMillisecs > 0
                    && (elapsedTime < 0 || (elapsedTime > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before currentPlaylist changes, because onHandleIntent
                // assigns it only after this method returns.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fne)
            {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        // The result is UNKNOWN when nothing has been saved yet. Enum.valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREFKEY_STATUS))
        {
            status = PlaylistStatus.valueOf(
                statusPrefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // The status is set before broadcastError because the error intent carries the current
        // value of this.status.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the shared loader during a save is harmless for onDestroy, which skips
        // cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(Audio258864_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field update feeds the broadcasts of this instance. commit() writes the preferences
        // synchronously, so the static status checks see the new value as soon as this returns.
        this.status = status;
        SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null)
        {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null)
            {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each new service instance starts at UNKNOWN, even though the persisted value may still hold
     * a status from an earlier run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void broadcastError(String filename, String playlistId)
    {
        // EXTRA_STATUS always comes from the last setStatus call, while the filename and playlist
        // id are added only when they are non-null.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio258864_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(Audio258864_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(Audio258864_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audio258864_PlaylistManager.loadStatus(context);
        // EXPANDING also counts as loading here, so callers wait while an expansion runs as well.
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio258864_PlaylistManager.loadStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    public Audio258864_PlaylistManager()
    {
        // IntentService uses this string as the name of its worker thread.
        super("Audio258864_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-progress save is left to finish so its file write is not cut short, while a
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        String playlistId = null;

        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is recorded first, and each later path overwrites it with the final outcome.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(Audio258864_PlaylistManager.EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(Audio258864_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist also returns null on cancel, so the cancel check has to come before the
            // null check. Otherwise a cancel would be reported as PLAYLIST_NOT_LOADED.
            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // If cancelled, don't go on
            if (cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null)
            {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist recorded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(Audio258864_PlaylistManager.EXTRA_STATUS, status.name());
                i.putExtra(Audio258864_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }

            if (playlist != null)
            {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast is sent, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                i.putExtra(Audio258864_PlaylistManager.EXTRA_FILENAME, filename);
                i.putExtra(Audio258864_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(i);
            }

            return;
        }

        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = null;
            // Reading the static field once into a local keeps the same source for the whole
            // expansion, even if setCurrentPlaylist is called meanwhile.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = sourcePlaylist.id;

            // All four ids default to 0 when missing, so callers are expected to supply every
            // string-array resource.
            int filesResId = intent.getIntExtra(
                Audio258864_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                Audio258864_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                Audio258864_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                Audio258864_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Audio258864_PlaylistManager.EXTRA_FILENAME);
            // Only an empty filename turns auto-save off here. A missing filename still passes,
            // and savePlaylist then records ERROR_SAVING.
            boolean autoSaveFile = (!"".equals(filename)
                && intent.getBooleanExtra(Audio258864_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander is stored in the shared field before expand() runs, so
                    // onStartCommand or onDestroy can cancel it partway through. The source's
                    // creator, info, annotation and image are copied onto it.
                    expander = new Playlist.PlaylistExpander(
                        sourcePlaylist.id, sourcePlaylist.title);

                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.creator = sourcePlaylist.creator;
                        expander.info = sourcePlaylist.info;
                        expander.annotation = sourcePlaylist.annotation;
                        expander.image = sourcePlaylist.image;
                        playlist = expander
                            .expand(
                                files, titles,
                                descriptions,
                                trackTypes)
                            .build();
                    }
                }
            }

            // The expansion was cancelled while it was running
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // playlist stays null if getResources() returned null, which falls through to
            // ERROR_EXPANDING.
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // Passed the expanded playlist, which becomes current just below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(Audio258864_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // The save runs after the EXPANDED broadcast, so the stored status moves on from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (autoSaveFile)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(Audio258864_PlaylistManager.EXTRA_FILENAME);
            // The playlist saved is whatever is current when this intent is handled. If there is
            // none, savePlaylist records ERROR_SAVING.
            playlist = currentPlaylist;
            savePlaylist(playlist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action))
        {
            // Nothing to do here: onStartCommand() already set the "cancelled" flag.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread before the intent is queued, so this
                // takes effect while an earlier intent is still being handled. The CANCEL intent
                // itself is still passed to super and reaches onHandleIntent later, where it does
                // nothing.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
