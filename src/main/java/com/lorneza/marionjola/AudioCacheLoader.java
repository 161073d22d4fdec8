package com.lorneza.marionjola;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file for AudioCacheService on its worker thread. The map it reads is registered
 * with AudioCacheService before LOADED is broadcast, so the service finds it by the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.lorneza.marionjola.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.lorneza.marionjola.extra.FILENAME");
        String result;

        try {
            // The map is registered before LOADED is broadcast below, so a receiver of LOADED
            // finds it under the file's name.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay ahead of the next
            // one.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }

        Intent reply = new Intent(BROADCAST_PREFIX + result);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, the file's name among them, go back with the reply so a receiver
        // can tell which file it was.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
