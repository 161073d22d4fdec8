/*
 * Runs one playlist screen: it lists audio tracks in a RecyclerView, offers play, pause, stop,
 * previous, next, shuffle, repeat and a seek bar, and drives playback by sending action intents to
 * a bound AudioService. Playback changes come back as local broadcasts, which AudioServiceReceiver
 * turns into title, time, button and list updates. PlaylistManagerReceiver takes loaded or
 * expanded lists from Audio258276_PlaylistManager, which hands them over through its static
 * current playlist. A list is either built at once from resource arrays or, when expandable,
 * loaded from or expanded into a JSON file by that manager service; shuffle and repeat modes live
 * in shared preferences and are laid over each list the manager delivers. onStart binds the
 * service and registers the receivers, and onStop saves the list, unbinds and unregisters them.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons, and also the item-click and
 * context-menu listener passed to the AudioListAdapter built in refreshList. Row actions therefore
 * come back through onItemClick, onCreateItemContextMenu and onContextItemSelected. Most fields
 * and constants are declared after the methods, near the end of the class.
 */
public class Audio258276 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five AudioService broadcast actions through the local
     * broadcast manager, and unregistered in onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the bound service holds the same playlist as this
            // screen, so playback started from another list never changes these controls. This
            // also drops broadcasts that arrive before the service has connected, because
            // isPlayingThisPlaylist needs audioService to be non-null.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorneza.marionjola.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lorneza.marionjola.extra.STATE");
                intent.getIntExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant. An unknown name throws IllegalArgumentException and a missing extra
                // throws NullPointerException, so every STATE_CHANGED sender must include a valid
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button, stops any pause blink, resets the seek bar
                    // and time to zero and takes the title from the service. The new track thus
                    // appears before its first POSITION_CHANGED arrives.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // seekBar is cleared in onStop, so a Stopped broadcast that arrives after
                        // a restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.lorneza.marionjola.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // Stopping blanks the title, unless the title already shows the no-track
                        // placeholder, which is left as it is. For example, a title of "Song A"
                        // becomes "", while the placeholder text stays.
                        String noTrackText = getString(com.lorneza.marionjola.R.string.no_track);
                        if (statusText != null) {
                            if (!statusText.equals(noTrackText)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Pausing shows the play button and starts the blink timer, whose runnable
                    // toggles the current-time view between visible and invisible until stopBlink
                    // runs.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Playing calls updateControls, which reloads duration, position and title
                    // from the service and starts the one-second progressUpdater loop. It then
                    // stops the blink that a previous pause started.
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    default:
                        break;
                }
                // After any state change the whole adapter is redrawn, so rows that reflect the
                // current track or its playback state pick up the new state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.lorneza.marionjola.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same unit as the seek bar maximum, which
                // updateControls sets from getDuration. TimeFormatter turns it into the text shown
                // beside the bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorneza.marionjola.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty now-playing text falls back to the no-track placeholder.
                // Non-empty text is blanked when the service is stopped and the title is not the
                // placeholder. For example, with the service Stopped and "Song A" shown, an
                // incoming "Song B" sets the title to "".
                String text = intent.getStringExtra("com.lorneza.marionjola.extra.NOW_PLAYING_TEXT");
                String noTrackText = getString(com.lorneza.marionjola.R.string.no_track);
                if (text == null || text.length() == 0) {
                    text = noTrackText;
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState aps = audioService.getState();
                        if (aps == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(noTrackText)) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.lorneza.marionjola.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorneza.marionjola.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title unchanged; otherwise the error
                // text replaces the track title and is also kept in statusText.
                String errorMessage = intent.getStringExtra("com.lorneza.marionjola.extra.ERROR_MESSAGE");
                if (errorMessage == null) {
                    return;
                }
                setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the results of the load, expand, save and error requests sent to
     * Audio258276_PlaylistManager. The new list itself is not in the intent; it is read from the
     * manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // samePlaylist is worked out against the old playlist field before it is replaced. It
            // is true when the service has no list yet or already holds this one, so the service
            // is only given the new list when it was not playing something else.
            boolean samePlaylist = false;
            String action = intent.getAction();
            if ("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                // The modes are read from preferences before the swap, so the user's saved shuffle
                // and repeat choices override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio258276_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs after playlist has been replaced, so inside it the
                    // field and newList are the same object. It keeps the service's current track
                    // index where the new list still contains that track.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back to the JSON file, so the shuffle and repeat
                    // modes applied above are persisted with it.
                    savePlaylist();

                    // samePlaylist can only be true when audioService was non-null in the check
                    // above, so these calls run on a bound service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();

                    // If the service is paused on this list, the blink restarts, because loading a
                    // list does not send a new STATE_CHANGED broadcast.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner, which PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status stops again.
                expandPlaylist();
            } else if ("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same path as a load, except that nothing is saved here,
                // because the expand request already asked the manager to save after expanding.
                // stopProgress runs even when the manager has no list.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio258276_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopProgress();
            } else if ("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner, because only expandPlaylist starts
                // it; load and save errors change nothing on screen. The status extra must hold a
                // PlaylistStatus constant name, or valueOf throws.
                String statusString = intent.getStringExtra("com.lorneza.marionjola.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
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
            String action = intent.getAction();
            if ("com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorneza.marionjola.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The screen whose playlist and services are read. It must be assigned before execute,
         * because doInBackground dereferences it without a null check.
         */
        Audio258276 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Without a playlist or a bound cache service nothing is checked, and the task returns
            // false, so onPostExecute does not redraw.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty() rather
                    // than null, so isSameAs below always receives an item to compare against.
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so the cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is kept only while caching is enabled and the file
                                // is still on disk. For example, a file deleted outside the app,
                                // or caching switched off, clears the flag and marks the list as
                                // changed.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With queueing enabled, a QUEUED item starts downloading here,
                                // but only when it is downloadable and not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, such as
                            // stopped, continue skips it without setting changed.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flag and the DOWNLOADED state are
                    // checked against the disk; no playback states are touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground. The list is redrawn only when the task
            // was not cancelled and at least one cache entry changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int i) {
        // A negative position is ignored, so playTrack only receives row indexes from zero
        // upwards.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem ai = playlist.getItem(i);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, i, 0, com.lorneza.marionjola.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.lorneza.marionjola.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the ringtoneAllowed flag and a phone radio; the
            // notification, alarm and share entries only need their own flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, i, 0, com.lorneza.marionjola.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, i, 0, com.lorneza.marionjola.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, i, 0, com.lorneza.marionjola.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, i, 0, com.lorneza.marionjola.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.lorneza.marionjola.R.string.Audio258276_activity_title);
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
        // The names of the parent activity classes come from a string array resource and are
        // returned to the base activity.
        return getResources().getStringArray(com.lorneza.marionjola.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is a static shared by all instances, and the check is made with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses when it opens the system
        // write-settings screen. When the permission was granted there, the saved request code and
        // row index go on to the storage permission step. Otherwise the pending pair is cleared.
        // For example, a ringtone request for row 4 continues as requestStoragePermission(1, 4).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service this screen's playlist and resets its error count, then
            // starts playback at the playlist's current index, or at 0 when there is no playlist.
            // Taps are ignored until the service is bound.
            if (viewId == com.lorneza.marionjola.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.lorneza.marionjola.R.id.pause) {
                // Pause and stop only send the matching action intent to the bound service; the
                // service's STATE_CHANGED broadcast updates the buttons afterwards.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.lorneza.marionjola.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.lorneza.marionjola.R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local playlist's current index moves and the rows redraw,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.lorneza.marionjola.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.lorneza.marionjola.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without playback the index is advanced locally with the MANUAL advance type,
                    // and the list redraws.
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null) {
                        ra.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.lorneza.marionjola.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.lorneza.marionjola.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast text describes the
                // new mode. setPlaylistMode applies the mode to both lists and persists it.
                Playlist.ShuffleMode mode = getShuffleMode();
                String msg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(com.lorneza.marionjola.R.string.audio_shuffle_is_on);
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    msg = getString(com.lorneza.marionjola.R.string.audio_shuffle_is_off);
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setPlaylistMode(mode, msg);
            } else if (viewId == com.lorneza.marionjola.R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.lorneza.marionjola.R.string.repeating_current_song));
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.lorneza.marionjola.R.string.repeating_all_songs));
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.lorneza.marionjola.R.string.repeat_is_off));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index, and -1 falls through to the base class. Groups 1 to 19
        // are this screen's row actions; any other group is passed to the base class.
        boolean handled = true;
        int i = item.getItemId();
        if (i != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(i);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        // The item is stored for onPrepareDialog, which starts the metadata lookup
                        // when the progress dialog is shown.
                        pendingItem = ai;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
            } else {
                switch (groupId) {
                    case 1: {
                        if (ringtoneAllowed) {
                            // Setting a system sound needs write-settings access on API 23 and
                            // above. If it is already granted the flow goes straight to the
                            // storage permission; otherwise the write-settings screen is asked for
                            // first. Both steps remember the request code and row so later
                            // callbacks can finish the job.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, i);
                            } else {
                                requestWriteSettings(1, i);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 2: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, i);
                            } else {
                                requestWriteSettings(2, i);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 3: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, i);
                            } else {
                                requestWriteSettings(3, i);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 4: {
                        if (shareAllowed) {
                            // The share text is built from the row's item. A missing playlist or
                            // item shows a toast instead, and no share chooser is started.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem ai = playlist.getItem(i);
                                if (ai != null) {
                                    String itemDescr = describeItem(ai);
                                    if (itemDescr.length() == 0) {
                                        itemDescr = getString(com.lorneza.marionjola.R.string.listening_to, AppLabel.getLabel(this, appLabelRes));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, itemDescr);
                                } else {
                                    Toast.makeText(this, com.lorneza.marionjola.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.lorneza.marionjola.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 11: {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(i);
                            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                // A fresh request code per PendingIntent matters, because with
                                // flags 0 PendingIntent.getService returns an existing matching
                                // PendingIntent unchanged, ignoring new extras. Distinct codes
                                // keep this play intent and the load intent below from reusing
                                // older ones.
                                int requestCode = IdGenerator.next();
                                Playlist pl = playlist;
                                String title = ai.title;
                                Intent audioIntent = new Intent("com.lorneza.marionjola.audio.action.PLAY", null, this, AudioService.class);
                                audioIntent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", i);
                                audioIntent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    audioIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_ID", pl.id);
                                }
                                audioIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_MANAGER_PREFIX", Audio258276_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioIntent.putExtra("com.lorneza.marionjola.extra.TITLE", title);
                                }
                                // The play intent carries the playlist id, the manager's action
                                // prefix, the title and a pending LOAD intent for the JSON file,
                                // so the service can reload the playlist when the download
                                // finishes.
                                Intent loadIntent = Audio258276_PlaylistManager.createLoadIntent(this, "Audio258276_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                audioIntent.putExtra("com.lorneza.marionjola.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with AUTOPLAY true hands the pending
                                        // play intent to the cache service, which it can send once
                                        // the download completes.
                                        audioCacheService.startDownload(ai.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", ai.uri);
                                        downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, com.lorneza.marionjola.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(i);
                            if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                                // Group 12 downloads without autoplay, through the bound cache
                                // service or a DOWNLOAD intent with AUTOPLAY false; live streams
                                // and non-downloadable items are skipped.
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", ai.uri);
                                    cacheIntent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem ai = playlist.getItem(i);
                            if (ai != null) {
                                // Cancelling a download needs the bound cache service; there is no
                                // intent fallback for it.
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 19: {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(i);
                            if (ai != null) {
                                // Deleting a cached copy uses the bound service when there is one,
                                // else a DELETE intent carrying the item URI.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(ai.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.lorneza.marionjola.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lorneza.marionjola.extra.FROM_URI", ai.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 16: {
                        // Pause from a row only acts when the service is playing this list and the
                        // row is its current track. Autoplay is turned off first, so the service
                        // does not continue on its own.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;
                    }
                    case 17: {
                        // Stop from a row has the same guard as pause: this list must be playing
                        // and the row must be its current track.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;
                    }
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean refreshNeeded = false;
                            // For the current track the service seeks to 0 and the stored cache
                            // progress is cleared. For any other row only the stored progress is
                            // reset, and only while the cache service is bound. The list redraws
                            // only when something was reset.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(i), 0);
                                }
                                refreshNeeded = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(i), 0);
                                refreshNeeded = true;
                            }
                            if (refreshNeeded) {
                                RecyclerView.Adapter ra = recyclerView.getAdapter();
                                if (ra != null) {
                                    ra.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 14:
                    case 15: {
                        // Groups 14 and 15 play the row exactly as a tap on it does.
                        playTrack(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    }
                    default: {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // broadcastManager must be set here, because onStart uses it to register the three
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.lorneza.marionjola.R.string.Audio258276_activity_title);
        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(com.lorneza.marionjola.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.lorneza.marionjola.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // on every state change; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.lorneza.marionjola.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.lorneza.marionjola.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.lorneza.marionjola.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.lorneza.marionjola.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(com.lorneza.marionjola.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its size does not depend on the adapter
        // contents, so data changes do not trigger a new layout of the view itself.
        recyclerView = (RecyclerView) findViewById(com.lorneza.marionjola.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved, so the label resource is looked up once per instance.
        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getLabelRes(this);
        }

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a lookup was still running.
        // It decides below whether a saved playlist may be reused.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(EXTRAX_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString(EXTRAX_LAST_BAD_HTML);
            pendingItem = bundle.getParcelable(EXTRAX_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(EXTRAX_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(EXTRAX_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(EXTRAX_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(EXTRAX_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(EXTRAX_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(EXTRAX_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(EXTRAX_TRACK_INFO_SCROLL_Y, 0);

            // Restoring statusText through setTrackTitle puts the old title back on screen before
            // the service reconnects.
            statusText = bundle.getString(EXTRAX_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // progressActive records a spinner that was requested before the menu existed;
            // onCreateOptionsMenu starts it once the refresh item is available.
            progressActive = bundle.getBoolean(EXTRAX_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(EXTRAX_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(EXTRAX_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent i = getIntent();
        // A recreated screen does not read the request again, so a rotation does not restart it.
        if (i != null && bundle == null) {
            // autoPlayTrack -1 means no track was requested; refreshList or the service connection
            // consume a non-negative value.
            autoPlayTrack = i.getIntExtra(EXTRAX_AUTO_PLAY_TRACK, -1);
            i.getBooleanExtra(EXTRAX_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its JSON file with a maximum
        // age of 86400000 ms, which is 24 hours. A maximum age of 0 is passed instead while a
        // track-info dialog is showing or pending.
        if (!Audio258276_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.lorneza.marionjola.R.array.Audio258276_track_types, com.lorneza.marionjola.R.array.Audio258276_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so lists built directly and lists
                // built by the manager carry the same id.
                expander.id = "Audio258276/playlist_739354_633959_258276";
                expander = expander.withTracks(this, com.lorneza.marionjola.R.array.Audio258276_track_files, com.lorneza.marionjola.R.array.Audio258276_track_titles, com.lorneza.marionjola.R.array.Audio258276_track_descriptions, com.lorneza.marionjola.R.array.Audio258276_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flag, and a
            // recreated screen keeps the flags restored from the bundle. The result arrives as a
            // broadcast once onStart has registered the receiver.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, com.lorneza.marionjola.R.array.Audio258276_track_types, com.lorneza.marionjola.R.array.Audio258276_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio258276_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.lorneza.marionjola.R.id.contentAdLayout);
        AdManager.attachTo(this, adLayout);

        // The display rotation is read once here; the field keeps -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // NO_COLOR makes applyTheme derive the accent from the toolbar theme; onToolbarSwatchReady
        // later repaints with the swatch colours.
        applyTheme(NO_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs are managed dialogs: they are created once here, and onPrepareDialog fills
        // or starts them each time showDialog runs.
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_SHOWING_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.lorneza.marionjola.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel keeps a later
                                // recreation from showing the dialog again from the saved state.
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
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(com.lorneza.marionjola.R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running lookup and removes the
                        // dialog, so the next showDialog builds a new one. Nothing is removed when
                        // no task is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.lorneza.marionjola.R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share action is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.lorneza.marionjola.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. If startProgress was called before
        // the menu existed, the deferred spinner starts now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base class finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(com.lorneza.marionjola.R.id.contentAdLayout);
        AdManager.attachTo(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the service reference dropped, so late callbacks
        // find no pending task or service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, com.lorneza.marionjola.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can scroll back to
                // the same row when the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.lorneza.marionjola.R.id.shuffle_mode_off: {
                // The shuffle items leave handled false, so after the mode changes the item is
                // still passed to the base class, and its result is returned.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.lorneza.marionjola.R.id.repeat_mode_off: {
                // The repeat items take effect only when a playlist exists; otherwise handled
                // stays false and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.lorneza.marionjola.R.id.share: {
                String itemDescr = "";
                // The share text prefers the service's track title, unless it is empty or the
                // no-track placeholder. A stream URL item then gets its URI appended after a
                // space. Without a service track, the playlist's current item is described, and an
                // empty text falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.lorneza.marionjola.R.string.no_track))) {
                        itemDescr = getString(com.lorneza.marionjola.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStreamUrl()) {
                            if (itemDescr.length() > 0) {
                                itemDescr += " ";
                            }
                            itemDescr += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    itemDescr = describeItem(currentItem);
                }
                if (itemDescr.length() == 0) {
                    itemDescr = getString(com.lorneza.marionjola.R.string.listening_to, AppLabel.getLabel(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemDescr);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        // true is returned when this method or the base class handled the item; false otherwise.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the first visible row, the playback state and the current track index
        // each time the screen leaves the foreground.
        savePosition();
        // isConfigChange is set in onRetainCustomNonConfigurationInstance and cleared here on
        // every pause.
        isConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_SHOWING_TRACK_INFO: {
                // The views are filled only while showingTrackInfo is true and the inflated view
                // exists. A missing title falls back to the track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(com.lorneza.marionjola.R.id.title_text);
                        if (textView != null) {
                            String titleText = trackInfoTitle;
                            if (titleText == null || titleText.length() == 0) {
                                titleText = getString(com.lorneza.marionjola.R.string.track_has_no_title);
                            }
                            textView.setText(titleText);
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section shows its heading, divider line and text only when its
                        // value is non-empty; otherwise all three are GONE, so empty sections take
                        // no space. The album, year, trackInfoShoutcast and description sections
                        // below follow the same rule.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position once the dialog is laid out.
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
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO: {
                // Preparing the progress dialog starts the lookup for pendingItem. Each path ends
                // in showTrackInfo, which clears the pending state and swaps this dialog for the
                // info dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried with a Downloader task only when its URI
                        // differs from lastBadHtml. Otherwise the info dialog opens at once with
                        // empty metadata, which setTrackInfo shows as the bare item title.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            AudioService.TrackHandler listener = new AudioService.TrackHandler(item) {
                                @Override
                                public void onHandleMetadata(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            pendingTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        AudioService.TrackHandler listener = new AudioService.TrackHandler(item) {
                            @Override
                            public void onHandleMetadata(StreamMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Items stored inside the app are opened as asset file descriptors and
                        // passed to an AssetProbeTask; all other non-live items go to an
                        // ItemLoadTask with their URI.
                        if (item.isAsset()) {
                            AssetProbeTask task = new AssetProbeTask(listener);
                            pendingTask = task;
                            try {
                                String pathInApp = item.uri;
                                // A recreated screen prepares this dialog again while its
                                // playlist is still loading; its manager still holds the one that
                                // was shown.
                                Playlist shown = playlist != null ? playlist : Audio258276_PlaylistManager.getCurrentPlaylist();
                                String folder = shown != null ? shown.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    pathInApp = folder + "/" + pathInApp;
                                }
                                // openFd throws IOException for an asset it cannot open. The catch
                                // clears the pending task and item and posts showTrackInfo with
                                // null metadata, so the dialog still opens with the title and
                                // description.
                                AssetFileDescriptor afd = getAssets().openFd(pathInApp);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            ItemLoadTask task = new ItemLoadTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a recreation where no lookup was
                    // saved, the progress dialog is removed on the next pass of the main loop
                    // instead of during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the modes stored in
        // preferences, so the menu always reflects the saved choice.
        MenuItem submenuItem = menu.findItem(com.lorneza.marionjola.R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? com.lorneza.marionjola.R.id.shuffle_mode_off : com.lorneza.marionjola.R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(com.lorneza.marionjola.R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId = com.lorneza.marionjola.R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = com.lorneza.marionjola.R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = com.lorneza.marionjola.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = com.lorneza.marionjola.R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Only the first
        // result is read, since a single permission is requested. A denial does nothing further.
        switch (requestCode) {
            case 1: // ringtone
            {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case 2: // notification sound
            {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case 3: // alarm sound
            {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status expands again, and a
        // SAVED status reloads the file with a 24-hour maximum age; any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio258276_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The flag is true from here, during a configuration change, until the next onPause clears
        // it.
        isConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so the recreated screen can start the lookup again when
        // the progress dialog is prepared.
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable(EXTRAX_GETTING_TRACK_INFO, item);
        }
        outState.putString(EXTRAX_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRAX_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise no value is
        // written, and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(EXTRAX_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(EXTRAX_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRAX_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRAX_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRAX_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRAX_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRAX_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRAX_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(EXTRAX_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRAX_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRAX_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first is still pending;
        // onServiceConnected sets serviceBound. onStop clears both flags.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.lorneza.marionjola.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lorneza.marionjola.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so every start registers a fresh receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorneza.marionjola.broadcast.STATE_CHANGED");
            filter.addAction("com.lorneza.marionjola.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorneza.marionjola.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorneza.marionjola.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorneza.marionjola.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorneza.marionjola.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorneza.marionjola.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this shows the no-track state; the connection callback calls
        // updateControls again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio258276_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync is cancelled, and its loop stops at the next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still in progress is unbound as well, so a connection that completes later
        // does not leak.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These views are cleared so the next start looks them up again in whatever layout is then
        // on screen.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        // A real toolbar swatch also colours the music controls background; NO_COLOR leaves it as
        // it is.
        if (toolbarSwatch != NO_COLOR) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.lorneza.marionjola.R.layout.audio_main);
    }

    private void applyTheme(int themeColor) {
        ImageView imageView;
        // With NO_COLOR the accent is the contrast colour of the toolbar theme's text colour. If
        // the theme attribute does not resolve, the previous accent is kept.
        if (themeColor == NO_COLOR) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.contrastColor(ThemeUtils.resolveTextColor(this, toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }
        // Should be dimmed
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // With a resolved toolbar theme, the inactive colour blends the toolbar text colour
            // with the accent; otherwise it equals the accent.
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveTextColor(this, toolbarTheme), accentColor);
        }

        imageView = (ImageView) findViewById(com.lorneza.marionjola.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.lorneza.marionjola.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Icons on music controls
        imageView = (ImageView) findViewById(com.lorneza.marionjola.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.lorneza.marionjola.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Dimmed icons on music controls
        imageView = (ImageView) findViewById(com.lorneza.marionjola.R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive colour; updateShuffleIcon and
        // updateRepeatIcon switch them to the accent when a mode is active.
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.lorneza.marionjola.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time on music controls
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); below that the method returns true
        // without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean cachedFileExists(String fileName) {
        // Returns false when the cache service is not bound or the name is null or empty.
        // Otherwise the service maps the name to a path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void expandPlaylist() {
        // Before the EXPAND intent is sent, the manager's current playlist is set to an empty list
        // carrying the id, modes and owner. The intent passes the resource ids of the four track
        // arrays, the JSON file name and a request to save after expanding. The result arrives as
        // PLAYLIST_EXPANDED.
        Intent i = new Intent("com.lorneza.marionjola.Audio258276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258276_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio258276/playlist_739354_633959_258276";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Audio258276_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", com.lorneza.marionjola.R.array.Audio258276_track_files);
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", com.lorneza.marionjola.R.array.Audio258276_track_titles);
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.lorneza.marionjola.R.array.Audio258276_track_descriptions);
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.lorneza.marionjola.R.array.Audio258276_track_types);
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio258276_playlist.json");
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startProgress();
    }

    private SharedPreferences getPrefs() {
        // These named preferences hold the shuffle and repeat modes; getPreferences, used for the
        // scroll row and track index, is a separate file private to this activity.
        return getSharedPreferences("com.lorneza.marionjola.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is OFF when nothing is stored. valueOf throws for a stored name that is
            // not a RepeatMode constant, and it never returns null, so the fallback chain below
            // runs only when getPrefs returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the same
            // fallback order.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // counts as no phone.
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private String describeItem(AudioItem ai) {
        String itemDescr = "";
        // A titled item reads "title (artist, album, year)" with only the non-empty parts. A
        // stream URL item gets its URI appended after a space. An untitled item uses its URI. For
        // example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". The result is
        // then wrapped in the listening_to string.
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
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
                if (ai.isStreamUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                itemDescr = title;
            } else {
                String url = ai.uri;
                if (url != null && url.length() > 0) {
                    itemDescr = ai.uri;
                }
            }
        }
        // The wrapping happens even for a null item, whose description stays "".
        itemDescr = getString(com.lorneza.marionjola.R.string.listening_to, itemDescr);
        return itemDescr;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age in
        // milliseconds is passed through unchanged.
        Intent i = new Intent("com.lorneza.marionjola.Audio258276.PlaylistManager.action.LOAD", null, this, Audio258276_PlaylistManager.class);
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio258276_playlist.json");
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void refreshList() {
        // The adapter is created on the first call and reused afterwards with the new playlist, so
        // scroll position and view holders survive a list swap.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.lorneza.marionjola.R.layout.audio_list_row_audio258276));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row comes from savePosition and defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int rowIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(rowIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or is paused on another
            // list; the condition reads isStopped() || (isPaused() && !samePlaylist). The request
            // is consumed either way. For example, service paused on this list with autoPlayTrack
            // 3: nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track, autoPlayPending plays the first track under the same
                // condition; without it the method returns early.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void requestStoragePermission(int requestCode, int itemIndex) {
        // The code and row are stored first, because the rationale dialog and
        // onRequestPermissionsResult finish the request asynchronously and read them from the
        // fields.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains the
            // request; OK asks for the permission with the stored code, and any other choice or a
            // cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(com.lorneza.marionjola.R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio258276.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // When storage access is already granted, the sound is set at once and the pending
            // pair is cleared.
            switch (requestCode) {
                case 1: // ringtone
                {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: // notification sound
                {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: // alarm sound
                {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        String title = getString(com.lorneza.marionjola.R.string.write_settings_permission_request);
        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system write-settings screen is opened for this package; its result
                        // returns to onActivityResult with request code 50.
                        i.setData(Uri.parse("package:com.lorneza.marionjola"));
                        startActivityForResult(i, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    private void savePlaylist() {
        Intent i = new Intent("com.lorneza.marionjola.Audio258276.PlaylistManager.action.SAVE", null, this, Audio258276_PlaylistManager.class);
        i.putExtra("com.lorneza.marionjola.PlaylistManager.extra.FILENAME", "Audio258276_playlist.json");
        // The manager reads the list to save from its static current playlist, so it must be set
        // before the SAVE intent is started.
        Audio258276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void savePosition() {
        int rowIndex = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible. Nothing is
            // saved without a layout manager.
            rowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (rowIndex == RecyclerView.NO_POSITION) {
                rowIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, rowIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen
                    // goes on to stop.
                    editor.commit();
                }
            }
        }
    }

    private void setAsSound(int menuItemIndex, int audioStreamType) {
        String storageState = Environment.getExternalStorageState();
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        // External storage must be mounted. The row must be valid and the item present; live
        // streams are refused. A ringtone is refused on devices without telephony. Only then does
        // SetRingtoneService receive the item, the playlist folder and the sound type.
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(menuItemIndex)) {
                    ai = playlist.getItem(menuItemIndex);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(audioStreamType);
                        String message = getString(com.lorneza.marionjola.R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && (audioStreamType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, com.lorneza.marionjola.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_ITEM", ai);
                            i.putExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.lorneza.marionjola.SetRingtoneService.RINGTONE_TYPE", audioStreamType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, com.lorneza.marionjola.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.lorneza.marionjola.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(audioStreamType);
            String message = getString(com.lorneza.marionjola.R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local list is reshuffled whenever SHUFFLE is chosen; choosing SEQUENTIAL only
            // changes the mode field.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        // The service list is reshuffled only when its order differs from the
                        // local one, so a service holding the same list object, as after
                        // onServiceConnected, is not shuffled a second time.
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            servicePlaylist.shuffle();
                        }
                    } else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode name is persisted, so getShuffleMode returns it on later screens and
                // starts.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The repeat mode goes to the service, the local list, the icon and preferences in turn; a
        // null or empty toast message shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.lorneza.marionjola.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title. The broadcast handlers compare it with the no-track
        // placeholder, and it is saved in the bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcast;
        // Only a non-empty stream result adds server lines. Both null and StreamMetadata.empty() leave
        // just the item title.
        if (info != null && info != StreamMetadata.empty()) {
            String line = System.getProperty("line.separator");

            // A non-empty song title is added below the item title after a blank line; otherwise
            // only the item title is used.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + line + line + info.getSongTitle()) : item.title;

            // trackInfoShoutcast is built as five lines: online or offline status (non-zero
            // streamStatus means online), current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            shoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += line;
            shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            shoutcast += line;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            shoutcast += line;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            shoutcast += line;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for every item shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void syncServicePlaylist(Playlist newList) {
        // Only acts with a bound service and a non-null list. When the service has no list, the
        // new one is handed over directly.
        if (audioService != null && newList != null) {
            Playlist oldServiceList = audioService.getPlaylist();
            if (oldServiceList != null) {
                Playlist.prepare();
                // When the service's list no longer matches, a different playlist makes the method
                // return, leaving the service's list alone. For the same playlist with changed
                // contents, the service's current item is looked up in the new list, first as an
                // item and then by URI, and that index is kept.
                if (!oldServiceList.matches(playlist)) {
                    if (!oldServiceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int oldIndex = oldServiceList.getCurrentIndex();
                    // The old index is trusted only when it still points at the service's current
                    // item; otherwise it is searched for again, and -1 leaves the new list's index
                    // unchanged.
                    if (oldIndex == -1 || !AudioItem.areSame(oldServiceList.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem keyItem = audioService.getCurrentItem();
                        if (keyItem != null) {
                            oldIndex = newList.indexOf(keyItem);
                            if (oldIndex == -1) {
                                oldIndex = newList.indexOfUri(keyItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(oldIndex)) {
                        newList.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the old
                // list in the service.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    private void playTrack(int i) {
        if (playlist != null) {
            // The local index moves even when the service is not bound, so the list shows the
            // selection.
            playlist.setCurrentIndex(i);
        }
        AudioListAdapter ala = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter nothing is sent to the service.
        AudioItem ai = (ala != null) ? ala.getItem(i) : null;
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorneza.marionjola.extra.TRACK_INDEX", i);
                startService(intent);
                // trackTitleView is cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // If the service is not bound yet, the play intent is also used to bind it, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void showConfirmDialog(String alertMessage, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alertMessage)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A single Toast is reused, so rapid mode changes replace the text shown instead of
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // The pending state is cleared at once. The dialog swap is posted to the handler, which
        // was created on the main thread with the activity, so it runs there whichever thread the
        // result arrived on.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // The scroll offset is reset, so a newly shown info dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_ID_SHOWING_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void startProgress() {
        // Without a menu item yet, the request is remembered in progressActive and carried out in
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // Blinking is stopped only when the time view is known, and the view is forced visible
            // so a pause blink never leaves it hidden.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int audioStreamType) {
        int typeStringId = com.lorneza.marionjola.R.string.ringtone;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch (audioStreamType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeStringId = com.lorneza.marionjola.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeStringId = com.lorneza.marionjola.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeStringId = com.lorneza.marionjola.R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + audioStreamType);
            }
        }
        return getString(typeStringId);
    }

    private boolean hasNewHtml(String url) {
        boolean newHtml = false;
        // A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
        if (url != null) {
            newHtml = !url.equals(lastBadHtml);
        }
        return newHtml;
    }

    private void updateControls() {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(com.lorneza.marionjola.R.id.seekbar);
        if (seekBar != null) {
            AudioService as = audioService;
            // The controls are enabled only when the service plays this list; otherwise everything
            // resets to zero, the title shows the placeholder and the list redraws.
            if (as != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (as.hasTrack()) {
                    String timeString = "0:00";
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is refreshed from the service only when the view has not been
                    // looked up yet, or when no title or only the placeholder is shown, so an
                    // error message or cleared title stays in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.lorneza.marionjola.R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    timeString = "0:00";
                    // A position of -1 resets the bar to 0 and shows "0:00"; a duration of -1 also
                    // shows "0:00" as the total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);

                    timeString = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeString);

                    // While playing, progressUpdater runs after one second and then reschedules
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the thumb in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.lorneza.marionjola.R.string.no_track));
                stopBlink();

                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is shown only when playback is active and on this list; in every other
        // case the play button is shown instead.
        boolean show = isPlaying;
        if (show) {
            show = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.lorneza.marionjola.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources resources = getResources();
            int filterColor;
            // OFF and unknown modes show the plain repeat icon with the inactive colour, ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both with the accent
            // colour.
            switch (repeatMode) {
                case OFF: {
                    Drawable drawable = resources.getDrawable(com.lorneza.marionjola.R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    filterColor = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    Drawable drawable = resources.getDrawable(com.lorneza.marionjola.R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    filterColor = accentColor;
                    break;
                }

                case ALL_TRACKS: {
                    Drawable drawable = resources.getDrawable(com.lorneza.marionjola.R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = accentColor;
                    break;
                }

                default: {
                    Drawable drawable = resources.getDrawable(com.lorneza.marionjola.R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    filterColor = inactiveColor;
                    break;
                }
            }
            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.lorneza.marionjola.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Resources resources = getResources();
            int filterColor;
            // SHUFFLE keeps the current drawable and only switches it to the accent colour; other
            // modes set the shuffle icon with the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable drawable = resources.getDrawable(com.lorneza.marionjola.R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    filterColor = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    filterColor = accentColor;
                    break;
                }
                default: {
                    Drawable drawable = resources.getDrawable(com.lorneza.marionjola.R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    filterColor = inactiveColor;
                    break;
                }
            }
            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean initialFlag = true;
    /**
     * One parent checker is shared by all instances of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; many calls check it for null because the
     * service may not be bound yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields hold the dialog's contents between setTrackInfo and onPrepareDialog,
     * and are saved in the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up and the task doing it; both are cleared by
     * showTrackInfo, by a cancel and by onDestroy.
     */
    AudioItem pendingItem;
    LoaderTask pendingTask;
    /**
     * The URL that hasNewHtml compares against; a live stream with this URL gets empty metadata
     * without a lookup.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean isConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the menu does not exist or the list is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * true while a spinner request is waiting for the refresh item to exist.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app label resource has not been resolved yet.
     */
    int appLabelRes = -1;
    /**
     * -1 in both fields means no sound request is pending; the permission callbacks read them to
     * finish a request.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true once connected; serviceBinding is true from the bind call until onStop,
     * and stops duplicate binds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row menu and the
     * share toolbar action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean textBlinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no auto-play track was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * The per-screen cache file is merged into the common cache file when the cache service
     * connects, and then deleted.
     */
    private static final String CACHE_FILENAME = "Audio258276_cache.dat";
    private static final String COMMON_CACHE_FILENAME = "audio_cache.dat";
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_ID_SHOWING_TRACK_INFO = 2;
    private static final String EXTRAX_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRAX_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRAX_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRAX_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRAX_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRAX_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRAX_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRAX_STATUS_TEXT = "StatusText";
    private static final String EXTRAX_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRAX_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRAX_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRAX_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRAX_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRAX_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRAX_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRAX_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Marks the absence of a colour, both for applyTheme and for the toolbar swatch callback.
     */
    private static final int NO_COLOR = -1;
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the ServiceBinder's serviceRef. Every use below checks
            // for null, so a service that is not available leaves the controls in their reset
            // state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service already holds this playlist, the screen adopts the service's list
            // object, so both share the same index and order. When the service holds an empty list
            // or none, it receives this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play request is carried out here, because refreshList may have
                // run before the service was bound.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache service switches to the common cache file, then merges this screen's own
            // cache file into it and deletes that file.
            audioCacheService.changeCacheFile(COMMON_CACHE_FILENAME);
            audioCacheService.mergeAndDeleteFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the current-time view between visible and invisible, giving the
            // paused blink; textBlinkState remembers which one comes next.
            if (currentTimeView != null) {
                if (textBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkState = !textBlinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The position is read on each run and drawn on the seek bar and time text. The
            // runnable reschedules itself one second later only while the service is playing, so
            // the loop ends when playback stops or onStop clears the seek bar.
            AudioService as = audioService;
            if (as != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    int position = as.getPosition();
                    if (position != -1) {
                        sb.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        sb.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (as.isPlaying()) {
                        sb.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
