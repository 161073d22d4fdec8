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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread; CANCEL is
 * handled on arrival in onStartCommand. Status is mirrored to SharedPreferences so other
 * components can read it through getStatus.
 */
public class Audio268854_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.lorneza.marionjola.Audio268854.PlaylistManager.";
	}
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Process the LOAD intent
	private volatile Playlist.PlaylistLoader loader;
	// Process the EXPAND intent
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL on the main thread and never reset, so once cancelled, this service instance
	 * treats later LOAD and EXPAND requests as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance; EXPAND and SAVE act on whatever was
	 * last loaded, expanded or set here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio268854_PlaylistManager() {
		super("Audio268854_PlaylistManager");
	}	
	/**
	 * Returns an Intent with the LOAD action, the playlist file set to filename, 
	 * and a max age in millisecs of 0 (no age limit).
	 * @param context The context this intent runs within
	 * @param filename The playlist filename
	 * @return An intent set up to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent("com.lorneza.marionjola.Audio268854.PlaylistManager.action.LOAD", null, context, Audio268854_PlaylistManager.class);
		ret.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 86400000 ms (one day).
		ret.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return ret;
	}	
	/**
	 * Returns null on stale, cancelled, failed, missing or unreadable files; the status written
	 * here tells those cases apart for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist ret = null;
		// Taken before loading so the age is measured against the request time, not the time
		// loading finished.
		long time = System.currentTimeMillis();
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAgeMilliSecs = time - loader.timestamp;
					// A negative age means the saved timestamp is in the future, which also counts
					// as stale. For example, max age 86400000 and age 90000000 gives STALE and no
					// playlist.
					if (maxAgeMilliSecs > 0L && (playlistAgeMilliSecs < 0L || playlistAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// the file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// there was an unknown error loading/parsing the file
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return ret;
	}	
	
	/**
	 * Gets the current status of the playlist manager service
	 * @return If the SharedPreferences for the context wrapper indicates a PlaylistStatus, then
	 * that value will be returned. Otherwise, PlaylistStatus#UNKNOWN will be the return value
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lorneza.marionjola.Audio268854.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored text is not a PlaylistStatus name; the stored value
				// only comes from setStatus, which writes enum names.
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Returns {@link #getStatus(ContextWrapper)} == {@link PlaylistStatus#EXPANDING}
	 * @return true if the service is working on expanding a playlist currently
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns {@link #getStatus(ContextWrapper)} == {@link PlaylistStatus#LOADING} OR
	 * {@link #getStatus(ContextWrapper)} == {@link PlaylistStatus#EXPANDING}
	 * @return true if the service is working on loading or on expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns {@link #getStatus(ContextWrapper)} == {@link PlaylistStatus#SAVING} OR
	 * {@link #getStatus(ContextWrapper)} == {@link PlaylistStatus#EXPANDING}
	 * @return true if the service is working on saving or on expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * On any null or empty argument or IOException, ends with ERROR_SAVING and an ERROR broadcast;
	 * only success returns early with PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The playlist exists and the filename is not empty
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {					
					setStatus(PlaylistStatus.SAVING);					
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader == null) {
						return;
					}
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction("com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
						// Broadcast the intent.
						broadcastManager.sendBroadcast(intent);
						// We are done, return to caller
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}						
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Stores the status in this service and in the shared preferences
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.lorneza.marionjola.Audio268854.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously so a getStatus call right after sees the new value;
				// this runs on the worker thread, so blocking is acceptable.
				editor.commit();
			}
		}
	}
	/**
	 * Send a message for the ERROR broadcast
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Reports the status set just before this call, so callers must set the error status
		// first.
		intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		// Broadcast the intent.
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written; a pending
		// expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Kill any outstanding requests
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// Try to stop the loader cleanly by sending a command to the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;					
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// Try to stop the expander cleanly
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorneza.marionjola.Audio268854.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always passes 0,
				// meaning no limit.
				final long maxAgeMilliSecs = intent.getLongExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Was the cancel action called or the cancel method, stopping all of our processing right now?
					if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
						// Overwrites the status loadPlaylist set, even if the playlist was built
						// and handed to AudioService.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep the loaded playlist as the current one
								Audio268854_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								// Broadcast the intent.
								broadcastManager.sendBroadcast(broadcastIntent);
							}						
						} else {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status from loadPlaylist (STALE, NOT_FOUND or
							// ERROR_LOADING) so receivers can tell the cause.
							errorIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename);
							// Broadcast the intent.
							broadcastManager.sendBroadcast(errorIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.lorneza.marionjola.Audio268854.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio268854_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource id stays 0, and getStringArray throws
					// Resources.NotFoundException for it, so all four ids must be supplied.
					int filesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING after the expand succeeded.
					boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra("com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which currentPlaylist
						// below becomes too.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after a successful, uncancelled expand, so a failed
							// expand keeps the previous playlist.
							Audio268854_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							// Broadcast the intent.
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}			
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lorneza.marionjola.Audio268854.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio268854_PlaylistManager.currentPlaylist, intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME"));
			} else if ("com.lorneza.marionjola.Audio268854.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}				
	}
	
	/**
	 * Handles the CANCEL action as soon as it arrives, before it is queued: flags the
	 * service as cancelled, stops a running loader or expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.lorneza.marionjola.Audio268854.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stops the service once queued work drains; onDestroy then cancels the loader or
				// expander again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
