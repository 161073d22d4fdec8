/*
 * Checks under Robolectric that starting SetRingtoneService with a bundled asset track, its folder
 * and a sound type ends in a success broadcast and points that type's default sound at a copy of
 * the track. It also checks that a folder without the track gives an error broadcast instead. Each
 * start goes through setSound, which drives the service until the first recorded broadcast
 * arrives.
 */
package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.lorneza.marionjola.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Filled by the receiver that ServiceRunner.record registers, so a test must assign it before
     * calling setSound, which clears it.
     */
    private List<Intent> results;

    @After
    public void tearDown() throws Exception {
        runner.close();
    }

    private void setSound(AudioItem item, String folder, int type) throws Exception {
        results.clear();
        runner.start(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Keeps delivering started services and idling the main looper until a broadcast lands,
        // failing after ten seconds.
        runner.runUntil(() -> !results.isEmpty());
    }

    @Test
    public void setsABundledTrackAsEachSound() throws Exception {
        results = ServiceRunner.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        AudioItem item = new AudioItem("song1.wav", "Morning Song", null, AudioItem.TrackType.ASSET);
        String folder = "Audio267262/playlist_739354_633959_267262";
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

        for (int i = 0; i < types.length; i++) {
            setSound(item, folder, types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream copy = app.getContentResolver().openInputStream(sound);
                    InputStream original = app.getAssets().open(folder + "/song1.wav")) {
                // Only the byte counts that available() reports are compared, not the contents.
                assertEquals(original.available(), copy.available());
            }
        }

        // A track that is not in the playlist's folder is not set, and leaves no row among the sounds.
        setSound(item, "Audio258276", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", results.get(0).getAction());
        // The three successful sets give three inserts, so the failed fourth must add none.
        assertEquals(types.length, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
