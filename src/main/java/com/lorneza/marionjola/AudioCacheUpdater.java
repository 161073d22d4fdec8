/*
 * Takes the cache file's name, the track's key and the downloaded file's path from the request's
 * extras. It picks a map in this order: the one registered with AudioCacheService under that name,
 * else the map read from the file, else a new empty one. It marks the key as downloaded, writes
 * the map back, and then broadcasts SAVED or ERROR, echoing the request's extras.
 */
package com.lorneza.marionjola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorneza.marionjola.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has in
 * memory: the file's map, registered or read from the file, gets the download and is written
 * back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.lorneza.marionjola.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.lorneza.marionjola.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id and text as AudioCacheSaver, so either service running
        // shows one "saving cache" notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            // The registered map is used when there is one, so the write keeps the changes held in
            // memory and this download's entry is added to them.
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }

            // Each setter creates the entry if it is missing and reports the change to the map's
            // status listener; the state is set last, so DOWNLOADED is reported after the path and
            // flag are in place.
            cacheMap.setPath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheState.DOWNLOADED);
            cacheMap.write(file);
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent(BROADCAST_PREFIX + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the request's extras, so a receiver can tell which file and key the
        // result is for.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
