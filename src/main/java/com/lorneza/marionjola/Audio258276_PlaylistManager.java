/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can query
 * progress from any ContextWrapper without holding the service instance. A loaded or expanded
 * playlist is kept in a static field that the SAVE action later reads. CANCEL is intercepted in
 * onStartCommand on the main thread, so it can flag the running loader or expander while the
 * worker thread is still busy.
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

public class Audio258276_PlaylistManager extends IntentService {
	private static final String preferencesName = "com.lorneza.marionjola.Audio258276.PlaylistManager";
	private static final String actionPrefix = "com.lorneza.marionjola.Audio258276.PlaylistManager.action.";
	private static final String broadcastPrefix = "com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.";
	private static final String extraPrefix = "com.lorneza.marionjola.PlaylistManager.extra.";
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write or read them on
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which must run before any method that broadcasts.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, after setting the
	 * matching status; on cancellation no status is set here, and onHandleIntent then records
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A maxAgeMillis of zero or less skips the age check entirely.
					long loadAgeMillis = maxAgeMillis > 0 ? now - loader.timestamp : 0;
					// Example: with the 24-hour default of 86,400,000 ms and a timestamp 25 hours
					// old, the age is 90,000,000 ms, so the result is STALE and null is returned;
					// a timestamp in the future gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0 && (loadAgeMillis < 0 || loadAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Stored values only come from setStatus via name(), so valueOf maps them back to the same
	 * constant; an absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Passing 0 as the maximum age disables the staleness check, unlike an intent with no age
	 * extra, which gets the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionPrefix + "LOAD", null, context, Audio258276_PlaylistManager.class);
		intent.putExtra(extraPrefix + "FILENAME", filename);
		intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	public static String getActionPrefix() {
		return preferencesName + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio258276_PlaylistManager() {
		super("Audio258276_PlaylistManager");
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveAttempted = false;
		
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			// Only reached when save returns without an IOException, so SAVED means the write
			// completed.
			saveAttempted = true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		if (saveAttempted) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(broadcastPrefix + "PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(extraPrefix + "FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(broadcastPrefix + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this to report the right
		// reason.
		intent.putExtra(extraPrefix + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(extraPrefix + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus operationStatus = readStatus(context);
		
		return (operationStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Based on the persisted status, so these checks answer the same whether or not the service is
	 * currently running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus operationStatus = readStatus(context);
		
		return (operationStatus == PlaylistStatus.LOADING || operationStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus operationStatus = readStatus(context);
		
		return (operationStatus == PlaylistStatus.SAVING || operationStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel SAVING
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();

		if ((actionPrefix + "LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(extraPrefix + "FILENAME");
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// sets it.
			long maxAgeMillis = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", 24 * 3600 * 1000l); //24 hrs
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading because a CANCEL can arrive on the main thread while
				// loadPlaylist is running.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}

			if (playlist != null) {
				broadcastPlaylist(filename, playlist);
			}
			else {
				// The status extra carries the reason set by loadPlaylist, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent errorIntent = new Intent();
				errorIntent.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(extraPrefix + "STATUS", status.name());
				errorIntent.putExtra(extraPrefix + "FILENAME", filename);
				broadcaster.sendBroadcast(errorIntent);
			}
		}
		else if ((actionPrefix + "EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so the rest of this branch works on one snapshot even
			// if it is replaced meanwhile.
			Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = current.id;
			// All four array resource ids must be supplied; a missing extra leaves 0, which is not
			// a valid resource id for getStringArray.
			int titlesRef = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
			int descriptionsRef = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesRef = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
			int downloadUrlsRef = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
			
			String filename = intent.getStringExtra(extraPrefix + "FILENAME");
			// A null filename passes the emptiness test, so saving then depends only on the flag,
			// and savePlaylist reports ERROR_SAVING for it.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (current == null) {
				playlist = null;
			}
			else {
				Resources resources = getResources();
				if (resources == null) {
					playlist = null;
				}
				else {
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (expander != null) {
						String[] titles = resources.getStringArray(titlesRef);
						String[] descriptions = resources.getStringArray(descriptionsRef);
						String[] trackTypes = resources.getStringArray(trackTypesRef);
						String[] downloadURLs = resources.getStringArray(downloadUrlsRef);
						expander.creator = current.creator;
						expander.info = current.info;
						expander.annotation = current.annotation;
						expander.image = current.image;
	
						// The arrays are passed in the order URLs, titles, descriptions, track
						// types, which differs from the order they are read above.
						playlist = expander.expand(downloadURLs, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation takes priority, so a playlist built just before CANCEL arrived is
			// discarded and not broadcast.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Gets the expanded playlist; currentPlaylist is replaced only afterwards.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				
				// Runs on the same worker thread after the expanded broadcast, so listeners first
				// see PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ((actionPrefix + "SAVE").equals(action)) {
			// savePlaylist sets SAVING again; with no current playlist it ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(extraPrefix + "FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ((actionPrefix + "CANCEL").equals(action)) {
			// Handled in onStartCommand()
		}
	}

	private void broadcastPlaylist(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(broadcastPrefix + "PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so receivers that call getCurrentPlaylist
			// get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(extraPrefix + "FILENAME", filename);
			intent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is the only way a CANCEL can
		// reach a job that is still being handled.
		String action = intent != null ? intent.getAction() : null;

		if ((actionPrefix + "CANCEL").equals(action)) {
			// Set flag, cancel running tasks and stop the service
			cancelled = true;
			if (loader != null) {
				// Writing the loader state directly lets the loader notice cancellation and lets
				// onHandleIntent see it via isCancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
