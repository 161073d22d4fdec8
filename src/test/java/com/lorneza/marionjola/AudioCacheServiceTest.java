/*
 * Robolectric tests of the audio cache service. Each test drives the service in one of two ways:
 * through intents sent by a ServiceRunner, or through the controller that its binder hands out.
 * Audio is served from a local TestServer, and the broadcasts the service sends are recorded.
 * Tests then check the entry states, the cached files, the download notification and the map files
 * saved in app storage. setUp and tearDown bracket each test. The static caching switch and the
 * static cache maps are shared state that a test must restore or clear.
 */
package com.lorneza.marionjola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorneza.marionjola.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.lorneza.marionjola.";
    /**
     * Suffixes of the recorded broadcasts. setUp turns each into a full action, e.g. "SAVED"
     * becomes "com.lorneza.marionjola.AudioCache.broadcast.SAVED".
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "SAVED", "ERROR", "LOADED", "DOWNLOADING",
            "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One runner per test instance. tearDown closes it, and cacheFileIsSavedLoadedAndMerged also
     * closes it partway through to stand for a process that ends.
     */
    private final ServiceRunner runner = new ServiceRunner();
    private List<Intent> broadcasts;
    private TestServer server;

    /**
     * cacheFileIsSavedLoadedAndMerged also calls this partway through, so it replaces both the
     * server and the recorded broadcast list.
     */
    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        String[] actions = new String[BROADCASTS.length];

        for (int i = 0; i < actions.length; i++) {
            actions[i] = PREFIX + "AudioCache.broadcast." + BROADCASTS[i];
        }

        // The returned list gains each broadcast of these actions. Tests clear it so that later
        // waits only see what comes after.
        broadcasts = ServiceRunner.record(actions);
    }

    @After
    public void tearDown() throws Exception {
        runner.close();
        server.stop();
        // Turns caching back on, because
        // fileAlreadyCachedIsReusedAndNothingIsDownloadedWhileCachingIsOff switches off this
        // static flag and it would otherwise carry into later tests.
        CacheSettings.enabled = true;
    }

    /**
     * Gets the service from the runner and returns the object held by its binder's weak reference,
     * which is that service, typed as the controller.
     */
    private AudioCacheController bind() {
        AudioCacheService service = runner.get(AudioCacheService.class);

        return (AudioCacheController) ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    private Intent cacheIntent(String action, String uri) {
        // Builds an action such as "com.lorneza.marionjola.AudioCache.action.DOWNLOAD" and puts
        // the uri under FROM_URI. For SAVE_CACHE the extra is put with a null value.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    /**
     * Returns the first recorded broadcast of that name, or null. Because only the first one is
     * found, tests clear the list before they wait for a second broadcast of the same name.
     */
    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }

        return null;
    }

    /**
     * Matches SAVED broadcasts by their FILENAME extra, so that the save of one cache file is told
     * apart from the save of another.
     */
    private boolean saved(String cacheFile) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast.SAVED")
                    && cacheFile.equals(intent.getStringExtra(PREFIX + "extra.FILENAME"))) {
                return true;
            }
        }

        return false;
    }

    /** The states that STATUS_CHANGE reported for a uri, each change once. */
    private List<String> states(String uri) {
        // Keeps the STATUS of each broadcast whose FILE extra is the uri and drops any state equal
        // to the one before it. For example, QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED gives
        // [QUEUED, DOWNLOADING, DOWNLOADED].
        List<String> states = new ArrayList<>();

        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(PREFIX + "extra.STATUS");

            if (uri.equals(intent.getStringExtra(PREFIX + "extra.FILE")) && state != null
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }

        return states;
    }

    private static byte[] audio(int size) {
        byte[] data = new byte[size];

        for (int i = 0; i < size; i++) {
            // The cast wraps every 256 bytes: index 200 gives -56 and index 256 gives 0. The
            // content is therefore fixed, and a cached copy can be compared byte for byte.
            data[i] = (byte) i;
        }

        return data;
    }

    private static byte[] read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            // Asserts that one read fills the whole array, so a short read fails the test instead
            // of leaving part of the buffer as zeros.
            assertEquals(data.length, in.read(data));
            return data;
        }
    }

    /**
     * Serves 5000 bytes at the path and switches the controller to the given cache file. It then
     * downloads and waits until the item is cached and that file's map has been saved, and returns
     * the served uri.
     */
    private String downloadInto(AudioCacheController cache, String cacheFile, String path) throws Exception {
        String uri = server.serve(path, 200, "audio/mpeg", audio(5000), 0);

        cache.changeCacheFile(cacheFile);
        assertTrue(cache.download(uri));
        // Waiting for the save as well as the cached item means the map is on storage before the
        // caller goes on.
        runner.runUntil(() -> cache.isCached(uri) && saved(cacheFile));

        return uri;
    }

    @Test
    public void downloadIntentCachesTheFileWithItsProgressAndSavesTheMap() throws Exception {
        byte[] data = audio(40000);
        String uri = server.serve("/song.mp3", 200, "audio/mpeg", data, 20);
        AudioCacheService service = runner.get(AudioCacheService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The cache file is chosen before the download intent, so the entry goes into the map of
        // audio_cache.dat.
        bind().changeCacheFile("audio_cache.dat");
        runner.start(cacheIntent("DOWNLOAD", uri));
        // Passes only once the shown download notification carries a progress above zero, which
        // proves that progress is reported during the download and not only at its end.
        runner.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        runner.runUntil(() -> saved("audio_cache.dat"));

        // Repeated STATUS_CHANGE broadcasts are folded by states(), so this is the exact order of
        // distinct states.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        assertTrue(service.isCached(uri));
        assertArrayEquals(data, read(new File(service.getItemPath(uri))));
        // The cached copy lies inside the directory of the map it belongs to.
        assertTrue(service.getItemPath(uri).startsWith(service.cacheMap.getDirectory()));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = server.serve("/long.mp3", 200, "audio/mpeg", audio(200000), 20);
        AudioCacheController cache = bind();

        // startDownload returns true once the download is accepted.
        assertTrue(cache.startDownload(uri, false, false, null));
        runner.runUntil(() -> cache.getItem(uri).state == CacheState.DOWNLOADING);
        // The path is read while the download runs, so the check below looks at the file that the
        // download was writing.
        String path = cache.getItemPath(uri);
        cache.cancelDownload(uri);
        runner.runUntil(() -> cache.getItem(uri).state == CacheState.CANCELLED);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        AudioCacheController cache = bind();
        String uri = downloadInto(cache, "audio_cache.dat", "/gone.mp3");
        File file = new File(cache.getItemPath(uri));

        runner.start(cacheIntent("DELETE", uri));
        runner.runUntil(() -> received("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After a delete the entry stays known but returns to READY.
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertEquals(uri, received("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // Nothing is left to delete.
        assertFalse(cache.deleteItem(uri));

        // A delete that ends after the service is gone still clears the entry of its map.
        String other = downloadInto(cache, "audio_cache.dat", "/other.mp3");
        // The map is taken from the static store of maps by file name, so it stays reachable after
        // the service is closed.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        List<Runnable> deletes = new ArrayList<>();
        // The asynchronous delete is captured instead of run, so it can be finished after the
        // service is gone. The executor is restored straight after so that later tasks run as
        // usual.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        assertTrue(cache.deleteItem(other));
        ShadowPausedAsyncTask.overrideExecutor(null);
        runner.close();
        // Runs the captured delete with no service left. The wait below passes only when that
        // delete removes the entry from the map.
        deletes.get(0).run();
        runner.runUntil(() -> !map.hasFile(other));
    }

    @Test
    public void cacheFileIsSavedLoadedAndMerged() throws Exception {
        AudioCacheController cache = bind();
        String old = downloadInto(cache, "Audio267262_cache.dat", "/old.mp3");
        // Cleared so that the earlier LOADED and SAVED broadcasts cannot satisfy the waits that
        // follow.
        broadcasts.clear();
        String uri = downloadInto(cache, "audio_cache.dat", "/new.mp3");

        // A new process: nothing is in memory but the files.
        runner.close();
        // Clearing both static maps leaves only what was written to storage, as in a fresh
        // process.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio267262_cache.dat", null);
        setUp();
        AudioCacheController restarted = bind();

        restarted.changeCacheFile("audio_cache.dat");
        runner.runUntil(() -> received("LOADED") != null);
        assertTrue(restarted.isCached(uri));
        // old was saved into the other cache file, so the reloaded map of audio_cache.dat does not
        // know it.
        assertFalse(restarted.hasItem(old));

        broadcasts.clear();
        restarted.mergeAndDeleteFile("Audio267262_cache.dat");
        // The merge is done when the merged map has been loaded and its file has been removed from
        // storage.
        runner.runUntil(() -> received("LOADED") != null && !app.getFileStreamPath("Audio267262_cache.dat").exists());
        assertTrue(restarted.isCached(old));
        assertTrue(restarted.isCached(uri));
        assertTrue(new File(restarted.getItemPath(old)).exists());

        // The merged file is known to be gone and is not asked for again.
        restarted.mergeAndDeleteFile("Audio267262_cache.dat");
        // The second merge starts no service at all.
        runner.deliver();
        assertNull(shadowOf(app).getNextStartedService());

        // A change made while a save runs, after the saver has read the map, is still unsaved.
        File file = app.getFileStreamPath("audio_cache.dat");
        // Deleting the map file lets its reappearance show that the saver has started writing.
        assertTrue(file.delete());
        broadcasts.clear();
        runner.start(cacheIntent("SAVE_CACHE", null));
        // The SAVE_CACHE intent makes the service start another service. The shadow only records
        // that start, so the test runs it by hand on the runner.
        runner.start(shadowOf(app).getNextStartedService());
        // Polls every 5 ms, for at most 2000 tries (about 10 seconds), until the saver has created
        // the file. The change below therefore comes after the saver has read the map.
        for (int i = 0; i < 2000 && !file.exists(); i++) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        restarted.setItemState(old, CacheState.READY);
        Thread.sleep(5);
        runner.runUntil(() -> saved("audio_cache.dat"));
        // With ONLY_IF_CHANGED, a saver is still started, which shows that the state change made
        // during the earlier save was not counted as saved.
        runner.start(cacheIntent("SAVE_CACHE", null).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        Intent saving = shadowOf(app).getNextStartedService();
        assertTrue(saving != null && saving.getComponent().getClassName().equals(AudioCacheSaver.class.getName()));
    }

    @Test
    public void serverErrorAndRefusedTypeEndInError() throws Exception {
        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0], 0);
        String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), 0);
        AudioCacheController cache = bind();

        cache.download(missing);
        runner.runUntil(() -> received("ERROR") != null);
        // The error text travels in the FILE extra.
        assertEquals("The server answered 404", received("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheState.ERROR, cache.getItem(missing).state);

        broadcasts.clear();
        cache.download(page);
        runner.runUntil(() -> received("ERROR") != null);
        // The served type carries "; charset=utf-8", but the message names only the media type.
        assertEquals("Refused a download of type text/html", received("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheState.ERROR, cache.getItem(page).state);
        // A refused type leaves nothing cached.
        assertFalse(cache.isCached(page));
    }

    @Test
    public void fileAlreadyCachedIsReusedAndNothingIsDownloadedWhileCachingIsOff() throws Exception {
        AudioCacheController cache = bind();
        String uri = downloadInto(cache, "audio_cache.dat", "/kept.mp3");

        // A download of a uri already cached is accepted. It ends in ALREADY_IN_CACHE with the
        // existing path, and the entry stays READY.
        assertTrue(cache.download(uri));
        runner.deliver();
        assertEquals(CacheState.READY, cache.getItem(uri).state);
        assertEquals(cache.getItemPath(uri), received("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));

        // The reuse is no download: the next one saves the map and leaves the foreground.
        broadcasts.clear();
        downloadInto(cache, "audio_cache.dat", "/next.mp3");
        // After the next real download the service has left the foreground, so the reuse above
        // left nothing running in it.
        assertTrue(shadowOf(runner.get(AudioCacheService.class)).isForegroundStopped());

        CacheSettings.enabled = false;
        // With caching off, a download is refused and no entry is made for the uri. A delete of a
        // cached uri is refused as well.
        assertFalse(cache.download(server.url("/other.mp3")));
        assertFalse(cache.hasItem(server.url("/other.mp3")));
        assertFalse(cache.deleteItem(uri));
    }
}
