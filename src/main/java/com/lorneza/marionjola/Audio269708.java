/*
 * Runs an audio playlist screen: it lists tracks with player controls and drives a separately
 * running AudioService, through intents and a reference obtained by binding, while an
 * AudioCacheService tracks downloaded files. The playlist is built either straight from resource
 * arrays or by Audio269708_PlaylistManager, which loads, expands and saves it in the background,
 * places the result in a static slot and announces it by local broadcast. Binding and three
 * broadcast receivers are set up in onStart and torn down in onStop, and the receivers keep the
 * title, seek bar, buttons and rows in step with the service and the manager. Context menu entries
 * pass ringtone, notification and alarm requests through a write-settings step and a storage
 * permission step before SetRingtoneService is started, and two managed dialogs fetch and show
 * track details.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the list's click and context menu callbacks itself, so the adapter created in
 * refreshAdapter receives this activity in both roles, and the control buttons wired in onCreate
 * report to onClick.
 */
public class Audio269708 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text handed to setTrackTitle. It outlives the view reference, is saved under
     * StatusText, and is compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * Toolbar swatch color, stored only when onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache service connecting until it disconnects; set and cleared by
     * cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown in the list. onServiceConnected may swap in the service's own instance when
     * both describe the same playlist, so a later index change reaches both sides.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks run the dialog work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Running cache reconciliation, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachTo(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // -1 signals that no swatch color exists, so the controls keep their layout background;
        // the accent still goes to applyThemeColors, which treats -1 as "derive from the theme".
        if(color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads and updates. It has to be assigned
         * before execute, because doInBackground and onPostExecute dereference it without a null
         * check.
         */
        Audio269708 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true as soon as any cache flag or state is written, so onPostExecute redraws
            // the list only when something changed.
            boolean needsRefresh = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the scan takes effect on
                // the next run.
                boolean autoCache = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if(activity.audioService != null) {
                    // Player state is mirrored onto rows only when the service holds this very
                    // playlist; otherwise AudioItem.empty() is compared against instead of the
                    // service's current item.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
                    // The loop also stops once the task is cancelled, so cancel(true) from onStop
                    // ends the scan between two items rather than after the whole list.
                    int i = 0; for(int count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            // Only URIs the cache service already knows are reconciled; unknown
                            // ones go straight to the player-state step.
                            if(activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A set cached flag is cleared when auto-caching is off or its
                                // file is gone, so the row stops claiming a file that cannot be
                                // played.
                                if(cacheItem.cached) {
                                    if(!autoCache || !Audio269708.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        needsRefresh = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download without the flag gets the flag when
                                    // auto-caching is on and the file exists, and otherwise falls
                                    // back to NONE; both outcomes count as a change.
                                    if(autoCache && Audio269708.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the queue enabled a QUEUED entry is handed to the
                                // downloader, except for items that are not downloadable and for
                                // live streams.
                                if(queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is reset to STOPPED,
                                    // clearing an indicator left from an earlier track.
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; any other service state
                            // leaves the row untouched.
                            if(isSamePlaylist && isSameItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the cached flags are reconciled; queued
                    // downloads and player states are left alone.
                    int i = 0; for(int count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    if(cacheItem.cached) {
                                        if(!autoCache || !Audio269708.isCachedFile(this.activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, false);
                                            needsRefresh = true;
                                        }
                                    } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if(autoCache && Audio269708.isCachedFile(this.activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsRefresh = true;
                                    }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean)result;
            // Skips the redraw when the cancel arrived after the scan had finished.
            if(!isCancelled() && needsRefresh.booleanValue()) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Scroll offset of the details dialog; onSaveInstanceState stores it and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts for the details dialog: showTrackInfo fills them, onPrepareDialog renders them, and
     * they are saved and restored across recreation. A null or empty text hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, so a recreated activity
     * knows a fetch was under way and asks the playlist manager for a load with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * Running detail fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    LoaderTask pendingInfoTask;
    /**
     * A live stream whose URI equals this value skips the metadata download and shows empty
     * metadata. Volatile, so a write from another thread is seen here; saved and restored under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate looks the label up; the label fills the share text when nothing better is
     * available.
     */
    int appLabelRes = -1;
    /**
     * Whether the track arrays need the playlist manager; it decides saving in onStop and
     * reloading in onRestart, and is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests track 0 once playlist and service are both ready; onCreate resets it, and the
     * service connection and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set when an instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Builds the text shared for an item. Title "Song", artist "Ann", year "1999" and no album
     * give "Song (Ann, 1999)"; a stream URL then appends its URI after a space. Without a title
     * the URI alone is used, and a null item gives an empty string; the result is placed into the
     * listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title == null || title.length() <= 0) {
                String streamUri = item.uri;
                nowPlayingText = (streamUri == null || streamUri.length() <= 0)?(""):(item.uri);
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present fields join with ", " inside one pair of parentheses in artist, album,
                // year order, so only album "Live" and year "2001" give " (Live, 2001)".
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if(item.isStreamUrl()) {
                    title = (title.length() > 0?(title + " "):(title)) + item.uri;
                }
                nowPlayingText = title;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Remembers the request code and track so a later callback can finish the job. Codes 1, 2 and
     * 3 mean ringtone, notification and alarm here and in onRequestPermissionsResult. When storage
     * write access is already granted the sound is set at once and the pair reset to -1.
     */
    private void requestPermissionAndSetAs(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports an earlier refusal, an explanation dialog comes first and
            // only its OK button raises the real request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Every outcome except "positive" clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio269708.this.pendingPermissionRequest = -1;
                                Audio269708.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so onRequestPermissionsResult maps the
                                // answer back to the same sound type.
                                ActivityCompat.requestPermissions(Audio269708.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio269708.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio269708.this.pendingPermissionRequest = -1;
                                Audio269708.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio269708.this.pendingPermissionRequest = -1;
                        Audio269708.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Asks directly; the answer arrives in onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch(requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than the given age.
     * onCreate and onRestart pass 86400000 ms, that is 24 × 60 × 60 × 1000, one day; onCreate
     * passes 0 while a details dialog is open or pending. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.lorneza.marionjola.Audio269708.PlaylistManager.action.LOAD", null, this, Audio269708_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio269708_playlist.json");
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the fetched metadata, clears the pending fetch, and posts the dialog work through
     * the handler so it runs on the main thread.
     */
    void showTrackInfo(AudioItem item, final StreamMetadata info) {
        this.pendingInfoTask = null;
        this.pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before the details dialog appears; removeDialog
                    // also discards it, so the next request builds a fresh one with a new cancel
                    // listener.
                    Audio269708.this.removeDialog(ITEM_INFO_DIALOG_ID);
                    String separator = System.getProperty("line.separator");
                    String shoutcastFmt = "";
                    // No metadata, or the shared empty instance, leaves just the item title and an
                    // empty stream status section.
                    if (info == null || info == StreamMetadata.empty()) {
                        Audio269708.this.trackInfoTitle = item.title;
                    } else {
                        String desc = info.getSongTitle();
                        // A song title goes two line breaks under the item title; an empty song
                        // title adds nothing.
                        if (desc.length() > 0) {
                            desc = separator + separator + desc;
                        }
                        Audio269708.this.trackInfoTitle = item.title + desc;
                        // A nonzero stream status reads as online; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        int statusId = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastFmt = getString(statusId) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    Audio269708.this.trackInfoShoutcast = shoutcastFmt;
                    // Artist, album and year are cleared, so those sections stay hidden when the
                    // dialog is prepared.
                    Audio269708.this.trackInfoArtist = "";
                    Audio269708.this.trackInfoAlbum = "";
                    Audio269708.this.trackInfoYear = "";
                    Audio269708.this.trackInfoDescription = item.description;
                    Audio269708.this.trackInfoScrollY = 0;
                    // Marked open before showDialog, so onPrepareDialog fills the view and the
                    // open state is saved if the screen is recreated.
                    Audio269708.this.showingTrackInfo = true;
                    Audio269708.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio269708.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if(index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the track index as its item id and the action as its group, so
     * onContextItemSelected recovers both. A null item still gets a generic header and the sound
     * and share entries, only without track info; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when the cache service is bound, the stored name is non-empty, and the path the
     * service resolves for it exists on disk.
     */
    static boolean isCachedFile(Audio269708 activity, String filePath) {
        return activity.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Fixes the initial player type and creates both service connections before onStart binds with
     * them.
     */
    public Audio269708() {
        this.playerType = PlayerType.STREAM;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service object; the activity then queries
                // position, state and playlist on it directly.
                Audio269708.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio269708.this.serviceBound = true;
                Audio269708.this.bindSeekBarAndState();
                // A service found paused on this playlist starts the time blink right away, as a
                // Paused broadcast would.
                if(Audio269708.this.audioService != null && Audio269708.this.isPlayingCurrentPlaylist() && Audio269708.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Audio269708.this.blinkTimer != null) {
                        Audio269708.this.blinkTimer.start();
                    }
                }
                if(Audio269708.this.playlist != null && Audio269708.this.audioService != null) {
                    Playlist servicePlaylist = Audio269708.this.audioService.getPlaylist();
                    // An empty service receives this playlist without auto-play. A service already
                    // holding the same playlist wins instead: its instance replaces the local one,
                    // in the adapter too, so both share one current index.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio269708.this.audioService.setPlaylist(Audio269708.this.playlist);
                        Audio269708.this.audioService.errorCount = 0;
                        Audio269708.this.audioService.setAutoPlay(false);
                    } else if(Audio269708.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio269708.this.playlist = servicePlaylist;
                        Audio269708.this.audioService.errorCount = 0;
                        Audio269708.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio269708.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track requested by the launching intent plays now that the service exists;
                    // failing that, a pending auto-play starts track 0. Either request is
                    // consumed.
                    if(Audio269708.this.autoPlayTrack >= 0) {
                        Audio269708.this.playTrack(Audio269708.this.autoPlayTrack);
                        Audio269708.this.autoPlayTrack = -1;
                        Audio269708.this.autoPlayPending = false;
                    } else if(Audio269708.this.autoPlayPending) {
                        Audio269708.this.playTrack(0);
                        Audio269708.this.autoPlayPending = false;
                    }
                }
                // Indicators are redrawn from the stored modes once the service is present.
                Audio269708.this.updateShuffleIndicator(Audio269708.this.getShuffleMode());
                Audio269708.this.updateRepeatIndicator(Audio269708.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag drops; audioService keeps its last reference until onDestroy
                // clears it.
                Audio269708.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio269708.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio269708.this.cacheBound = true;
                Audio269708.this.audioCacheService.changeCacheFile("audio_cache.dat");
                Audio269708.this.audioCacheService.mergeAndDeleteFile("Audio269708_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio269708.this.cacheBound = false;
                Audio269708.this.cacheController = null;
            }
        };
    }

    /**
     * Ticks while playback is paused on this playlist, blinking the elapsed-time label;
     * stopTimeBlink halts it and makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio269708.this.currentTimeView != null) {
                // INVISIBLE keeps the layout space, so the controls do not shift while blinking.
                int visibility;
                if(Audio269708.this.timeBlinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio269708.this.currentTimeView.setVisibility(visibility);
                // Flipped after every tick, so visible and invisible alternate.
                Audio269708.this.timeBlinkState = !Audio269708.this.timeBlinkState;
            }
        }
    });
    /**
     * Updates seek bar and elapsed time, then reposts itself one second later only while the
     * service plays; a pause or stop ends the chain until bindSeekBarAndState posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio269708.this.audioService != null) {
                if(Audio269708.this.seekBar != null) {
                    int position = Audio269708.this.audioService.getPosition();
                    // -1 means the service has no position yet; the label then reads 0:00.
                    if(position != -1) {
                        Audio269708.this.seekBar.setProgress(position);
                        Audio269708.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio269708.this.seekBar.setProgress(position);
                        Audio269708.this.setCurrentTime("0:00");
                    }
                    if(Audio269708.this.audioService.isPlaying()) {
                        Audio269708.this.seekBar.postDelayed(Audio269708.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int rotation;

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, so playback of another playlist still shows play here. Button references are
     * looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(playingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(playingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is still null
     * every non-null URI counts as different.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Looks the view up only while no reference is cached; onStop clears titleView and seekBar but
     * keeps this one.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * -1 means no sound request is waiting. The pair is set before a permission dialog and read
     * back in onRequestPermissionsResult and onActivityResult.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Used while the app may not yet change system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult checks the grant and continues with the
     * storage step; any other outcome drops the request.
     */
    private void showSettingsPermissionDialog(int requestCode, int index) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio269708.this.pendingPermissionRequest = -1;
                        Audio269708.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorneza.marionjola"));
                        Audio269708.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio269708.this.pendingPermissionRequest = -1;
                        Audio269708.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio269708.this.pendingPermissionRequest = -1;
                Audio269708.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the button constant; back or an
     * outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private Toast toast = null;

    /**
     * Null or empty text shows nothing. One Toast is kept and its text replaced, so a new message
     * updates that toast instead of queueing another.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * -1 means no accent was supplied: the contrast of the toolbar theme's text color becomes the
     * accent, or the previous accent stays when the theme attribute is missing. Play, pause, prev,
     * next, title and both times take the accent; shuffle and repeat take the icon color.
     */
    private void applyThemeColors(int defaultColor) {
        if(defaultColor == -1) {
            int themeStyleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeStyleRes != 0) {
                int themeStyle = ThemeUtils.resolveTextColor(this, themeStyleRes);
                defaultColor = ThemeUtils.contrastColor(themeStyle);
                this.accentColor = defaultColor;
            }
        } else {
            this.accentColor = defaultColor;
        }
        this.iconColor = this.accentColor;
        // The icon color starts as the accent and is blended with the toolbar theme's text color
        // whenever that theme resolves, for a passed-in accent as well.
        int themeStyleRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeStyleRes != 0) {
            int themeStyle = ThemeUtils.resolveTextColor(this, themeStyleRes);
            this.iconColor = ThemeUtils.blendColor(themeStyle, this.accentColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * serviceBound is true while connected; serviceBinding is set when bindService is called and
     * stays set until onStop, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu's sound and share entries, all enabled at start and checked
     * again when an entry is chosen; shareVisible governs the options menu's share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Hands a playable file to SetRingtoneService with the item, its playlist folder and the sound
     * type; the outcome comes back as a broadcast. Every refusal ends in a long toast instead: no
     * playlist, an index yielding no item, a live stream, or a ringtone on a device without
     * telephony.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Without external storage the sound cannot be set, and the toast names the requested type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private AudioCacheController cacheController;
    private ServiceConnection cacheConnection;

    private void setCurrentTime(final String s) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * The clicked index is sent in the intent extra. errorCount is reset to 0 and play-on-load is
     * turned off, so the intent alone chooses the track.
     */
    private void playTrack(int trackIndex) {
        // The local cursor moves first, so the list marks the chosen row even when nothing is sent
        // to the service.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Dereferences recyclerView, so onCreate must have set it; the adapter's item confirms the
        // index resolves before anything is sent.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(trackIndex):null;
        if(item != null && audioService != null) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is re-looked up on the next setTrackTitle.
            titleView = null;
            // Not yet bound: the same play intent is used to bind. Bound: seek bar, title and
            // buttons refresh immediately.
            if(!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBarAndState();
            }
        }
    }

    private boolean timeBlinkState = false;
    private ServiceConnection serviceConnection;

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    /**
     * The text is stored even when the view is missing, so it survives in statusText and in saved
     * state.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. The expander
     * with id, modes and owner goes into the manager's static slot first, the intent adds the
     * array resources and asks for saving afterwards, and the refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorneza.marionjola.Audio269708.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269708_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built directly in onCreate.
        expander.id = "Audio269708/playlist_739354_633959_269708";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Audio269708_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269708_track_files);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269708_track_titles);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269708_track_descriptions);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269708_track_types);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio269708_playlist.json");
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service plays something other than the list shown, the loaded list is
                // handed over only if it is the same playlist, with its current index moved to the
                // service's current item.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the service's current
                    // item; otherwise that item is searched in the loaded list, first as an item
                    // and then by URI. Example: it sat at 3 and is at 5 after reloading, so 3
                    // fails the check, indexOf finds 5, and 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the list leaves the loaded list's own current
                    // index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows show the right play marker.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Dialog ids for showDialog: the details view, and the progress dialog shown while details are
     * fetched.
     */
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    protected static final int ITEM_INFO_DIALOG_ID = 3;
    /**
     * Context menu group ids: the group picks the action in onContextItemSelected while the item
     * id carries the track index.
     */
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_ITEM = 11;
    private static final int MENU_GROUP_CACHE_ITEM_LATER = 12;
    private static final int MENU_GROUP_CANCEL_CACHE_ITEM = 13;
    private static final int MENU_GROUP_STREAM_ITEM = 14;
    private static final int MENU_GROUP_STREAM_AT_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_RESTART_ITEM = 18;
    private static final int MENU_GROUP_REMOVE_CACHE_ITEM = 19;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item; null until the options menu exists, and while the menu has no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner should start before the menu item exists; onCreateOptionsMenu starts it
     * then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;


    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row stored under listIndex by savePlaylistState.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269708);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int scroll = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(scroll);
            }
        }
        if(playlist != null) {
            // Without a service the auto-play request stays set, and onServiceConnected handles
            // it.
            if (audioService != null) {
                if(autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // An auto-play request only starts playback when the service is stopped, or
                    // is paused on another playlist. In every case the request is consumed.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * One fixed preferences file shared under this name, unlike getPreferences, which belongs to
     * this activity alone; shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.lorneza.marionjola.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent; valueOf throws IllegalArgumentException
     * for an unknown stored name. The playlist and service fallbacks are reached only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(preferences != null) {
            String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if(preferences != null) {
            String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state and current index; commit writes synchronously, so the values are on disk when it
     * returns.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds the playlist shown here; much of the interface follows the
     * service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M apps need no runtime grant to write system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as present; only PHONE_TYPE_NONE means the device has no
     * telephony.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no menu item yet only the flag is set, and onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refetches the seek bar and fills the player area from the service. With the service on this
     * playlist and a track loaded: max is the duration, progress and labels come from the service,
     * and the one-second updater is posted while playing. Otherwise the controls are disabled and
     * zeroed, titled no_track, and the blink stops.
     */
    private void bindSeekBarAndState() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces only a missing, empty or no_track title, or one
                    // whose view is not looked up yet, so an error text set by the receiver stays.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1?TimeFormatter.format(totalTime):"0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count: they seek the service when it plays this
                        // playlist, and the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopTimeBlink();
                // Redraws the rows so none keeps a playing marker; recyclerView must already be
                // set.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot; the intent only names the target
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorneza.marionjola.Audio269708.PlaylistManager.action.SAVE", null, this, Audio269708_PlaylistManager.class);
        intent.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio269708_playlist.json");
        Audio269708_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Restores visibility, because the blink may have left the label invisible.
     */
    private void stopTimeBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269708_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has. Later
            // findViewById calls for the controls depend on that.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Required: several methods dereference recyclerView without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getLabelRes(this);
        }
        boolean trackInfoPending;
        // Restores the dialog, title and refresh state stored in onSaveInstanceState under
        // matching keys; a pending fetch counts as an open dialog when choosing the load age
        // below.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // A recreated screen does not read the request again, so a rotation does not restart it.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, expandable playlists are loaded from the saved JSON, at most
        // one day old unless a details dialog is open or pending, in which case 0 is passed; fixed
        // playlists are built here from the resource arrays and shown at once.
        if(!Audio269708_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269708_track_types, R.array.Audio269708_track_files);
            if(this.playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L:0L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269708/playlist_739354_633959_269708";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio269708_track_files, R.array.Audio269708_track_titles, R.array.Audio269708_track_descriptions, R.array.Audio269708_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.owner = getClass().getName();
                this.playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability and a recreated
            // screen keeps its restored flags; a running expand shows the spinner.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269708_track_types, R.array.Audio269708_track_files);
            }
            if(Audio269708_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachTo(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist and its current index, or 0 without a playlist, so the
            // service starts where the list points.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the rows are redrawn, and with no playlist a toast
                // appears.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Sets pendingItem and shows the progress dialog; onPrepareDialog starts the fetch for
        // that item.
        if (groupId == MENU_GROUP_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(ITEM_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries check system write-settings access first; without it the settings
            // dialog runs, and onActivityResult continues with the storage permission step.
            case MENU_GROUP_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(1, itemId);
                    } else {
                        showSettingsPermissionDialog(1, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(2, itemId);
                    } else {
                        showSettingsPermissionDialog(2, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(3, itemId);
                    } else {
                        showSettingsPermissionDialog(3, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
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
                return true;
            // Downloads with auto-play: a PLAY intent for this track and playlist is wrapped in a
            // PendingIntent the cache service can fire later, along with a PendingIntent that
            // reloads the saved playlist. Fresh request codes from IdGenerator keep these
            // PendingIntents apart from earlier ones.
            case MENU_GROUP_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorneza.marionjola.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_MANAGER_PREFIX", Audio269708_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorneza.marionjola.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio269708_PlaylistManager.createLoadIntent(this, "Audio269708_playlist.json");
                        playIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service when present, otherwise a DOWNLOAD intent
                        // carrying the same data.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        // Leaves the switch so the analytics calls after it run.
                        break;
                    }
                }
                return true;
            // Queues a download without auto-play, through the bound service or a DOWNLOAD intent.
            case MENU_GROUP_CACHE_ITEM_LATER:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_CACHE_ITEM:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both streaming entries play the track and continue to the analytics calls.
            case MENU_GROUP_STREAM_ITEM:
            case MENU_GROUP_STREAM_AT_ITEM:
                playTrack(itemId);
                break;
            case MENU_GROUP_PAUSE_ITEM:
                // Pause and stop act only on this playlist's current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_STOP_ITEM:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // For this playlist's current track the service seeks to 0 and the cached progress is
            // reset; for other tracks only the cached progress resets, which needs the cache
            // service. Rows redraw if either happened.
            case MENU_GROUP_RESTART_ITEM:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or with a DELETE intent when not
            // bound.
            case MENU_GROUP_REMOVE_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only through the break statements above; every other case returns earlier.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Builds the details dialog around a freshly inflated view kept in trackInfoView for
     * onPrepareDialog; OK and cancel both mark it closed. The progress dialog's cancel stops the
     * pending fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        Audio269708.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Audio269708.this.showingTrackInfo = false;
                                    }
                                })
                        .create();
            case ITEM_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch runs; once showTrackInfo has run, the task
                        // reference is already null.
                        if(Audio269708.this.pendingInfoTask != null) {
                            Audio269708.this.pendingInfoTask.cancel(true);
                            Audio269708.this.pendingInfoTask = null;
                            Audio269708.this.pendingItem = null;
                            Audio269708.this.removeDialog(Audio269708.ITEM_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar when visible and removed otherwise.
        if(this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only when a refresh is possible, and starts a deferred spinner
        // now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps the fetch's result from being delivered to a destroyed screen.
        if(pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // Saves the scroll position first, since the expanded list reloads the adapter,
                // which scrolls back to the stored row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only when a playlist exists.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                // Prefers the service's title and stream URL; without a loaded service track the
                // playlist's current item is described, and with neither the app label fills the
                // listening_to text.
                String text = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isStreamUrl()) {
                        text = text.length() > 0?(text + " "):(text);
                        text += currentItem.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = this.getNowPlayingText(currentItem);
                    }
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelRes));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            // handled stays false for both shuffle entries, so after the mode changes the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Shuffles the local list when switching to SHUFFLE, updates the service's list too, redraws
     * the indicator, and stores the mode under PLAYLIST_MODE, which getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled too, except when hasSameOrder(playlist) reports it
                // equal to the local one.
                boolean same = playlist != null? (servicePlaylist.hasSameOrder(playlist)):false;
                if(!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the icon color; SHUFFLE keeps the icon and
     * tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in the icon color, ONE_TRACK the single-repeat icon in the accent,
     * and ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int iconRes;
            int color;
            switch(repeatMode) {
                case OFF:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(this.getResources().getDrawable(iconRes));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    iconRes = R.drawable.ic_repeat_one_black_24dp;
                    view.setImageDrawable(this.getResources().getDrawable(iconRes));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(this.getResources().getDrawable(iconRes));
                    // The setColorFilter call after the switch replaces this primary-color filter.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(this.getResources().getDrawable(iconRes));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to service and local playlist, redraws the icon, and stores the mode under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshAdapter can scroll back after a return
        // or reload.
        savePlaylistState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG_ID) {
            // Fills the details view; each section's heading, divider and text show only when its
            // text is non-empty.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    // An empty title shows the track_has_no_title text.
                    String titleText = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title);
                    title.setText(titleText);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio269708.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == ITEM_INFO_DIALOG_ID) {
            // Starts the detail fetch for pendingItem. A live stream downloads stream metadata
            // unless its URI equals lastBadHtml, in which case empty metadata is shown at once.
            AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, item);
                        Downloader downloader = new Downloader(streamInfoCallback);
                        this.pendingInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                ItemInfoCallback itemInfoCallback = new ItemInfoCallback(this, item);
                String assetName;
                // Assets are opened from the package and probed; other items are loaded by URI.
                // Each task is kept in pendingInfoTask so it can be cancelled.
                if(item.isAsset()) {
                    AssetProbeTask assetProbeTask = new AssetProbeTask(itemInfoCallback);
                    this.pendingInfoTask = assetProbeTask;
                    try {
                        assetName = item.uri;
                        // A recreated screen prepares this dialog again while its playlist is
                        // still loading; its manager still holds the one that was shown.
                        Playlist shown = this.playlist != null ? this.playlist : Audio269708_PlaylistManager.getLoadedPlaylist();
                        String folder = shown != null ? shown.folder : null;
                        // A non-empty folder prefixes the name: folder "music" and URI "a.mp3"
                        // open "music/a.mp3".
                        if(folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                        assetProbeTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch(IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and a
                        // fallback runnable is posted to the handler.
                        e.printStackTrace();
                        this.pendingInfoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new FallbackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                LoaderTask loaderTask = new ItemLoadTask(itemInfoCallback);
                this.pendingInfoTask = loaderTask;
                loaderTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item a NoItemRunnable is posted instead.
            if(this.handler != null) {
                this.handler.post(new NoItemRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes whenever the menu is prepared; any
        // repeat mode other than ONE_TRACK and ALL_TRACKS checks OFF.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int subMenuItemId;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemId = R.id.shuffle_mode_off;
                } else {
                    subMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(subMenuItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(subMenuItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestPermissionAndSetAs; a grant sets the sound for the
        // remembered track. The pending pair is cleared afterwards whatever the answer.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used to open the write-settings screen. Granted now: the remembered
        // request continues with the storage permission step. Still refused: it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionAndSetAs(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload; the manager's saved status chooses: EXPANDED expands
        // again, SAVED loads the JSON if it is at most one day old.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269708_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the details dialog is open; otherwise the
        // stored value is written as it is.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfo = this.trackInfoView.findViewById(R.id.scrollview);
            if(trackInfo != null) {
                this.trackInfoScrollY = trackInfo.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a bind is done or under way; PLAYER_TYPE 0 is passed as
        // in the play intents.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.lorneza.marionjola.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager here and unregistered in
        // onStop, so they run only while the screen is started.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorneza.marionjola.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorneza.marionjola.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorneza.marionjola.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Fills the controls from whatever service reference is still held; the connection
        // callback repeats this once bound.
        bindSeekBarAndState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if(this.playlistExpandable && !Audio269708_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or binding. Both flags are reset so the next onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped, so the next update looks them up again.
        titleView = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269708_activity_title);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Turns service broadcasts into control updates, and ignores them while the service holds a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio269708.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorneza.marionjola.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.lorneza.marionjola.extra.STATE");
                intent.getIntExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum name; a missing or unknown state throws.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (Audio269708.this.audioService != null) {
                            Audio269708.this.setTrackTitle(Audio269708.this.audioService.getTrackTitle());
                        }
                        Audio269708.this.updatePlayPauseButtons(true);
                        Audio269708.this.stopTimeBlink();
                        if (Audio269708.this.seekBar != null) {
                            Audio269708.this.seekBar.setProgress(0);
                        }
                        Audio269708.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio269708.this.bindSeekBarAndState();
                        Audio269708.this.updatePlayPauseButtons(true);
                        Audio269708.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio269708.this.updatePlayPauseButtons(false);
                        if (Audio269708.this.blinkTimer != null) {
                            Audio269708.this.blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets position and buttons; a real title is cleared to empty,
                        // while an absent or no_track title is left.
                        if (Audio269708.this.seekBar == null) {
                            Audio269708.this.seekBar = (SeekBar)Audio269708.this.findViewById(R.id.seekbar);
                        }
                        if (Audio269708.this.seekBar != null) {
                            Audio269708.this.seekBar.setProgress(0);
                        }
                        Audio269708.this.setCurrentTime("0:00");
                        Audio269708.this.updatePlayPauseButtons(false);
                        Audio269708.this.stopTimeBlink();
                        if (Audio269708.this.statusText == null || Audio269708.this.statusText.equals(Audio269708.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio269708.this.setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorneza.marionjola.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio269708.this.seekBar != null) {
                    int position = intent.getIntExtra("com.lorneza.marionjola.extra.SEEK_POSITION", 0);
                    Audio269708.this.seekBar.setProgress(position);
                    Audio269708.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorneza.marionjola.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a real text is blanked while the service is stopped
                // and a real title is still shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio269708.this.getString(R.string.no_track);
                } else if (Audio269708.this.audioService != null && Audio269708.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio269708.this.statusText != null && !Audio269708.this.statusText.equals(Audio269708.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio269708.this.setTrackTitle(nowPlaying);
            } else if (!"com.lorneza.marionjola.broadcast.TRACK_CHANGED".equals(action) && "com.lorneza.marionjola.broadcast.ERROR".equals(action)) {
                // An error broadcast shows its message in the title line when one is given.
                String errorMessage = intent.getStringExtra("com.lorneza.marionjola.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio269708.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes finished playlists from the manager's static slot after load or expand broadcasts; a
     * load that found nothing starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked cases: a bound service with a null playlist keeps the flag true; a
                // service holding another playlist, or no service at all, sets it false.
                boolean wasPlayingSamePlaylist = true;
                if (Audio269708.this.audioService == null
                        || Audio269708.this.audioService.getPlaylist() != null
                        && !Audio269708.this.audioService.getPlaylist().isSamePlaylist(Audio269708.this.playlist)) {
                    wasPlayingSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio269708.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269708.this.getShuffleMode();
                Playlist newPlaylist = Audio269708_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded list takes the stored shuffle and repeat modes, is synced with
                    // the service and the adapter, and is saved again.
                    Audio269708.this.playlist = newPlaylist;
                    Audio269708.this.playlist.repeatMode = repeatMode;
                    Audio269708.this.playlist.shuffleMode = shuffleMode;
                    Audio269708.this.syncServicePlaylist(Audio269708.this.playlist);
                    Audio269708.this.refreshAdapter();
                    Audio269708.this.updateShuffleIndicator(Audio269708.this.getShuffleMode());
                    Audio269708.this.updateRepeatIndicator(Audio269708.this.getRepeatMode());
                    Audio269708.this.savePlaylist();
                    // audioService is non-null here, because a null service set the flag false
                    // above.
                    if (wasPlayingSamePlaylist) {
                        Audio269708.this.audioService.setPlaylist(Audio269708.this.playlist);
                        Audio269708.this.audioService.errorCount = 0;
                    }
                    Audio269708.this.bindSeekBarAndState();
                    if (Audio269708.this.audioService != null && Audio269708.this.isPlayingCurrentPlaylist() && Audio269708.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio269708.this.blinkTimer != null) {
                            Audio269708.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist fits, so it is rebuilt from the resources.
                Audio269708.this.expandPlaylist();
            } else {
                if ("com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean wasPlayingSamePlaylist = true;
                    if (Audio269708.this.audioService == null
                            || Audio269708.this.audioService.getPlaylist() != null
                            && !Audio269708.this.audioService.getPlaylist().isSamePlaylist(Audio269708.this.playlist)) {
                        wasPlayingSamePlaylist = false;
                    }
                    Playlist.RepeatMode repeatMode = Audio269708.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio269708.this.getShuffleMode();
                    Playlist expandedPlaylist = Audio269708_PlaylistManager.getLoadedPlaylist();
                    if (expandedPlaylist != null) {
                        Audio269708.this.playlist = expandedPlaylist;
                        Audio269708.this.playlist.repeatMode = repeatMode;
                        Audio269708.this.playlist.shuffleMode = shuffleMode;
                        Audio269708.this.syncServicePlaylist(Audio269708.this.playlist);
                        Audio269708.this.refreshAdapter();
                        Audio269708.this.updateShuffleIndicator(Audio269708.this.getShuffleMode());
                        Audio269708.this.updateRepeatIndicator(Audio269708.this.getRepeatMode());
                        if (wasPlayingSamePlaylist) {
                            Audio269708.this.audioService.setPlaylist(Audio269708.this.playlist);
                            Audio269708.this.audioService.errorCount = 0;
                        }
                    }
                    // The spinner stops even when no playlist was handed over.
                    Audio269708.this.hideRefreshAction();
                } else if (!"com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lorneza.marionjola.Audio269708.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        // Only an expand failure changes the screen, by stopping the spinner.
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio269708.this.hideRefreshAction();
                        }
                    }
                }

            }
        }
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
}
