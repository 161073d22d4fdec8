package com.lorneza.marionjola;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: the track is copied into the media
 * store, in the shared folder of that kind of sound, and made the default. The result is
 * told by a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.lorneza.marionjola.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // If the extra is absent, the type is a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";

        try {
            // Any type that is neither alarm nor notification is filed under the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // At most one of these three flags is true. A type other than the three known ones
            // sets none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // The media store places the file from Android 10 on; before, it is told the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else {
                File folderFile = Environment.getExternalStoragePublicDirectory(directory);

                // Creates the shared folder if it is missing, since DATA names a full file path
                // inside it.
                folderFile.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(folderFile, name).getPath());
            }

            // The track is opened first, so that one that can't be read leaves no row in the media store.
            try (InputStream in = open(item, folder)) {
                Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                byte[] buffer = new byte[8192];

                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    // The loop stops at the end of the stream, where read returns -1.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }

                // The new sound becomes the default only after the whole copy is written. A
                // failure before this point leaves the previous default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            }
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }

        // The reply action is PREFIX followed by RINGTONE_SET or by ERROR.
        Intent reply = new Intent(PREFIX + result);

        // Because of this category, a receiver's filter has to list CATEGORY_DEFAULT, or the reply
        // will not match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A bundled track is read from the playlist's assets folder, a track on a server from the
     * network, and any other from its file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path depends on the AUDIO_FOLDER extra that the caller sent.
            return getAssets().open(item.getAssetName(folder));
        }

        // Only http and https count as network URLs. Every other uri is opened as a plain file
        // path.
        return URLUtil.isNetworkUrl(item.uri) ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
