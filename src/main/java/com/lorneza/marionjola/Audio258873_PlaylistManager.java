/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status in shared preferences and reports each outcome as a local
 * broadcast. A load reads a file through Playlist.PlaylistLoader, checks its age and publishes the
 * result as the process-wide shared playlist. An expand builds a new playlist from string-array
 * resources plus the shared playlist's metadata, replaces the shared playlist and can then save
 * it, while a save writes the shared playlist to a file. A cancel request is caught in
 * onStartCommand on the main thread, so it can stop loader and expander work while another request
 * is still running.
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

public class Audio258873_PlaylistManager extends IntentService {
    
    /**
     * Other components can open the same preferences file by this name, and the status is stored
     * there under PREF_STATUS.
     */
    public static final String PREFERENCES_NAME = "com.lorneza.marionjola.Audio258873.PlaylistManager"; //$NON-NLS-1$;
    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$;
    /**
     * Holds the value last written by setStatus; volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static and unsynchronized: load and expand replace it, while expand and save read it.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio258873_PlaylistManager() {
	super("Audio258873_PlaylistManager"); //$NON-NLS-1$;
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * that extra gets the one-day default of 86,400,000 ms in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
	Intent i = new Intent("com.lorneza.marionjola.Audio258873.PlaylistManager.action.LOAD", null, context, Audio258873_PlaylistManager.class);
	i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", fileName);
	i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
	return i;
    }
    /**
     * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
     * status; a cancelled load sets none here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxStaleMillisecs) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		// Age is measured from before the read starts: timestamp 10,000, now 70,000 and a limit of
		// 50,000 give an age of 60,000, which is STALE, and a timestamp later than now is stale
		// too.
		long now = System.currentTimeMillis();
		loader.load(this, fileName);
		if (!loader.isCancelled() && !loader.isFailed()) {
		    long age = now - loader.timestamp;
		    // a non-positive limit disables the age check
		    if (maxStaleMillisecs > 0 && (age < 0 || age > maxStaleMillisecs)) {
			setStatus(PlaylistStatus.STALE);
		    }
		    else {
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		    }
		}
		else if (loader.isFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    catch (FileNotFoundException ex) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException ex) {
		ex.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet, so callers can run this before the
     * service has ever started.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	if (preferences != null) {
	    if (preferences.contains(PREF_STATUS)) {
		status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return status;
    }
    public static String getIntentPrefix() {
	return "com.lorneza.marionjola.Audio258873.PlaylistManager."; //$NON-NLS-1$;
    }
    static void setSharedPlaylist(Playlist playlist) {
	sharedPlaylist = playlist;
    }
    private void savePlaylist(Playlist playlist, String fileName) {
	// A null playlist or a null or empty file name is rejected with no write attempted, and a null
	// name is left out of the error broadcast.
	if (playlist == null || fileName == null || "".equals(fileName)) { //$NON-NLS-1$;
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(fileName, null);
	}
	else {
	    setStatus(PlaylistStatus.SAVING);
	    // Reuses the loader field, so a cancel during a save targets this saver rather than an
	    // earlier loader.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader != null) {
		try {
		    loader.save(this, fileName);
		    setStatus(PlaylistStatus.SAVED);
		    Intent broadcast = new Intent();
		    broadcast.setAction("com.lorneza.marionjola.Audio258873.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", fileName);
		    broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException ex) {
		    ex.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(fileName, null);
		}
	    }
	}
    }
    /**
     * The field is updated before the preferences write, and commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
		editor.putString(PREF_STATUS, newStatus.name());
		editor.commit();
	    }
	}
    }
    /**
     * Reports the current status field, so each caller sets the failure status first; the file
     * name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String id) {
	Intent broadcast = new Intent();
	broadcast.setAction("com.lorneza.marionjola.Audio258873.PlaylistManager.broadcast.ERROR");
	broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS", status.name());
	if (fileName != null) {
	    broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", fileName);
	}
	if (id != null) {
	    broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", id);
	}
	broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getSharedPlaylist() {
	return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here, so this is true while either LOADING or EXPANDING is
     * stored.
     */
    static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoading, this counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Every broadcast path uses this manager, so it has to exist before any intent is handled.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
	// A loader that is saving is left alone, so a write in progress is not marked cancelled; the
	// expander is cancelled whatever the status.
	if (status != PlaylistStatus.SAVING) {
	    if (loader != null && (loader.isRunning() || loader.isPending())) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	}
	if (expander != null && (expander.isPending() || expander.isRunning())) {
	    expander.cancel();
	}
	super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    String action = intent.getAction();
	    if ("com.lorneza.marionjola.Audio258873.PlaylistManager.action.LOAD".equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		String fileName = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
		// Without the extra the limit is one day, 86400 × 1000 ms.
		long maxAge = intent.getLongExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400L * 1000L);
		if (fileName == null || "".equals(fileName)) { //$NON-NLS-1$;
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(fileName, null);
		}
		else {
		    Playlist playlist = loadPlaylist(fileName, maxAge);
		    // Cancellation is checked before the result, so a cancelled load reports
		    // CANCELLED_LOADING even if a playlist came back.
		    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
		    }
		    else if (playlist != null) {
			if (playlist != null) {
			    Intent broadcast = new Intent();
			    broadcast.setAction("com.lorneza.marionjola.Audio258873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			    // The shared playlist is replaced before the broadcast goes out, so receivers can
			    // read it through getSharedPlaylist.
			    sharedPlaylist = playlist;
			    broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", fileName);
			    broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    broadcastManager.sendBroadcast(broadcast);
			}
		    }
		    else {
			// A null result carries whatever status loadPlaylist left: STALE, NOT_FOUND,
			// ERROR_LOADING, or LOADING when the loader stopped without failing.
			Intent broadcast = new Intent();
			broadcast.setAction("com.lorneza.marionjola.Audio258873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS", status.name());
			broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(broadcast);
			return;
		    }
		}
	    }
	    else if ("com.lorneza.marionjola.Audio258873.PlaylistManager.action.EXPAND".equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = sharedPlaylist;
		if (playlist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
		else {
		    // Keeps the original id for the failure broadcast, since no expanded playlist exists
		    // on that path.
		    String errorId = playlist.id;
		    int filesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", 0);
		    int titlesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", 0);
		    int descriptionsResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    int trackTypesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    String savePath = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
		    // Only an empty path blocks the save: with a null path and the flag true, this is true
		    // and savePlaylist then fails with ERROR_SAVING.
		    boolean saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra("com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    Playlist expandedPlaylist = null;
		    // The cancel flag is checked before any resources are read, so a cancel that arrives
		    // first skips the expansion.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		    }
		    else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
			    // The expander takes id and title here, and the creator, info, annotation and
			    // image fields are copied over before expand runs.
			    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			    if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				expander.creator = playlist.creator;
				expander.info = playlist.info;
				expander.annotation = playlist.annotation;
				expander.image = playlist.image;
				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    }
			}
		    }
		    // A cancel that arrives during expand takes priority over any result that was built.
		    if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		    }
		    else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives expandedPlaylist, not the playlist as it was before expansion.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
			    Intent broadcast = new Intent();
			    broadcast.setAction("com.lorneza.marionjola.Audio258873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			    // The expanded playlist replaces the shared one before the broadcast, and a
			    // follow-up save writes that same expanded playlist.
			    sharedPlaylist = expandedPlaylist;
			    broadcast.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    broadcastManager.sendBroadcast(broadcast);
			}
			if (saveAfterExpanding) {
			    savePlaylist(expandedPlaylist, savePath);
			}
		    }
		    else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, errorId);
		    }
		}
	    }
	    else if ("com.lorneza.marionjola.Audio258873.PlaylistManager.action.SAVE".equals(action)) {
		// savePlaylist sets SAVING again on its normal path; a null shared playlist ends in
		// ERROR_SAVING instead.
		setStatus(PlaylistStatus.SAVING);
		String fileName = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
		savePlaylist(sharedPlaylist, fileName);
	    }
	    else if ("com.lorneza.marionjola.Audio258873.PlaylistManager.action.CANCEL".equals(action)) { }
	}
    }
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts at
     * once. The intent is still passed to super and later reaches the empty CANCEL branch of
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    String action = intent.getAction();
	    if ("com.lorneza.marionjola.Audio258873.PlaylistManager.action.CANCEL".equals(action)) {
		// The flag stays set for this service instance, so a LOAD or EXPAND handled after it
		// reports cancellation.
		cancelled = true;
		if (loader != null) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}
		// Stopping the service leads to onDestroy, which cancels any expander that is still
		// pending or running.
		stopSelf();
	    }
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
