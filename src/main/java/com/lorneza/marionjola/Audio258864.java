/*
 * An activity that shows one fixed playlist of audio tracks in a RecyclerView, with play, pause,
 * previous and next buttons, a seek bar, shuffle and repeat indicators, and a context menu for
 * each track. In onStart it binds to AudioService and registers local broadcast receivers, and
 * onStop undoes both, so the service's playlist, state and position reach the screen only between
 * those two calls. The playlist is built straight from resource arrays, or, when those arrays can
 * expand, it is loaded, expanded and saved by Audio258864_PlaylistManager, which reports back
 * through PlaylistManagerReceiver. Shuffle and repeat modes persist in shared preferences and are
 * copied onto the local playlist, the service's playlist and the indicators. Setting a ringtone
 * first passes a WRITE_SETTINGS check and a storage permission check, then hands off to
 * SetRingtoneService. A track-info dialog is filled by background loaders.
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
 * The base activity supplies the toolbar, analytics and menu plumbing. AudioListAdapter calls back
 * into this class through onItemClick and onCreateItemContextMenu, and the music control buttons
 * report through onClick.
 */
public class Audio258864 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /* Constants. */

    static private final String PLAYLIST_KEY = "Audio258864/playlist_739354_633959_258864";
    /**
     * These keys and the "listIndex" key are written by savePlaybackState into the
     * activity-private preferences from getPreferences. That store is separate from the named
     * store returned by getPrefs.
     */
    static private final String PLAYER_STATE_KEY = "playerState";
    static private final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Intent extra holding the index of a track to start playing. onCreate reads it only on a
     * fresh creation, and -1 means no request. The request is carried out by onServiceConnected or
     * refreshPlaylistAdapter, whichever finds both a playlist and a service first.
     */
    static private final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Shared by every instance. isParentReachable uses it to decide whether the parent screen can
     * be navigated to.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Shared preference keys
    static private final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Together with PLAYLIST_MODE_KEY, these hold enum constant names in the getPrefs store.
     * getShuffleMode and getRepeatMode parse them with valueOf, so renaming a ShuffleMode or
     * RepeatMode constant makes an already stored value throw IllegalArgumentException when it is
     * read.
     */
    static private final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * The file name under which the playlist manager loads, saves and expands this screen's
     * playlist. It is also passed to createLoadIntent, so the audio service can reload the same
     * playlist after a cached download.
     */
    static private final String PLAYLIST_FILENAME = "Audio258864_playlist.json";

    /**
     * Broadcast actions from SetRingtoneService that SetRingtoneReceiver listens for.
     */
    static private final String RINGTONE_SET_ACTION = "com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET";
    static private final String SET_RINGTONE_ERROR_ACTION = "com.lorneza.marionjola.SetRingtoneService.ERROR";

    /**
     * Local broadcasts from the playlist manager service. onStart registers
     * PlaylistManagerReceiver for all five, and onStop unregisters it, so results that arrive
     * while the screen is stopped are not handled here.
     */
    static private final String PLAYLIST_LOADED_ACTION =
        "com.lorneza.marionjola.Audio258864.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static private final String PLAYLIST_NOT_LOADED_ACTION =
        "com.lorneza.marionjola.Audio258864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static private final String PLAYLIST_SAVED_ACTION =
        "com.lorneza.marionjola.Audio258864.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static private final String PLAYLIST_EXPANDED_ACTION =
        "com.lorneza.marionjola.Audio258864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static private final String ERROR_MESSAGE_ACTION =
        "com.lorneza.marionjola.Audio258864.PlaylistManager.broadcast.ERROR";

    /**
     * Local broadcasts from AudioService that AudioServiceReceiver handles. None of them is acted
     * on unless the service is playing this screen's playlist.
     */
    static private final String STATE_CHANGED_ACTION = "com.lorneza.marionjola.broadcast.STATE_CHANGED";
    static private final String NOW_PLAYING_TEXT_CHANGED_ACTION =
        "com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static private final String POSITION_CHANGED_ACTION = "com.lorneza.marionjola.broadcast.POSITION_CHANGED";
    static private final String TRACK_CHANGED_ACTION = "com.lorneza.marionjola.broadcast.TRACK_CHANGED";
    static private final String AUDIO_ERROR_ACTION = "com.lorneza.marionjola.broadcast.ERROR";

    // Dialog ids
    static private final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO is a progress dialog whose onPrepareDialog
     * starts the info load. When the load finishes, that dialog is removed and DIALOG_TRACK_INFO
     * is shown with the results.
     */
    static private final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    static private final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids. onContextItemSelected dispatches on the group id, while the item id
     * carries the track's position in the playlist. Each action therefore needs its own group so
     * that a single position can appear under several actions.
     */
    static private final int MENU_GROUP_NOTIFICATION = 2;
    static private final int MENU_GROUP_ALARM = 3;
    static private final int MENU_GROUP_SHARE = 4;
    static private final int MENU_GROUP_TRACK_INFO = 6;
    static private final int MENU_GROUP_ADD_TO_CACHE = 11;
    static private final int MENU_GROUP_ADD_TO_CACHE_QUIET = 12;
    static private final int MENU_GROUP_CANCEL_CACHE_ADD = 13;
    static private final int MENU_GROUP_PLAY = 14;
    static private final int MENU_GROUP_PLAY_SELECTED = 15;
    static private final int MENU_GROUP_PAUSE = 16;
    static private final int MENU_GROUP_STOP = 17;
    static private final int MENU_GROUP_RESTART = 18;
    static private final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    // Instance state keys
    static private final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, the status text and the refresh state survive recreation.
     */
    static private final String LAST_BAD_HTML_KEY = "LastBad7Html";
    static private final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    static private final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    static private final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static private final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    static private final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    static private final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static private final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    static private final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    static private final String STATUS_TEXT_KEY = "StatusText";
    static private final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    static private final String NEED_REFRESH_KEY = "NeedRefreshAction";
    static private final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Request Codes. These are sent to, and interpreted in, onRequestPermissionsResult.
    private static final int REQUEST_NOTIFY_RINGTONE = 1;
    /**
     * Each code also selects the ringtone type: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION and 3
     * is TYPE_ALARM. The mapping is written out in both setAsRingtoneWithPermission and
     * onRequestPermissionsResult, so the two must be changed together.
     */
    private static final int REQUEST_NOTIFY_SOUND = 2;
    private static final int REQUEST_NOTIFY_ALARM_SOUND = 3;

    /**
     * Distinct from the three storage request codes, so onActivityResult can recognise the return
     * from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /* Internal properties. */

    int appLabelRes = -1;

    /**
     * Volatile, so a write from a background thread is seen by the UI thread. isNewMetadata
     * compares a live stream's URI with it, and a match skips the metadata download and shows
     * empty metadata instead. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    static private boolean initialized = true;

    /**
     * Hold a ringtone request across the rationale dialog, the asynchronous permission result and
     * the trip to the system settings screen, with -1 meaning none pending. onActivityResult goes
     * on only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * The normal (non-accent) color used to draw the music controls.
     */
    private int normalColor = -536870913;
    /**
     * The accented color used to draw music options (ie: Shuffle/Repeat, etc).
     */
    private int accentColor = -536870913;

    /**
     * Null whenever the matching receiver is not registered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection. Each cache action in onContextItemSelected calls audioCacheService
     * directly while it is set, and otherwise starts AudioCacheService with an intent that carries
     * the same request.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio258864.CacheSyncTask cacheSyncTask;
    /**
     * serviceBound becomes true once onServiceConnected runs. serviceStarting is set when
     * bindService is called and cleared in onStop. onStart checks both, so a bind that is still in
     * flight is not started again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Track index requested through AUTO_PLAY_TRACK. It is reset to -1 once used, so a later
     * reconnect or adapter refresh does not start the track again.
     */
    private int autoPlayTrack = -1;

    /**
     * Feature switches that decide whether Share goes in the action bar and which context menu
     * items are added and acted on.
     */
    private boolean shareInActionBar = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /* package */ boolean showingTrackInfo;

    /**
     * Set when the framework asks for a non-configuration instance during recreation, and cleared
     * in onPause.
     */
    private boolean retainingInstance;
    /* package */ LoaderTask trackInfoTask;
    /* package */ AudioItem pendingItem;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, and
     * refreshPlaybackUi treats a null view as "no title yet", which makes it take the title from
     * the service.
     */
    private TextView trackTitleView;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ int trackInfoScrollY;
    /**
     * The content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields above.
     */
    private View trackInfoView;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This screen's playlist. It is null until it is built or loaded. It may be swapped for the
     * service's own Playlist object when the two describe the same list, so that both share the
     * current index and playback state.
     */
    private Playlist playlist;
    /**
     * When true, track 0 starts once a playlist and a service are both available. onCreate sets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * playlistExpandable says the playlist comes from the manager service. needRefresh keeps the
     * Refresh menu item. progressActionPending remembers that refresh progress should be shown
     * once the options menu exists.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressActionPending;

    private AudioCacheController cacheController;

    /**
     * The value the next blink tick applies. It starts false, so the first tick hides the
     * current-time text.
     */
    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with the thread that builds the activity, and used to run dialog work from loader
     * callbacks on that thread.
     */
    private final Handler uiHandler = new Handler();

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private String statusText;
    private int toolbarColor;

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    /**
     * The Refresh item, kept only while needRefresh holds. showRefreshButton and hideRefreshButton
     * expand or collapse it to show progress.
     */
    private MenuItem refreshMenuItem;

    /* Internal properties: Callbacks. */

    /**
     * Defines callbacks for service binding, passed to bindService
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the bind from onStart or playTrack completes. It captures the service, redraws
        // the controls, and reconciles this screen's playlist with the one the service holds. It
        // then performs any pending auto-play and restores the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've been connected to an AudioService. Cast the IBinder and get an AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service reference can come back null, so every use below checks audioService
            // first. refreshPlaybackUi handles a null service on its own.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Redraw before reconciling, so the seek bar, buttons and title reflect whatever the
            // service is doing right now.
            refreshPlaybackUi();

            // Blinking?
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. If the service already holds the same
                // playlist, this screen adopts the service's object and the adapter is repointed
                // to it. Otherwise the service keeps its own list, and the screen treats it as
                // playing something else.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Send the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    // Update the adapter with the service's playlist.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index wins over the generic auto-play. Both flags are cleared
                // after use so the play request runs only once.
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

            // Restore the shuffle and repeat modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've been connected to an AudioCacheService. Cast the IBinder and get a local Service instance
            ServiceBinder binder = (ServiceBinder)service;
            // Points the cache service at the shared cache file first, then folds this screen's
            // older cache file into it and deletes the old file. Merging before switching files
            // would write the merged entries into the wrong file.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio258864_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the cache controller along with the binding.
            cacheController = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it, so the time text alternates between
     * visible and invisible. BlinkTimer decides when ticks happen, and startBlinking and
     * stopBlinking control it.
     */
    private BlinkTimer blinkTaskRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress updater, posted to the SeekBar so that the playback position is shown while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        // Shows the service's position on the seek bar and the time label, then schedules itself
        // again after 1000 ms for as long as the service reports playing. A position of -1 is
        // shown as "0:00", and the seek bar clamps the -1 progress to its minimum.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the SeekBar
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getTimeText(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Call again in a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /* Internal methods. */

    private String describeItem(AudioItem item) {
        // Builds share text of the form "Title (Artist, Album, Year)", leaving out empty parts,
        // and adds the URI for stream URLs. An item with no title falls back to its URI alone. The
        // result is wrapped in the listening_to string, so a null item produces that string around
        // an empty value.
        String result = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist empty, album "Best", year "1999" gives "Song
                // (Best, 1999)". With every detail empty, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // A stream URL gets the link appended after a space, for example "Song (Band)
                // http-url".
                if (item.isStreamUrl()) {
                    // If shareable, provide a link to the current track...
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                result = trackTitle;
            }
            else {
                // With no title, only a non-empty URI is used, so an item with neither leaves
                // result empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for messages. Any other type throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Converts a playback position to display text through TimeFormatter, the same formatter
     * refreshPlaybackUi uses.
     */
    private static String getTimeText(int position) {
        return TimeFormatter.format(position);
    }

    private boolean cachedFileExists(String filePath) {
        // True only while the cache service is bound, the name is non-empty, and the path the
        // service resolves for it exists on disk. With no service the answer is false, which
        // CacheSyncTask treats as a missing file.
        return audioCacheService != null && filePath != null && filePath.length() > 0 &&
                new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio. Only a device that reports
        // PHONE_TYPE_NONE is refused a ringtone.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time. From M on, the user must
        // switch it on in system settings, and Settings.System.canWrite reports that.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The ringtone type is derived from the request code, both here and in
     * onRequestPermissionsResult. Both values stay stored until the permission flow ends, so the
     * dialog and the permission result can find them.
     */
    private void setAsRingtoneWithPermission(int requestCode, int trackIndex) {
        // Store parameters, for later use...
        pendingRequestCode = requestCode;
        // Stored before the check because the rationale dialog and the asynchronous permission
        // result read these fields later, not the arguments.
        pendingTrackIndex = trackIndex;

        // Permission has already been granted?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            // We can perform the action...
            switch (requestCode) {
            case REQUEST_NOTIFY_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFY_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_NOTIFY_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Clear the pending request code
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide a rationale...
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Continue with permission request
                        ActivityCompat.requestPermissions(Audio258864.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;
                    default:
                        // Cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            };
            showConfirmDialog(message, listener, cancelListener);
        }
        else {
            // Request the permission; the result arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }

    /**
     * Explains why system settings are needed. OK opens this app's page of the
     * manage-write-settings screen. When that screen returns, onActivityResult re-checks the
     * setting and continues through setAsRingtoneWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Store parameters, for later use...
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Provide a rationale...
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Fire intent to request the WRITE_SETTINGS permission (which can
                    // only be done by the user turning on the setting!)
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.lorneza.marionjola"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    // Cancel
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, the device has a phone radio. Each
     * failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int mediaFileIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(mediaFileIndex) ? playlist.getItem(mediaFileIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srIntent.putExtra("com.lorneza.marionjola.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons. Callers tell them apart through which, BUTTON_POSITIVE
        // or BUTTON_NEGATIVE, while back or an outside touch reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        // Reuses a single Toast, so quick repeated changes replace its text rather than queue
        // several toasts. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the icon with normalColor, while SEQUENTIAL and any other mode reset the icon
     * and tint it with accentColor. applyTheme derives both colours.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode is applied to the local playlist, shuffling it when turned on, and to the service's
     * playlist. The service's list is shuffled only when there is no local list or hasSameOrder
     * reports a different order. When both are the same object, the first shuffle has already
     * reordered it and a second is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        // Apply to the currently active playlist, if possible...
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously before returning. Its success result is not checked.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Preferences come first, with SEQUENTIAL as the default. Whenever getPrefs returns a store,
     * the result is therefore non-null, and the playlist, service and SEQUENTIAL fallbacks apply
     * only without one. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsMode = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(prefsMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon in
     * normalColor. ALL_TRACKS shows the plain repeat icon, with normalColor as the tint that takes
     * effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, persists the
     * enum name and shows the optional status toast. Each part is skipped when its target is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefsMode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(prefsMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // A named store shared by any screen that opens the same name, holding the shuffle and
        // repeat modes. Scroll position and playback state go to the activity-private store from
        // getPreferences instead.
        return getSharedPreferences("com.lorneza.marionjola.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds an empty playlist shell carrying this screen's id, modes and owner, and makes it the
     * manager's current playlist. It then asks the manager to fill the shell from the four
     * resource arrays and save it afterwards. The manager announces completion with
     * PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.lorneza.marionjola.Audio258864.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio258864_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        // Set before startService, so the shell is in place when the manager handles the EXPAND
        // intent.
        Audio258864_PlaylistManager.setCurrentPlaylist(expander.build());
        // Fill in the extras, so that the playlist elements are obtained...
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258864_track_files);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258864_track_titles);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio258864_track_descriptions);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio258864_track_types);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or marks it pending until the options menu exists.
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use and repoints it afterwards, then scrolls to the saved
     * "listIndex" row. Auto-play starts only when the service is stopped, or paused on a different
     * playlist. For example, a service playing another list is left alone, but autoPlayTrack is
     * still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter =
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258864);
                recyclerView.setAdapter(adapter);
            }
            else {
                // Update the adapter, new items appended to the playlist...
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last-saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                else {
                    // Neither auto-play request is pending, so there is nothing more to do.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The check that decides whether the controls act on the service. A service playing a
        // different playlist is treated as not playing for this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // Stored even when the view cannot be found, so onSaveInstanceState still keeps the text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Points the local playlist at the track and, if the adapter has an item there and a service
     * is known, hands the playlist to the service and starts it with the PLAY action and the
     * index. Nothing is played while audioService is null. recyclerView must already be set, which
     * onCreate does.
     */
    private void playTrack(int trackIndex) {
        // Set the playlist's index to our new track, so it tracks the track...
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Start playing it...
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Forgetting the title view makes the next refreshPlaybackUi take the new track's
                // title from the service.
                trackTitleView = null;

                if (!serviceBound) {
                    // Bind to the AudioService, so we can get progress updates and otherwise update the display...
                    serviceStarting = true;
                    // The play intent doubles as the bind intent, so this screen receives progress
                    // and can redraw the controls.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this screen's playlist. Exactly one of play and pause is visible
        // once both buttons are found.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the track-info fields from the item plus any stream metadata, then swaps the progress
     * dialog for the info dialog. The work is posted to uiHandler, so the dialog is handled on the
     * activity's thread whichever thread the loader calls from.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            Runnable run = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // The comparison with empty() is by reference. Real metadata adds the stream's
                    // song title after a blank line, together with status, listener counts and
                    // bitrate. The artist, album and year sections are left empty, so
                    // onPrepareDialog hides them.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                                ? (item.title + lineSep + lineSep + streamMetadata.getSongTitle()) : item.title;
                        // A non-zero streamStatus is reported as online.
                        int id = streamMetadata.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        shoutcast =
                                getString(id) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            };
            uiHandler.post(run);
        }
    }

    private boolean isNewMetadata(String url) {
        // True for any non-null URL that differs from the last stored failure, and false for null.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. If the service's list
        // does not match the current one and is not the same playlist as the new one, the service
        // keeps its list. Otherwise the new list takes the service's current index, or finds the
        // playing item by identity and then by URI. Example: service index -1 and the playing
        // item's URI at position 5 selects index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whether or not an index was re-derived, so the new
                // list reflects a paused or playing service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * With no swatch (-1), normalColor is the contrast of the toolbar theme's text colour. If that
     * theme attribute is missing, the previous normalColor stays. accentColor blends the toolbar
     * text colour with normalColor, or equals normalColor without the theme. Play, pause,
     * previous, next, the title and the times get normalColor, and both mode indicators get
     * accentColor.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = swatchColor = ThemeUtils.contrastColor(ThemeUtils.resolveTextColor(this, themeResId));
            }
        }
        else {
            normalColor = swatchColor;
        }
        accentColor = normalColor;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.blendColor(ThemeUtils.resolveTextColor(this, themeResId), normalColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /* Overrides (::ItemClickListener) */

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as the -1 a RecyclerView reports for no position, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /* Overrides (::ContextMenuListener) */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each action goes in its own group with the row position as the item id, which
        // onContextItemSelected reads back. Track Info is added only when the item exists. The
        // ringtone entry also needs a phone radio, and each sound or share entry needs its feature
        // switch.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Include menu items to set various types of sound (use different groups and one item, so that only one
            // is selected).

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /* Overrides (::AndromoActivity) */

    @Override
    protected String getActivityTitleForAnalytics() {
        // Hooks that configure the base activity: the analytics title and type, window colour
        // handling, parent class names and reachability, a non-detail screen, and the toolbar.
        return getString(R.string.Audio258864_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* Events and events' support routines. */

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts it at the current index, or at 0 with
        // no playlist. Pause and stop are sent only to a known service. Previous and next go to
        // the service only while it plays this playlist, and otherwise just move the local index
        // and redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, saving the change and showing a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position, and -1 goes to the superclass. Known groups return true
        // after acting, or after doing nothing when a precondition fails. Unknown groups fall
        // through to the superclass.
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();

                        // Stored before showDialog, because onPrepareDialog reads pendingItem to
                        // pick and start the loader.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Without the settings permission the system settings screen comes first, and
                    // onActivityResult then continues to the storage-permission step. With it, the
                    // storage step runs now.
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(REQUEST_NOTIFY_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFY_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(REQUEST_NOTIFY_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFY_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(REQUEST_NOTIFY_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFY_ALARM_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // Shares plain text through the chooser. describeItem supplies the text, and
                    // an empty text falls back to listening_to with the app label.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Queues a download that starts playback when it finishes. The play intent carries the
            // index, player type, playlist id, manager prefix, title and a reload PendingIntent,
            // so the service can rebuild this playlist even when this screen is gone.
            case MENU_GROUP_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Start playing the item once it is downloaded...
                        int reqId = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.lorneza.marionjola.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);

                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_ID", targetPlaylist.id);
                        }

                        // Set the prefix of the playlist manager associated with this activity
                        playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio258864_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorneza.marionjola.extra.TITLE", title);
                        }

                        // Set up the PendingIntent which the service uses to reload the playlist.
                        Intent loadIntent = Audio258864_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Each PendingIntent gets a fresh request code from IdGenerator. Intents
                        // that differ only in extras would otherwise match an existing
                        // PendingIntent, and that one would be reused with its old extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Start tracking the download...
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // The same download without auto-play, and with the same direct or intent route to the
            // cache service.
            case MENU_GROUP_ADD_TO_CACHE_QUIET:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_CACHE_ADD:
                // Cancelling needs the bound service, so without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Cancel the request
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_SELECTED:
                // Both play groups start the chosen row.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing. Error count and auto-play are reset first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_RESTART:
                // For the playing row, seeks to 0 and clears its saved progress. For another row,
                // only clears the saved progress, which needs the cache service. The list redraws
                // only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_REMOVE_FROM_CACHE:
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //  We need to check for completion of the WRITE_SETTINGS request after returning from that Activity
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The decision rests on canWriteSettings, not on resultCode. If the setting is on and
            // a request is stored, the flow goes on to the storage-permission step. If it is off,
            // the stored request is dropped.
            if (canWriteSettings()) {
                // Set up the pending request, if defined
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the broadcast receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio258864_activity_title);

        // The music controls live in a stub layout and must be inflated before the buttons are
        // looked up. Setting NO_ID keeps whatever id the inflated root has in its layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Stub couldn't be inflated. Give up.
                stub.setVisibility(View.GONE);
            }
        }

        // Set view states...

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several later methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once. It names the app in share text when nothing better is available.
        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getLabelRes(this);
        }

        boolean restoringTrackInfo;
        // A restored pendingItem means an info load was in progress. restoringTrackInfo then
        // changes the max age passed to startPlaylistLoad, and the recreated progress dialog's
        // onPrepareDialog restarts the load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 when no scroll position was saved, since onSaveInstanceState stores it
            // only while the info dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Restores the last title text, such as the playing track or an error message.
                setTrackTitle(statusText);
            }
            progressActionPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // A recreated screen does not read the request again, so a rotation does not restart it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so only onServiceConnected or refreshPlaylistAdapter can act on a later
        // request.
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it, with a non-zero
        // max age unless the info dialog is showing or being restored, in which case 0 is passed.
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once.
        if (!Audio258864_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio258864_track_types, R.array.Audio258864_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // If we're not showing the track info dialog, load the playlist from disk only if it's out-of-date
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio258864_track_files,
                        R.array.Audio258864_track_titles, R.array.Audio258864_track_descriptions,
                        R.array.Audio258864_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.owner = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A load is already running, perhaps started before recreation. A fresh start only
            // recomputes the flags, and a running expansion shows refresh progress. The result
            // reaches PlaylistManagerReceiver after onStart registers it.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio258864_track_types, R.array.Audio258864_track_files);
            }
            if (Audio258864_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Set the audio stream control...
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads, if applicable
        AdManager.attachTo(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set initial rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation seen at creation.
            displayRotation = display.getRotation();
        }

        // Sets starting control colours from the theme. onToolbarSwatchReady calls applyTheme
        // again once a swatch colour is known.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView for onPrepareDialog to fill. Both OK and
        // cancel clear showingTrackInfo, so recreation does not reopen it. Cancelling the progress
        // dialog cancels the loader and removes the dialog, so the next showDialog rebuilds it.
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the Menu Inflater from this Context
        MenuInflater menuInflater = getMenuInflater();

        // Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept
        // only while needRefresh holds. Any progress that was requested before the menu existed is
        // applied now through showRefreshButton.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The standard options menu may also include Share items, if applicable
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActionPending) {
                showRefreshButton();
            }
        }
        else {
            // Must null the refresh menu item reference!
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads, if applicable
        AdManager.attachTo(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running info load and drops the service reference and the blink timer, so no
        // callback from them acts on the destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkTaskRunner.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns whether an option is chosen...
        boolean result;
        // Handled items return true. Anything left false, including the two shuffle items and a
        // repeat item pressed with no playlist, is also offered to the superclass.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.refresh:
            // The scroll position and playback state are saved before the expansion replaces the
            // playlist.
            savePlaybackState();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            else {
                result = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            else {
                result = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            else {
                result = false;
            }
            break;

        case R.id.share:
            {
                // Prefers the service's track title unless it is the no_track placeholder, and
                // adds the stream URL for stream items. With no service track, it describes the
                // local current item. Empty text falls back to listening_to with the app label.
                String postText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        postText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreamUrl()) {
                        if (postText.length() > 0) {
                            postText += " ";
                        }
                        postText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    postText = describeItem(playlist.getCurrentItem());
                }
                if (postText.length() == 0) {
                    postText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes));
                }

                // Share it
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(intent);
                result = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        default:
            result = false;
            break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause, so refreshPlaylistAdapter
        // can scroll back later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the stored fields. The title falls back to
        // track_has_no_title. Each section (artist, album, year, stream stats, description) shows
        // its heading, divider and text only when its string is non-empty, and is hidden
        // otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                    tv.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // text is measured would leave the view at the top.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Picks a loader by item kind. A live stream downloads stream metadata unless its URI
            // matches lastBadHtml, in which case empty metadata is shown at once. Assets are
            // probed through an asset file descriptor, and other items are loaded from their URI.
            // With no pending item, removal of the progress dialog is posted.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get shoutcast metadata instead!
                    if (isNewMetadata(item.uri)) {
                        // Track the current item
                        pendingItem = item;

                        // Make a Downloader, and start it!
                        Downloader downloader = new Downloader(new StreamListener(this, item));
                        // Kept in trackInfoTask so cancelling the progress dialog, or onDestroy,
                        // can stop it.
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    // Track the current item
                    pendingItem = item;

                    LoadListenerAdapter listener =
                            new LoadListenerAdapter(this, item);
                    if (item.isAsset()) {
                        AssetProbeTask task = new AssetProbeTask(listener);
                        trackInfoTask = task;
                        try {
                            String baseUrl = item.uri;
                            // A recreated screen prepares this dialog again while its playlist is
                            // still loading; its manager still holds the one that was shown.
                            Playlist shown = playlist != null ? playlist : Audio258864_PlaylistManager.getCurrentPlaylist();
                            String folder = shown != null ? shown.folder : null;
                            // Assets in a folder are opened by their relative path. For example,
                            // folder "audio" with URI "a.mp3" opens "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                 baseUrl = folder + "/" + baseUrl;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed. The fallback below then shows the item's own fields
                            // without probing.
                            task.execute(getAssets().openFd(baseUrl));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        // Show the info
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        ItemLoadTask task = new ItemLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entries that match the stored modes each time the menu is shown, so
        // the check marks follow changes made with the indicator buttons.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem enabledMenuItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (enabledMenuItem != null) {
                    enabledMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                // default sits with OFF, so any unexpected mode checks the off entry.
                default:
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem enabledMenuItem = subMenu.findItem(id);
                if (enabledMenuItem != null) {
                    enabledMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code picks the ringtone type, and the index comes from pendingTrackIndex
        // stored earlier. An empty grantResults array, such as from an interrupted request, counts
        // as denied. The pending values are cleared whatever the outcome.
        switch (requestCode) {
        case REQUEST_NOTIFY_RINGTONE:
            // If we get permission to save the ringtone, then proceed...
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFY_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_NOTIFY_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Clear the pending request code
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. The manager's stored status decides
        // between expanding again (EXPANDED) and reloading from disk (SAVED), and any other status
        // leaves the playlist alone.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Expand or reload the playlist if necessary...
            PlaylistStatus status = Audio258864_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping this instance across recreation.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is saved only while a load runs, so onCreate can resume it. The scroll
        // position is read from the live ScrollView only while the dialog is showing. Otherwise it
        // is left out of the bundle, and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        // If we have pendingItem, we need to save it for restoration later...
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Note: Keep the ScrollView's scroll position!
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressActionPending);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The serviceStarting flag
        // stops a second bind before the first connects.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.lorneza.marionjola.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);

            // Bind to the service, so it does not immediately stop...
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for Intent broadcasts from the AudioService...
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(AUDIO_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(ERROR_MESSAGE_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls even before the service connects, showing the not-playing state if
        // audioService is still null.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, which would write
        // it anyway.
        if (playlistExpandable && !Audio258864_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops any cache sync, whose loops check isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed bind, or one still on its way, is undone here. serviceStarting is reset with
        // it, so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped so later calls look them up again. Without a seek bar,
        // position broadcasts are also ignored until refreshPlaybackUi runs.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarVibrantColor, int controlVibrantColor) {
        // A swatch of -1 leaves the controls' background alone, and the control colour is passed
        // on to applyTheme.
        if (toolbarVibrantColor != -1) {
            toolbarColor = toolbarVibrantColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(controlVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to supply the layout.
        setContentView(R.layout.audio_main);
    }

    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Asks the manager to load the saved playlist file, subject to the given maximum age. The
        // manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
        // expansion.
        Intent intent = new Intent("com.lorneza.marionjola.Audio258864.PlaylistManager.action.LOAD", null, this,
                Audio258864_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call. When the service is absent or plays another
        // list, the bar is disabled and zeroed, the times reset, the title becomes no_track,
        // blinking stops and the rows redraw. Otherwise the bar, times and title follow the
        // service and a seek listener is installed.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // This View isn't playing anything!
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Configure the seeker if the service has a media player assigned...
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current text only when there is no view
                    // yet, no text, or the no_track placeholder, so an error message set by a
                    // broadcast survives a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    timeStr = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeStr);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second position updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Establish a listener for seek bar updates...
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing. The time
                        // label still follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(getTimeText(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                        // Do nothing
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, so the manager
     * saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorneza.marionjola.Audio258864.PlaylistManager.action.SAVE", null, this,
                Audio258864_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio258864_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Uses the first fully visible row. -1, when no row is fully visible, is stored as 0.
            int listIndex =  layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);
                    // Playback state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        prefsEdit.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefsEdit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    private void showRefreshButton() {
        // Expanding the action view shows progress. Without the item, the request is deferred to
        // onCreateOptionsMenu through progressActionPending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        }
        else {
            progressActionPending = true;
        }
    }

    private void hideRefreshButton() {
        // Collapses the progress view if present and clears any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionPending = false;
    }

    private void startBlinking() {
        // Starts the timer whose ticks toggle the current-time text.
        if (blinkTaskRunner != null) {
            blinkTaskRunner.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time view has been found, and leaves it visible so a stop mid-blink
        // does not leave it hidden.
        if (blinkTaskRunner != null && timeCurrentView != null) {
            blinkTaskRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /* Types. */

    final class CacheSyncTask extends AsyncTask {

        /**
         * The screen whose playlist, services and recycler the task reads.
         */
        Audio258864 activity;

        /**
         * Brings the cache state of the playlist's items in line with the files and the player, in a background thread.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // For each item the cache knows, the cached flag is reconciled with the file on disk
            // and queued items may download. With a service, stale PLAYING or STREAMING states
            // become STOPPED and the playing item is marked STREAMING, PLAYING or PAUSED. Without
            // one, only the file reconciliation runs.
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCached =  CacheSettings.isEnabled();
                boolean autoDownload =  CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // With caching disabled, a cached flag is cleared even when
                                    // the file exists. Example: keepCached false, file present, so
                                    // the flag is reset and changed becomes true.
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The saved file seems to be gone: reset the flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is flagged cached only when caching is
                                    // on and the file exists. Otherwise its state goes back to
                                    // NONE.
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items download only when queueing is enabled, and never
                                // for live streams or non-downloadable items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start the download!
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    // Not the track being played any more
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is playing, streaming or paused...
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The saved file seems to be gone: reset the flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Return the value that shows that something changed
            return new Boolean(changed);
        }

        /**
         * Invoked in the UI thread
         *
         * @param result The value returned from doInBackground
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list redraws only for a task that was not cancelled and that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_ACTION.equals(action)) {
                SET_RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results. A load or expansion replaces the playlist, carries
            // over the stored modes, merges with the service, refreshes the adapter and
            // indicators, and hands the list to the service when it held none or the same one. A
            // missing saved file triggers an expansion, and an expansion error hides the refresh
            // progress.
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // with the playlist being replaced.
                boolean playerMerge = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio258864_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The loaded playlist takes the modes from preferences, so a saved file cannot
                    // override the user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the modified playlist...
                    savePlaylist();

                    if (playerMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // A loaded list may now match a service that is already playing, so the
                    // controls are redrawn and blinking resumes for a paused track.
                    refreshPlaybackUi();

                    // Blinking?
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // Expand the playlist...
                startPlaylistExpand();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same merge as a load, without saving, since the expansion intent already asked
                // the manager to save afterwards.
                boolean playerMerge = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio258864_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Expansion is over, so the refresh progress is hidden.
                hideRefreshButton();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (ERROR_MESSAGE_ACTION.equals(action)) {
                String status = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name, or valueOf
                    // throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service plays a different playlist, or no
            // service is known.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (STATE_CHANGED_ACTION.equals(action)) {
                String stateName = intent.getStringExtra("com.lorneza.marionjola.extra.STATE");
                intent.getIntExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name. Preparing shows the new
                // title and zeroes the bar. Stopped resets and blanks the title. Playing redraws
                // everything. Paused starts blinking. Each state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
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
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A real title is blanked on stop. The no_track placeholder is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED_ACTION.equals(action)) {
                // Applied only while a seek bar is held, which refreshPlaybackUi sets and onStop
                // clears.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorneza.marionjola.extra.SEEK_POSITION", 0);
                    // Update the seek bar at seekPosition
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(getTimeText(seekPosition));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String message = intent.getStringExtra("com.lorneza.marionjola.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text replaces a real title with
                // an empty string, so a stop does not bring an old title back.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            }
            else if (TRACK_CHANGED_ACTION.equals(action)) {
            }
            else if (AUDIO_ERROR_ACTION.equals(action)) {
                String message = intent.getStringExtra("com.lorneza.marionjola.extra.ERROR_MESSAGE");
                // The service's error message replaces the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    final class LoadListenerAdapter implements InfoCallback {

        /**
         * Forwards a non-stream item's loaded info to the activity, filling the dialog fields and
         * switching dialogs.
         */
        private Audio258864 activity;
        private AudioItem item;

        protected LoadListenerAdapter(Audio258864 activity, AudioItem item) {
            super();

            this.activity = activity;
            this.item = item;
        }

        /* Overrides (InfoCallback) */

        @Override
        public final void onTrackInfo(TrackData trackData) {
            // The loaded title wins when non-empty, otherwise the item's title is used. Album,
            // artist, year and description come from the item, and the stream section stays empty.
            // The task and pending item are cleared before the dialogs are switched.
            String streamTitle = trackData != null ? trackData.title : null;
            if (streamTitle == null || streamTitle.length() == 0) {
                streamTitle = item.title;
            }
            activity.trackInfoTitle = streamTitle;
            activity.trackInfoShoutcast = "";
            activity.trackInfoAlbum = item.album;
            activity.trackInfoArtist = item.artist;
            activity.trackInfoYear = item.year;
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.trackInfoTask = null;
            activity.pendingItem = null;

            // Show the info
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    final class StreamListener implements DownloadListener {

        /**
         * The activity which called for this load.
         */
        private Audio258864 activity;
        /**
         * The item whose info we're looking for.
         */
        private AudioItem item;

        /* Constructors. */

        protected StreamListener(Audio258864 activity, AudioItem item) {
            super();

            // Forwards stream metadata for the item to showTrackInfo.
            this.activity = activity;
            this.item = item;
        }

        /* Overrides. */

        @Override
        public final void onMetadataReady(StreamMetadata streamMetadata) {
            // Null metadata becomes the empty sentinel, so showTrackInfo takes its no-stream-data
            // branch.
            activity.showTrackInfo(item, streamMetadata != null ? streamMetadata : StreamMetadata.empty());
        }
    }

}
