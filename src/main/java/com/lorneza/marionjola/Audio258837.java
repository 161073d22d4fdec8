/*
 * Runs an audio list screen that shows a playlist in a RecyclerView and drives the bound
 * AudioService by sending play, pause, stop, previous and next intents through startService.
 * Binding happens in onStart and unbinding in onStop; three local-broadcast receivers are
 * registered and dropped at the same points and feed back playback state, ringtone results and
 * playlist manager replies. The playlist is either built straight from resource arrays in onCreate
 * or, when expandable, loaded, expanded and saved through Audio258837_PlaylistManager, which also
 * holds a current playlist that the screen reads and writes. Context-menu actions gate ringtone,
 * notification and alarm setting behind write-settings and storage permission steps, build share
 * text, fetch track info for a dialog, and call AudioCacheService directly or by intent. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the screen's playlist and
 * the service's.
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
 * The activity is its own click listener for the player bar and its own item-click and
 * context-menu listener for the adapter, which is why refreshAdapter passes this three times when
 * it builds the AudioListAdapter.
 */
public class Audio258837 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    @Override
    protected boolean isParentReachable() {
        // The parent screen can be reached only when the parent check for "material" passes.
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Resolves the screen title from resources; the same string resource is used as the toolbar
     * title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258837_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * The class names of screens that count as parents come from a string-array resource, not from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance of this screen because the field is static;
     * isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Each receiver field is non-null only between onStart and onStop: onStart creates and
     * registers one when the field is null, and onStop unregisters it and nulls the field, so
     * repeated onStart calls never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The screen's current playlist. It can be swapped for the manager's playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and for the service's instance in onServiceConnected,
     * so code must re-read this field rather than hold its own copy across callbacks.
     */
    private Playlist playlist;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this is
     * set, and the value survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshProgress when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can expand it once the menu is built; cleared when the spinner is
     * actually shown or hidden.
     */
    private boolean refreshProgressShown;
    /**
     * Whether the playlist goes through the manager; it decides between the manager path and a
     * direct build in onCreate and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a service exist. onCreate resets it to
     * false, and onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework is about to recreate the screen for a configuration change and
     * cleared again at the end of the following onPause.
     */
    private boolean pausedByRetain;
    /**
     * True while the track info dialog should be on screen. It is saved and restored so
     * onPrepareDialog refills the dialog after recreation, and its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track index taken from the AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Pending sound-type request code and the list position it applies to. They are held while the
     * user answers a permission prompt or visits the system write-settings screen, and both go
     * back to -1 when the request finishes, is declined or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    // Maximum age of the stored playlist: one day.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Request codes passed to the storage permission prompt; onRequestPermissionsResult and
     * handleStoragePermission map each one back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST = 50;

    /**
     * Context menu group ids. The item id of every added entry is the list position, so
     * onContextItemSelected recovers the track from getItemId and the action from getGroupId.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; the other groups are handled if they arrive.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_AND_CACHE = 11;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_GROUP_RESET = 18;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    
    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Selects trackIndex on the screen's playlist and, if the adapter has an item there and the
     * service is known, gives the playlist to the service and asks it to play that index. While
     * audioService is null the request is dropped, so code that must wait for the service uses
     * autoPlayTrack instead.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // The error counter is zeroed and auto-play turned off before every explicit play,
                // matching the other places in this screen that hand the service a playlist.
                this.audioService.errorCount = 0;
                this.audioService.setAutoPlay(false);
                // The intent names the service's own play action and class, so startService
                // delivers the TRACK_INDEX extra to the running instance.
                Intent playIntent =
                    new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                
                // Dropping the cached title view lets updatePlayerUi take the service's track
                // title, since it overwrites the title only when this view is null or shows the
                // no-track text.
                this.trackTitleView = null;
                // When not yet bound, binding with the same intent leads to onServiceConnected,
                // which refreshes the player bar; when already bound, the bar is refreshed right
                // away.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlayerUi();
                }
            }
        }
    }
    
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * serviceBinding stays true from the bindService call until onStop; onStart binds only when
     * both flags are false, and onStop unbinds when either is true, so an unfinished bind is still
     * undone.
     */
    private boolean serviceBinding = false;
    /**
     * Null until the first connection and set to null again in onDestroy, so callers test it,
     * directly or through isPlayingCurrentPlaylist, before use.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder serviceBinder)
            {
                // The binder carries the service instance in serviceRef, which is read once per
                // connection.
                ServiceBinder binder = (ServiceBinder) serviceBinder;
        
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                
                // The player bar is refreshed as soon as the service is known, before any playlist
                // hand-off below changes what it compares against.
                updatePlayerUi();
        
                // A paused service playing this screen's playlist restarts the blinking time
                // label, the same cue the Paused state broadcast gives.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
        
                // Three cases: a service with no playlist, or an empty one, takes this screen's; a
                // service holding an equivalent playlist by isSamePlaylist makes the screen adopt
                // the service's instance and points the adapter at it; a service playing some
                // other playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(playingPlaylist)) {
                            playlist = playingPlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playingPlaylist);
                            }
                        }
                    }
        
                    // Pending auto-play runs here because it needs both a playlist and a service.
                    // An explicit track wins over the start-at-zero request, and both are cleared
                    // so each fires only once.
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
        
                // The indicators are redrawn from the stored modes, which may differ from whatever
                // the service held before.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
    
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the bound flag is cleared; serviceBinding stays set so onStop still calls
                // unbindService.
                serviceBound = false;
            }
        };
    
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheController;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to the download cache service. Nothing in this screen binds it, so
     * audioCacheService may stay null; every cache action therefore also has an intent-based
     * fallback.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder serviceBinder)
            {
                ServiceBinder binder = (ServiceBinder) serviceBinder;
        
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;
                // On connection the service is switched to the shared cache file, then merges in
                // this screen's own cache file, which is removed afterwards as the method name
                // says.
                audioCacheService.changeCacheFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Audio258837_cache.dat");
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheController = null;
            }
        };
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so repeated mode messages reuse one toast object.
     */
    private Toast toast = null;
    
    /**
     * Builds the screen in order: player bar controls and listeners, the list, restored state, the
     * auto-play request, then the playlist, which is either requested from the manager or built
     * from resources at once. Theme colours come last so they reach the freshly inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Local broadcasts stay inside the app; this one manager registers and unregisters all
        // three receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    
        // Set the activity title to the Audio Title.
        setToolbarTitle(R.string.Audio258837_activity_title);

        // Inflate the music controls.
        ViewStub stub = findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated layout keeps its own root id; if inflation
        // yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener only if the layout contains it, so
        // layouts without some buttons still work.
        ImageButton button = this.getPlayButton();
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = this.getPauseButton();
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip re-measuring itself when items change; the
        // adapter itself is attached later in refreshAdapter.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means the app label id has not been resolved yet; it is looked up once per instance.
        if (this.appLabelRes == -1) {
            // The label resource is needed for the fallback share text when no track text can be
            // built.
            this.appLabelRes = AppLabel.getLabelRes(this);
        }

        // True when the screen is being recreated with the info dialog shown or its data still
        // being fetched; such a restore asks for the stored playlist with a max age of 0 instead
        // of one day.
        boolean showingOrGettingTrackInfo = false;
        // See if we've got data to restore.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO);
            showingOrGettingTrackInfo = this.showingTrackInfo;
            // Restoring lastBadHtml lets isNewHtml keep treating that stream URI as already tried
            // after recreation.
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // A non-null pending item means an info fetch was under way; the managed progress
            // dialog is restored and its onPrepareDialog step starts the fetch again.
            this.pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                showingOrGettingTrackInfo = true;
            }
        
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
        
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The last player bar text is shown again before the service reconnects;
            // updatePlayerUi later overwrites it only when it is the no-track text or the title
            // view is not cached.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
        
            this.refreshProgressShown = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // A recreated screen does not read the request again, so a rotation does not restart it.
        if (intent != null && savedInstanceState == null) {
            // -1 means the caller asked for no specific track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Start-at-zero auto-play is off on every creation; only the AutoPlayTrack extra can
        // request playback from the launching intent.
        this.autoPlayPending = false;

        // While the manager is still loading, no second load is started; the screen waits for the
        // manager's broadcast and only sets the expandable flag and the progress indicator.
        if (!Audio258837_PlaylistManager.isLoading(this)) {
            // isExpandable inspects the track type and file arrays, and the answer chooses between
            // the manager path and a direct build.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio258837_track_types, R.array.Audio258837_track_files);
            if (this.playlistExpandable) {
                // Load the stored playlist.
                this.needRefreshAction = true;
                // A plain open accepts a stored playlist up to a day old; a restore while track
                // info was shown or being fetched passes 0 instead.
                boolean freshOpen = !this.showingTrackInfo && !showingOrGettingTrackInfo;
                loadPlaylistService(freshOpen ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else {
                // Playlist is not expandable, so refresh the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must match the one in expandPlaylist, because isSamePlaylist comparisons
                // depend on it.
                expander.id = "Audio258837/playlist_739354_633959_258837";
                // The tracks come from the files, titles, descriptions and types resource arrays.
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio258837_track_files, R.array.Audio258837_track_titles, R.array.Audio258837_track_descriptions, R.array.Audio258837_track_types);
                // Modes come from the stored preferences, so a freshly built playlist already
                // follows the user's last choice; owner records this class's name.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.owner = this.getClass().getName();
                this.playlist = tracks.build();
    
                // Builds or updates the adapter and may start a pending auto-play at once if the
                // service is already connected.
                refreshAdapter();
            }
        }
        else {
            // On a first creation during a load the flags are set here; on recreation they were
            // already restored from the bundle above.
            if (savedInstanceState == null) {
                // Pick up the expandable state.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio258837_track_types, R.array.Audio258837_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
    
            // If the manager is expanding, the spinner is requested; with no menu yet it is only
            // flagged and appears once the menu is built.
            if (Audio258837_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is attached here and again when onDelayedAdLoad fires.
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded at creation time. Nothing reads it.
            this.displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the primary colour is derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Set only when a real toolbar colour arrives in onToolbarSwatchReady, then used as the player
     * bar background.
     */
    private int toolbarColor;
    /**
     * primaryColor and accentColor start from the same fixed default and are replaced in
     * applyThemeColors; the shuffle and repeat indicators use accentColor when off and
     * primaryColor when on.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    
    /**
     * Picks primaryColor from the given swatch colour or, for -1, as the contrast of the toolbar
     * theme's text colour, then derives accentColor by blending that text colour with
     * primaryColor. Buttons, title and time texts get primaryColor; the shuffle and repeat
     * indicators get accentColor.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute and no swatch, primaryColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.contrastColor(ThemeUtils.resolveTextColor(this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = swatchColor;
        }
           
        // accentColor equals primaryColor when there is no toolbar theme to blend with.
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int baseColor = ThemeUtils.resolveTextColor(this, toolbarTheme);
            this.accentColor = ThemeUtils.blendColor(baseColor, this.primaryColor);
        }
    
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The ad container is attached again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info task and drops the pending item and the service reference
     * before the base class tears the screen down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        
        this.pendingItem = null;
        this.audioService = null;
        // The blinker is stopped directly, without the currentTimeView check that stopBlinking
        // makes.
        this.blinker.stop();
        super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The base class reports colours taken from the toolbar. A toolbarColor of -1 leaves the
     * player bar background alone, while primaryColor always goes to applyThemeColors, where -1
     * again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        
        applyThemeColors(primaryColor);
    }
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value written under one of
     * these keys is read back in onCreate.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    
    /**
     * Saves the info dialog's content, the pending fetch and the refresh flags so a recreated
     * screen can redraw the dialog and the menu; the scroll offset is read live from the dialog
     * when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in progress, so its absence on restore means no fetch.
        if (this.pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, this.lastBadHtml);

        outState.putBoolean(STATE_TRACK_INFO, this.showingTrackInfo);
        // When the dialog is not showing, no scroll value is written and the restore default of 0
        // applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.refreshProgressShown);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * stored status: EXPANDED triggers a new expansion, SAVED a reload that accepts a copy up to a
     * day old, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio258837_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Binds the service and registers the three receivers, each only if not already done, then
     * refreshes the player bar with whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.lorneza.marionjola.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for receiving messages.
        if (this.audioServiceReceiver == null) {
            // Listens for playback state, now-playing text, seek position, track change and error
            // broadcasts from the service.
            IntentFilter intentFilter = new IntentFilter("com.lorneza.marionjola.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Results from SetRingtoneService: sound set or error.
            IntentFilter intentFilter = new IntentFilter("com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorneza.marionjola.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Replies from the playlist manager under this screen's action prefix: loaded, not
            // loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Runs even before the bind completes; with no service yet it shows the idle bar, and
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.pausedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list scroll position and playback state on every pause, so refreshAdapter can
     * scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        this.pausedByRetain = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync task, unbinds the service and unregisters every receiver. Cached views are
     * dropped and the refresh spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // savePlaylist publishes the current playlist to the manager before asking for the save.
        if (this.playlistExpandable) {
            if (!Audio258837_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding in onStop pairs with binding in onStart, also for a bind still on its way. Both
        // flags are cleared so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Unregister
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views cached here are found again on next use; setTrackTitle and updatePlayerUi both
        // look them up when null.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears any deferred request so it does not reappear after the
        // screen returns.
        hideRefreshProgress();
    }

    /**
     * Keeps the share item as an always-visible action only when sharing is on, keeps the refresh
     * item only for expandable playlists, and shows a spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            // Add a sharing button to the activity.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A true value here means showRefreshProgress ran earlier while refreshMenuItem was
            // still null.
            if (this.refreshProgressShown) {
                showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; any mode other than SEQUENTIAL checks shuffle on. Example: a stored REPEAT_MODE of
     * ONE_TRACK checks the single-repeat entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts at the off entry so a mode outside the switch still checks something.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, go-to-current, shuffle, stop, share and repeat entries; anything left
     * unhandled goes to the base class, whose true result is passed on. The shuffle entries set
     * the mode but leave handled false, so those items are also offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist from resources.
            case R.id.refresh:
                this.savePlaybackState();
                expandPlaylist();
                Audio258837.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the first source that yields something: the service's
                // track title (skipping the no-track text) followed by the link of a stream URL
                // item, else the screen's selected item through buildListeningText, else the app
                // label. Example: title "Song" on a stream URL item gives the listening-to text, a
                // space, then the URI.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreamUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }

                // Empty text here means no source matched, so the app label fills the listening-to
                // text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            // Repeat entries count as handled only when a playlist exists; with none they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode , null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    /**
     * Maps each storage request code back to its sound type and, when the first result is granted,
     * sets that type from the saved position. A denied or empty result does nothing, and the
     * pending code and position are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // An empty grantResults array, which the platform delivers when the prompt is
                // interrupted, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permissionItemIndex was saved by handleStoragePermission.
                    startSetRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Back from the write-settings screen, the flow continues to the storage check only if the
     * permission is now held and a request is still pending; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_ACTIVITY_REQUEST) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    handleStoragePermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap plays that
     * track through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        // Without this guard a negative index would reach setCurrentIndex and the adapter lookup.
        if (position < 0) return;

        playTrack(position);
        Audio258837.getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Nested class to handle service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback broadcasts are applied only while the service is playing this screen's
            // playlist; broadcasts about another playlist are ignored entirely.
            String action = intent.getAction();
            if (!Audio258837.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorneza.marionjola.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorneza.marionjola.extra.STATE");
                intent.getIntExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must
                // always send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows play, stops blinking,
                    // and blanks the title unless it already shows the no-track text.
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        if (Audio258837.this.seekBar == null) {
                            Audio258837.this.seekBar = Audio258837.this.findViewById(R.id.seekbar);
                        }
                        if (Audio258837.this.seekBar != null) {
                            Audio258837.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        Audio258837.this.updatePlayPauseButtons(false);
                        Audio258837.this.stopBlinking();

                        if (Audio258837.this.statusText != null && !Audio258837.this.statusText.equals(getString(R.string.no_track))) {
                            Audio258837.this.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button at time zero before
                    // audio starts.
                    case Preparing:
                        if (Audio258837.this.audioService != null) {
                            Audio258837.this.setTrackTitle(Audio258837.this.audioService.getTrackTitle());
                        }
                        Audio258837.this.updatePlayPauseButtons(true);
                        Audio258837.this.stopBlinking();
                        if (Audio258837.this.seekBar != null) {
                            Audio258837.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole bar, which also restarts the per-second progress
                    // updater.
                    case Playing:
                        Audio258837.this.updatePlayerUi();
                        Audio258837.this.updatePlayPauseButtons(true);
                        Audio258837.this.stopBlinking();
                        break;
                    // Paused keeps the position and starts blinking the time label.
                    case Paused:
                        Audio258837.this.updatePlayPauseButtons(false);
                        if (Audio258837.this.blinker != null) {
                            Audio258837.this.blinker.start();
                        }
                        break;
                }

                // Update the adapter so all items will be redrawn; this lets us show
                // which track is currently playing, paused, buffering.
                RecyclerView.Adapter adapter = Audio258837.this.recyclerView.getAdapter();
                // Redraws every row so the list can reflect the new state of the current track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorneza.marionjola.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio258837.this.seekBar != null) {
                    // The position serves both as seek bar progress and, formatted, as the time
                    // text; the seek bar's max was set to the duration in updatePlayerUi.
                    int pos = intent.getIntExtra("com.lorneza.marionjola.extra.SEEK_POSITION", 0);
                    Audio258837.this.seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no-track string.
                String statusText = intent.getStringExtra("com.lorneza.marionjola.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else if (Audio258837.this.audioService != null && Audio258837.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // When stopped, clear the title unless it already shows the no-track text.
                    if (Audio258837.this.statusText != null && !Audio258837.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                Audio258837.this.setTrackTitle(statusText);
            }
            else if ("com.lorneza.marionjola.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it unchanged.
                String error = intent.getStringExtra("com.lorneza.marionjola.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio258837.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Nested class to handle audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Dispatches player bar taps. Play gives the playlist to the service and plays its current
     * index; pause and stop send the matching actions; prev and next go to the service only when
     * it is playing this playlist, otherwise they move the screen's own selection and redraw the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    Audio258837.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // Without the service on this playlist, only the screen's selection moves; the
                    // service is not told.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; the repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    /**
     * Both buttons go to the same listener, which tells them apart by its which argument; a
     * dismissal by back or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * For a valid position, titles the menu with the track and adds track info plus whichever of
     * ringtone, notification, alarm and share are enabled; the ringtone entry also needs a phone
     * radio. An invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item at a valid index still gets a generic title and the sound and share
                // entries, but no track info.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
    
            // Ringtones need telephony, so devices reporting PHONE_TYPE_NONE do not see this
            // entry.
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
    
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
    
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
    
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
        
    }
    
    /**
     * Handles a context entry; every handled group returns true even when its checks made it do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 marks an entry from
        // elsewhere and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is parked in pendingItem for onPrepareDialog, which starts the
                        // metadata or file probe once the progress dialog appears.
                        this.pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants in turn: write-settings first, through the
                    // system screen, then storage, through the runtime prompt.
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else {
                        handleWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = buildListeningText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabel.getLabel(this, this.appLabelRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Queues a download of a downloadable, non-live item, calling the bound cache service
            // or sending it a DOWNLOAD intent without auto-play.
            case AUDIO_CONTEXT_MENU_GROUP_CACHE:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(cacheItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Play and resume share the same path through playTrack.
            case AUDIO_CONTEXT_MENU_GROUP_PLAY:
            case AUDIO_CONTEXT_MENU_GROUP_RESUME:
                playTrack(trackIndex);

                Audio258837.getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is currently playing from this
            // playlist; for any other row they do nothing.
            case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isSamePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isSamePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset seeks the current track to zero and clears its cached progress; for any other
            // row it only clears cached progress, which needs the bound cache service. The list is
            // redrawn only if one of these ran.
            case AUDIO_CONTEXT_MENU_GROUP_RESET:
                if (this.audioService != null && this.playlist != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean updateList = false;
                    if (isSamePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        updateList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Builds a pending play intent for this track and hands it to the cache so playback
            // starts after the download. The play intent carries the track index, player type,
            // playlist id, manager prefix, optional title, and a pending LOAD intent for the saved
            // playlist file.
            case AUDIO_CONTEXT_MENU_GROUP_PLAY_AND_CACHE:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null) {
                        if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, so an equal request code and
                            // intent would return an existing PendingIntent with its old extras;
                            // each PendingIntent here takes its code from IdGenerator.next.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String stationName = downloadItem.title;
                            Intent playIntent = new Intent("com.lorneza.marionjola.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_MANAGER_PREFIX", Audio258837_PlaylistManager.getActionPrefix());
                            if (stationName != null && !stationName.isEmpty()) {
                                playIntent.putExtra("com.lorneza.marionjola.extra.TITLE", stationName);
                            }
                            Intent playlistIntent = Audio258837_PlaylistManager.createLoadIntent(this, "Audio258837_playlist.json");
                            playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // The bound service gets the PendingIntent directly; otherwise a
                                // DOWNLOAD intent with auto-play on carries it.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
    
                                Audio258837.getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Cancel needs the bound cache service; there is no intent path for it.
            case AUDIO_CONTEXT_MENU_GROUP_CACHE_CANCEL:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            // Delete uses the bound service when present, else a DELETE intent to the cache
            // service.
            case AUDIO_CONTEXT_MENU_GROUP_CACHE_DELETE:
                if (this.playlist != null) {
                    AudioItem deletedItem = this.playlist.getItem(trackIndex);
                    if (deletedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(deletedItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorneza.marionjola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", deletedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    
    // Saved across configuration changes.
    volatile String lastBadHtml;
    
    /**
     * True for a non-null URI that differs from lastBadHtml; a stream whose URI equals it skips
     * the metadata download and shows empty metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Records the request code and position, then asks for external storage write access, first
     * explaining in a confirm dialog when the platform says a rationale is due. If access is
     * already held, the sound is set at once and the pending state cleared; otherwise
     * onRequestPermissionsResult finishes with the saved position.
     */
    private void handleStoragePermission(final int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = position;
    
        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
    
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an explanation to the user. After the user
                // sees the explanation, try again to request the permission.
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The prompt reuses the saved request code, so
                                    // onRequestPermissionsResult can tell which sound type to set.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This will bring up a dialog asking to allow or deny.
                                        ActivityCompat.requestPermissions(Audio258837.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio258837.this.permissionRequestCode);
                                        break;

                                    // Cancel, or any other button value, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio258837.this.permissionRequestCode = -1;
                                        Audio258837.this.permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio258837.this.permissionRequestCode = -1;
                                Audio258837.this.permissionItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown code does nothing here and still clears the pending pair below.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }
    
    /**
     * Records the pending request and offers to open the system screen that grants write-settings
     * access for this package; the answer arrives in onActivityResult under
     * SETTINGS_ACTIVITY_REQUEST.
     */
    private void handleWriteSettingsPermission(final int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = position;
    
        String message = getString(R.string.write_settings_permission_request);
    
        showConfirmDialog(message,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI points the settings screen at this app's own
                                    // entry.
                                    intent.setData(Uri.parse("package:com.lorneza.marionjola"));
                                    Audio258837.this.startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio258837.this.permissionRequestCode = -1;
                                Audio258837.this.permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio258837.this.permissionRequestCode = -1;
                        Audio258837.this.permissionItemIndex = -1;
                    }
                });
    }
    
    /**
     * Below API 23 there is no runtime grant, so writing system settings counts as allowed; from
     * API 23 the system's canWrite answer decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }
    
    /**
     * -1 until onCreate resolves the label resource.
     */
    int appLabelRes = -1;
    /**
     * Created with the activity, which is constructed on the main thread, so runnables posted from
     * task callbacks can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    
    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Checks storage, playlist, index and track type before sending the item, the playlist folder
     * and the sound type to SetRingtoneService; each failed check shows a toast naming the problem
     * or the sound type. Live streams cannot be set, and a ringtone needs a phone radio while
     * notification and alarm sounds do not.
     */
    private void startSetRingtone(final int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (this.playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is blocked without telephony; notification and
                        // alarm sounds go through.
                        if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.lorneza.marionjola.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws, so
     * callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorneza.marionjola.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Builds the "listening to" share text. Non-empty artist, album and year are appended in
     * parentheses, and web links get their URI appended. Example: title "Song", artist "Band",
     * year "1999", web URI u gives "Song (Band, 1999) u". Without a title, the URI alone is
     * used; with neither, the placeholder receives an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Separators depend on which parts exist, in the order artist, album, year, each
                // later part after a comma. Example: only album "A" and year "2001" give "Song (A,
                // 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the link for web items.
                if (item.isStreamUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                listeningTo = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }
    
    /**
     * Records the text in statusText, which is saved across recreation and compared with the
     * no-track text elsewhere, then shows it in the lazily found title view.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Finds the view once and reuses it; does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
  
    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the saved list index, then acts on any pending auto-play when both playlist and service
     * are present.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio258837));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scroll to where we were.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState on every pause; it is 0 when nothing was
            // saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Starts only if the service is stopped, or paused on another playlist, so an
                // auto-play request never interrupts audio already playing or a pause of this same
                // list. Example: service paused on this list gives false, so nothing starts, yet
                // the request is still cleared.
                boolean doStart =
                        this.audioService.isStopped() ||
                                (this.audioService.isPaused() && !isSamePlaylist);
                if (doStart) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean doStart =
                        this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSamePlaylist);
                if (doStart) {
                    playTrack(0);
                }
            }

            // Cleared only inside this branch; without a service or playlist the request remains
            // for onServiceConnected.
            this.autoPlayPending = false;
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Looked up once and cached; the pause button uses the same pattern.
     */
    private ImageButton getPlayButton() {
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        return this.playButton;
    }
    
    private ImageButton getPauseButton() {
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        return this.pauseButton;
    }
    
    /**
     * Shows exactly one of play and pause; a service playing another playlist counts as not
     * playing here, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        ImageButton playButton = this.getPlayButton();
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseButton = this.getPauseButton();
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Reads the stored mode, falling back to SEQUENTIAL's name when nothing is stored. valueOf
     * never returns null and throws on an unknown name, so the playlist and service fallbacks
     * below apply only if the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Same scheme as getShuffleMode, for repeat, with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    
    /**
     * Both modes share one preferences file under a fixed name, separate from the per-activity
     * preferences that hold the list index.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.lorneza.marionjola.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both finally filtered in
     * primaryColor; OFF and any other value show the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * SHUFFLE only recolours the current icon to primaryColor without changing the drawable; other
     * modes set the shuffle icon in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the screen's playlist and to the service's, shuffling the service's copy
     * only when there is no screen playlist or hasSameOrder reports a different order. Then
     * redraws the indicator, stores the mode and shows any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: the screen's playlist was just shuffled; if the service holds a list
                // whose order hasSameOrder reports as equal, it is not shuffled again.
                boolean shuffleAgain = this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist);
                if (shuffleAgain) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save the mode settings.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                this.showToast(message);
            }
        }
    }
    
    /**
     * Follows the setShuffleMode pattern, but the service receives the mode through setRepeatMode
     * and nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the mode settings.
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                this.showToast(message);
            }
        }
    }
    
    /**
     * Ignores null or empty text; otherwise shows it through the one reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
  
    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds as the age
     * limit; PlaylistManagerReceiver handles the loaded or not-loaded reply.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.lorneza.marionjola.Audio258837.PlaylistManager.action.LOAD", null, this, Audio258837_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio258837_playlist.json");
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the two managed dialogs: the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill, and an indeterminate progress dialog whose cancel
     * stops the running probe.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so a later save does
                                // not mark the dialog as showing.
                                Audio258837.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio258837.this.showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a task exists; the dialog is removed rather than
                        // dismissed so it is created fresh next time.
                        if (Audio258837.this.pendingTask != null) {
                            Audio258837.this.pendingTask.cancel(true);
                            Audio258837.this.pendingTask = null;
                            Audio258837.this.pendingItem = null;
                            Audio258837.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the view from the trackInfo fields and hides each section whose
     * text is empty. For the progress dialog, starts the probe that fits pendingItem: stream
     * metadata download, asset probe, or ItemLoadTask on the URI; with no pending item it just
     * removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the no-title string.
                        String info = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                                this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        textView.setText(info);
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    sectionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (sectionText != null) {
                            sectionText.setText(this.trackInfoDescription);
                            sectionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be reached.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio258837.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (sectionText != null) sectionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Stream item: fetch the stream metadata.
                        if (isNewHtml(item.uri)) {
                            // The item stays parked while the download runs, so a recreation can
                            // restart the fetch.
                            this.pendingItem = item;
                            DownloadListener metadataListener = new DownloadListener() {
                                @Override
                                public void onMetadataReady(StreamMetadata metadata) {
                                    Audio258837.this.showTrackInfo(item, metadata);
                                }
                            };
                            Downloader metadataTask = new Downloader(metadataListener);
                            this.pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            break;
                        }
                        // A stream URI equal to lastBadHtml skips the download and shows the
                        // dialog with empty metadata.
                        this.showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }

                    // Audio file: read the title, album, artist and year from the file.
                    this.pendingItem = item;
                    InfoCallback infoListener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackData data) {
                            final String title = data != null ? data.title : null;
                            final String album = data != null ? data.album : null;
                            final String artist = data != null ? data.artist : null;
                            final String year = data != null ? data.year : null;
                            Audio258837.this.pendingTask = null;
                            Audio258837.this.pendingItem = null;
                            if (Audio258837.this.handler != null) {
                                Audio258837.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Missing fields fall back: the title to the item's own
                                        // title, the rest to empty strings, and the stream section
                                        // is blanked.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the AssetManager, since their URI is a path inside
                    // the app package.
                    if (item.isAsset()) {
                        // Asset file.
                        AssetProbeTask assetTask = new AssetProbeTask(infoListener);
                        this.pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A recreated screen prepares this dialog again while its playlist is
                            // still loading; its manager still holds the one that was shown.
                            Playlist shown = this.playlist != null ? this.playlist : Audio258837_PlaylistManager.getCurrentPlaylist();
                            String folder = shown != null ? shown.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the URI as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException for a missing asset, or a compressed one,
                            // and the catch below then removes the progress dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            break;
                        }
                    }
                    // Items that are neither streams nor assets are read through
                    // ItemLoadTask, using their uri as the path.
                    ItemLoadTask fileTask = new ItemLoadTask(infoListener);
                    this.pendingTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    break;
                }
                // No pending item, as after a cancel, just removes the progress dialog.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }
    
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the task doing it; both
     * are cleared when results arrive, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    LoaderTask pendingTask;
    
    /**
     * Clears the pending fetch and posts to the main thread to swap the progress dialog for the
     * info dialog. Real metadata adds the current song under the item title and builds the stream
     * status lines; null or the empty marker keeps only the item title.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata meta)
    {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Compared by identity with StreamMetadata.empty(), so only that exact object
                    // counts as no metadata.
                    if (meta != null && meta != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = item.title;
                        if (meta.getSongTitle().length() > 0) {
                            title += newLine + newLine + meta.getSongTitle();
                        }
                        // A streamStatus of 0 is shown as offline and any other value as online.
                        int statusId = meta.streamStatus == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online;
                        shoutcast = Audio258837.this.getString(statusId);
                        shoutcast += newLine + Audio258837.this.getString(R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners);
                        shoutcast += newLine + Audio258837.this.getString(R.string.metadata_peak_listeners,
                                meta.peakListeners);
                        shoutcast += newLine + Audio258837.this.getString(R.string.metadata_max_listeners,
                                meta.maxListeners);
                        shoutcast += newLine + Audio258837.this.getString(R.string.metadata_bitrate,
                                meta.bitrate);

                        Audio258837.this.trackInfoTitle = title;
                    }
                    else {
                        Audio258837.this.trackInfoTitle = item.title;
                    }

                    Audio258837.this.trackInfoShoutcast = shoutcast;
                    Audio258837.this.trackInfoArtist = "";
                    Audio258837.this.trackInfoAlbum = "";
                    Audio258837.this.trackInfoYear = "";
                    Audio258837.this.trackInfoDescription = item.description;
                    Audio258837.this.trackInfoScrollY = 0;
                    Audio258837.this.showingTrackInfo = true;
                    Audio258837.this.showDialog(DIALOG_TRACK_INFO);
                    Audio258837.this.isNewHtml(item.uri);
                }
            });
        }
        
    }
    
    private String statusText;
   
    /**
     * True only when the service is known and, by isSamePlaylist, holds this screen's playlist;
     * most player bar updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
 
    /**
     * Syncs the player bar with the service. When the service holds this playlist it enables
     * seeking, fills duration, position and title, starts the per-second updater if playing, and
     * shows play or pause; otherwise it resets the bar to the idle no-track state and redraws the
     * list.
     */
    private void updatePlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean isCurrent = this.isPlayingCurrentPlaylist();
            if (this.audioService != null && isCurrent) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    String text = null;
                    int position;
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the bar text only when the view is not cached or
                    // the text is missing or the no-track string, so an error or status message
                    // already shown is kept.
                    if (this.trackTitleView == null || (this.statusText == null || this.statusText.equals(getString(R.string.no_track)))) {
                        text = this.audioService.getTrackTitle();
                        this.setTrackTitle(text);
                    }
                    // A position of -1 means unknown and is shown as 0:00.
                    if ((position = this.audioService.getPosition()) != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int max = this.audioService.getDuration();
                    text = max != -1 ? TimeFormatter.format(max) : "0:00";
                    this.setTotalTimeText(text);

                    // progressUpdater keeps re-posting itself every second while the service
                    // plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from this screen report fromUser
                        // false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // The idle state disables seeking so drags cannot reach a service that is not
                // playing this list.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Toggles the current-time label between visible and invisible on each tick to flag a paused
     * track; timeLabelVisible holds the state applied on the next tick.
     */
    private BlinkTimer blinker =
        new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                    timeLabelVisible = !timeLabelVisible;
                }
            }
        });
    
    /**
     * Stops the blinker and leaves the label visible; it does nothing while currentTimeView has
     * not been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reads the service position once per second; a position of -1 is shown as 0:00, and the loop
     * ends when the service stops playing or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Expands the refresh action view if the menu item exists; otherwise records the request so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressShown = false;
        }
        else {
            this.refreshProgressShown = true;
        }
    }
    
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressShown = false;
    }
    
    /**
     * Stores the first fully visible row and, when there is a playlist, its playback state name
     * and current index in the activity's private preferences; nothing is stored without a layout
     * manager.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (this.layoutManager != null) {
            // Remember the scroll position and the playlist state.
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Contents of the track info dialog, filled by the probe callbacks or showTrackInfo and saved
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private int displayRotation = -1;
  
    /**
     * Asks the manager to save the playlist to the JSON file under this screen's name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.lorneza.marionjola.Audio258837.PlaylistManager.action.SAVE", null, this, Audio258837_PlaylistManager.class);
        saveIntent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio258837_playlist.json");
        // The intent carries only the file name; the playlist itself reaches the manager through
        // setCurrentPlaylist, which must run before the request.
        Audio258837_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }
    
    /**
     * Builds a playlist from an expander with the fixed id and the stored modes, publishes it as
     * the manager's current playlist, and asks the manager to expand it from the four track arrays
     * and save the result. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * reply arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorneza.marionjola.Audio258837.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Audio258837_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio258837/playlist_739354_633959_258837";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio258837_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258837_track_files);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258837_track_titles);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258837_track_descriptions);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258837_track_types);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio258837_playlist.json");
        // Saving after expansion means the next start can load the file instead of expanding
        // again.
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Hands the given playlist to the audio service, keeping the currently playing track
     * selected when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // A null service or playlist makes this a no-op.
        if (this.audioService != null && playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist does not match the screen's but is the same by
                // isSamePlaylist, the new playlist's index is aligned to the service's current
                // item: first by the service playlist's own index if it still points at that item,
                // else by searching the new playlist for the item, then for its URI. A different
                // playlist returns early and the service keeps its own.
                if (!audioPlaylist.matches(this.playlist)) {
                    // Playing a different playlist.
                    boolean isSame = audioPlaylist.isSamePlaylist(playlist);
                    if (!isSame) {
                        return;
                    }
                    int pos = audioPlaylist.getCurrentIndex();
                    boolean equal = (pos != -1 && AudioItem.areSame(audioPlaylist.getItem(pos), this.audioService.getCurrentItem()));
                    if (!equal) {
                        AudioItem item = this.audioService.getCurrentItem();
                        pos = item != null ? playlist.indexOf(item) : -1;
                        if (pos == -1 && item != null) {
                            // Use the URI to try again.
                            pos = playlist.indexOfUri(item.uri);
                        }
                    }
                    if (playlist.isValidIndex(pos)) {
                        playlist.setCurrentIndex(pos);
                    }
                }
                // The new playlist takes the service's playback state, which savePlaybackState
                // later stores.
                playlist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }
    
    /**
     * Nested class to handle playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager replies. LOADED and EXPANDED adopt the manager's current playlist,
         * reapply the stored modes, sync the service, rebuild the list and redraw the indicators;
         * NOT_LOADED falls back to expansion, and an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    
            if ("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the swap, against the old playlist: true when
                // the service has no playlist or holds one equal to what the screen showed, in
                // which case the service gets the new instance afterwards.
                boolean samePlaylist = Audio258837.this.audioService != null &&
                                       (Audio258837.this.audioService.getPlaylist() == null ||
                                        Audio258837.this.audioService.getPlaylist().isSamePlaylist(Audio258837.this.playlist));
                Playlist.RepeatMode repeatMode = Audio258837.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio258837.this.getShuffleMode();
                Playlist playlist = Audio258837_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio258837.this.playlist = playlist;
                    // Make sure the user's modes win.
                    Audio258837.this.playlist.repeatMode = repeatMode;
                    Audio258837.this.playlist.shuffleMode = shuffleMode;
          
                    Audio258837.this.syncServicePlaylist(Audio258837.this.playlist);
                    
                    Audio258837.this.refreshAdapter();
                    Audio258837.this.updateShuffleIndicator(Audio258837.this.getShuffleMode());
                    Audio258837.this.updateRepeatIndicator(Audio258837.this.getRepeatMode());

                    // A freshly loaded playlist is handed back to the manager for saving straight
                    // away.
                    savePlaylist();

                    if (samePlaylist) {
                        Audio258837.this.audioService.setPlaylist(Audio258837.this.playlist);
                        Audio258837.this.audioService.errorCount = 0;
                    }
                    
                    Audio258837.this.updatePlayerUi();
                    // Restarts the paused-track blink for the new playlist, as onServiceConnected
                    // does.
                    if (Audio258837.this.audioService != null && Audio258837.this.isPlayingCurrentPlaylist()) {
                        if (Audio258837.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio258837.this.blinker != null) {
                                Audio258837.this.blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Didn't load it, so expand the playlist.
                Audio258837.this.expandPlaylist();
            }
            else if ("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = Audio258837.this.audioService != null &&
                            (Audio258837.this.audioService.getPlaylist() == null ||
                             Audio258837.this.audioService.getPlaylist().isSamePlaylist(Audio258837.this.playlist));
                Playlist.RepeatMode repeatMode = Audio258837.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio258837.this.getShuffleMode();
                Playlist playlist = Audio258837_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio258837.this.playlist = playlist;
                    // Make sure the user's modes win.
                    Audio258837.this.playlist.repeatMode = repeatMode;
                    Audio258837.this.playlist.shuffleMode = shuffleMode;
          
                    Audio258837.this.syncServicePlaylist(Audio258837.this.playlist);
                    Audio258837.this.refreshAdapter();
                    Audio258837.this.updateShuffleIndicator(Audio258837.this.getShuffleMode());
                    Audio258837.this.updateRepeatIndicator(Audio258837.this.getRepeatMode());
          
                    if (samePlaylist) {
                        Audio258837.this.audioService.setPlaylist(Audio258837.this.playlist);
                        Audio258837.this.audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                Audio258837.this.hideRefreshProgress();
            }
            else if ("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.lorneza.marionjola.Audio258837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Nothing to do.
                            break;

                        case ERROR_EXPANDING:
                            Audio258837.this.hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved file exists on
     * disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }
    
    /**
     * Reconciles the cache service's records with the files on disk and the playback service's
     * current track off the main thread, then redraws the list if anything changed. host must be
     * set before execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio258837 host;
        
        @Override
        protected Boolean doInBackground(final Void... unused) {
            boolean itemsChanged = false;
            AudioCacheService service = this.host.audioCacheService;
            if (this.host.playlist != null && service != null) {
                final boolean enabled = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isQueueEnabled();
                AudioService audioService = this.host.audioService;
                if (audioService != null) {
                    // The current track is taken from the playback service only when it is playing
                    // this playlist; otherwise currentItem is AudioItem.empty().
                    boolean isCurrent = this.host.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrent) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int cnt = this.host.playlist.size();

                    for (int i = 0; i < cnt && !this.isCancelled(); ++i) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackCurrent = item.isSameAs(currentItem);
                            if (service.hasItem(uri)) {
                                CacheItem cacheItem = service.getItem(uri);
                                // A record flagged cached loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED record without the flag gains it
                                // if the file exists and drops to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean fileExists = enabled && this.host.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        service.setItemFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = enabled && this.host.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        service.setItemFlag(uri, true);
                                    } else {
                                        service.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
            
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are downloaded when queueing is on; PLAYING or
                                // STREAMING records for rows other than the service's current
                                // track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canDownload) {
                                        service.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // Items no longer playing are marked stopped.
                                    if (!isCurrent || !trackCurrent) {
                                        service.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
          
                            // The current track's record is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused.
                            if (isCurrent && trackCurrent) {
                                // Current item should be playing or paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    }
                                    else {
                                        service.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    service.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; rows whose records
                    // already agree with disk are skipped by continue and do not count as changes.
                    int cnt = this.host.playlist.size();

                    for (int i = 0; i < cnt && !this.isCancelled(); ++i) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (service.hasItem(uri)) {
                                CacheItem cacheItem = service.getItem(uri);
                                if (cacheItem.cached) {
                                    if (enabled && this.host.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    service.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && this.host.cachedFileExists(cacheItem.fileName)) {
                                        service.setItemFlag(uri, true);
                                    } else {
                                        service.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(itemsChanged);
        }
        
        @Override
        protected void onCancelled() {

        }
        
        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            // A cancelled task leaves the list alone; onStop cancels the task and drops it.
            if (!this.isCancelled()) {
                if (itemsChanged && this.host.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean timeLabelVisible = false;

    /**
     * Switches for the context entries and the share action; all start true and nothing in this
     * class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set in onCreate and read by many methods without a null check, so those methods require
     * onCreate to have run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
}
