package com.lorneza.marionjola;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button wired in onCreate, and
 * refreshPlaylistAdapter passes it three times to the AudioListAdapter constructor, so row taps
 * arrive in onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Audio268854 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * The checker is static, so every instance of this screen shares it; the "material" argument
	 * is passed through unchanged.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable( this, "material" ); }

	@Override
	protected String getActivityTitleForAnalytics() { return this.getString( R.string.Audio268854_activity_title ); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Lower-casing "Audio" and appending "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

	private static boolean initialized = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * -1 means the app label resource has not been looked up yet; onCreate fills it once and the
	 * share actions use it as the fallback text when no track can be described.
	 */
	int appLabelRes = -1;
	
	/**
	 * Holds the sound code 1 (ringtone), 2 (notification) or 3 (alarm) while a permission dialog
	 * or the system settings screen is open, so the request can be resumed when the answer comes
	 * back; -1 means nothing is pending.
	 */
	private int pendingPermissionRequestCode = -1;
	/**
	 * Playlist position of the track waiting for a permission answer, paired with
	 * pendingPermissionRequestCode; both are reset to -1 together on every deny, cancel and
	 * finished request.
	 */
	private int pendingPermissionTrack = -1;
	
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray( R.array.activity_000_classes ); }

	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made on another screen takes
	 * effect when this one becomes visible again.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reconciles the cache service's records for each track of the shown playlist with the files
	 * on disk and, when the player is bound, with its live playback state. Everything is read
	 * through the activity field, which must be set before the task runs. The result is a Boolean
	 * telling whether any record was rewritten, and only then is the list redrawn on the main
	 * thread.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio268854 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			// Set by any setItemFlag or setItemState call below, so onPostExecute can skip the
			// redraw when nothing changed.
			boolean changed = false;

			if ( activity.playlist != null && activity.cacheService != null )
			{
				// Read once per run. When keeping cached songs is off, exists stays false, so
				// every cached flag is cleared and every DOWNLOADED entry drops back to NONE.
				final boolean keepCachedSongs = CacheSettings.isEnabled();
				final boolean downloadOnRefresh = CacheSettings.isQueueEnabled();
				final int n;

				// With the player bound the loop also fixes play-state markers; without it only
				// file existence is checked.
				if ( activity.audioService != null )
				{
					// When the service is playing a different playlist, currentItem is the empty
					// item and playingCurrent is false, so the block at the end of the loop marks
					// nothing as playing.
					final boolean playingCurrent = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = ( playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty() );

					n = activity.playlist.size();

					// The loop checks isCancelled on every item, so cancel(true) in onStop ends it
					// after the current track.
					for ( int i = 0; i < n && ! isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs( currentItem );

							if ( activity.cacheService.hasItem( fromUri ) )
							{
								CacheItem cacheItem = activity.cacheService.getItem( fromUri );
								// An entry flagged as cached is checked against its file; a
								// missing file or an empty file name clears the flag.
								if ( cacheItem.cached )
								{
									boolean exists = false;
									if ( keepCachedSongs && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										String path = activity.cacheService.getFilePath( cacheItem.fileName );
										File file = new File( path );
										exists = file.exists();
									}
									
									if ( ! exists )
									{
										activity.cacheService.setItemFlag( fromUri, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A DOWNLOADED entry that is not yet flagged becomes cached
									// when its file exists and falls back to NONE when it does
									// not; either way the list needs a redraw.
									boolean exists = false;
									if ( keepCachedSongs && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										String path = activity.cacheService.getFilePath( cacheItem.fileName );
										File file = new File( path );
										exists = file.exists();
									}
									
									if ( exists )
										activity.cacheService.setItemFlag( fromUri, true );
									else
										activity.cacheService.setItemState( fromUri, CacheItem.CacheState.NONE );
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are only started here when the queue setting is
								// on, and never for items that are not downloadable or are live
								// streams.
								if ( downloadOnRefresh && state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isDownloadable() && ! item.type.isLiveStream() )
										activity.cacheService.download( item.uri );
								}
								else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( ! playingCurrent || ! isCurrentItem ) )
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track is left over from an earlier
									// session, so it is set to STOPPED.
									activity.cacheService.setItemState( fromUri, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							// The service's current track takes its marker from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// current track keeps whatever state it had.
							if ( playingCurrent && isCurrentItem )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
										activity.cacheService.setItemState( fromUri, CacheItem.CacheState.STREAMING );
									else
										activity.cacheService.setItemState( fromUri, CacheItem.CacheState.PLAYING );
									changed = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.cacheService.setItemState( fromUri, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run; play-state markers are left
					// untouched.
					n = activity.playlist.size();

					for ( int i = 0; i < n && ! isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String fromUri = item.uri;

							if ( activity.cacheService.hasItem( fromUri ) )
							{
								CacheItem cacheItem = activity.cacheService.getItem( fromUri );
								if ( cacheItem.cached )
								{
									boolean exists = false;
									if ( keepCachedSongs && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										String path = activity.cacheService.getFilePath( cacheItem.fileName );
										File file = new File( path );
										exists = file.exists();
									}

									if ( ! exists )
									{
										activity.cacheService.setItemFlag( fromUri, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean exists = false;
									if ( keepCachedSongs && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										String path = activity.cacheService.getFilePath( cacheItem.fileName );
										File file = new File( path );
										exists = file.exists();
									}

									if ( exists )
										activity.cacheService.setItemFlag( fromUri, true );
									else
										activity.cacheService.setItemState( fromUri, CacheItem.CacheState.NONE );
									changed = true;
								}
							}
						}
					}
				}
			}

			// The raw AsyncTask returns Object, so the flag is boxed and cast back in
			// onPostExecute.
			return new Boolean( changed );
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;

			// A cancelled task or an unchanged cache leaves the list as it is.
			if ( ! isCancelled() && changed )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Cache records already rewritten before cancellation stay rewritten.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
	 * actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.lorneza.marionjola.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles the answers to the LOAD, EXPAND and SAVE requests sent to
	 * Audio268854_PlaylistManager. The new playlist is not carried in the intent; it is read from
	 * the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the one shown until now. A service without any playlist counts as
				// current, so it receives the loaded one.
				boolean isCurrentPlaylist = (
					audioService != null &&
					( audioService.getPlaylist() == null ||
					  audioService.getPlaylist().isSamePlaylist( playlist ) ) );

				// Both modes come from getRepeatMode and getShuffleMode, which prefer
				// SharedPreferences, and are copied onto the loaded playlist so a stored file
				// cannot change the user's current choice.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist nextPlaylist = Audio268854_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the screen on its previous playlist and skips every update
				// below.
				if ( nextPlaylist != null )
				{
					playlist = nextPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Runs after the field is replaced, so inside syncServicePlaylist the playlist
					// field and nextPlaylist are the same object.
					syncServicePlaylist( playlist );

					refreshPlaylistAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Writes the freshly loaded playlist back through the manager; savePlaylist
					// also puts it into the manager's static slot.
					savePlaylist();

					// setPlaylist runs again here with errorCount reset, even though
					// syncServicePlaylist already handed the playlist over.
					if ( isCurrentPlaylist )
					{
						//
						// this playlist is what is currently playing, even if we are
						// currently displaying a different one...
						//

						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}

					// refreshPlaybackUi does not start the blink itself, so a paused current
					// playlist gets its blinking time restarted here.
					refreshPlaybackUi();
					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if ( progressBlinker != null )
							progressBlinker.start();
					}
				}
			}
			else if ( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No usable saved playlist: rebuild it from the resource arrays, which also shows
				// the refresh spinner.
				expandPlaylist();
			}
			else if ( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same hand-over as PLAYLIST_LOADED, but without saving (expandPlaylist already
				// asked the manager to save after expanding) and without the playback UI refresh.
				boolean isCurrentPlaylist = (
					audioService != null &&
					( audioService.getPlaylist() == null ||
					  audioService.getPlaylist().isSamePlaylist( playlist ) ) );

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist nextPlaylist = Audio268854_PlaylistManager.getCurrentPlaylist();
				if ( nextPlaylist != null )
				{
					playlist = nextPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistAdapter();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( isCurrentPlaylist )
					{
						//
						// this playlist is what is currently playing, even if we are
						// currently displaying a different one...
						//

						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}
				}

				// Runs even when the manager had no playlist, so the spinner started by
				// expandPlaylist never stays on.
				hideRefreshProgress();
			}
			else if ( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra holds a PlaylistStatus constant name, turned back into the enum
				// by valueOf.
				String status = intent.getStringExtra( "com.lorneza.marionjola.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );

					// Only a failed expansion changes the UI, by stopping the spinner; load and
					// save errors are ignored here.
					switch ( playlistStatus )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Mirrors the player's broadcasts into the controls. Every broadcast is ignored while the
	 * service plays a playlist other than the one shown, so this screen only reflects its own
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( ! isPlayingCurrentPlaylist() )
				return;

			// The state extra is a PlaybackState constant name.
			if ( "com.lorneza.marionjola.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.lorneza.marionjola.extra.STATE" );
				intent.getIntExtra( "com.lorneza.marionjola.extra.PLAYER_TYPE", 0 );
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

				switch ( state )
				{
					// The seek bar is looked up again because onStop clears the cached reference.
					case Stopped: {

						if ( seekBar == null )
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						
						if ( seekBar != null )
							seekBar.setProgress( 0 );

						setCurrentTime( "0:00" );
						updatePlayButtons( false );
						stopBlink();

						// The title is blanked unless it already shows the "no track" text, so a
						// stopped player does not keep showing a track name.
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );

						break;
					}

					// A paused player shows its current time blinking until the next state change
					// calls stopBlink.
					case Paused: {
						updatePlayButtons( false );
						if ( progressBlinker != null )
							progressBlinker.start();
						break;
					}

					// While preparing, the title is taken from the service and progress restarts
					// at 0:00.
					case Preparing: {
						if ( audioService != null )
							setTrackTitle( audioService.getTrackTitle() );
						updatePlayButtons( true );
						stopBlink();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						break;
					}

					// refreshPlaybackUi also restarts the one-second progress updater, which only
					// re-posts itself while playing.
					case Playing: {
						refreshPlaybackUi();
						updatePlayButtons( true );
						stopBlink();
						break;
					}
				}
				
				// Every state change redraws the rows so each row's play indicator follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();

				return;
			}
			else if ( "com.lorneza.marionjola.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates are dropped while the seek bar is not looked up;
				// refreshPlaybackUi restores them.
				if ( seekBar != null )
				{
					int seekPosition = intent.getIntExtra( "com.lorneza.marionjola.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
				return;
			}
			else if ( "com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty now-playing text becomes the "no track" string. A non-empty text that
				// arrives while the player is stopped and a title other than "no track" is shown
				// becomes an empty title instead.
				String text = intent.getStringExtra( "com.lorneza.marionjola.extra.NOW_PLAYING_TEXT" );
				if ( text == null || text.length() == 0 )
					text = getString( R.string.no_track );
				else if (
					audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					! statusText.equals( getString( R.string.no_track ) ) )
				{
					text = "";
				}
				setTrackTitle( text );
			}
			else if ( "com.lorneza.marionjola.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.lorneza.marionjola.broadcast.ERROR".equals( action ) )
			{
				// A service error replaces the track title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra( "com.lorneza.marionjola.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
					setTrackTitle( errorMessage );
			}
		}

	}

	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist shown on this screen; it can differ from the one the service is playing, which
	 * isPlayingCurrentPlaylist tells apart.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by playerConnection and cleared in onDestroy; every use is guarded for null because the
	 * binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * Mirrors the text last passed to setTrackTitle, is saved in the instance state, and is
	 * compared against the "no track" string to decide whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * Cached lookup of the title view; playTrack and onStop set it to null so the next
	 * setTrackTitle looks it up again.
	 */
	private TextView titleView;
	/**
	 * Both colors are replaced by applyThemeColors, which runs in onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * When true, track 0 starts as soon as both the playlist and the service are available; it is
	 * cleared once that happens.
	 */
	private boolean startPlaybackPending;
	/**
	 * Track index requested by the launching intent, or -1. Whichever of onServiceConnected and
	 * refreshPlaylistAdapter first has both a playlist and a service plays it and resets it, so it
	 * fires once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set while a bind is in flight so onStart does not bind a second time before the connection
	 * arrives.
	 */
	private boolean serviceBindRequested = false;
	private boolean configurationRetained;
	private int displayRotation = -1;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Requests the refresh spinner for when the menu item exists; saved across recreation so a
	 * running expansion keeps its spinner.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh menu item is kept; it is removed from the menu when false.
	 */
	private boolean refreshNeeded;
	private boolean playlistIsExpandable;
	/**
	 * Null until the options menu is created or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Visibility the next blink tick will apply, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from background callbacks
	 * run on the main thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	/**
	 * One toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private boolean shareActionEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheService cacheService;
	private AudioCacheController cacheController;
	private PlaylistCacheTask playlistCacheTask;
	private boolean cacheBound;

	/**
	 * Binding callbacks for AudioService. The connect handler decides whether the service keeps
	 * its own playlist, adopts the service's instance of the shown one, or is handed the shown
	 * one, and then fires any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The service is reached through the binder's serviceRef; the null checks that follow
			// cover a null result.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation so the controls show the service's current
			// state right away.
			refreshPlaybackUi();

			if ( audioService != null )
			{
				if ( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
				{
					if ( progressBlinker != null )
						progressBlinker.start();
				}
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is the same as the shown one replaces the
				// local instance, so the screen and the service share one object with one index
				// and state. A non-empty, different service playlist is left alone so its playback
				// continues. An empty or missing one is replaced by the shown playlist.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay( false );
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;
					audioService.setAutoPlay( false );
				}

				// A track from the launching intent wins over startPlaybackPending; both are
				// cleared so neither fires again on a later reconnect.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else
					if ( startPlaybackPending )
					{
						playTrack( 0 );
						startPlaybackPending = false;
					}
			}

			// The indicators are redrawn here because the modes may come from the service once it
			// is bound.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// Binding callbacks for AudioCacheService; the service is reached through the binder's
			// serviceRef like the player.
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;

			// changeCacheFile runs before mergeAndDeleteFile, which is given the per-screen name
			// "Audio268854_cache.dat".
			cacheService.changeCacheFile( "audio_cache.dat" );
			cacheService.mergeAndDeleteFile( "Audio268854" + "_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			// cacheService keeps its reference; only the flag and the controller are cleared.
			cacheBound = false;
			cacheController = null;
		}
	};

	// Brings the service playlist's position and state over to the newly loaded playlist.
	private void syncServicePlaylist( Playlist nextPlaylist )
	{
		// Nothing happens until both the service and the new playlist exist. If the service has no
		// playlist yet, the new one is handed over directly with nothing carried across.
		if ( audioService != null && nextPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();

				// When the service's playlist already matches the shown one, the index is kept and
				// only the playback state is carried over. When it is a different playlist
				// altogether, the method returns without handing anything to the service.
				if ( ! servicePlaylist.matches( playlist ) )
				{
					if ( ! servicePlaylist.isSamePlaylist( nextPlaylist ) )
						return;

					// The service playlist's index is reused as is when it still names the
					// service's current item. Otherwise that item is searched in the new playlist,
					// first by indexOf and then by URI; for example an item that moved from
					// position 3 to 5 is found at 5.
					int n = servicePlaylist.getCurrentIndex();
					if ( n == -1 || ! AudioItem.areSame( servicePlaylist.getItem( n ), audioService.getCurrentItem() ) )
					{
						AudioItem item = audioService.getCurrentItem();
						if ( item != null )
						{
							n = nextPlaylist.indexOf( item );
							if ( n == -1 )
								n = nextPlaylist.indexOfUri( item.uri );
						}
						else
							n = -1;
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if ( nextPlaylist.isValidIndex( n ) )
						nextPlaylist.setCurrentIndex( n );
				}

				// Copied in both branches so row indicators on the new playlist show the live
				// player state.
				nextPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( nextPlaylist );
			audioService.errorCount = 0;
		}
	}

	/**
	 * ringtoneType here is the menu code 1, 2 or 3, not a RingtoneManager constant; it doubles as
	 * the permission request code so onRequestPermissionsResult can map the answer back. With
	 * storage permission already granted the sound is set at once; otherwise the request is parked
	 * in the pending fields until the answer arrives.
	 */
	private void requestSoundPermission( final int ringtoneType, int trackPosition )
	{
		pendingPermissionRequestCode = ringtoneType;
		pendingPermissionTrack = trackPosition;

		// Writing a sound file needs external storage write permission.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// After an earlier refusal a confirmation dialog explains the request first; only OK
			// goes on to the system prompt.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						// Any button other than OK, including Cancel, drops the pending request.
						switch ( which )
						{
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequestCode = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequestCode equals ringtoneType at this point,
								// so the result arrives under the same code.
								ActivityCompat.requestPermissions( Audio268854.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode );
								break;
						}
					}

				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialogInterface )
					{
						pendingPermissionRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				} );
			}
			else
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
		}
		else
		{
			// Maps the menu code to the RingtoneManager type; any other code does nothing and only
			// clears the pending state.
			switch ( ringtoneType )
			{
				case 1:
					setAsSound( trackPosition, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					setAsSound( trackPosition, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3:
					setAsSound( trackPosition, RingtoneManager.TYPE_ALARM );
					break;
			}

			pendingPermissionRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Asks the playlist manager to load "Audio268854_playlist.json" with the given maximum age in
	 * milliseconds, for example 24*60*60*1000 = 86,400,000 for one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long playlistAge )
	{
		final Intent intent = new Intent( "com.lorneza.marionjola.Audio268854.PlaylistManager.action.LOAD", null, this, Audio268854_PlaylistManager.class );
		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio268854" + "_playlist.json" );
		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge );
		startService( intent );
	}

	@Override
	public void onClick( View v )
	{
		// Also receives clicks from the shuffle and repeat indicators; unknown ids fall to the
		// default branch and do nothing.
		if ( v == null )
			return;

		switch ( v.getId() )
		{
			default:
				break;
			
			// Play hands the shown playlist to the service first, so it starts from this screen's
			// list at its current index, or index 0 when there is no playlist.
			case R.id.play:
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;

					final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int track = ( playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.lorneza.marionjola.extra.TRACK_INDEX", track );
					intent.putExtra( "com.lorneza.marionjola.extra.PLAYER_TYPE", 0 );
					startService( intent );

					Audio268854.getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Pause and stop go through start intents with the service's own action strings rather
			// than direct calls.
			case R.id.pause:
				if ( audioService != null )
				{
					final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;

			case R.id.stop:
				if ( audioService != null )
				{
					final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;

			// With the service on this playlist the service moves to the previous track; otherwise
			// only the shown selection moves and no playback starts.
			case R.id.prev:				
				if ( isPlayingCurrentPlaylist() )
				{
					final Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				break;

			// Same split as previous: the service advances when it plays this playlist, otherwise
			// the shown selection advances as a manual step.
			case R.id.next:
				if ( isPlayingCurrentPlaylist() )
				{
					final Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceType.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				break;

			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			case R.id.indicator_shuffle:				
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				break;
	
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			case R.id.indicator_repeat:				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
	
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
	
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
				}
				break;
		}
	}

	/**
	 * The item is read through the adapter, so an adapter must be attached; without one, or
	 * without a service, only the playlist's current index changes and nothing plays.
	 */
	private void playTrack( int trackIndex )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( trackIndex );
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem currentItem = ( adapter != null ? adapter.getItem( trackIndex ) : null );
		if ( currentItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.errorCount = 0;
			audioService.setAutoPlay( false );
			// The playlist is handed over and auto-play switched off before the play intent, so
			// the service starts the chosen index of this list.
			final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.lorneza.marionjola.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			
			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			// When the service is not yet bound, binding with the same play intent delivers the
			// service to playerConnection, which then refreshes the controls.
			if ( ! serviceBound )
			{
				serviceBindRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up on every call
	 * because onStop clears it. Without a service, or while the service plays another playlist,
	 * everything is reset to an idle state and the method returns early.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService == null || ! isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}
	
			seekBar.setEnabled( true );
	
			// Without a track the bar is enabled but stays at zero.
			if ( audioService.hasTrack() )
			{
				seekBar.setMax( audioService.getDuration() );

				// The title is replaced only when nothing real is shown yet, so a now-playing or
				// error text from a broadcast is kept.
				if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					setTrackTitle( audioService.getTrackTitle() );

				int position = audioService.getPosition();
				// -1 from getPosition means no known position and is shown as 0:00.
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
	
				int duration = audioService.getDuration();
				if ( duration != -1 )
				{
					String totalTime = TimeFormatter.format( duration );
					setTotalTime( totalTime );
				}
				else
					setTotalTime( "0:00" );

				// Starts the one-second progress loop; progressUpdater re-posts itself only while
				// the service is still playing.
				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
			else
				seekBar.setProgress( 0 );

			// The listener is installed again on each call. A user drag seeks the service only
			// while it plays this playlist; otherwise only the time label follows the thumb.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					if ( fromUser && audioService != null )
					{
						if ( isPlayingCurrentPlaylist() )
							audioService.seekTo( progress );
						setCurrentTime( TimeFormatter.format( progress ) );
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			} );
	
			updatePlayButtons( audioService.isPlaying() );
		}
	}

	/**
	 * The view is looked up lazily and cached; a missing view leaves the call without effect.
	 */
	private void setCurrentTime( String time )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( time );
	}

	private void setTotalTime( String time )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( time );
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlink stops it and
	 * leaves the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkVisible = ! blinkVisible;
			}
		}
	} );

	/**
	 * Moves the seek bar and time label to the service position once a second while playing. It
	 * stops re-posting when the service stops, and does nothing when the service or the seek bar
	 * reference is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null && seekBar != null )
			{
				int position = audioService.getPosition();
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setCurrentTime( "0:00" );
				}

				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	/**
	 * Does nothing until the current-time view has been looked up, since there is nothing to
	 * restore before that.
	 */
	private void stopBlink()
	{
		if ( progressBlinker != null && currentTimeView != null )
		{
			progressBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Shows exactly one of play and pause. Playing is forced to false while the service plays
	 * another playlist, so this screen then offers play.
	 */
	private void updatePlayButtons( boolean playing )
	{
		playing = playing && isPlayingCurrentPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( playing )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( playing )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private void setTrackTitle( String title )
	{
		// Stored even when the view is missing, so the title survives into the instance state.
		statusText = title;
		if ( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title );
		if ( titleView != null )
			titleView.setText( title );
	}

	/**
	 * Takes RingtoneManager type constants, not the menu codes 1 to 3; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int ringtoneType )
	{
		switch ( ringtoneType )
		{
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			case RingtoneManager.TYPE_RINGTONE:
				return getString( R.string.ringtone );
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString( R.string.notification_sound );
			case RingtoneManager.TYPE_ALARM:
				return getString( R.string.alarm_sound );
		}
	}
	
	/**
	 * Before API 23 there is no separate settings permission, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		else
			return true;
	}

	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone radio when a ringtone is asked for. Each failure shows a toast and sets nothing. On
	 * success SetRingtoneService does the work and reports through RINGTONE_SET or ERROR
	 * broadcasts.
	 */
	private void setAsSound( int position, int ringtoneType )
	{
		String state = Environment.getExternalStorageState();
		if ( ! Environment.MEDIA_MOUNTED.equals( state ) )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		
		if ( playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = ( playlist.isValidIndex( position ) ? playlist.getItem( position ) : null );
		if ( item != null )
		{
			if ( item.type.isLiveStream() )
				Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			else
			{
				// A device without a phone radio cannot take a ringtone, while notification and
				// alarm sounds are still allowed.
				if ( ! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
				{
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					return;
				}
				// The item, the playlist folder and the RingtoneManager type travel as extras.
				final Intent intent = new Intent( this, SetRingtoneService.class );
				intent.putExtra( "com.lorneza.marionjola.SetRingtoneService.AUDIO_ITEM", item );
				intent.putExtra( "com.lorneza.marionjola.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
				intent.putExtra( "com.lorneza.marionjola.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
				startService( intent );
			}
		}
		else
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
	}

	/**
	 * Parks the request, then asks for confirmation before opening the system write-settings page
	 * for this package. The answer comes back in onActivityResult under request code 50, which
	 * resumes with requestSoundPermission.
	 */
	private void requestWriteSettingsPermission( final int ringtoneType, int trackPosition )
	{
		pendingPermissionRequestCode = ringtoneType;
		pendingPermissionTrack = trackPosition;

		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
							
					case DialogInterface.BUTTON_POSITIVE:
						// 50 must match the constant in onActivityResult.
						final int WRITE_SETTINGS_PERMISSION = 50;
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.lorneza.marionjola" ) );
						startActivityForResult( intent, WRITE_SETTINGS_PERMISSION );
						break;
				}
			}

		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialogInterface )
			{
				pendingPermissionRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		} );
	}

	/**
	 * After the settings page, a granted write permission with a parked request moves on to the
	 * storage permission step; a refusal drops the request.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		final int WRITE_SETTINGS_PERMISSION = 50;
		switch ( requestCode )
		{
			case WRITE_SETTINGS_PERMISSION:
				if ( canWriteSettings() )
				{
					if ( pendingPermissionRequestCode != -1 && pendingPermissionTrack != -1 )
						requestSoundPermission( pendingPermissionRequestCode, pendingPermissionTrack );
				}
				else
				{
					pendingPermissionRequestCode = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		// Called for every request code so other results still reach the base class.
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Request codes 1 to 3 are the sound menu codes used by requestSoundPermission. The pending
	 * state is cleared after every result, including refusals and codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:  // ringtone
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:  // notification
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:  // alarm
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
				break;
				
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having a phone, so only a device that reports
		// PHONE_TYPE_NONE is treated as phone-less.
		return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
	 * SEQUENTIAL resets the plain shuffle icon and uses the inactive color; SHUFFLE keeps the
	 * current icon and uses the active color; any other mode resets to the plain icon in the
	 * inactive color and returns.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			int color = inactiveColor;

			switch ( mode )
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			shuffleIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, stores it under
	 * "PLAYLIST_MODE", and shows the message if there is one.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when its order differs from the just-shuffled
			// shown one, or when nothing is shown; when both are the same object the first shuffle
			// already covers it.
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? ! servicePlaylist.hasSameOrder( playlist ) : true ) )
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator( mode );

		SharedPreferences sp = getPrefs();
		if ( sp != null )
		{
			SharedPreferences.Editor editor = sp.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			int color = inactiveColor;

			switch ( mode )
			{
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = activeColor;
					break;

				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}

			repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * The service gets the mode first, then the shown playlist; the value is stored under
	 * "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );

		SharedPreferences sp = getPrefs();
		if ( sp != null )
		{
			SharedPreferences.Editor editor = sp.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * A color of -1 means the active color is derived from the toolbar theme's text color by
	 * ThemeUtils.contrastColor. The inactive color blends that text color with the active one, or
	 * equals the active one when the theme attribute resolves to 0.
	 */
	private void applyThemeColors( int color )
	{
		int theme = 0;
		if ( color == -1 )
		{
			theme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
			if ( theme != 0 )
				activeColor = ThemeUtils.contrastColor( ThemeUtils.resolveTextColor( this, theme ) );
		}
		else
			activeColor = color;

		inactiveColor = activeColor;
		theme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
		if ( theme != 0 )
			inactiveColor = ThemeUtils.blendColor( ThemeUtils.resolveTextColor( this, theme ), activeColor );
		
		// Buttons, labels and indicators are recolored here; updateShuffleIndicator and
		// updateRepeatIndicator recolor the indicators again later from the current modes.
		ImageView playButton = (ImageView) findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
			trackTitle.setTextColor( activeColor );

		TextView currentTime = (TextView) findViewById( R.id.time_current );
		if ( currentTime != null )
			currentTime.setTextColor( activeColor );

		ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView nextButton = (ImageView) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		TextView totalTime = (TextView) findViewById( R.id.time_total );
		if ( totalTime != null )
			totalTime.setTextColor( activeColor );
	}

	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		// A swatch color of -1 leaves the controls' background alone, but the text color is still
		// applied.
		if ( color != -1 )
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
				controls.setBackgroundColor( toolbarColor );
		}
		applyThemeColors( textColor );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Callback for track info of a non-stream item. Success and failure both close the loading
	 * dialog and open the info dialog on the main thread through the handler.
	 */
	private class AssetListener implements InfoCallback
	{
		private Audio268854 activity;
		private final AudioItem item;
		
		public AssetListener( Audio268854 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo( TrackData trackData )
		{
			// A file that could not be read comes as null.
			if ( trackData == null )
			{
				onLoadFailed();
				return;
			}

			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( 3 );
						activity.showTrackInfo( item, StreamMetadata.empty() );
					}
				} );
			}
		}

		/**
		 * Clearing the task and the pending item keeps a recreated screen from starting the load
		 * again, since pendingTrackInfoItem is saved and restored with the instance state.
		 */
		public void onLoadFailed()
		{
			trackInfoTask = null;
			pendingTrackInfoItem = null;

			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( 3 );
						activity.showTrackInfo( item, StreamMetadata.empty() );
					}
				} );
			}
		}
		
	};

	/**
	 * Listens for a live stream status fetch. Success shows its StreamMetadata, failure falls
	 * back to empty metadata.
	 */
	private class StreamListener implements DownloadListener
	{
		private Audio268854 activity;
		private final AudioItem item;

		public StreamListener( Audio268854 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataReady( final StreamMetadata streamMetadata )
		{
			// A status page that could not be read comes as the empty metadata.
			if ( streamMetadata == StreamMetadata.empty() )
			{
				onLoadFailed();
				return;
			}

			// Posted to the handler because the listener is called from the download task's
			// thread.
			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( 3 );
						activity.showTrackInfo( item, streamMetadata );
					}
				} );
			}
		}

		/**
		 * Same clean-up as in AssetListener, then the dialog opens with empty metadata so the user
		 * still sees the item's title and description.
		 */
		public void onLoadFailed()
		{
			trackInfoTask = null;
			pendingTrackInfoItem = null;

			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( 3 );
						activity.showTrackInfo( item, StreamMetadata.empty() );
					}
				} );
			}
		}
		
	};

	/**
	 * Posted when the loading dialog is prepared without a pending item; it only shows an error
	 * toast.
	 */
	private class NoItemNotice implements Runnable
	{
		private Audio268854 activity;
		
		public NoItemNotice( Audio268854 activity )
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			Toast toast = Toast.makeText( activity, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG );
			if ( toast != null )
				toast.show();
		}
	}

	/**
	 * Posted when the asset file cannot be opened; the info dialog still opens with empty
	 * metadata.
	 */
	private class AssetFailure implements Runnable
	{
		private Audio268854 activity;
		private final AudioItem item;
		
		public AssetFailure( Audio268854 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.showTrackInfo( item, StreamMetadata.empty() );
		}
	}

	/**
	 * Contents of the info dialog, kept in fields and saved with the instance state so a recreated
	 * screen rebuilds the dialog with the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is up; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is loading; it is saved with the instance state so the loading dialog
	 * restarts its task after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * volatile because it may be touched from a background thread; isNewHtml compares stream URIs
	 * against it.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info loader; it is cancelled when the loading dialog is cancelled and in
	 * onDestroy.
	 */
	LoaderTask trackInfoTask;
	/**
	 * Inflated in onCreateDialog for id 2 and filled in onPrepareDialog; onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Callable from background callbacks: the loading state is cleared at once, while the dialog
	 * work is posted to the main thread.
	 */
	private void showTrackInfo( final AudioItem item, final StreamMetadata metadata )
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );  // loading
					String shoutcastText = "";

					// Without metadata the title is the item title alone and the stream section
					// stays empty, which hides it in the dialog.
					if ( metadata == null || metadata == StreamMetadata.empty() )
						trackInfoTitle = item.title;
					else
					{
						// With metadata that has a song title, the dialog title becomes the item
						// title, a blank line and the song title, for example "Radio", "", "Song".
						String newline = System.getProperty( "line.separator" );
						if ( metadata.getSongTitle().length() > 0 )
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						shoutcastText += getString( ( metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ) + newline;
						shoutcastText += getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + newline;
						shoutcastText += getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + newline;
						shoutcastText += getString( R.string.metadata_max_listeners, metadata.maxListeners ) + newline;
						shoutcastText += getString( R.string.metadata_bitrate, metadata.bitrate );
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates dialog 2 on first use and calls onPrepareDialog each
					// time, which copies these fields into the views.
					showDialog( 2 );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Builds a share text such as "Song (Artist, Album, 1999)"; the parentheses list only the
	 * non-empty parts, so artist "A" with year "1999" gives "Song (A, 1999)". Stream URLs are
	 * appended after a space, and an item without a title falls back to its URI. The result is
	 * wrapped in the listening_to format string.
	 */
	private String describeTrack( AudioItem item )
	{
		String trackTitle = "";
		if ( item != null )
		{
			if ( item.title != null && item.title.length() > 0 )
			{
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );

				if ( hasArtist || hasAlbum || hasYear )
				{
					title += " (";
					if ( hasArtist )
					{
						title += artist;
						if ( hasAlbum )
							title += ", " + album;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasAlbum )
					{
						title += album;
						if ( hasYear )
							title += ", " + year;
					}
					else if ( hasYear )
						title += year;
					title += ")";
				}

				if ( item.isStreamUrl() )
				{
					if ( title.length() > 0 )
						title += " ";
					title += item.uri;
				}

				trackTitle = title;
			}
			else if ( item.uri != null && item.uri.length() > 0 )
				trackTitle = item.uri;
		}

		return getString( R.string.listening_to, trackTitle );
	}

	/**
	 * True when uri is non-null and differs from lastBadHtml. A live stream whose URI matches
	 * lastBadHtml skips the header fetch.
	 */
	private boolean isNewHtml( String uri )
	{
		return ( uri != null && ! uri.equals( lastBadHtml ) );
	}

	/**
	 * The gate used by the receivers and controls: true only with a bound service, a shown
	 * playlist, and isSamePlaylist agreeing that the service plays it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the loader stops its callbacks from posting dialogs for a destroyed screen.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// The binding itself is released in onStop; here only the reference and the blink timer
		// are dropped.
		audioService = null;
		progressBlinker.stop();

		super.onDestroy();
	}

	/**
	 * Order matters: the controls stub is inflated before any button lookup, the list and its
	 * layout manager exist before a playlist is attached, saved state is restored before choosing
	 * how to load, and the launch intent is read only on a fresh start.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// True when an info dialog was showing or loading before recreation; it makes the load
		// request use a maximum age of 0 instead of one day.
		boolean showingTrackInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio268854_activity_title );

		ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( controlsStub != null )
		{
	        controlsStub.setLayoutResource( R.layout.music_controls );
	        // With NO_ID the inflated view keeps the id from its own layout instead of taking the
	        // stub's id.
	        controlsStub.setInflatedId( View.NO_ID );
	        View controlsView = controlsStub.inflate();
	        if ( controlsView == null )
	        	controlsStub.setVisibility( View.GONE );
		}

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			shuffleIndicator.setOnClickListener( this );
		}

		ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			repeatIndicator.setOnClickListener( this );
		}
		
		// The recycler view must exist in audio_main; it is used without null checks throughout
		// the screen.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		// Looked up once and kept for the share fallback text.
		if ( appLabelRes == -1 )
			appLabelRes = AppLabel.getLabelRes( this );
			
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = showingTrackInfo;
			// Every key read here must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A pending load also counts as showing info for the playlist age choice below.
			showingTrackInfo |= ( pendingTrackInfoItem != null );
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );

			progressActive = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		
		Intent intent = getIntent();
		// A recreated screen does not read the request again, so a rotation does not restart it.
		if ( intent != null && savedInstanceState == null )
		{
			// -1 means no auto-play; the "fromNotification" value is not kept.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		startPlaybackPending = false;
		// While the manager is already loading or expanding, for example after a rotation during a
		// load, no new request is sent and the running one's broadcast delivers the playlist.
		if ( ! Audio268854_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// An expandable playlist is loaded from its saved file, accepting one up to a day old,
			// so it arrives later through PlaylistManagerReceiver.
			playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio268854_track_types, R.array.Audio268854_track_files );
			if ( playlistIsExpandable )
			{
				refreshNeeded = true;
				loadPlaylist( ( showingTrackInfo || pendingTrackInfoItem != null ) ? 0 : 24 * 60 * 60 * 1000 );
			}
			else
			{
				// A fixed playlist is built right away from the four string arrays with the stored
				// modes and attached to the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.id = "Audio268854/playlist_739354_633959_268854";
				expander = expander.withTracks( 
					this,
					R.array.Audio268854_track_files,
					R.array.Audio268854_track_titles,
					R.array.Audio268854_track_descriptions,
					R.array.Audio268854_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.owner = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the saved state.
			if ( savedInstanceState == null )
			{
				playlistIsExpandable = Playlist.isExpandable( this, R.array.Audio268854_track_types, R.array.Audio268854_track_files );
				refreshNeeded = playlistIsExpandable;
			}

			// Puts the spinner back when an expansion is still running.
			if ( Audio268854_PlaylistManager.isExpanding( this ) )
				updateRefreshMenu();
		}

		// Routes the volume keys to the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		AdManager.attachTo( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		WindowManager windowService = (WindowManager) getSystemService( WINDOW_SERVICE );
		Display display = windowService.getDefaultDisplay();
		if ( display != null )
			displayRotation = display.getRotation();

		// -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a real
		// color.
		applyThemeColors( -1 );
	}

	@Override
	protected void onRestoreInstanceState( Bundle state )
	{
		super.onRestoreInstanceState( state );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * When coming back to the screen, an expandable playlist is refreshed: status EXPANDED starts
	 * a new expansion and status SAVED reloads the saved file with the one-day limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistIsExpandable )
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio268854_PlaylistManager.getStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( 24 * 60 * 60 * 1000 );
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attachTo( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Set when the activity is being recreated for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info-dialog fields, the refresh flags and the title under the keys onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( pendingTrackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressActive );
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );
		outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
		outState.putString( "StatusText", statusText );
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate loading dialog; every other id goes
	 * to the base class.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch ( id )
		{
			default:
				dialog = super.onCreateDialog( id );
				break;

			case 2:
				{
					LayoutInflater inflater = LayoutInflater.from( this );
					trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this )
						.setCancelable( true )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// Closing the dialog clears the flag so it is not restored after
								// recreation.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} );
					dialog = builder.create();
				}
				break;

			case 3:
				{
					dialog = new ProgressDialog( this );
					((ProgressDialog) dialog).setMessage( getString( R.string.getting_track_info ) );
					((ProgressDialog) dialog).setIndeterminate( true );
					((ProgressDialog) dialog).setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialogInterface )
						{
							// Cancelling the loading dialog stops the loader and removes the
							// dialog, so the next showDialog(3) builds a fresh one.
							if ( trackInfoTask != null )
							{
								trackInfoTask.cancel( true );
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog( 3 );
							}
						}
					} );
				}
				break;
		}

		return dialog;
	}

	/**
	 * The activity calls this each time a managed dialog is shown, including after recreation, so
	 * the info text is refreshed and the loading dialog starts its task here.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			default:
				break;

			case 2:
			{
				// The info dialog is only filled while showingTrackInfo is set and its view
				// exists.
				if ( ! showingTrackInfo || trackInfoView == null )
					break;

				TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleView != null )
				{
					String title = trackInfoTitle;
					// An empty title shows the "no title" string instead.
					if ( title == null || title.length() <= 0 )
						title = getString( R.string.track_has_no_title );
					titleView.setText( title );
				}

				// Each of the artist, album, year, stream and description sections shows its
				// heading, divider and text only when the text is non-empty, and hides all three
				// otherwise.
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				String artistText = trackInfoArtist;
				if ( artistText != null && artistText.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistView != null )
					{
						artistView.setText( artistText );
						artistView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistView != null )
						artistView.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
				String albumText = trackInfoAlbum;
				if ( albumText != null && albumText.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumView != null )
					{
						albumView.setText( albumText );
						albumView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumView != null )
						albumView.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
				String yearText = trackInfoYear;
				if ( yearText != null && yearText.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearView != null )
					{
						yearView.setText( yearText );
						yearView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearView != null )
						yearView.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				String shoutcastText = trackInfoShoutcast;
				if ( shoutcastText != null && shoutcastText.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastView != null )
					{
						shoutcastView.setText( shoutcastText );
						shoutcastView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastView != null )
						shoutcastView.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				final TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
				final String descriptionText = trackInfoDescription;
				if ( descriptionText != null && descriptionText.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionView != null )
					{
						descriptionView.setText( descriptionText );
						descriptionView.setVisibility( View.VISIBLE );

						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
							scrollView.post( new Runnable() { @Override public void run() { scrollView.scrollTo( 0, trackInfoScrollY ); } } );
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionView != null )
						descriptionView.setVisibility( View.GONE );
				}
			}
			break;

			// Starts the loader for the pending item: live streams fetch their status through
			// Downloader unless the URI matches lastBadHtml, assets are probed from the app's
			// assets, and other items go through ItemLoadTask.
			case 3:
			{
				AudioItem item = pendingTrackInfoItem;
				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						if ( isNewHtml( item.uri ) )
						{
							pendingTrackInfoItem = item;
							StreamListener streamListener = new StreamListener( this, item );
							Downloader task = new Downloader( streamListener );
							trackInfoTask = task;
							task.execute( new String[] { item.uri } );
						}
						else
							showTrackInfo( item, StreamMetadata.empty() );
					}
					else
					{
						pendingTrackInfoItem = item;
						AssetListener assetListener = new AssetListener( this, item );
						// Assets are opened through the AssetManager, so the path must be relative
						// to the assets root.
						if ( item.isAsset() )
						{
							AssetProbeTask task = new AssetProbeTask( assetListener );
							trackInfoTask = task;
							try
							{
								String path = item.uri;
								// Asset paths are relative to the playlist folder when it is set.
								// For example, folder "a" and uri "b.mp3" open "a/b.mp3".
								// A recreated screen prepares this dialog again while its
								// playlist is still loading; its manager still holds the one that
								// was shown.
								Playlist shown = playlist != null ? playlist : Audio268854_PlaylistManager.getCurrentPlaylist();
								String folderPath = shown != null ? shown.folder : null;
								final boolean hasFolderPath = ( folderPath != null && ! "".equals( folderPath ) );
								if ( hasFolderPath )
									path = folderPath + "/" + path;
								
								task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
							}
							catch ( IOException ex )
							{
								// An asset that cannot be opened ends the load at once and still
								// shows the info dialog with empty metadata.
								ex.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if ( handler != null )
								{
									handler.post( new AssetFailure( Audio268854.this, item ) );
								}
							}
						}
						else
						{
							ItemLoadTask task = new ItemLoadTask( assetListener );
							trackInfoTask = task;
							task.execute( new String[] { item.uri } );
						}
					}
				}
				else if ( handler != null )
				{
					// No pending item means the dialog was prepared without a track to load.
					handler.post( new NoItemNotice( this ) );
				}
			}
		}
	}

	/**
	 * Share is forced onto the toolbar with its icon when enabled. Refresh is kept only when
	 * refreshNeeded is set, and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		if ( refreshNeeded )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressActive )
				updateRefreshMenu();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Marks the current shuffle and repeat modes in their submenus every time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleModeMenu = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeMenu != null )
		{
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" item.
				int menuItemId = ( mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				MenuItem menuItem = subMenu.findItem( menuItemId );
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		MenuItem repeatModeMenu = menu.findItem( R.id.repeat_mode );
		if ( repeatModeMenu != null )
		{
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode mode = getRepeatMode();

				// OFF is the default, so an unknown mode checks the "off" item.
				int menuItemId = R.id.repeat_mode_off;
				if ( mode == Playlist.RepeatMode.ALL_TRACKS )
					menuItemId = R.id.repeat_mode_all;
				else if ( mode == Playlist.RepeatMode.ONE_TRACK )
					menuItemId = R.id.repeat_mode_single;

				MenuItem menuItem = subMenu.findItem( menuItemId );
				if ( menuItem != null )
					menuItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Items that leave handled false, including both shuffle entries, are passed on to the base
	 * class after acting.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case R.id.refresh: {

				// The list position and current track are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();

				Audio268854.getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}

			// The repeat entries only act, and only count as handled, when a playlist is shown.
			case R.id.repeat_mode_off: {
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}

			case R.id.stop: {
				if ( audioService != null )
				{
					final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}

			// Share text prefers the service's now-playing title plus the stream URL for stream
			// items, then the shown playlist's current track via describeTrack, and finally the
			// app label.
			case R.id.share: {
				String trackTitle = "";
				if ( audioService != null && audioService.hasTrack() )
				{
					String nowPlayingText = audioService.getTrackTitle();
					if ( nowPlayingText != null && nowPlayingText.length() > 0 )
					{
						if ( ! nowPlayingText.equals( getString( R.string.no_track ) ) )
						{
							trackTitle = getString( R.string.listening_to, nowPlayingText );
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isStreamUrl() )
					{
						if ( trackTitle.length() > 0 )
							trackTitle += " ";
						trackTitle += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem currentItem = playlist.getCurrentItem();
					trackTitle = describeTrack( currentItem );
				}
				
				if ( trackTitle.length() == 0 )
					trackTitle = getString( R.string.listening_to, AppLabel.getLabel( this, appLabelRes ) );

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, trackTitle );
				startActivity( intent );

				handled = true;
				break;
			}
		}

		if ( ! handled )
			return super.onOptionsItemSelected( item );
		else
			return true;
	}

	/**
	 * Expands the refresh item's action view as a spinner. When the item does not exist yet,
	 * progressActive stays true so onCreateOptionsMenu applies it later.
	 */
	private void updateRefreshMenu()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );

		progressActive = ( refreshMenuItem == null );
	}

	/**
	 * Collapses the spinner and clears the request even when the menu item is missing.
	 */
	private void hideRefreshProgress()
	{
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

		progressActive = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the first fully visible row so refreshPlaylistAdapter can scroll back to it.
		savePlaybackState();

		configurationRetained = false;
	}

	/**
	 * Binds the player once, registers the three broadcast receivers once each, and refreshes the
	 * controls; onStop undoes all of this.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// serviceBindRequested prevents a second bind while an earlier one is still pending.
		if ( ! serviceBound && ! serviceBindRequested )
		{
			serviceBindRequested = true;
			final Intent intent = new Intent( "com.lorneza.marionjola.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.lorneza.marionjola.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.lorneza.marionjola.broadcast.STATE_CHANGED" );
			filter.addAction( "com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.lorneza.marionjola.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.lorneza.marionjola.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.lorneza.marionjola.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			// Receivers go to the LocalBroadcastManager, so only broadcasts sent inside this app
			// reach them.
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.lorneza.marionjola.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			ringtoneReceiver = new SetRingtoneReceiver();

			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.lorneza.marionjola.Audio268854.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			playlistReceiver = new PlaylistManagerReceiver();

			if ( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, filter );
		}
		
		// Brings the controls up to date even before the service connects; without a service they
		// show the idle state.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
	 * stops the cache task, unbinds, unregisters the receivers, and drops cached view references
	 * so later lookups find fresh views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistIsExpandable && ! Audio268854_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		if ( playlistCacheTask != null )
		{
			playlistCacheTask.cancel( true );
			playlistCacheTask = null;
		}

		// Unbinds also while a bind is still pending, so both flags start clean on the next
		// onStart.
		if ( serviceBound || serviceBindRequested )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions from the adapter are ignored.
		if ( position < 0 )
			return;
		playTrack( position );
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry encodes the action and the item id encodes the track position;
	 * onContextItemSelected decodes both. Info is offered only for a real item, and ringtone only
	 * on a device with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist == null || ! playlist.isValidIndex( position ) )
			return;

		AudioItem item = playlist.getItem( position );
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else
			menu.setHeaderTitle( R.string.audio_context_menu_title  );

		if ( ringtoneMenuEnabled && hasPhoneService() )
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		if ( notificationMenuEnabled )
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		if ( alarmMenuEnabled )
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

		if ( shareMenuEnabled )
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		int itemId = menuItem.getItemId();
		// An item id of -1 carries no track position, so the base class handles it.
		if ( itemId == -1 )
			return super.onContextItemSelected( menuItem );

		switch ( menuItem.getGroupId() )
		{
			// Parks the item and shows the loading dialog; onPrepareDialog for id 3 then starts
			// the loader.
			case 6:  // track info
			{
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( itemId );
					if ( item != null )
					{
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						showDialog( 3 );  // loading
					}
				}
				break;
			}

			// Sound entries first need permission to write system settings and then storage
			// permission; each step resumes the next through the pending fields.
			case 1:  // ringtone
			{
				if ( ringtoneMenuEnabled )
				{
					if ( canWriteSettings() )
						requestSoundPermission( 1, itemId );
					else
						requestWriteSettingsPermission( 1, itemId );
				}
				break;
			}

			case 2:  // notification sound
			{
				if ( notificationMenuEnabled )
				{
					if ( canWriteSettings() )
						requestSoundPermission( 2, itemId );
					else
						requestWriteSettingsPermission( 2, itemId );
				}
				break;
			}

			case 3:  // alarm sound
			{
				if ( alarmMenuEnabled )
				{
					if ( canWriteSettings() )
						requestSoundPermission( 3, itemId );
					else
						requestWriteSettingsPermission( 3, itemId );
				}
				break;
			}

			case 4:  // share
			{
				if ( shareMenuEnabled )
				{
					Intent intent = null;
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( itemId );
						if ( item != null )
						{
							String trackTitle = describeTrack( item );
							// describeTrack wraps its result in the listening_to string, and this
							// length check decides when the app label is used instead.
							if ( trackTitle.length() == 0 )
								trackTitle = getString( R.string.listening_to, AppLabel.getLabel( this, appLabelRes ) );

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, trackTitle );
						}
						else
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					
					if ( intent != null )
						startActivity( intent );
				}
				break;
			}

			// Downloads the track and starts playback when the download finishes. The play request
			// is wrapped in a PendingIntent that the cache service fires later; it names the track
			// index, playlist id, manager prefix, title, and a second PendingIntent that reloads
			// the saved playlist.
			case 11:  // download and play track
			{
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( itemId );
					if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() )
					{
						final String fromUri = item.uri;
						boolean startPlayback = true;

						// Request codes come from IdGenerator.next, so each PendingIntent gets its
						// own code and does not replace an earlier one.
						int requestCode = IdGenerator.next();
						int flags = 0;

						Playlist currentPlaylist = playlist;
						String trackTitle = item.title;

						final Intent intent = new Intent( "com.lorneza.marionjola.audio.action.PLAY", null, this, AudioService.class );
						intent.putExtra( "com.lorneza.marionjola.extra.TRACK_INDEX", itemId );
						intent.putExtra( "com.lorneza.marionjola.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null )
							intent.putExtra( "com.lorneza.marionjola.extra.PLAYLIST_ID", currentPlaylist.id );
						intent.putExtra( "com.lorneza.marionjola.extra.PLAYLIST_MANAGER_PREFIX", Audio268854_PlaylistManager.getActionPrefix() );
						if ( trackTitle != null && ! trackTitle.isEmpty() )
							intent.putExtra( "com.lorneza.marionjola.extra.TITLE", trackTitle );

						Intent loadPlaylistIntent = Audio268854_PlaylistManager.createLoadIntent( this, "Audio268854" + "_playlist.json" );
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService( this,
							IdGenerator.next(), loadPlaylistIntent, flags );
						intent.putExtra( "com.lorneza.marionjola.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent );

						PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, intent, flags );

						if ( pendingIntent != null )
						{
							// Without a bound cache service the same request goes through a
							// DOWNLOAD intent to AudioCacheService.
							if ( cacheService != null )
								cacheService.startDownload( fromUri, startPlayback, true, pendingIntent );
							else
							{
								final Intent downloadIntent = new Intent( "com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.lorneza.marionjola.extra.FROM_URI", fromUri );
								downloadIntent.putExtra( "com.lorneza.marionjola.extra.AUTOPLAY", startPlayback );
								downloadIntent.putExtra( "com.lorneza.marionjola.extra.AUTOPLAY_INTENT", pendingIntent );
								startService( downloadIntent );
							}

							Audio268854.getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					}
				}
				break;
			}

			// Plain download without playback, through the bound cache service or a DOWNLOAD
			// intent when unbound.
			case 12:  // download track
			{
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( itemId );
					if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() )
					{
						if ( cacheService != null )
							cacheService.download( item.uri );
						else
						{
							final String fromUri = item.uri;
							final Intent intent = new Intent( "com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.lorneza.marionjola.extra.FROM_URI", fromUri );
							intent.putExtra( "com.lorneza.marionjola.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:  // cancel download
			{
				if ( playlist != null && cacheService != null )
				{
					AudioItem item = playlist.getItem( itemId );
					if ( item != null )
						cacheService.cancelDownload( item.uri );
				}
				break;
			}

			// Groups 14 and 15 both play the chosen track.
			case 14:  // play track
			case 15:
			{
				playTrack( itemId );
				Audio268854.getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:  // pause track
			{
				// Pause only acts on the service's current track of this playlist and reports the
				// item handled at once; in every other case it still falls through to the final
				// true.
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				{
					audioService.errorCount = 0;
					audioService.setAutoPlay( false );
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
					return true;
				}
				break;
			}

			case 17:  // stop track
			{
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) )
				{
					if ( playlist.isCurrentIndex( itemId ) )
					{
						audioService.errorCount = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					// Returns true even when the chosen row is not the current track, so nothing
					// is stopped then.
					return true;
				}
				break;
			}

			// Rewinds the current track of this playlist to 0 and clears its stored progress; for
			// any other track only the stored progress is reset, and only when the cache service
			// is bound.
			case 18:  // reset
			{
				if ( audioService != null && playlist != null )
				{
					boolean refresh = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
					{
						audioService.errorCount = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						refresh = true;

						if ( cacheService != null )
						{
							cacheService.setItemProgress( playlist.getUri( itemId ), 0 );
						}
					}
					else if ( cacheService != null )
					{
						cacheService.setItemProgress( playlist.getUri( itemId ), 0 );
						refresh = true;
					}

					// The list is redrawn only when something was reset.
					if ( refresh )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// Removes the track from the cache through the bound service, or a DELETE intent when
			// unbound.
			case 19:  // delete from cache
			{
				if ( playlist != null )
				{
					AudioItem item = playlist.getItem( itemId );
					if ( item != null )
					{
						if ( cacheService != null )
							cacheService.deleteItem( item.uri );
						else
						{
							final Intent intent = new Intent( "com.lorneza.marionjola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.lorneza.marionjola.extra.FROM_URI", item.uri );
							startService( intent );
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected( menuItem );
		}

		return true;
	}

	/**
	 * Attaches the shown playlist to the list, creating the adapter on first use, then scrolls to
	 * the saved first row and fires any pending auto-play once both a playlist and a service
	 * exist.
	 */
	private void refreshPlaylistAdapter()
	{
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio268854 ) );
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		// "listIndex" is written by savePlaybackState into the activity's own preferences, not the
		// shared mode preferences.
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null )
		{
			int index = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( index );
		}

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Auto-play only starts when the service is stopped or is paused on another
				// playlist, so active playback is never interrupted; the request is dropped either
				// way.
				if ( audioService.isStopped() || ( audioService.isPaused() && ! isCurrentPlaylist ) )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending start nothing else is done here.
				if ( ! startPlaybackPending )
					return;
				boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService != null && ( audioService.isStopped() || ( audioService.isPaused() && ! isCurrentPlaylist ) ) )
					playTrack( 0 );
			}
			
			startPlaybackPending = false;
		}
	}

	/**
	 * The named preferences file that holds the shuffle and repeat modes, separate from the
	 * activity-private file that holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.lorneza.marionjola.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * The stored name defaults to "SEQUENTIAL", so with preferences available a mode always comes
	 * from them; the playlist, the service and SEQUENTIAL are reached only when getPrefs returns
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if ( sp != null )
		{
			String shuffleModeName = sp.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			shuffleMode = Playlist.ShuffleMode.valueOf( shuffleModeName );
		}

		if ( shuffleMode != null )
			return shuffleMode;

		if ( playlist != null )
			return playlist.shuffleMode;

		if ( audioService != null )
			return audioService.getShuffleMode();

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if ( sp != null )
		{
			// Same order as getShuffleMode, with OFF as the stored default.
			String repeatModeName = sp.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			repeatMode = Playlist.RepeatMode.valueOf( repeatModeName );
		}
		
		if ( repeatMode != null )
			return repeatMode;
		
		if ( playlist != null )
			return playlist.repeatMode;

		if ( audioService != null )
			return audioService.getRepeatMode();

		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Builds a playlist shell with the fixed id and the stored modes, places it in the manager's
	 * static slot, and asks the manager to expand it from the four resource arrays and save the
	 * result. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
			"com.lorneza.marionjola.Audio268854.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio268854_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.id = "Audio268854/playlist_739354_633959_268854";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();
				
		Playlist nextPlaylist = expander.build();
		// Stored before the service starts, since the intent itself carries only resource ids and
		// the file name.
		Audio268854_PlaylistManager.setCurrentPlaylist( nextPlaylist );

		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268854_track_files );
		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268854_track_titles );
		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268854_track_descriptions );
		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268854_track_types );

		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio268854" + "_playlist.json" );
		// Saving after expanding is why the EXPANDED branch of PlaylistManagerReceiver does not
		// call savePlaylist.
		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		updateRefreshMenu();
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the shown
	 * playlist's state and current index, in the activity's private preferences.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( first == -1 ) first = 0;
			
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", first );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist to save is put into the manager's static
	 * slot before the service starts.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent( "com.lorneza.marionjola.Audio268854.PlaylistManager.action.SAVE", null, this, Audio268854_PlaylistManager.class );
		
		intent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio268854" + "_playlist.json" );
		Audio268854_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}
}
