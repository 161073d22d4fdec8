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

public class Audio258855_PlaylistManager extends IntentService {
	private final static String PLAYLISTMANAGER_PACKAGE = Audio258855_PlaylistManager.class.getPackage().getName();
	/**
	 * Extra keys use a different prefix from actions and broadcasts, which include the
	 * ".Audio258855" segment.
	 */
	private final static String PLAYLISTMANAGER_PREFIX = PLAYLISTMANAGER_PACKAGE + ".PlaylistManager.extra.";
	private final static String PLAYLISTMANAGER_ACTION_PREFIX = PLAYLISTMANAGER_PACKAGE + ".Audio258855." + "PlaylistManager.";
	private final static String PLAYLISTMANAGER_BROADCAST_PREFIX = PLAYLISTMANAGER_PACKAGE + ".Audio258855." + "PlaylistManager.broadcast.";
	private final static String PLAYLISTMANAGER_PREFERENCES = PLAYLISTMANAGER_PACKAGE + ".Audio258855." + "PlaylistManager";

	/**
	 * A max age of 0 makes load treat any file as fresh, whatever its timestamp; when the extra is
	 * absent, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD", null, context, Audio258855_PlaylistManager.class);
		intent.putExtra(PLAYLISTMANAGER_PREFIX + "FILENAME", filename);
		intent.putExtra(PLAYLISTMANAGER_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PLAYLISTMANAGER_ACTION_PREFIX;
	}

	/**
	 * EXPANDING counts as both loading and saving here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf would throw on a stored string
	 * that is not a constant name, but only setStatus writes this key, and it stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist currentPlaylist = null;
	/**
	 * Once set by CANCEL, this flag stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	
	/**
	 * Creates the service; its worker thread is named after this class.
	 */
	public Audio258855_PlaylistManager() {
		super(Audio258855_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left untouched while saving, so an in-progress save is not marked cancelled
		// on destroy.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect at once instead of waiting behind the running job; the intent still reaches
			// onHandleIntent, where no branch matches it.
			if ((PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD").equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);

				final String FILENAME = intent.getStringExtra(PLAYLISTMANAGER_PREFIX + "FILENAME");

				// Default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(PLAYLISTMANAGER_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				
				if(FILENAME == null || "".equals(FILENAME)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
				}
				else {
					playlist = load(FILENAME, MAX_AGE_MILLISECS);

					// Cancellation is checked only after load returns; the expander is checked too
					// because that field can remain from an earlier EXPAND in this instance.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							{
								Intent intentLoaded = new Intent();
								intentLoaded.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								intentLoaded.putExtra(PLAYLISTMANAGER_PREFIX + "FILENAME", FILENAME);
								intentLoaded.putExtra(PLAYLISTMANAGER_PREFIX + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intentLoaded);
							}
						}
					}
					else {
						// Here load returned null without a cancel, so status already holds the
						// reason (NOT_FOUND, STALE or ERROR_LOADING) and is sent along.
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra(PLAYLISTMANAGER_PREFIX + "STATUS", status.name());
						intentNotLoaded.putExtra(PLAYLISTMANAGER_PREFIX + "FILENAME", FILENAME);
						broadcastManager.sendBroadcast(intentNotLoaded);
					}
				}
			}
			else if ((PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND").equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				// Works on a local copy of the static reference so a later assignment does not
				// change the playlist mid-expansion.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					playlistId = playlist.id;
					
					// All four resource ids must be supplied; a missing one stays 0, and
					// getStringArray rejects that with Resources.NotFoundException.
					final int FILES_RES_ID = intent.getIntExtra(PLAYLISTMANAGER_PREFIX + "FILES_RES_ID", 0);
					final int TITLES_RES_ID = intent.getIntExtra(PLAYLISTMANAGER_PREFIX + "TITLES_RES_ID", 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(PLAYLISTMANAGER_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(PLAYLISTMANAGER_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String FILENAME = intent.getStringExtra(PLAYLISTMANAGER_PREFIX + "FILENAME");
					// An empty filename turns saving off; a null one passes through, and save then
					// reports ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING = "".equals(FILENAME) ? false : intent.getBooleanExtra(PLAYLISTMANAGER_PREFIX + "SAVE_AFTER_EXPANDING", false);
					
					// This check happens before expansion starts, so a cancel arriving during
					// expand is caught later through the expander's own flag.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files = res.getStringArray(FILES_RES_ID);
								String[] titles = res.getStringArray(TITLES_RES_ID);
								String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
								String[] types = res.getStringArray(TRACK_TYPES_RES_ID);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancelled expander is told apart from a failed one (null result) so
					// receivers get CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded result, not the playlist as it was before
						// expansion.
						AudioService.onPlaylistExpanded(expanded);
						
						if(expanded != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							intentExpanded.putExtra(PLAYLISTMANAGER_PREFIX + "PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}
						
						// save moves status through SAVING to SAVED or ERROR_SAVING, overwriting
						// EXPANDED.
						if (SAVE_AFTER_EXPANDING) {
							save(expanded, FILENAME);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String FILENAME = intent.getStringExtra(PLAYLISTMANAGER_PREFIX + "FILENAME");
				
				// A null currentPlaylist or filename ends in ERROR_SAVING and an error broadcast.
				save(currentPlaylist, FILENAME);
			}
		}
	}

	/**
	 * Returns the playlist only when it is fresh; cancelled, failed, stale, missing and unreadable
	 * files all return null, and status records which. Age is measured from the start of the load:
	 * with startedAt 10,000 and timestamp 4,000, age is 6,000, so a max of 5,000 gives STALE and a
	 * max of 0 gives FRESH. A timestamp later than startedAt gives a negative age, which counts as
	 * stale unless the max age is 0 or less.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long fetchedAt = loader.timestamp;
				long age = startedAt - fetchedAt;
				boolean isNew = maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis);
				
				if (isNew) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears only about fresh playlists.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	private void save(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a CANCEL during the save marks this save-side loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent intentSaved = new Intent();
					intentSaved.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra(PLAYLISTMANAGER_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(intentSaved);
				}
				catch (IOException e) {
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

	/**
	 * Writes the field first so a following broadcastError carries the new status; commit blocks
	 * the worker thread until the preference is stored.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the field, so callers call setStatus before this method; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(PLAYLISTMANAGER_BROADCAST_PREFIX + "ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(PLAYLISTMANAGER_PREFIX + "STATUS", status.name());
		if(filename != null) {
			intentError.putExtra(PLAYLISTMANAGER_PREFIX + "FILENAME", filename);
		}
		if(playlistId != null) {
			intentError.putExtra(PLAYLISTMANAGER_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intentError);
	}
}
