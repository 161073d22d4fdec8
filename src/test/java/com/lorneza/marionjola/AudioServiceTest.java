/*
 * Robolectric tests drive AudioService with start intents that carry a track index, as its buttons
 * would, and check the state broadcasts, the notification and the playlist position that follow.
 * setUp makes every media source a 3-second track, records the service's broadcasts into a list,
 * and builds a three-track playlist from resources for the service reached through its binder.
 * Each step sends an intent and then idles the main looper, so queued work and broadcasts have
 * landed before the assertions run. finishTrack moves the clock past a track's end to drive
 * completion handling, and states and last read the recorded list, which some tests clear to see
 * only later broadcasts.
 */
package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Joined to action, broadcast and extra names, so these strings must match the service's own
     * names exactly or nothing is matched.
     */
    private static final String PREFIX = "com.lorneza.marionjola.";
    private static final String STREAM = "http://127.0.0.1:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Filled by ServiceRunner.record with the five listed broadcasts in the order sent; a fresh
     * list is made for each test.
     */
    private List<Intent> broadcasts;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track the player is given lasts 3 seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        broadcasts = ServiceRunner.record(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.POSITION_CHANGED",
                PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.TRACK_CHANGED", PREFIX + "broadcast.ERROR");

        // A screen's playlist of two bundled tracks and a stream, handed to the bound service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The id is set before build so the built playlist carries it; the load test sends it as
        // PLAYLIST_ID and compares playlists with isSamePlaylist.
        expander.id = "Audio267262/playlist_739354_633959_267262";
        playlist = expander.withTracks(app, R.array.Audio267262_track_files, R.array.Audio267262_track_titles,
                R.array.Audio267262_track_descriptions, R.array.Audio267262_track_types).build();
        // The binder holds a reference to its service; unwrapping it lets the tests call the
        // service's methods directly.
        service = (AudioService) ((ServiceBinder) runner.get(AudioService.class)
                .onBind(new Intent(PREFIX + "audio.action.START"))).serviceRef.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() throws Exception {
        runner.close();
    }

    /**
     * An index of -1 goes with actions that do not pick a track.
     */
    private void send(String action, int index) throws Exception {
        runner.start(new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For the first play this gives Preparing then Playing, in the order the broadcasts arrived.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();

        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }

        return states;
    }

    /**
     * The whole list is scanned so that the latest match wins; the result is null if no broadcast
     * of that name was recorded.
     */
    private Intent last(String name) {
        Intent found = null;

        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
                found = intent;
            }
        }

        return found;
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // 3100 ms is the 3000 ms duration from setUp plus a 100 ms margin, so the completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() throws Exception {
        // Index 1 is Evening Song; index 0 is Morning Song and index 2 the Live Radio stream.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Evening Song", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("Evening Song", service.getTrackTitle());
        // 3000 comes from the media info provider set in setUp.
        assertEquals(3000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Evening Song", notification.extras.getString(Notification.EXTRA_TITLE));

        service.seekTo(1200);
        // The position broadcast goes through the looper, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        // The play button sends the current track: the paused track goes on where it was.
        broadcasts.clear();
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());
        // The position is still the 1200 ms seek point, so the track resumed rather than
        // restarted.
        assertEquals(1200, service.getPosition());

        // Next moves from index 1 to 2; the two prevs then go 2 to 1 to 0.
        send(service.getNextAction(), -1);
        assertEquals("Live Radio", service.getTrackTitle());
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals("Morning Song", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndFollowsTheRepeatAndShuffleModes() throws Exception {
        // Index 1 ends and playback moves to 2; ending index 2 with no repeat stops the service.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        // Without repeat the list ends after its last track.
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of index 2 wraps round to index 0.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals("Morning Song", service.getCurrentItem().title);

        // ONE_TRACK keeps index 0 and plays it again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffled, the whole list plays once in some order before it starts over.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // Six track ends make two passes of three tracks: the second pass must repeat the first
        // pass's order, and the first pass must hold all three indices.
        for (int i = 0; i < 6; i++) {
            finishTrack();
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(played.subList(0, 3), played.subList(3, 6));
        assertEquals(3, played.subList(0, 3).stream().distinct().count());
    }

    @Test
    public void aTrackThatFailsIsSkippedUntilEveryTrackHasFailed() throws Exception {
        // Every attempt to prepare the stream at index 2 now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("no server"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the failing index 2 is reported and skipped, wrapping to index 0, which
        // plays.
        send(service.getPlayAction(), 2);
        assertEquals("Unable to play Live Radio", last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals("Morning Song", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Repeating the failing track, it is tried once for each track of the list.
        broadcasts.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Three tracks give three failed tries of the repeated track before the service stops.
        assertEquals(3, broadcasts.stream().filter(intent -> intent.getAction().endsWith("ERROR")).count());
    }

    @Test
    public void playWaitsForItsPlaylistToBeLoaded() throws Exception {
        // The playlist exists only in this file and the service has none, so play has to send the
        // manager's PendingIntent and wait for the load; an age limit of 0 loads the file whatever
        // its age.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio267262_playlist.json");
        service.setPlaylist(null);
        Intent load = new Intent(PREFIX + "Audio267262.PlaylistManager.action.LOAD", null, app, Audio267262_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio267262_playlist.json")
                .putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        runner.start(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PREFIX + "extra.TITLE", "Evening Song")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        // runUntil keeps running queued work until the service reports it is playing.
        runner.runUntil(() -> service.isPlaying());

        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
        assertEquals("Evening Song", service.getCurrentItem().title);
    }
}
