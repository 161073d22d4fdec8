package com.lorneza.marionjola;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file's name into that file, on its
 * worker thread and in the foreground, as the service starts it.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.lorneza.marionjola.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file, in the cache service's channel.
     */
    static Notification createNotification(Context context) {
        // AudioCacheUpdater uses this notification too, under the same id, so both services show a
        // single notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is done in onCreate, before any intent is handled, so the service is in the
        // foreground for the whole write.
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.lorneza.marionjola.extra.FILENAME");
        // ERROR stays when no map is registered under the file's name, as well as when the write
        // fails.
        String result = "ERROR";

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            if (cacheMap != null) {
                // The file is overwritten with the whole map.
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            }
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent(BROADCAST_PREFIX + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back with the reply so a receiver can tell which file was
        // written.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
