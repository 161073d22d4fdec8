/*
 * Keeps the map of cached audio items for the current cache file and drives separate services that
 * download files and save, load and update cache files, reacting to their local broadcasts.
 * Requests arrive as start intents in onStartCommand or as direct calls from bound clients.
 * startDownload sends a job to FileDownloader, counts it, puts the service in the foreground and
 * tracks the uri. The receivers update item states, drop finished uris from the pending set and,
 * once the counter reaches zero, save the map if it changed and leave the foreground. Loaded and
 * saved maps pass between components through a static filename-to-map table, and every outcome is
 * rebroadcast locally under the AudioCache broadcast actions.
 */
package com.lorneza.marionjola;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lorneza.marionjola.AudioCacheMap.AudioCacheMapListener;
import com.lorneza.marionjola.CacheItem.CacheState;
import com.lorneza.marionjola.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides start intents, bound clients reach these methods directly through the ServiceBinder
 * returned by onBind. All state is per instance except the static cacheMaps table.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Built once by getNotificationBuilder and changed in place by each progress update, so the
     * title, icon and flags persist and only the text and progress bar change.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads begun by startDownload whose finish, cancel or error has not yet
     * arrived. The receivers clamp it at zero.
     */
    private int activeDownloads;

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Autoplay fires before any bookkeeping, so playback can start even when the key is
            // not tracked here.
            if ("com.lorneza.marionjola.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorneza.marionjola.extra.KEY");

                // A missing or empty key is ignored, since there is nothing to match in the
                // pending set.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.lorneza.marionjola.extra.PATH");

                    if (intent.getBooleanExtra("com.lorneza.marionjola.extra.AUTOPLAY", false)) {
                        final Parcelable parcel = intent.getParcelableExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT");

                        // With AUTOPLAY true but no PendingIntent, nothing is sent. A cancelled
                        // PendingIntent is swallowed so the bookkeeping below still runs.
                        if (parcel != null) {
                            try {
                                PendingIntent autoplayIntent = (PendingIntent) parcel;

                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // Do nothing
                            }
                        }
                    }

                    // Only tracked keys lower the counter. An untracked key is still rebroadcast
                    // so listeners learn the file exists.
                    if (isPendingDownload(key)) {
                        // The set is set to null once it empties, and trackDownload and
                        // isPendingDownload both treat null as no pending downloads.
                        Set<String> items = pendingDownloads;

                        if (items != null) {
                            items.remove(key);

                            if (items.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: two downloads start, so the counter is 2. The first result
                        // takes it to 1 and nothing else happens. The second takes it to 0, which
                        // saves and leaves the foreground. The clamp covers keys added by
                        // trackDownload from a DOWNLOADING broadcast without a matching increment.
                        activeDownloads -= 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Saves before leaving the foreground, and only if something changed
                            // since the last successful save.
                            saveCurrentCache();

                            // Passing true also removes the download notification posted under the
                            // same id.
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lorneza.marionjola.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Same bookkeeping as SAVED, but with no autoplay and no rebroadcast of the item.
                String key = intent.getStringExtra("com.lorneza.marionjola.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        Set<String> items = pendingDownloads;

                        if (items != null) {
                            items.remove(key);

                            if (items.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorneza.marionjola.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as CANCELLED. No error broadcast is sent for updater failures.
                String key = intent.getStringExtra("com.lorneza.marionjola.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        Set<String> items = pendingDownloads;

                        if (items != null) {
                            items.remove(key);

                            if (items.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when it names the current cache
     * file or when its uri is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lorneza.marionjola.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while the same cache file was current. A
            // null filename gives false.
            boolean currentCache = filename != null && filename.equals(currentFile);

            if ("com.lorneza.marionjola.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.lorneza.marionjola.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    // A download for another cache file whose uri is unknown to the current map is
                    // ignored here.
                    if (currentCache || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.lorneza.marionjola.extra.TO_PATH");

                        // Marks the item DOWNLOADING and tracks the uri without touching
                        // activeDownloads, so downloads started elsewhere still show as pending.
                        cacheMap.setState(uri, CacheState.DOWNLOADING);
                        // The set holds each uri once, so repeated DOWNLOADING broadcasts add no
                        // duplicates.
                        trackDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            if ("com.lorneza.marionjola.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.lorneza.marionjola.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.lorneza.marionjola.extra.TO_PATH");

                        // The flag set here is the one deleteItem clears once the file is gone.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.lorneza.marionjola.extra.AUTOPLAY", false)) {
                            final Parcelable parcel = intent.getParcelableExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT");

                            if (parcel != null) {
                                try {
                                    PendingIntent autoplayIntent = (PendingIntent) parcel;

                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // Do nothing
                                }
                            }
                        }


                        // Matching the current cache file is enough to count as pending, so such
                        // downloads lower the counter even if their uri never reached the set.
                        boolean pendingDownload = currentCache || isPendingDownload(uri);

                        if (pendingDownload) {
                            Set<String> items = pendingDownloads;

                            if (items != null) {
                                items.remove(uri);

                                if (items.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Only pending downloads affect the counter. Results for uris that are
                        // merely present in the map leave it alone.
                        if (pendingDownload) {
                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // When the download was started under a different cache file, the result is
                    // handed to AudioCacheUpdater so that file records it. The updater's reply
                    // comes back to AudioCacheUpdaterReceiver. This runs whether or not the uri
                    // was in the current map.
                    if (! currentCache) {
                        String path = intent.getStringExtra("com.lorneza.marionjola.extra.TO_PATH");

                        // Filename, uri and path must all be non-empty, or no update is requested.
                        if (filename != null && ! filename.isEmpty() && uri != null && ! uri.isEmpty() &&
                                path != null && ! path.isEmpty()) {
                            Intent updateIntent = new Intent("com.lorneza.marionjola.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying all original extras carries AUTOPLAY and AUTOPLAY_INTENT
                                // along, which AudioCacheUpdaterReceiver reads when the update is
                                // saved.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.lorneza.marionjola.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.lorneza.marionjola.extra.KEY", uri);
                            updateIntent.putExtra("com.lorneza.marionjola.extra.PATH", path);
                            // Started as a foreground service because this may run while the app
                            // is in the background, where newer Android versions refuse plain
                            // service starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.lorneza.marionjola.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.lorneza.marionjola.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.contains(uri)) {
                        // Both byte counts default to 0 when the extra is absent.
                        long progress = intent.getLongExtra("com.lorneza.marionjola.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lorneza.marionjola.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.lorneza.marionjola.extra.TO_PATH");
                        String filenameText = "";

                        // Shows only the file name. Example: "/data/cache/song.mp3" has its last
                        // '/' before "song.mp3", which is kept. A path using only backslashes
                        // falls back to '\\', and a path with neither separator is shown whole.
                        if (path != null) {
                            filenameText = path;

                            int index = filenameText.lastIndexOf('/');

                            if (index < 0) {
                                index = filenameText.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                filenameText = filenameText.substring(index + 1);
                            }
                        }

                        // setProgress takes ints, so both long counts are narrowed. The flag false
                        // asks for a determinate bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameText)
                                .setProgress((int) totalBytes, (int)progress, false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.lorneza.marionjola.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lorneza.marionjola.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.contains(uri)) {
                        // The pending-set and counter handling below matches the DOWNLOADED path,
                        // but with no rebroadcast of the item.
                        cacheMap.setState(uri, CacheState.CANCELLED);

                        boolean pendingDownload = currentCache || isPendingDownload(uri);

                        if (pendingDownload) {
                            Set<String> items = pendingDownloads;

                            if (items != null) {
                                items.remove(uri);

                                if (items.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.lorneza.marionjola.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lorneza.marionjola.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.contains(uri)) {
                        // When a message is present it goes out in the FILE extra through
                        // broadcastFileError. Otherwise a generic error with an empty FILE is
                        // sent.
                        cacheMap.setState(uri, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.lorneza.marionjola.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastFileError(errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        boolean pendingDownload = currentCache || isPendingDownload(uri);

                        if (pendingDownload) {
                            Set<String> items = pendingDownloads;

                            if (items != null) {
                                items.remove(uri);

                                if (items.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the filename held in savingFile, so replies for any other name are
     * dropped. Clearing savingFile lets startSaving accept that name again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorneza.marionjola.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    savingFile = "";
                    // lastSaveTime is stamped only when a save succeeds, with the time the save was
                    // sent, so changes made while it ran still count as unsaved. Cancelled or
                    // failed saves leave isChangedSinceSave true, so the next save request still
                    // writes.
                    lastSaveTime = savingTime;

                    broadcastSaved(filename);

                    // A file waiting in pendingFile is loaded only after the save has ended, then
                    // cleared.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lorneza.marionjola.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    savingFile = "";

                    // No lastSaveTime update here, so the next saveCurrentCache still sees unsaved
                    // changes.
                    broadcastCancelled(filename);

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lorneza.marionjola.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    savingFile = "";

                    // The error broadcast carries no filename, so listeners cannot tell which save
                    // failed.
                    broadcastError();

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load, told apart by MERGE_AND_DELETE: plain loads started by
     * startLoading, and merge loads started by mergeAndDeleteFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorneza.marionjola.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorneza.marionjola.extra.MERGE_AND_DELETE", false);

                    // Merge path: the loaded file's map is taken from the static table, the
                    // current entries are merged into it, and it becomes the current map. The old
                    // file is then deleted, marked not found and removed from the table.
                    if (mergeAndDelete) {
                        boolean dirty = false;

                        if (filename != null && filename.length() > 0) {
                            // Loading the current file itself is not merged, since that would
                            // delete the current cache file.
                            if (! filename.equals(currentFile)) {
                                AudioCacheMap source = getCacheMap(filename);

                                if (source != null) {
                                    if (source != null) {
                                        source.listener = cacheListener;
                                        source.statusListener = statusListener;

                                        // mergeFrom is called on the loaded map with the current
                                        // map as argument, so the loaded object holds the merge
                                        // result. The identity check avoids merging a map into
                                        // itself.
                                        if (source != cacheMap) {
                                            if (cacheMap != null) {
                                                source.mergeFrom(cacheMap);
                                            }

                                            cacheMap = source;
                                        }

                                        // Stored under currentFile, not filename, so the merged
                                        // map replaces the current file's entry. The loaded file's
                                        // own entry is removed below.
                                        putCacheMap(currentFile, cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(filename);
                                    final String filePath = file.getAbsolutePath();

                                    if (file.exists()) {
                                        // Deletion runs on a background task and its result is
                                        // ignored. The not-found mark below is written in either
                                        // case.
                                        FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                                // Do nothing
                                            }
                                        });

                                        task.execute(filePath);
                                    }

                                    // With this mark set, mergeAndDeleteFile will not ask the
                                    // loader for this file again.
                                    markFileNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    dirty = true;
                                }
                            }
                        }

                        // Set only when a loaded map was found. Bumping lastChangeTime makes the
                        // next saveCurrentCache write the merged map.
                        if (dirty) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // A plain load of the current file. copyData true merges the in-memory
                        // entries into the loaded map, and currentFile stays the same because
                        // filename already equals it.
                        switchCacheFile(filename, true);

                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // The merged entries count as unsaved, so a later save writes them.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        loadingFile = "";

                        broadcastLoaded(filename);
                    }
                }
            }
            else if ("com.lorneza.marionjola.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    loadingFile = "";

                    broadcastCancelled(filename);
                }
            }
            else if ("com.lorneza.marionjola.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For merge loads a missing file is marked so it is not requested again. For the
                // plain load in progress it is reported as an error.
                String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorneza.marionjola.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    loadingFile = "";

                    broadcastError();
                }
            }
            else if ("com.lorneza.marionjola.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorneza.marionjola.extra.MERGE_AND_DELETE", false);

                // Merge-load errors are dropped silently. Only the plain load in progress is
                // reported.
                if (! mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    loadingFile = "";

                    broadcastError();
                }
            }
        }
    }

    /**
     * The table is created on first use and shared by every instance. A null map removes the
     * entry, because ConcurrentHashMap rejects null values. A null or empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, or when nothing has been stored yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * Static, so maps stored here outlive any one service instance, including after onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty string means no cache file has been chosen yet. changeCacheFile treats that as the
     * first selection.
     */
    private String currentFile = "";
    /**
     * Names of the file being saved and the file being loaded, with an empty string meaning none.
     * onCreate and onDestroy reset both.
     */
    private String savingFile;
    private String loadingFile;
    private String pendingFile = "";
    /**
     * Milliseconds from currentTimeMillis. savingTime is stamped when a save is sent and becomes
     * lastSaveTime when that save succeeds.
     */
    private long lastChangeTime, lastSaveTime, savingTime;
    /**
     * Uris whose download results are still awaited. Null whenever there are none.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to every map the service makes current, so file deletions done by a map come back as
     * DELETED or error broadcasts.
     */
    private AudioCacheMapListener cacheListener = new AudioCacheMapListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                // The message is a formatted string resource that includes the path.
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Package-private. Replaced by switchCacheFile and by merge loads, and set to null in
     * onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
    /**
     * Each status change stamps lastChangeTime, so isChangedSinceSave turns true, then broadcasts
     * the change and forwards it to externalListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(uri, status);

            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };
    private StatusListener externalListener;

    /**
     * Set in onCreate, and needed by every broadcast method and receiver registration.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * Ignored when the same file is already loading. loadingFile is set before starting the loader
     * so a repeat call is dropped, and the result comes back to AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.lorneza.marionjola.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Writes "notfound_" plus the filename as true in the private "AudioCacheService" preferences,
     * which mergeAndDeleteFile reads. apply writes asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map goes into the static table under filename before the saver starts, because the saver
     * is given only the filename. A second save of a name already in progress is ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                ! filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.lorneza.marionjola.extra.FILENAME", filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no map in the table, a fresh empty map becomes current and is registered, and a load is
     * started. When that load reports LOADED for the current file, this runs again with copyData
     * true and merges the in-memory entries into the table's map.
     */
    private void switchCacheFile(String filename, boolean copyData) {
        AudioCacheMap source = getCacheMap(filename);

        if (source == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoading(filename);
        }
        else {
            // Both listeners are moved onto the new map, so its changes still stamp lastChangeTime
            // and broadcast.
            source.listener = cacheListener;
            source.statusListener = statusListener;

            // With copyData false, the previous map's entries are not carried over.
            // changeCacheFile saves them under the old name first.
            if (copyData && cacheMap != null) {
                if (source != cacheMap) {
                    source.mergeFrom(cacheMap);
                }
            }

            cacheMap = source;
        }

        currentFile = filename;
    }

    /**
     * The status goes out as the enum constant's name, so receivers compare strings.
     */
    private void broadcastStatusChanged(String uri, CacheState status) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.STATUS", status.name());
        intent.putExtra("com.lorneza.marionjola.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, which marks the error as not tied to any item.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorneza.marionjola.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this puts the message in the FILE extra and sends no
     * ERROR_MESSAGE.
     */
    final void broadcastFileError(String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FILE", errorMessage);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", uri);
        intent.putExtra("com.lorneza.marionjola.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", uri);
        intent.putExtra("com.lorneza.marionjola.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", uri);
        intent.putExtra("com.lorneza.marionjola.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.lorneza.marionjola.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", uri);
        intent.putExtra("com.lorneza.marionjola.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     * Example: with lastSaveTime 1000, a change at 1000 gives false and one at 1001 gives true.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when the download counter drains and in onDestroy. It saves the current map under
     * currentFile.
     */
    private void saveCurrentCache() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();

            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Created on first use. Its "audio_cache" channel is created in onCreate on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always writes the current map, under whatever name is passed in.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set lazily, since it is set to null whenever it empties.
     */
    private void trackDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Reads the field once and returns false for a null set or a null uri.
     */
    final boolean isPendingDownload(String uri) {
        Set<String> items = pendingDownloads;

        return items != null && uri != null && items.contains(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers are registered below and before any broadcast method
        // runs.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need the channel before notifications can use its id. It uses low
        // importance, no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced so that state changes have a real map to land in.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered at most once, and every filter uses the default
        // category that the outgoing broadcasts add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorneza.marionjola.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.lorneza.marionjola.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorneza.marionjola.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorneza.marionjola.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorneza.marionjola.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorneza.marionjola.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.lorneza.marionjola.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorneza.marionjola.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);

                // No save is in flight for a new instance, so savingFile starts empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorneza.marionjola.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.lorneza.marionjola.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorneza.marionjola.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorneza.marionjola.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorneza.marionjola.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.lorneza.marionjola.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorneza.marionjola.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving after this point are no longer
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save runs if anything changed. The map may live on in the static table, so the
        // listeners that point back into this instance are detached first.
        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START only ensures the service exists, with onCreate having
        // registered the receivers.
        String action = intent.getAction();

        if (action.equals("com.lorneza.marionjola.AudioCache.action.START")) {
            // Do nothing
        }
        else if (action.equals("com.lorneza.marionjola.AudioCache.action.SAVE_CACHE")) {
            // A missing filename falls back to the current cache file.
            String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED true, nothing is written when no change happened since the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorneza.marionjola.extra.ONLY_IF_CHANGED", false);

            if (! onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.lorneza.marionjola.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFile as SAVE_CACHE.
            String filename = intent.getStringExtra("com.lorneza.marionjola.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            startLoading(filename);
        }
        else if (action.equals("com.lorneza.marionjola.AudioCache.action.SET_ITEM")) {
            // Do nothing
        }
        else if (action.equals("com.lorneza.marionjola.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.lorneza.marionjola.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorneza.marionjola.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorneza.marionjola.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.lorneza.marionjola.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.lorneza.marionjola.extra.FROM_URI");

            deleteItem(uri);
        }

        // START_NOT_STICKY stops the system from restarting the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds.
        return true; // Rebind for the next time bound
    }

    @Override
    public final void setItemState(String uri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, value);
        }
    }

    @Override
    public final void changeCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() == 0) {
                    switchCacheFile(filename, true);
                    return;
                }

                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }

            switchCacheFile(filename, false);
        }
    }

    @Override
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (! notFound && ! filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.lorneza.marionjola.extra.FILENAME", filename);
                intent.putExtra("com.lorneza.marionjola.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the uri is already pending, when it is cached with its file still on disk
     * (broadcast as ALREADY_IN_CACHE with state READY), or once a download is sent. Returns false
     * with no map, an empty uri, or caching disabled.
     */
    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }

        // With overwrite true, the existing-file check is skipped and the file is downloaded
        // again.
        if (! overwrite && cacheMap.hasFile(uri)) {
            String path = cacheMap.getPath(uri);

            if (new File(path).exists()) {
                cacheMap.setState(uri, CacheState.READY);

                broadcastAlreadyInCache(uri, path);

                return true;
            }
        }

        if (! CacheSettings.isEnabled()) {
            return false;
        }

        // The text starts empty, and PROGRESS broadcasts later fill in the file name.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter goes up and the service enters the foreground only once a download is sent,
        // after the input is checked. Each finish, cancel or error broadcast later lowers it by
        // one, and the service leaves the foreground once it reaches zero.
        ++activeDownloads;
        // Called for every download, not just the first. The id is the one PROGRESS updates and
        // stopForeground use.
        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setState(uri, CacheState.QUEUED);
        // The directory is created before the path is made so FileDownloader has somewhere to
        // write. The result of mkdirs is not checked.
        new File(cacheMap.getDirectory()).mkdirs();

        String path = cacheMap.createPath(uri);

        // The path is stored before the job is sent, so getItemPath returns it while the download
        // runs.
        cacheMap.setPath(uri, path);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", uri);
        intent.putExtra("com.lorneza.marionjola.extra.TO_PATH", cacheMap.getPath(uri));
        intent.putExtra("com.lorneza.marionjola.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY", autoplay);
        // Sending the current file name lets FileDownloaderReceiver recognise results even after
        // changeCacheFile has switched files.
        intent.putExtra("com.lorneza.marionjola.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.lorneza.marionjola.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.lorneza.marionjola.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.lorneza.marionjola.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

        // The list tells FileDownloader which response types to refuse. Here it holds only
        // text/html.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lorneza.marionjola.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Tracked right away, so a second call for the same uri returns true at the top without
        // starting another download.
        trackDownload(uri);

        return true;
    }

    @Override
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. FileDownloader's CANCELLED reply then lowers
     * the counter through FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheState status = cacheMap.getState(uri);

            // Items in any other state, including unknown uris, are left alone.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lorneza.marionjola.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.lorneza.marionjola.extra.FROM_URI", uri);
                intent.putExtra("com.lorneza.marionjola.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorneza.marionjola.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String uri) {
        // Remembered so the delete still has a map if the service is destroyed before it
        // completes.
        AudioCacheMap startMap = this.cacheMap;

        // Returns false unless caching is enabled and the start map records a file for the uri.
        if (startMap != null && uri != null && uri.length() > 0 && CacheSettings.isEnabled() && startMap.hasFile(uri)) {
            final String path = startMap.getPath(uri);

            if (path != null && path.length() > 0) {
                // If the file still exists it is deleted on a background task, and the item is
                // updated when that finishes. If it is already gone, the item is updated at once
                // below.
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // The current map is read again when the delete completes, so the
                            // result is applied to whatever map is current at that moment, or to
                            // the one the delete began in once the service is destroyed.
                            AudioCacheMap map = AudioCacheService.this.cacheMap != null
                                    ? AudioCacheService.this.cacheMap : startMap;

                            if (success) {
                                map.setFlag(uri, false);
                                map.setState(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                // On failure the item keeps its flag and state, and only an error
                                // message is broadcast.
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);

                    return true;
                }

                // The file is already missing on disk, so only the flag and state need clearing.
                startMap.setFlag(uri, false);
                startMap.setState(uri, CacheState.READY);
            }

            return true;
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // After onDestroy the map is null, and callers get CacheItem.empty instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        // A uri can be in the map without its file being cached. isCached checks that separately.
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }

        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(uri);
        }

        return false;
    }

    /**
     * The path of a file in the cache directory, from the file's name.
     */
    public final String getFilePath(String fileName) {
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    @Override
    public final String getItemPath(String uri) {
        // Returns an empty string instead of null when there is no map.
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }

        return "";
    }
}
