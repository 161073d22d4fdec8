/*
 * Runs a screen that lists the tracks of one playlist and controls playback through a bound
 * AudioService. It also talks to an AudioCacheService for downloads, directly when a reference is
 * held and through start intents otherwise, and to a playlist manager service that loads, expands
 * and saves the list as a JSON file. onStart binds the player and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the receiver fields are non-null
 * only between those two calls. Button clicks, list taps, context menu choices, service callbacks
 * and broadcasts all meet in the shared playlist field, which is handed to the service with
 * setPlaylist before play commands. Shuffle and repeat modes persist in shared preferences and are
 * copied onto every newly loaded playlist. Track details are fetched by background tasks behind a
 * progress dialog and then shown in a second dialog.
 */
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
 * The activity is its own click listener, list item listener and context menu listener. Buttons,
 * the list adapter and the row context menu therefore all report back into this one object, and
 * every one of them acts on the same playlist, audioService and audioCacheService fields.
 */
public class Audio267262 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Dispatches a row's context menu choice. onCreateItemContextMenu stores the action as the
     * group id and the row position as the item id, so each case below reads the row from
     * item.getItemId() and picks the action by item.getGroupId().
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuPosition = item.getItemId();
        // An item id of -1 carries no row position, so such items go straight to the base class
        // instead of being treated as a track action.
        if (menuPosition == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // Set Ringtone
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 pass their own number on as the request code. startSetRingtone
                    // and onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and
                    // alarm. Without write access to system settings the choice is parked in
                    // pendingRequestCode and pendingIndex, and onActivityResult resumes it.
                    if (canWriteSettings()) {
                        startSetRingtone(1, menuPosition);
                    }
                    else {
                        requestWriteSettingsPermission(1, menuPosition);
                    }
                }
                break;

            case 2:
                // Set Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, menuPosition);
                    }
                    else {
                        requestWriteSettingsPermission(2, menuPosition);
                    }
                }
                break;

            case 3:
                // Set Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, menuPosition);
                    }
                    else {
                        requestWriteSettingsPermission(3, menuPosition);
                    }
                }
                break;

            case 4:
                // Share the selected track
                if (shareMenuEnabled) {
                    // intent stays null when there is no playlist or no item at the row. In those
                    // cases a toast is shown and the share sheet is not opened.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            // Falls back to a listening_to text built from the app label when
                            // describeItem produced an empty description.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                                        AppLabel.getLabel(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Show track info
                if (playlist != null) {
                    // Looks up the row before the progress dialog opens, so a missing item simply
                    // shows nothing.
                    final AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingTrackItem before showDialog.
                        // onPrepareDialog's TRACK_INFO_PROGRESS branch reads it from there to pick
                        // a loader, and it is parcelled in onSaveInstanceState so a recreated
                        // screen can restart the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    // Only downloadable items that are not live streams go on. Any other row makes
                    // this choice do nothing.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Builds a play command for AudioService and hands it to the cache service
                        // as the autoplay intent. The command carries the row index, player type
                        // 0, the playlist id, the manager's action prefix and, when non-empty, the
                        // title.
                        int requestCode = IdGenerator.next();
                        Playlist owner = playlist;
                        String itemTitle = audioItem.title;

                        Intent autoplayIntent = new Intent("com.lorneza.marionjola.audio.action.PLAY", null, this,
                            AudioService.class);
                        autoplayIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", menuPosition);
                        autoplayIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                        if (owner != null) {
                            autoplayIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_ID", owner.id);
                        }
                        autoplayIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio267262_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && ! itemTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.lorneza.marionjola.extra.TITLE", itemTitle);
                        }

                        Intent loadPlaylistIntent = Audio267262_PlaylistManager.buildLoadIntent(this,
                                    "Audio267262_playlist.json");
                        // The playlist manager's load intent travels inside the play command as a
                        // PendingIntent for the playlist JSON file. It gets its own IdGenerator
                        // request code, separate from the autoplay one.
                        PendingIntent piLoadPlaylist = PendingIntent.getService(this,
                            IdGenerator.next(), loadPlaylistIntent, 0);
                        autoplayIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_LOAD_INTENT",
                                                piLoadPlaylist);

                        // The request code from IdGenerator keeps this PendingIntent apart from
                        // those made for earlier rows. PendingIntents that differ only in extras
                        // but share a request code would otherwise match one another.
                        PendingIntent afterStart = PendingIntent.getService(this, requestCode,
                                                    autoplayIntent, 0);
                        // A null PendingIntent is reported with a toast, and no download is
                        // started.
                        if (afterStart != null) {
                            // With a live cache service reference the download is started
                            // directly. Otherwise the same request goes out as a DOWNLOAD intent
                            // to AudioCacheService, with the URI, autoplay set to true and the
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, afterStart);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT", afterStart);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Same two routes as the autoplay case, but with autoplay false and no
                        // PendingIntent, so the file is only fetched.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both fall through to playTrack with the row position. playTrack
            // sets the current index and sends the service's play action.
            case 14:
                // Play
            case 15:
                // Play/Pause
                playTrack(menuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause, Stop and Reset act on the player only when the service holds this
                    // same playlist and the row is the playlist's current index. For example,
                    // pausing row 3 while row 5 plays does nothing.
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(menuPosition);
                    if (isPlayingThisPlaylist && isCurrentTrack) {
                        // errorCount and resume-on-load are cleared before every command sent to
                        // the service, as elsewhere in this class.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(menuPosition);
                    if (isPlayingThisPlaylist && isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Reset
                boolean resetDone = false;
                // Reset on the playing row seeks the player to 0 and, with a cache service, stores
                // progress 0 for that row's URI. On any other row it only stores progress 0, which
                // needs the cache service. The list is redrawn only when one of these took place,
                // so a reset with neither a matching row nor a cache service changes nothing.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(menuPosition);
                    if (isPlayingThisPlaylist && isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuPosition), 0);
                        }
                        resetDone = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuPosition), 0);
                        resetDone = true;
                    }

                    if (resetDone) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete Download
                if (playlist != null) {
                    // Deleting works with or without the live reference: a direct deleteItem call,
                    // or a DELETE intent to AudioCacheService carrying the URI.
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Unknown groups return the base class result. Every known group returns true, even
            // when its guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Lower-cases a fixed prefix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. TRACK_INFO_PROGRESS is the
     * spinner shown while metadata loads, and TRACK_INFO is the result dialog.
     */
    private static final int TRACK_INFO = 2;
    private static final int TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The storage
     * permission requests use the codes 1 to 3 instead.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the label resource has not been resolved yet. onCreate fills it from AppLabel, and
     * the share fallbacks use it to name the app.
     */
    int appLabelRes = -1;
    /**
     * Parked ringtone choice: the option number (1 to 3) and the row. -1 in both means nothing is
     * waiting. The permission paths set them, and every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * Content of the track info dialog, filled by fillTrackInfo and saved in onSaveInstanceState.
     * A recreated screen can redraw the dialog from these fields without fetching again.
     * trackInfoScrollY restores the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Inflated by onCreateDialog for TRACK_INFO. onPrepareDialog skips filling until it exists,
     * and onSaveInstanceState reads the scroll offset through it.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is set before TRACK_INFO_PROGRESS is shown and cleared
     * when showTrackInfo runs, when the fetch fails or when it is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Reused by showToast so that successive messages update one toast.
     */
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * The running track-info loader. It is cancelled by the progress dialog's cancel listener and
     * by onDestroy, and nulled when results arrive.
     */
    LoaderTask pendingTask;
    /**
     * serviceBinding is set as soon as bindService is issued, and serviceBound once the connection
     * arrives. onStart checks both so it never issues a second bind, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each timer tick.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;
    /**
     * URI that isNewHtml compares against. It is saved and restored with the instance state under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Row index requested by the launching intent, -1 for none. It is consumed once by
     * onServiceConnected or by refreshList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks those same two places to play row 0. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the tracks must be expanded by the playlist manager rather than built directly.
     * onCreate, onRestart and onStop branch on it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is kept even while the title view is absent, and saved
     * with the instance state.
     */
    private String statusText;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Whether the track info dialog is open. The OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    /**
     * Connection to the player service. On connect it reconciles playlists and runs any pending
     * autoplay. On disconnect it only clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the controls now that the service is known, then restarts the blinking time
            // if this playlist is paused.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service holds this same playlist and it is non-empty, the activity adopts
            // the service's instance so both sides share one current index and order. When the
            // service list is null or empty, the activity's list is handed over. A different,
            // non-empty service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: adopt the service's instance
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Empty playlist in service, initialize it
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested autoplay runs here once. Both fields are cleared afterwards so
                // refreshList does not start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored modes, not the playlist that was just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service, marks the cache as bound, points the service at
            // "audio_cache.dat" and calls mergeAndDeleteFile with this screen's own
            // "Audio267262_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio267262_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    private AudioCacheController cacheController;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
     * blink while playback is paused. stopBlinking stops the timer and forces the view back to
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position once a second and posts itself again on the seek bar. It stops as
     * soon as isPlaying is false or the service is gone, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the player reports none, so the time text falls back to
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The running cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Background pass that compares the cache service's record of each playlist row with the files
     * on disk and with the player state. It returns whether it changed any record so onPostExecute
     * can redraw the list. host must be set before execute, because doInBackground reads host's
     * playlist and services directly, off the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio267262 host;

        @Override
        protected final Object doInBackground(Object[] typeAndParams) {
            boolean updated = false;

            // Without both a playlist and a cache service nothing is examined, and the result is
            // false.
            if (host.playlist != null && host.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();
                AudioItem currentItem;
                // With a player service the loop also tracks which row is playing. Without one,
                // the else branch below runs only the file checks.
                if (host.audioService != null) {
                    boolean playingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        // When another playlist is playing, an empty item is used as the current
                        // item, so isSameAs matches no row.
                        currentItem = host.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    // Cancellation is checked once per row, so a cancel stops the pass before the
                    // next row.
                    int n = host.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only rows the cache service already knows are corrected. Unknown
                            // rows can still be marked as the playing row further down.
                            if (host.audioCacheService.hasItem(uri)) {
                                // In cache
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // The cached flag marks a kept file. It is dropped when caching is
                                // off or the file is gone. A DOWNLOADED row without the flag gains
                                // it if caching is on and the file exists, and otherwise goes back
                                // to NONE. In both cases the list needs a redraw.
                                if (cacheItem.cached) {
                                    // Cache disabled or file missing: drop the kept flag
                                    if (! cacheEnabled || ! host.cachedFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && host.cachedFileExists(cacheItem.fileName)) {
                                            host.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED rows are downloaded when the queue setting is on, unless
                                // they are live streams or not downloadable. Rows still marked
                                // PLAYING or STREAMING that are not the current row of the playing
                                // playlist are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! playingThisPlaylist || ! isCurrentItem) {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row then follows the player: STREAMING or PLAYING while
                            // it plays, PAUSED while it is paused. A stopped player leaves the row
                            // as it was.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        host.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same flag and file checks as above, without any playback state, because
                    // there is no player service to read.
                    int n = host.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.hasItem(uri)) {
                                // In cache
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Cache disabled or file missing: drop the kept flag
                                    if (! cacheEnabled || ! host.cachedFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && host.cachedFileExists(cacheItem.fileName)) {
                                            host.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            host.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the whole list only when the pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if (isCancelled()) {
                return;
            }

            if (updated) {
                if (host.recycler != null) {
                    RecyclerView.Adapter adapter = host.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the control strip and the list. A broadcast is dropped unless
     * the service is playing this screen's playlist, so events from another playlist leave these
     * views alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                // Ignore
                return;
            }

            if ("com.lorneza.marionjola.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorneza.marionjola.extra.STATE");
                intent.getIntExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw. Each known state sets the
                // seek bar, the buttons and the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no-track text.
                        // For example "Song A" becomes an empty string, while the no-track text
                        // stays.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                // Update list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.lorneza.marionjola.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time follow the broadcast position. A missing extra reads
                // as 0, and nothing changes before the seek bar is looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorneza.marionjola.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorneza.marionjola.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text is blanked while the player
                // is stopped, unless the title already shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.lorneza.marionjola.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title. A null one is ignored.
                String errorMessage = intent.getStringExtra("com.lorneza.marionjola.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results of the manager's LOAD, EXPAND and SAVE actions. A loaded or expanded list
     * replaces the playlist field but takes on the shuffle and repeat modes stored in preferences,
     * so a reload never changes either mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist is true when the service has no playlist or holds this one. It
                // is worked out before the field is replaced, and it is false when there is no
                // service.
                boolean isCurrentPlaylist;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist
                        .isSamePlaylist(playlist);
                }
                else {
                    isCurrentPlaylist = false;
                }
                // The stored modes are read first and then written onto the new list, which
                // arrives with whatever modes the manager gave it.
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio267262_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;

                    // Hands the list to the service, then rebinds the adapter, restores the scroll
                    // position and runs any pending autoplay through refreshList.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager's SAVE action.
                    savePlaylist();
                    // When the service was on this playlist or had none, it gets the new list
                    // again and its error count is reset.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that produced nothing falls back to expanding the track resources.
                expandPlaylist();
            }

            else if ("com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = servicePlaylist == null || servicePlaylist
                        .isSamePlaylist(playlist);
                }
                else {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio267262_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner stops after an expand, whether or not the manager returned a
                // playlist.
                stopRefreshAction();
            }

            else if ("com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expand error stops the spinner. Save and load errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no UI update
        }
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267262_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Share is shown as an action with its icon when enabled, and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set. If an expand started before the menu
     * existed, progressStarted is set and the spinner is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference to the refresh item lets updateRefreshAction and stopRefreshAction
        // expand and collapse it later. Without the item both fall back to the progressStarted
        // flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens. A repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for items that should also reach the base class. The shuffle items are
     * applied and still passed on, while the repeat items are passed on only when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled =  true;
                break;

            // The mode is set with no toast message, and the menu's checked entry is refreshed by
            // onPrepareOptionsMenu the next time it opens.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items change anything only when a playlist exists. Without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Without a loaded track the text describes the playlist's current row, when it has
            // one. With a loaded track it uses the now-playing title, unless that equals the
            // no-track text, and appends the URI for stream items. For example, title "Song" on a
            // stream gives the formatted "Song" text, a space and the stream URI.
            case R.id.share: {
                String listeningTo = "";
                if (audioService == null || ! audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = describeItem(playlist.getCurrentItem());
                    }
                }
                else {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && ! nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Stream items add their URI after a single space, or alone when no title text
                    // was produced.
                    if (currentItem != null && currentItem.isStreamUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                // With nothing to describe, the share text names the app through its label.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                                            AppLabel.getLabel(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The scroll row and current track are saved before the expand, so refreshList can
            // restore the scroll row when the expanded list is broadcast.
            case R.id.refresh:
                // Just refresh the playlist (no shuffle)
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Parks the choice, explains why access is needed and, on OK, opens the system write-settings
     * screen scoped to this package. The answer returns to onActivityResult under
     * WRITE_SETTINGS_PERMISSION. Cancel, back or dismissing the dialog clears the parked choice.
     */
    private void requestWriteSettingsPermission(final int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingIndex = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI makes the settings screen show this app's own switch.
                        intent.setData(Uri.parse("package:com.lorneza.marionjola"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (M) there is no separate grant for writing system settings, so access is
     * assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Setting a sound also needs write permission for external storage. When it is missing, the
     * request code given to the system is the option itself (1 to 3), so
     * onRequestPermissionsResult knows which sound type to set. With the permission granted, the
     * sound is set at once and the parked choice is cleared.
     */
    private void startSetRingtone(int selectedOption, int index) {
        pendingRequestCode = selectedOption;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first and OK triggers the
            // request. Otherwise the request goes out straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio267262.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, selectedOption);
            }
        }
        else {
            // Option 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
            // other value sets nothing but still clears the parked choice.
            switch (selectedOption) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks in turn: mounted external storage, a playlist, a valid row, a non-live item and, for
     * ringtones only, a phone radio. The first failure shows its own toast and returns. When all
     * pass, SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices whose phone type is none may still set notification and alarm
                    // sounds. Only the ringtone is refused.
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorneza.marionjola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have display names, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * The same listener serves both OK and Cancel, which is why callers switch on the button id
     * they receive.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio267262.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty messages are ignored. One toast is created on first use and then given each
     * new text.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the scroll row and current track every time the screen leaves the foreground, and
     * clears retainedConfig.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedConfig = false;
    }

    /**
     * On return to a stopped screen with an expandable playlist, the manager's saved status
     * decides the next step. An expanded list is expanded again, and a saved one is reloaded with
     * a maximum age of one day. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio267262_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which is one day and fits in an
                // int.
                long maxAgeMilleSecs = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilleSecs);
            }
        }
    }

    /**
     * Marks the configuration as retained before the base class returns its object. onPause clears
     * the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels the running track-info task and stops the blink timer before teardown. audioService
     * is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the control strip and list, restores saved state, then builds or requests the
     * playlist. An expandable playlist is loaded through the manager service, unless a load or
     * expand is already running. A fixed one is built here from the resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio267262_activity_title);

        // The control strip is a ViewStub swapped for music_controls. View.NO_ID keeps the id the
        // inflated layout already has, so onToolbarSwatchReady can find it by R.id.music_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicLayout = musicControls.inflate();
            if (musicLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not yet known, and each one reports to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // RecyclerView
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getLabelRes(this);
        }

        Intent intent;

        // The local flag also turns true when a fetch was interrupted and pendingTrackItem was
        // restored, while the field keeps only the saved dialog flag. Either one makes the
        // playlist load with a maximum age of 0 below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key read here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // A recreated screen does not read the request again, so a rotation does not restart it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made. The flags
        // keep their saved values, or are recomputed on a fresh start, and the spinner restarts if
        // an expand is running. The result then arrives through PlaylistManagerReceiver.
        boolean isLoadingOrExpanding = Audio267262_PlaylistManager.isLoadingOrExpanding(this);
        if (! isLoadingOrExpanding) {

            // An expandable list comes from the manager's JSON file with a one-day maximum age, or
            // with 0 when the track info dialog must show. A fixed list is built here from the
            // four track resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267262_track_types, R.array.Audio267262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilleSecs = 1000 * 60 * 60 * 24;
                if (this.showingTrackInfo || showingTrackInfo) {
                    // About to show track info, don't wait for the expand
                    maxAgeMilleSecs = 0;
                }
                loadPlaylist(maxAgeMilleSecs);
            }
            else {
                // The fixed list uses the same id, expand mode, stored modes and owner as
                // expandPlaylist, so isSamePlaylist can match it against the service's copy.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Audio267262/playlist_739354_633959_267262";
                expander = expander.withTracks(
                    this, R.array.Audio267262_track_files,
                    R.array.Audio267262_track_titles,
                    R.array.Audio267262_track_descriptions,
                    R.array.Audio267262_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes the flags. A recreated screen keeps the ones restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio267262_track_types, R.array.Audio267262_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand that outlived the previous instance gets its spinner back.
            if (Audio267262_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display's rotation is recorded when it is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. Both branches
     * therefore rebuild from fields rather than from state held in the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be open and its view has been
                // inflated.
                if (! showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }

                // Each section below is shown with its heading and divider only when its text is
                // non-empty, and set to GONE otherwise, so empty fields take no space.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or missing title is replaced by the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it is applied after the new text
                        // has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            // Starts the loader that fetches track info and ends in showTrackInfo. Remote items
            // are fetched only when their uri differs from lastBadHtml.
            case TRACK_INFO_PROGRESS:
                // The item is captured in a final local so the callbacks and the error runnable
                // still see it after the field is cleared.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    final AudioService.TrackHandler callback;
                    // Live streams fetch metadata with Downloader only when their URI is new
                    // according to isNewHtml. Otherwise the info is shown at once with empty
                    // metadata and no task runs.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            // Load asynchronously
                            pendingTrackItem = audioItem;
                            callback = new AudioService.TrackHandler(audioItem) {

                                @Override
                                public void onHandleMetadata(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };

                            Downloader downloader = new Downloader(callback);
                            pendingTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                        break;
                    }
                    else {
                        // Every route below ends in showTrackInfo through the callback, except the
                        // asset error, which removes the dialog itself.
                        pendingTrackItem = audioItem;
                        callback = new AudioService.TrackHandler(audioItem) {

                            @Override
                            public void onHandleMetadata(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // Asset tracks are opened from the app's assets, with the playlist folder
                        // in front when one is set. For example, folder "music" and URI "a.mp3"
                        // open "music/a.mp3". Other items are loaded by ItemLoadTask from their
                        // URI.
                        if (audioItem.isAsset()) {
                            AssetProbeTask assetTask = new AssetProbeTask(callback);
                            pendingTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // A recreated screen prepares this dialog again while its
                                // playlist is still loading; its manager still holds the one that
                                // was shown.
                                Playlist shown = playlist != null ? playlist : Audio267262_PlaylistManager.getCurrentPlaylist();
                                // An empty or null folder leaves the path as the bare URI.
                                String folder = shown != null ? shown.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                // On failure the pending state is cleared so no later cancel or
                                // restore refers to it, and the dialog's removal and the toast are
                                // posted to uiHandler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS);
                                            Toast.makeText(Audio267262.this, getString(R.string
                                                .error_creating_asset_track_fmt,
                                                audioItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ItemLoadTask loadTask = new ItemLoadTask(callback);
                            pendingTask = loadTask;
                            loadTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no parked item there is nothing to fetch, so the spinner is removed and
                    // an error toast shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio267262.this, getString(R.string.error_track_info),
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each dialog is built once. showDialog reuses it until removeDialog drops it, which is why
     * every load path removes TRACK_INFO_PROGRESS when it ends.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the loader and clears the parked item, so
                        // a late result has no pending state to refer to.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio267262.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog and the
                                // saved state no longer treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Fills the track info fields; Shoutcast statistics are added when metadata is available
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;
        // With metadata, the title is the item title, two line breaks and the song title when one
        // is known. The stream block lists the online or offline status, listeners, peak, maximum
        // and bitrate on separate lines.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : audioItem.title;
            // A non-zero streamStatus reads as online. The listener and bitrate counts are
            // formatted into their string resources as Integers.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so those sections stay hidden in the dialog.
        // The description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a loader finishes, or directly for live streams that are not new. The pending
     * task and item are cleared at once, so a cancel arriving later finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        // The dialog work is posted to uiHandler, which was created with the activity, so it runs
        // on that thread after the current call returns. It swaps the spinner for the filled info
        // dialog, scrolled to the top.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Builds "title (artist, album, year)" and appends the URL for streams
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder details = new StringBuilder(title).append(" (");
                    String separator = "";
                    if (hasArtist) {
                        details.append(artist);
                        separator = ", ";
                    }
                    if (hasAlbum) {
                        details.append(separator).append(album);
                        separator = ", ";
                    }
                    if (hasYear) {
                        details.append(separator).append(year);
                    }
                    title = details.append(")").toString();
                }
                // The title is non-empty at this point, so stream items always get a space before
                // the URI.
                description = audioItem.isStreamUrl()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    // Hands the new playlist to the service, keeping the current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();

                if (! current.matches(playlist)) {
                    if (! current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Trace currently playing track in new playlist
                    int currentIndex = current.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // URI.
                    if (currentIndex == -1
                            || ! AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // A search that finds nothing gives -1, which leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty file name. Otherwise it checks that
     * the path the service resolves exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts the blinking of the elapsed time. Callers use it when this playlist is paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a blink stopped in its hidden phase does not leave
     * it hidden. Both steps need currentTimeView to have been looked up already.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when playing is requested and this screen's playlist is the one the service
     * holds. Otherwise play shows, so another playlist's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode get the shuffle icon tinted with secondaryColor. SHUFFLE
     * keeps the current icon and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, and commits it under
     * PLAYLIST_MODE, which getShuffleMode reads back first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local one. When both fields hold the same instance, the single
                // shuffle above already covers it.
                boolean changedList = playlist == null || ! servicePlaylist.hasSameOrder(playlist);
                if (changedList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes the mode before returning, so a getShuffleMode call right after sees it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the plain icon tinted with primaryColor.
     * OFF and any other value use the plain icon tinted with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                        .colorPrimary));
                    repeatView.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local list separately, then commits it under
     * REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False with no service or no local playlist. Otherwise isSamePlaylist decides. The receivers
     * and controls use it to keep other playlists' playback out of this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even while the view is missing, so onSaveInstanceState keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * With -1, primaryColor becomes the contrast of the toolbar theme's text color, and the
     * field's initial value stays when there is no toolbar theme. Any other value is used as
     * given. secondaryColor tints the shuffle and repeat indicators, and every other control gets
     * primaryColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleAttrRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleAttrRes != 0) {
                int textColor = ThemeUtils.resolveTextColor(this, styleAttrRes);
                primaryColor = ThemeUtils.contrastColor(textColor);
            }
        }
        else {
            primaryColor = color;
        }

        // Always blend with the toolbar theme
        secondaryColor = primaryColor;
        // The blend mixes the toolbar text color with primaryColor. Without a toolbar theme,
        // secondaryColor equals primaryColor.
        int toolbarPopupStyleAttrRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarPopupStyleAttrRes != 0) {
            int primaryToolbarTextColor = ThemeUtils.resolveTextColor(this, toolbarPopupStyleAttrRes);
            secondaryColor = ThemeUtils.blendColor(primaryToolbarTextColor, primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A toolbar color of -1 leaves the strip background alone. The title text color always goes to
     * applyThemeColors, where -1 again means the color is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is parcelled so the recreated screen can restart it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is open with its view. Otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember track info scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Binds to AudioService with BIND_AUTO_CREATE, then registers the three local receivers and
     * redraws the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // No new bind while one is done or still pending.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceBindIntent = new Intent("com.lorneza.marionjola.audio.action.START", null, this,
                AudioService.class);
            serviceBindIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE",
                0);
            bindService(serviceBindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, so repeated starts
        // never register one twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lorneza.marionjola.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lorneza.marionjola.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lorneza.marionjola.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lorneza.marionjola.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorneza.marionjola.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.lorneza.marionjola.Audio267262.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Rebuilds the control strip from the service. With this playlist playing and a track loaded,
     * the bar's maximum is the duration, the bar and time texts show position and duration (-1
     * shows "0:00"), and the poll starts if playing. Otherwise the bar is disabled and reset, the
     * buttons show play, both times show "0:00", the title shows the no-track text and the list is
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title replaces the text only when there is no title view yet,
                    // no status text, or only the no-track text. An error message already shown is
                    // kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist plays. The time text follows
                // the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service or another playlist playing, the strip is reset to its idle
                // look.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Be sure list is updated
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Modes live in this fixed named file, apart from the per-activity getPreferences file that
     * holds the scroll row and track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorneza.marionjola.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preferences value wins, with SEQUENTIAL as the default name. A stored name not in
     * ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = null;
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // The fallbacks to the playlist, then the service, then SEQUENTIAL apply only when there
        // are no preferences.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preferences with OFF as the default, and only without
     * preferences the playlist, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String modeName = null;
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, and with a playlist also its playback
     * state name and current index. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds the player, unregisters all three receivers and collapses
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio267262_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling before unbinding means the sync task stops at its next row check instead of
        // running through the rest of the list.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending is unbound too, since bindService was already issued.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so setTrackTitle and refreshPlaybackUi look them up again after a restart.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed on every stop. onCreate or onRestart starts it again if an
        // expand is still running.
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
     * row.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267262));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay is consumed only once a service is known. It plays only when the
        // player is stopped, or paused on another playlist, so a track paused from this same
        // playlist stays paused. autoPlayTrack is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index on the local list. Then, only if the adapter has an item at that row
     * and a service exists, it hands the list to the service and sends the play action with the
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // An unknown row or a missing adapter stops here, after the local index has already moved.
        AudioItem item = adapter == null ? null : adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // Without a bound service, the same play intent is used to bind, and
            // onServiceConnected redraws the strip. Otherwise the strip is refreshed now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Seeds the manager's current playlist with a list built without tracks, carrying this
     * screen's id, owner and stored modes. It then asks the manager to EXPAND the four track
     * resource arrays and save the result to the JSON file, and starts the spinner.
     */
    private void expandPlaylist() {
        // refreshList() will be called when the expanded playlist is broadcast

        final Intent intent = new Intent("com.lorneza.marionjola.Audio267262.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio267262_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Audio267262/playlist_739354_633959_267262";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        // The manager reads this seeded list while expanding, so it is set before the intent is
        // sent.
        Audio267262_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio267262_track_files);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio267262_track_titles);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio267262_track_descriptions);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio267262_track_types);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME",
            "Audio267262_playlist.json");
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expand. onCreate passes 0 as the maximum age when track
     * info must show.
     */
    private void loadPlaylist(long maxAgeMilleSecs) {
        final Intent intent = new Intent("com.lorneza.marionjola.Audio267262.PlaylistManager.action.LOAD", null,
            this, Audio267262_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio267262_playlist.json");
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilleSecs);
        startService(intent);
    }

    /**
     * The manager saves its static current playlist, so that is set to this screen's list before
     * the SAVE intent goes out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorneza.marionjola.Audio267262.PlaylistManager.action.SAVE", null,
            this, Audio267262_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio267262_playlist.json");
        Audio267262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a refresh item yet, progressStarted records the request so onCreateOptionsMenu
     * starts the spinner later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the refresh item when there is one, and in every case clears the deferred start
     * flag.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Back from the write-settings screen, granted access resumes the parked choice, which next
     * checks storage permission. Without access the choice is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    startSetRingtone(pendingRequestCode, pendingIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound options from startSetRingtone. A grant sets that sound
     * for pendingIndex, and every path, grant or denial, clears the parked choice afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. A null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * The time views are looked up on first use and cached. Calls before the controls exist change
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Negative positions are ignored. Any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands the list to the service and plays its current index, or 0 without a list. Pause
     * and stop are sent to the service whenever it exists.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                        intent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Next and previous go to the service when this playlist plays. Otherwise they
                // only move the local list's selection and redraw it, and a missing playlist shows
                // a toast.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceType.MANUAL);
                            // Ask list to update selected item
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            // Ask list to update selected item
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the row menu: the group id is the action and the item id is the row, both read back
     * in onContextItemSelected. An invalid position adds nothing. Track info is offered only when
     * the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
}
