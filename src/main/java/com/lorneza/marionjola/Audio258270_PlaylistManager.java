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
 * Helper that loads, saves and expands a playlist on a background thread.
 */
public class Audio258270_PlaylistManager extends IntentService
{
	/**
	 * The prefix of the action, broadcast and preference names.
	 */
	private static final String PACKAGE_NAME = "com.lorneza.marionjola.Audio258270";

	/**
	 * The class part of the action, broadcast, extra and preference names.
	 */
	private static final String CLASS_NAME = "PlaylistManager";

	// Action Strings

	private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

	private static final String BROADCAST_SUFFIX = ".broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "." + CLASS_NAME
			+ BROADCAST_SUFFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + CLASS_NAME
			+ BROADCAST_SUFFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "." + CLASS_NAME
			+ BROADCAST_SUFFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "." + CLASS_NAME
			+ BROADCAST_SUFFIX + "PLAYLIST_EXPANDED";

	/**
	 * If any background error takes place, it is broadcasted using this value
	 * for its action name.
	 */
	public static final String BROADCAST_ERROR = PACKAGE_NAME + "." + CLASS_NAME
			+ BROADCAST_SUFFIX + "ERROR";

	/**
	 * The filename used to load or save a playlist.
	 */
	private static final String EXTRA_FILENAME = "com.lorneza.marionjola." + CLASS_NAME
			+ ".extra.FILENAME";

	/**
	 * The unique ID of the playlist involved in the current task. If a
	 * playlist is being expanded, this value is used to identify the playlist
	 * being expanded.
	 * <p>
	 * Internally, this extra is NOT used to respond to ACTION_EXPAND because
	 * that action always uses the loaded playlist in {@link
	 * #loadedPlaylist}.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.lorneza.marionjola." + CLASS_NAME
			+ ".extra.PLAYLIST_ID";

	/**
	 * The maximum age in milliseconds (ms) of a loaded playlist that is still
	 * considered "fresh". A value of 0 or less disables this check.
	 */
	private static final String EXTRA_MAX_AGE = "com.lorneza.marionjola." + CLASS_NAME
			+ ".extra.MAX_AGE_MILLISECS";

	/**
	 * The default value of EXTRA_MAX_AGE if {@link #ACTION_LOAD} does not
	 * contain this extra.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

	/**
	 * Used when starting the {@link #ACTION_EXPAND} intent. The intent can
	 * start this service with this extra to supply an array resource of
	 * track files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.lorneza.marionjola." + CLASS_NAME
			+ ".extra.FILES_RES_ID";

	/**
	 * Used when starting the {@link #ACTION_EXPAND} intent. The intent can
	 * start this service with this extra to supply an array resource of track
	 * names.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.lorneza.marionjola." + CLASS_NAME
			+ ".extra.TITLES_RES_ID";

	/**
	 * Used when starting the {@link #ACTION_EXPAND} intent. The intent can
	 * start this service with this extra to supply an array resource of track
	 * descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorneza.marionjola."
			+ CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";

	/**
	 * Used when starting the {@link #ACTION_EXPAND} intent. The intent can
	 * start this service with this extra to supply an array resource of track
	 * types, one for each element of {@link #EXTRA_FILES_RES_ID}.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorneza.marionjola."
			+ CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";

	/**
	 * Used when starting the {@link #ACTION_EXPAND} intent. If TRUE, the
	 * expanded playlist is saved to the file given with
	 * {@link #EXTRA_FILENAME}. The default value for this extra is FALSE.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lorneza.marionjola." + CLASS_NAME + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * An extra returned by the broadcast values of
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} and {@link #BROADCAST_ERROR} to
	 * describe the current status of this service as one of the {@link
	 * PlaylistStatus} values.
	 */
	public static final String EXTRA_STATUS = "com.lorneza.marionjola." + CLASS_NAME
			+ ".extra.STATUS";

	/**
	 * The status is stored in preferences so the static checks such as isExpanding() can read it
	 * without a service instance.
	 */
	public static final String PREFS_NAME =
			PACKAGE_NAME + "." + CLASS_NAME;

	public static final String PREFS_STATUS = "STATUS";

	/**
	 * The loader used by the current load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives a single service instance. ACTION_EXPAND and ACTION_SAVE
	 * read it instead of taking a playlist from their intent.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onDestroy() and onStartCommand() run on the main thread while
	 * onHandleIntent() writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** If this flag is true, it means the work of this service has been cancelled by
	 * calling {@link #onStartCommand(Intent, int, int)} with an Intent action equal to
	 * {@link #ACTION_CANCEL}.
	 */
	private volatile boolean cancelled;

	/**
	 * Keeps the in-memory field and the preference in step. commit() writes synchronously, so a
	 * readStatus() call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
				this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREFS_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so callers must call setStatus() before
	 * this method. Null filename or id values are left out of the intent.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent ei = new Intent();
		ei.setAction(Audio258270_PlaylistManager.BROADCAST_ERROR);
		ei.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		ei.putExtra(Audio258270_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			ei.putExtra(Audio258270_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			ei.putExtra(Audio258270_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast(ei);
	}

	/**
	 * Creates an intent to load a playlist from a file.
	 * 
	 * @param context The current application context.
	 * @param filename The name of the file.
	 * @return An intent to asynchronously load a playlist for further
	 *         processing.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The maximum age is set to 0 so that a playlist of any age is accepted. An intent without
		// this extra falls back to DEFAULT_MAX_AGE, which is one day (1000 * 60 * 60 * 24 =
		// 86400000 ms).
		Intent i = new Intent(Audio258270_PlaylistManager.ACTION_LOAD, null, context,
				Audio258270_PlaylistManager.class);
		i.putExtra(Audio258270_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the freshness check.
		i.putExtra(Audio258270_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
	 * I/O error. A failed load leaves ERROR_LOADING; a cancelled one leaves the status as it was,
	 * and the caller reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long freshTimeoutMs)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of this
				// call. Example: with a timeout of 86400000 ms and a `then` 25 hours earlier,
				// the age is 90000000 ms, so the playlist is STALE.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed())
				{
					if (this.loader.isFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Assume local clock is set correctly in milliseconds so that
				// (now - then) works as expected.
				long then = this.loader.timestamp;
				// A negative age means `then` is later than now. That case is also treated as
				// STALE whenever a timeout is set.
				long lastLoadedAgeMs = now - then;

				// A non-positive timeout means the age is not checked
				if ((freshTimeoutMs > 0)
						&& ((lastLoadedAgeMs < 0)
						|| (lastLoadedAgeMs > freshTimeoutMs)))
				{
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// FRESH is set only after the conversion succeeds. Only then is AudioService told
				// about the playlist.
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
	 * valueOf() throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctxw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS)))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return PACKAGE_NAME + "." + CLASS_NAME + ".";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio258270_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * the loader. Otherwise the loader is replaced, so a later cancel targets this save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) return;
		try
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent ei = new Intent();
			ei.setAction(BROADCAST_PLAYLIST_SAVED);
			ei.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ei.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(ei);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxw)
	{
		return (readStatus(ctxw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxw)
	{
		PlaylistStatus status = readStatus(ctxw);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxw)
	{
		PlaylistStatus status = readStatus(ctxw);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Default constructor required by the Android framework.
	 */
	public Audio258270_PlaylistManager()
	{
		super("Audio258270_PlaylistManager");
	}

	// Service methods, in life cycle order

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent still reaches onHandleIntent(), which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					// Only change the state of the loader; the running task
					// checks it with this.loader.isCancelled().
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Stops the service even if other intents are still queued.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a running load (but not a running save) by changing the state
	 * of the loader, and cancels a still active expander.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is deliberately not cancelled, so that a file that is partly written is
		// still finished.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null)
				&& (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null)
		{
			// Only cancel an expander that is still active.
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions. Cancelling is handled in
	 * {@link #onStartCommand(Intent, int, int)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)
				|| ACTION_EXPAND.equals(action))
		{
			Playlist loadedPlaylist = null;
			
			// A long-running operation that should finish in the background
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so an invalid request briefly
				// shows LOADING before ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long freshTimeoutMs =
						intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if ((filename == null) || ("".equals(filename)))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = this.loadPlaylist(filename, freshTimeoutMs);

					// Was this task cancelled while loading?
					if ((this.cancelled)
							|| (this.loader != null) && (this.loader.isCancelled())
							|| ((this.expander != null) && (this.expander.isCancelled())))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					if (loadedPlaylist != null)
					{
						// The static playlist is set before the broadcast is sent, so receivers
						// can read it at once with getLoadedPlaylist().
						Intent ei = new Intent();
						ei.setAction(Audio258270_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						ei.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The result can be obtained from a broadcast by
						// filtering the BROADCAST_PLAYLIST_LOADED action and
						// extracting the EXTRA_FILENAME and EXTRA_PLAYLIST_ID
						// extras.
						setLoadedPlaylist(loadedPlaylist);
						ei.putExtra(EXTRA_FILENAME, filename);
						ei.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(ei);
					}
					else
					{
						// This covers the stale, missing and error cases. The STATUS extra tells
						// them apart.
						Intent ei = new Intent();
						ei.setAction(Audio258270_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						ei.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						ei.putExtra(Audio258270_PlaylistManager.EXTRA_STATUS, this.status.name());
						ei.putExtra(Audio258270_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(ei);
					}
				}
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Always expands the static loaded playlist; the intent carries no playlist id.
				loadedPlaylist = Audio258270_PlaylistManager.loadedPlaylist;
				Playlist expandedPlaylist = null;

				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;

					int filesResId = intent.getIntExtra(
							Audio258270_PlaylistManager.EXTRA_FILES_RES_ID, 0);

					int titlesResId = intent.getIntExtra(
							Audio258270_PlaylistManager.EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(
							Audio258270_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

					int tracksTypesResId = intent.getIntExtra(
							Audio258270_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					// The filename used by the saving process, used only with
					// the flag mentioned in the next line.
					String filename =
							intent.getStringExtra(
									Audio258270_PlaylistManager.EXTRA_FILENAME);

					// Save the generated playlist to the filename given for EXTRA_FILENAME
					boolean saveAfterExpanding = false;
					// A null filename passes this test. In that case savePlaylist() then rejects
					// it with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding =
								intent.getBooleanExtra(Audio258270_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send a general "error" broadcast
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					if (loadedPlaylist != null)
					{
						Resources r = this.getResources();
						if (r != null)
						{
							// The expander is stored in a field so that onStartCommand() and
							// onDestroy() can cancel it from the main thread.
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (this.expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] tracksTypes = r.getStringArray(tracksTypesResId);
								this.expander.creator = loadedPlaylist.creator;
								this.expander.info = loadedPlaylist.info;
								this.expander.annotation = loadedPlaylist.annotation;
								this.expander.image = loadedPlaylist.image;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, tracksTypes).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send a general "error" broadcast
						broadcastError(null, playlistId);
					}
					else
					if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static playlist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// The static playlist is replaced before the broadcast, so receivers
							// read the expanded version.
							Intent ei = new Intent();
							ei.setAction(BROADCAST_PLAYLIST_EXPANDED);
							ei.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The result can be obtained from a broadcast by
							// filtering the BROADCAST_PLAYLIST_EXPANDED action
							// and extracting the EXTRA_PLAYLIST_ID extra.
							setLoadedPlaylist(expandedPlaylist);
							ei.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(ei);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// and it changes the status to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send a general "error" broadcast
						broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send a general "error" broadcast
					broadcastError(null, null);
				}
			}
		}
		else
		if (ACTION_SAVE.equals(action))
		{
			// savePlaylist() sets SAVING again or switches to ERROR_SAVING if its input is
			// rejected.
			this.setStatus(PlaylistStatus.SAVING);
			// Use the playlist loaded from a file
			Playlist playlist = Audio258270_PlaylistManager.loadedPlaylist;
			String filename =
					intent.getStringExtra(Audio258270_PlaylistManager.EXTRA_FILENAME);
			this.savePlaylist(playlist, filename);
		}
		else
		if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand().
		}
	}
}
