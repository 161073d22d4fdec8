/*
 * Parameterized tests run each of ten playlist manager services, found by name from its number,
 * with intents whose action, extra and broadcast names match a screen's. A TestServer on port 8000
 * serves the PLS file that expansion fetches, and setUp records the manager's five broadcasts.
 * await clears that record, starts a request and runs until the named broadcast arrives.
 * readStatus finds the manager's status check by reflection instead of by name. The tests cover
 * load, expand and save; stale, missing and unnamed files; and cancelling an expansion.
 */
package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the ten playlist managers, driven by its intents as a screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike prefix(), the extra names carry no manager number, so they are shared by all ten
     * managers.
     */
    private static final String EXTRA = "com.lorneza.marionjola.PlaylistManager.extra.";
    /**
     * One entry pointing at the test server's root, titled Radio One; after expansion it becomes
     * the playlist's third track.
     */
    private static final String PLS = "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:8000/\nTitle1=Radio One\n";
    /**
     * Every manager expands with the Audio267262 resource arrays, so each one uses this id.
     */
    private static final String ID = "Audio267262/playlist_739354_633959_267262";

    /**
     * "{0}" puts the manager's number into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();

        for (String n : new String[] {"258270", "258276", "258281", "258837", "258855", "258864", "258873",
                "267262", "268854", "269708"}) {
            managers.add(new Object[] {n});
        }

        return managers;
    }

    private final String number;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private List<Intent> broadcasts;
    private TestServer server;

    public PlaylistManagerTest(String number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        // Port 8000 matches the host in the PLS entry and in the bundled stream.
        server = new TestServer(8000);
        broadcasts = ServiceRunner.record(prefix() + "broadcast.PLAYLIST_LOADED", prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        runner.close();
        server.stop();
    }

    /**
     * For "267262" this gives "com.lorneza.marionjola.Audio267262.PlaylistManager.".
     */
    private String prefix() {
        return "com.lorneza.marionjola.Audio" + number + ".PlaylistManager.";
    }

    private Class<?> manager() throws ClassNotFoundException {
        return Class.forName("com.lorneza.marionjola.Audio" + number + "_PlaylistManager");
    }

    @SuppressWarnings("unchecked")
    private Intent request(String action, String filename) throws ClassNotFoundException {
        return new Intent(prefix() + "action." + action, null, app, (Class<? extends Service>) manager())
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Sends a request and waits for the manager's broadcast with that name. */
    private Intent await(Intent request, String broadcast) throws Exception {
        // Clearing first keeps an earlier broadcast of the same name from ending the wait at once.
        broadcasts.clear();
        runner.start(request);
        runner.runUntil(() -> received(broadcast) != null);

        return received(broadcast);
    }

    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(prefix() + "broadcast." + name)) {
                return intent;
            }
        }

        return null;
    }

    private List<String> statuses(String name) {
        List<String> statuses = new ArrayList<>();

        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(prefix() + "broadcast." + name)) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }

        return statuses;
    }

    /**
     * The first static method that takes a ContextWrapper and returns PlaylistStatus is taken,
     * whatever its name; setAccessible lets it be private.
     */
    private PlaylistStatus readStatus() throws Exception {
        for (Method method : manager().getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, app);
            }
        }

        throw new AssertionError("no status check");
    }

    /** What a screen saves before its manager expands: the playlist's id and no tracks. */
    private void savePlaceholder(String filename) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);

        expander.id = ID;
        // Built with only the id, so the saved file holds no tracks until an expansion fills it.
        new Playlist.PlaylistLoader(expander.build()).save(app, filename);
    }

    private Intent expandRequest(String filename) throws ClassNotFoundException {
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio267262_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio267262_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio267262_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio267262_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsExpandsAndSavesThePlaylist() throws Exception {
        server.serve("/listen.pls", 200, "audio/x-scpls", PLS.getBytes(), 0);
        savePlaceholder("list.json");
        // The service plays the playlist: it is to take the expanded one, in its modes.
        Playlist.PlaylistExpander playing = new Playlist.PlaylistExpander(ID, null);
        playing.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        AudioService service = runner.get(AudioService.class);
        service.setPlaylist(playing.build());

        // 86400000 ms is one day, and the file was just saved, so it loads as fresh.
        Intent loaded = await(request("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_LOADED");
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus());

        assertEquals(ID, await(expandRequest("list.json"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        runner.runUntil(() -> received("PLAYLIST_SAVED") != null);
        assertEquals(PlaylistStatus.SAVED, readStatus());
        // Three tracks: the two bundled ones plus the single entry expanded from the PLS file.
        runner.runUntil(() -> service.getPlaylist().size() == 3);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.load(app, "list.json");
        Playlist saved = file.getPlaylist(app);
        assertEquals(3, saved.size());
        assertEquals("Evening Song", saved.getItem(1).title);
        assertEquals("Radio One", saved.getItem(2).title);
        // The URI and the title both come from File1 and Title1 of the PLS file.
        assertEquals("http://127.0.0.1:8000/", saved.getUri(2));
        assertTrue(saved.getItem(2).type.isLiveStream());

        broadcasts.clear();
        // SAVE writes the manager's current playlist under another filename.
        runner.start(request("SAVE", "copy.json"));
        runner.runUntil(() -> received("PLAYLIST_SAVED") != null);
        assertTrue(app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void oldMissingAndUnnamedPlaylistsAreNotLoaded() throws Exception {
        savePlaceholder("old.json");
        File old = app.getFileStreamPath("old.json");
        // Dated two days back, which is past the one-day limit below, so the file reports STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent stale = await(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // Without an age limit the same file is loaded.
        assertNotNull(await(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED"));

        assertEquals("NOT_FOUND", await(request("LOAD", "none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty filename is answered with an ERROR broadcast rather than PLAYLIST_NOT_LOADED,
        // and the status check then reports ERROR_LOADING.
        assertEquals("ERROR_LOADING", await(request("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The 1500 ms delay holds the expansion on the server long enough for the cancel to arrive
        // mid-fetch.
        server.serve("/listen.pls", 200, "audio/x-scpls", PLS.getBytes(), 1500);
        savePlaceholder("list.json");
        await(request("LOAD", "list.json"), "PLAYLIST_LOADED");

        broadcasts.clear();
        runner.start(expandRequest("list.json"));
        // The wait polls the status check until expansion has begun.
        runner.runUntil(() -> readStatus() == PlaylistStatus.EXPANDING);
        // By now the expansion waits for the slow playlist file.
        Thread.sleep(200);
        runner.start(request("CANCEL", null));
        runner.runUntil(() -> received("ERROR") != null);

        assertEquals("CANCELLED_EXPANDING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion must send no PLAYLIST_EXPANDED broadcast.
        assertEquals(null, received("PLAYLIST_EXPANDED"));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        savePlaceholder("list.json");
        await(request("LOAD", "list.json"), "PLAYLIST_LOADED");
        // The cancel arrives while nothing is running, and the following expand still ends in an
        // ERROR broadcast.
        runner.start(request("CANCEL", null));

        await(expandRequest("list.json"), "ERROR");
        // The manager has done with the expansion once it answers a later save.
        runner.start(request("SAVE", "copy.json"));
        runner.runUntil(() -> received("PLAYLIST_SAVED") != null);
        // Exactly one CANCELLED_EXPANDING status, so the cancel was reported once and not
        // repeated.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), statuses("ERROR"));
    }
}
