/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and announces each outcome through local broadcasts. Every phase is recorded as a
 * PlaylistStatus, both in a field and in private shared preferences. Load reads a file through a
 * PlaylistLoader and checks its age. Expand builds a new playlist from four string-array resources
 * on top of the static currentPlaylist and can save the result. Both replace currentPlaylist only
 * on success. Cancel intents are caught in onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander; the worker checks these afterwards.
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
 * <p>An {@link IntentService} subclass that loads, expands and saves playlists
 * on its worker thread and reports the results through local broadcasts.</p>
 * <p>The current status is kept in the shared preferences so that other
 * components can query it.</p>
 *
 * @see IntentService
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio258837_PlaylistManager extends IntentService
{
	/**
	 * Action strings that onHandleIntent and onStartCommand compare against; each is
	 * getActionPrefix() plus "action." and the verb, so the action built in createLoadIntent
	 * equals ACTION_LOAD.
	 */
	private static final String ACTION_LOAD = "com.lorneza.marionjola.Audio258837.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorneza.marionjola.Audio258837.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorneza.marionjola.Audio258837.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lorneza.marionjola.Audio258837.PlaylistManager.action.CANCEL";
	// Extras use a prefix without the "Audio258837" part.
	private static final String EXTRA_PREFIX = "com.lorneza.marionjola.PlaylistManager.extra.";
	/**
	 * Name of the private preferences file in which setStatus writes, and readStatus reads, the
	 * "STATUS" key.
	 */
	private static final String PREFERENCES_NAME = "com.lorneza.marionjola.Audio258837.PlaylistManager";

	/**
	 * Created in onCreate; every result and error notice of this service is sent through it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand cancels these from the main thread while the worker uses
	 * them; loadPlaylist and savePlaylist replace loader, and expand requests replace expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last persisted; onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and not cleared in this class; expand checks it before starting
	 * work, load checks it after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances and is shared with the get/set accessors and with
	 * later requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an {@code PlaylistManager} instance.
	 *
	 * @see IntentService
	 */
	public Audio258837_PlaylistManager()
	{
		// Name given to the IntentService worker thread.
		super("Audio258837_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return "com.lorneza.marionjola.Audio258837.PlaylistManager.";
	}
		
	/**
	 * Creates an intent for requesting the playlist manager to 
	 * load a playlist as specified by a given filename.
	 *
	 * @param context  {@code Context} in which the request originates.
	 * @param filename arbitrary string
	 *
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null, context, Audio258837_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// NOTE: 0 disables the age check of the loaded playlist.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);

		return intent;
	}
	
	/**
	 * Sends broadcast.ERROR carrying the current status name, so receivers can tell which phase
	 * failed; a null filename or id is left out rather than added as an extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
	
		if (filename != null)
		{
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
	
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Handles the load, expand and save requests.
	 * <em>Caution: This method is long-running and runs
	 * within the worker thread's context.</em>
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the base playlist midway through expansion.
				final Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				Playlist newPlaylist = null;

				if (oldPlaylist != null)
				{
					// Read parameters.
					oldPlaylistId = oldPlaylist.id;
					// Each resource id falls back to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Saving needs the flag set and a filename other than ""; a null filename
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

					// Checked before any resource work; a cancelled expand reports
					// CANCELLED_EXPANDING with the old playlist's id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else
					{
						if (oldPlaylist != null)
						{
							Resources res = this.getResources();

							if (res != null)
							{
								// Stored in the field before expand() runs, so a cancel arriving
								// through onStartCommand can reach it during expansion.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

								if (expander != null)
								{
									// Perform expansion and obtain a prepared object.
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// The old playlist's properties are put on the expander, so the
									// expanded playlist keeps them.
									expander.creator = oldPlaylist.creator;
									expander.info = oldPlaylist.info;
									expander.annotation = oldPlaylist.annotation;
									expander.image = oldPlaylist.image;
									newPlaylist = expander.expand(files, titles, descs, trackTypes).build();
								}
							}
						}
					}

					// ------------------------------------------------------
					// Deliver notif. about the results via the broadcast manager.
					// ------------------------------------------------------
					if (expander != null && expander.isCancelled())
					{
						// A cancel that reached the expander during expand() wins over any result;
						// the new playlist is dropped and currentPlaylist stays unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified with the new playlist before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The static playlist is replaced only here, after AudioService
								// was told and before receivers get PLAYLIST_EXPANDED.
								currentPlaylist = newPlaylist;

								broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);

								broadcaster.sendBroadcast(broadcast);

							}

							// Runs after the expanded broadcast, so the status moves EXPANDED,
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}

				}
				else
				{
					// No current playlist to expand: the error carries only STATUS, since both
					// filename and id are null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Defaults to one day, 24*60*60*1000 = 86,400,000 ms, when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// A loader that reports isCancelled() here is treated as cancelled, along with the
					// flag and a cancelled expander.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled())
					{
						// Cancellation is checked only after loadPlaylist returns; an expander
						// left cancelled by an earlier expand request also marks this load as
						// cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (newPlaylist != null)
						{
							if (newPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = newPlaylist;

								broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
								broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);

								broadcaster.sendBroadcast(broadcast);

							}
						}
						else
						{
							// A null result without cancellation carries the status loadPlaylist
							// left, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if it is null, or the filename is null or
				// empty, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy; the intent still goes to super and later reaches the empty CANCEL
		// branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// The loader is cancelled by setting its state directly, which its isCancelled()
				// is then expected to report.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// Asks the service to stop, which leads to onDestroy.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when no save is in progress, since savePlaylist also keeps
		// its loader in this field; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(
						preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		// EXPANDING also counts as loading.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		// EXPANDING also counts as saving; SAVED and ERROR_SAVING do not.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		Audio258837_PlaylistManager.currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Returns a playlist only when the load finished neither cancelled nor failed and its age is
	 * within the limit; in every other case it returns null with the status set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before load(), so time spent loading is not added to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds the limit, so STALE and null; a timestamp later than now gives a
					// negative age, also STALE; maxAge 0 skips the check.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// File needs to be refreshed.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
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

	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences preferences = 
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null)
			{
				preferencesEditor.putString("STATUS", newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader kept in the field; success broadcasts PLAYLIST_SAVED and
	 * returns early, while a null playlist, a null or empty filename or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
