/*
 * Commands come in through onStartCommand. play(index) throws away the old MediaPlayer, builds a
 * new one and prepares it asynchronously. onPrepared then starts it, onCompletion moves the
 * playlist on and plays again, and onError reports the failure and skips ahead until every track
 * has failed. setState is the single place that stores the state, mirrors it into the shared
 * Playlist and updates the foreground notification. Playlist managers reach the service through
 * the static instance, and their hooks post to the main-thread handler, so every field change
 * happens on the main thread.
 */
package com.lorneza.marionjola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist for the audio screens, which bind it and send it their commands as intents. It
 * tells them what it does by local broadcasts, moves on at each track's end by the playlist's
 * shuffle and repeat modes, and stays in the foreground with a notification while a track is
 * loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Stopped, Paused, Preparing, Playing
    }

    /**
     * One callback for what the track-info tasks find: a stream's status, or for a file, which has
     * none, the empty status.
     */
    public static abstract class TrackHandler implements DownloadListener, InfoCallback {
        /**
         * The track this handler was created for.
         */
        final AudioItem item;

        TrackHandler(AudioItem item) {
            this.item = item;
        }

        public abstract void onHandleMetadata(StreamMetadata metadata);

        @Override
        public void onMetadataReady(StreamMetadata metadata) {
            onHandleMetadata(metadata);
        }

        @Override
        public void onTrackInfo(TrackData data) {
            // A file's TrackData is dropped; handlers always receive StreamMetadata, empty for
            // files.
            onHandleMetadata(StreamMetadata.empty());
        }
    }

    private static final String ACTION_PREFIX = "com.lorneza.marionjola.audio.action.";
    private static final String EXTRA_PREFIX = "com.lorneza.marionjola.extra.";
    private static final String BROADCAST_PREFIX = "com.lorneza.marionjola.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, reached by the playlist managers' hooks from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * The tracks that failed in a row since a screen last set it to 0. A track that fails is
     * skipped like one that ends, until every track of the playlist has failed.
     */
    public int errorCount;

    private Playlist playlist;
    /**
     * Non-null from play until release; hasTrack tests only this, not whether the track is
     * prepared.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String trackTitle = "";
    /**
     * Kept from the last PLAY that carried it and sent with every STATE_CHANGED.
     */
    private int playerType;
    /**
     * Set while a PLAY waits for a manager to load its playlist; pendingPlaylistId and
     * pendingIndex tell what to play then.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Created in onCreate on the main thread, so posted runnables run there alongside
     * onStartCommand.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * A manager loaded a playlist: the service plays it if a PLAY is waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, since onDestroy may set instance to null meanwhile.
        final AudioService service = instance;

        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread; a load for any other id is ignored, e.g. when a
                    // later PLAY for another playlist has replaced pendingPlaylistId.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A manager expanded a playlist: the service takes it in place of the one it holds under the
     * same id, in that one's modes.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;

        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Copies the user's repeat and shuffle choices onto the expanded list, so
                    // swapping lists does not reset them.
                    if (expanded.isSamePlaylist(service.playlist)) {
                        expanded.repeatMode = service.playlist.repeatMode;
                        expanded.shuffleMode = service.playlist.shuffleMode;
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first, so hooks that arrive later find a service whose handler is already set.
        instance = this;
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Android O and later need the channel before any notification is posted; low importance
        // keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared so that hooks arriving after destruction do nothing.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no command, so nothing is done.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            // -1 means no track was given.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

            // Without the extra, the previous type is kept.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

            // Example: the service holds playlist "a" and a PLAY names "b" with a load intent, so
            // it waits; a PLAY naming "a" goes to the branches below.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: its manager loads it, and onPlaylistLoaded plays it.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setTrackTitle(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));

                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // The manager will not load the playlist, so the wait is dropped and a later
                    // load of that id is not played on its own.
                    autoPlay = false;
                }
            }
            else if (state == PlaybackState.Paused && (index < 0 || playlist != null
                    && AudioItem.areSame(playlist.getItem(index), currentItem))) {
                resume();
            }
            else if (playlist != null) {
                // Without an index, plays the current track; a negative current index becomes 0.
                play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        }
        else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a PAUSE while Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action) && playlist != null) {
            // Marks the step as manual, unlike the automatic step at a track's end; play stops if
            // the new index is not valid.
            playlist.next(Playlist.AdvanceType.MANUAL);
            play(playlist.getCurrentIndex());
        }
        else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }

        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean hasTrack() {
        return player != null;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.isStreamUrl();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    /**
     * In milliseconds; -1 while nothing is playing or paused.
     */
    int getPosition() {
        // Guarded because outside these states the player is null or not yet prepared.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while nothing is playing or paused, and for a live stream.
     */
    int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Seeks while preparing or stopped are dropped, and nothing is broadcast.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);

            Intent intent = broadcast("POSITION_CHANGED");

            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // The old player is released first, so two tracks never play at once; an invalid index
        // then leaves the service Stopped with no player.
        release();

        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }

        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Falls back to the uri when the title is null or empty.
        setTrackTitle(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing already starts the foreground notification, before the track can play.
        setState(PlaybackState.Preparing);

        try {
            if (currentItem.isAsset()) {
                // The asset is looked up under the playlist's folder, and the descriptor is closed
                // once the data source has been set.
                try (AssetFileDescriptor file = getAssets().openFd(currentItem.getAssetName(playlist.folder))) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            }
            else {
                // Non-asset tracks are opened from their uri as given.
                player.setDataSource(currentItem.uri);
            }

            // Returns at once; onPrepared or onError follows later on this thread.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A setup failure goes through the same path as a player error, so it is reported and
            // the next track is tried.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // Used both after prepare and to continue from a pause; player must be prepared.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends the run of failures.
        errorCount = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent intent = broadcast("ERROR");

        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, trackTitle));
        broadcaster.sendBroadcast(intent);

        // Example: with 3 tracks, the first two failures in a row each skip on; the third makes
        // errorCount 3, which is not below 3, so playback stops. A setup failure in play calls
        // back here synchronously, so this count is also what bounds that chain of calls.
        if (++errorCount < playlist.size()) {
            onCompletion(mp);
        }
        else {
            stop();
        }

        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void setTrackTitle(String title) {
        trackTitle = title != null ? title : "";

        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");

        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", trackTitle);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the new state, and keeps the notification with it: shown in the foreground while
     * a track is loaded, removed when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            // Mirrored into the playlist, which AudioListAdapter reads to draw the current row's
            // icon.
            playlist.playbackState = newState;
        }

        Intent intent = broadcast("STATE_CHANGED");

        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);

        if (newState == PlaybackState.Stopped) {
            // Removes the notification as it leaves the foreground.
            stopForeground(true);
        }
        else {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                            : android.R.drawable.ic_media_play)
                    .setContentTitle(trackTitle)
                    .setOngoing(true)
                    .build();

            // The same id each time, so a new state replaces the notification rather than adding
            // one.
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        return intent;
    }
}
