/*
 * Runs each test once for every audio screen in screens(), opening it as Android does and driving
 * it through its rows, buttons, toolbar menu and context menus. Each screen is backed by the same
 * objects. The test's own AudioService is handed to the screen's bind. A StreamServer on port 8000
 * is the station in the third row. Every media source reports 3000 ms. A ServiceRunner starts
 * services and waits on conditions. The tests cover building, saving and loading the playlist;
 * playback and its controls; shuffle and repeat; refresh; sharing; the track-info dialog for
 * bundled and streamed tracks; setting ringtones behind the settings and storage permissions; and
 * keeping state across a turn of the screen.
 */
package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each audio screen, started as Android starts it, driven through its views and menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * name = "{0}" labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The screen, its first two tracks' titles, whether its track info takes a bundled file's
        // title tag for the title, and whether it shows the file's artist, album and year tags.
        return Arrays.asList(new Object[][] {
                {"Audio267262", "Morning Song", "Evening Song", false, false},
                {"Audio258837", "Daybreak", "Twilight", true, true},
                {"Audio258855", "First Light", "Harbour", true, true},
                {"Audio258864", "Open Road", "Homeward", true, false},
                {"Audio268854", "Spring", "Autumn", false, false},
                {"Audio258276", "Sunrise", "Riverside", false, false},
                {"Audio269708", "Hello", "Goodbye", false, true},
        });
    }

    /**
     * The simple name of an activity class in com.lorneza.marionjola, which open loads by
     * reflection.
     */
    private final String screen;
    private final String firstTitle;
    private final String secondTitle;
    private final boolean titleFromTag;
    private final boolean showsTags;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts the services, delivers their work and waits on conditions. It is closed in tearDown.
     */
    private final ServiceRunner runner = new ServiceRunner();
    private StreamServer server;
    private AudioService audioService;
    private ActivityController<? extends Activity> controller;

    public AudioScreenTest(String screen, String firstTitle, String secondTitle, boolean titleFromTag, boolean showsTags) {
        this.screen = screen;
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        this.titleFromTag = titleFromTag;
        this.showsTags = showsTags;
    }

    @Before
    public void setUp() throws Exception {
        // The station in each screen's third row. Some tests stop it, and one puts a failing
        // server on the same port.
        server = new StreamServer(8000);
        // Every media source reports a length of 3000 ms. That is why the total time shows "0:03"
        // and the seek bar's maximum is 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        audioService = runner.get(AudioService.class);
        // Registers the test's service for binds to AudioService, so the screen and the test work
        // on the same AudioService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when a test fails before it opens a screen. Otherwise the screen is
        // taken down through its lifecycle before the runner closes.
        if (controller != null) {
            controller.pause().stop().destroy();
        }

        runner.close();
        server.stop();
        // Clears the file-descriptor transform that showsTrackInfoOfABundledTrack sets, so it does
        // not leak into other tests.
        DataSource.reset();
    }

    /**
     * Opens this run's screen and keeps its controller in the field, which the helpers and
     * tearDown use.
     */
    private Activity open() throws Exception {
        controller = open(screen);

        return controller.get();
    }

    /** Opens a screen as the launcher does, or as a caller does that asks it to play a track. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(String name, int... autoPlayTrack) throws Exception {
        // The cast is unchecked. The name comes from screens() or from a literal in a test.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.lorneza.marionjola." + name);
        Intent launch = new Intent(app, type);

        // With no track the intent carries no extra. With several tracks, the last one put wins.
        for (int track : autoPlayTrack) {
            launch.putExtra("AutoPlayTrack", track);
        }

        // setup() runs the activity from create through resume to visible, as it would be on
        // launch.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, launch).setup();
        // Returns only once the screen lists its three rows.
        runner.runUntil(() -> listsItsTracks(opened.get()));

        return opened;
    }

    private static boolean listsItsTracks(Activity screen) {
        RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The adapter is null until the playlist is built. Three rows means the two bundled tracks
        // and the station.
        return rows != null && rows.getItemCount() == 3;
    }

    private List<String> rows() {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();

        // Idling the main looper for 20 ms lets posted updates and layout finish before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // Only rows that are laid out are read, so on a small screen the list returned can be
        // shorter than the playlist.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }

        return titles;
    }

    private <V extends View> V view(int id) {
        return controller.get().findViewById(id);
    }

    private View row(int position) {
        rows();
        // rows() is called first so the list is laid out. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, which would throw here.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The system setting that lets the app change system settings, as the user turns it. */
    private void allowWritingSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op for this app's uid and package to MODE_ALLOWED, or to
        // MODE_ERRORED when refused.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        // Delivering after the click lets the service work and broadcasts it set off finish before
        // the test asserts.
        runner.deliver();
    }

    /** Chooses an item of the toolbar's menu, as a tap on it does. */
    private void chooseMenuItem(int id) throws Exception {
        // Idling first lets the toolbar's menu be inflated before the item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        runner.deliver();
    }

    /** Long-presses a row and chooses the item of its context menu that is in the given group. */
    private void chooseContextItem(int position, String title) throws Exception {
        // Builds the menu as a long press on the row would, then picks the item whose title
        // matches. The item is sent through onMenuItemSelected with FEATURE_CONTEXT_MENU, the path
        // a chosen context item takes.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                runner.deliver();
                return;
            }
        }

        // Fails the test when the row's menu has no item with that title.
        throw new AssertionError("no context item " + title);
    }

    private int firstWholeRow() {
        rows();
        // The first fully visible adapter position: above 0 once the list is scrolled, and -1 when
        // no row is whole.
        return ((LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private Intent sharedIntent() {
        // Takes the next started activity and fails unless it is a send intent.
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }

    /** The track-info dialog, once it shows. */
    private Dialog trackInfo() throws Exception {
        // Waits for a showing dialog that has a title_text view, so a progress dialog shown while
        // the tags are read is not taken for the info.
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a view that is not visible, so the tests assert a hidden line with
        // null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The first open builds the playlist and saves it. The second open, with the station's server
     * stopped, still lists the same rows.
     */
    @Test
    public void opensWithItsPlaylistBuiltOnceAndThenLoaded() throws Exception {
        open();
        assertEquals(Arrays.asList(firstTitle, secondTitle, StreamServer.STATION), rows());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // The playlist file is named after the screen, e.g. "Audio267262_playlist.json".
        runner.runUntil(() -> app.getFileStreamPath(screen + "_playlist.json").exists());

        // Opened again, the screen takes its saved playlist, even with the radio server away.
        controller.pause().stop().destroy();
        server.stop();
        open();
        assertEquals(Arrays.asList(firstTitle, secondTitle, StreamServer.STATION), rows());
    }

    @Test
    public void playsATappedRowAndFollowsThePlayer() throws Exception {
        open();
        // Row 1 holds the second track.
        row(1).performClick();
        runner.deliver();

        assertEquals(secondTitle, text(R.id.track_title));
        // 3000 ms gives 3 seconds, which TimeFormatter writes as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        SeekBar seekBar = view(R.id.seekbar);
        // A seek made by the user to 1500 ms. 1500 / 1000 gives 1 second, so "0:01" is shown.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        int position = audioService.getPosition();
        // The position stays at or after the seek point and below 2000 ms: the time it could play
        // between the seek and the pause.
        assertTrue(position >= 1500 && position < 2000);
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        // Resuming picks up within 100 ms of where playback paused, not from the start.
        assertTrue(audioService.getPosition() - position < 100);

        // Next goes from the second track to the station row, and prev comes back.
        click(R.id.next);
        assertEquals(StreamServer.STATION, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(secondTitle, text(R.id.track_title));

        chooseMenuItem(R.id.stop);
        assertTrue(audioService.isStopped());
        assertTrue(shown(R.id.play));
        // After stop, the current time reads "0:00" and the play button shows again.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextOnlyMarkARowWhileAnotherScreenPlays() throws Exception {
        // Picks a screen other than this one: Audio258276 when this run is Audio267262, and
        // Audio267262 otherwise.
        ActivityController<? extends Activity> other = open(screen.equals("Audio267262") ? "Audio258276" : "Audio267262");
        ((RecyclerView) other.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        runner.deliver();
        // Kept so the check below can compare by identity that the service still holds this very
        // playlist.
        Playlist playing = audioService.getPlaylist();
        // The other screen is stopped but not destroyed, so its track goes on playing until the
        // end of the test.
        other.pause().stop();

        open();
        // With no track chosen on this screen, next, next, prev ends on row 0, which the asserts
        // below show as marked.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);

        // The other screen's track plays on; this screen only marks the row it chose.
        assertTrue(audioService.isPlaying() && audioService.getPlaylist() == playing);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.row_state).getVisibility());

        // Play then starts the row this screen marked, in place of the other screen's track.
        click(R.id.play);
        assertEquals(firstTitle, text(R.id.track_title));
        other.destroy();
    }

    @Test
    public void returningToTheScreenLoadsItsSavedPlaylist() throws Exception {
        open();
        // The manager's status is stored by PlaylistStatus name in preferences named after the
        // screen. Waiting for "SAVED" makes the recorders below see only what happens on leaving
        // and coming back.
        runner.runUntil(() -> app.getSharedPreferences("com.lorneza.marionjola." + screen + ".PlaylistManager", 0)
                .getString("STATUS", "").equals("SAVED"));
        String broadcasts = "com.lorneza.marionjola." + screen + ".PlaylistManager.broadcast.";
        List<Intent> saved = ServiceRunner.record(broadcasts + "PLAYLIST_SAVED");
        List<Intent> loaded = ServiceRunner.record(broadcasts + "PLAYLIST_LOADED");

        // Leaving, the screen saves its playlist.
        controller.pause().stop();
        runner.runUntil(() -> !saved.isEmpty());
        // restart().resume() returns to the same instance without recreating it. The LOADED
        // broadcast shows the playlist is read back.
        controller.restart().resume();
        runner.runUntil(() -> !loaded.isEmpty());
        assertEquals(Arrays.asList(firstTitle, secondTitle, StreamServer.STATION), rows());
    }

    @Test
    public void shuffleAndRepeatModesShowAndStay() throws Exception {
        open();
        ImageButton shuffle = view(R.id.indicator_shuffle);
        ImageButton repeat = view(R.id.indicator_repeat);
        // off is the indicator's filter before any change. on is the play button's filter, the
        // colour an active indicator is expected to take.
        ColorFilter off = shuffle.getColorFilter();
        ColorFilter on = ((ImageButton) view(R.id.play)).getColorFilter();

        chooseMenuItem(R.id.shuffle_mode_on);
        assertEquals(on, shuffle.getColorFilter());
        chooseMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());

        // The next screen that opens shows the same modes.
        controller.pause().stop().destroy();
        open();
        assertEquals(on, ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The indicators themselves switch the modes back.
        click(R.id.indicator_shuffle);
        assertEquals(off, ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // From single repeat, two taps on the indicator reach off, as the icon and toast show.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsProgressShown() throws Exception {
        open();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // getActionView makes the item's action view exist before the item is chosen, so that its
        // expansion can be checked.
        refresh.getActionView();
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The action view is expanded as soon as refresh is chosen, and collapses once the
        // playlist has been expanded again.
        assertTrue(refresh.isActionViewExpanded());
        runner.runUntil(() -> !refresh.isActionViewExpanded());

        assertEquals(Arrays.asList(firstTitle, secondTitle, StreamServer.STATION), rows());
        // A refresh ends with the playlist saved again.
        runner.runUntil(() -> app.getSharedPreferences("com.lorneza.marionjola." + screen + ".PlaylistManager", 0)
                .getString("STATUS", "").equals("SAVED"));
    }

    @Test
    public void goesToTheCurrentTrackAndSharesWhatIsPlaying() throws Exception {
        open();
        chooseMenuItem(R.id.goto_current_track);
        // With nothing playing, the toast says there is no current track.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        chooseMenuItem(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        runner.deliver();
        chooseMenuItem(R.id.share);
        // While the station plays, the shared text names it and appends, after a space, the
        // server's base address.
        assertEquals(app.getString(R.string.listening_to, StreamServer.STATION) + " " + server.base(),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfABundledTrack() throws Exception {
        // Every bundled file that is read carries these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        chooseContextItem(0, app.getString(R.string.audio_context_menu_track_info));
        Dialog info = trackInfo();
        // The title comes from the file's tag only on screens whose flag says so; otherwise it is
        // the playlist title.
        assertEquals(titleFromTag ? "Tag Title" : firstTitle, text(info, R.id.title_text));
        assertEquals(showsTags ? "Tag Artist" : null, text(info, R.id.artist_text));
        assertEquals(showsTags ? "Tag Album" : null, text(info, R.id.album_text));
        assertEquals(showsTags ? "2019" : null, text(info, R.id.year_text));
        assertNotNull(text(info, R.id.description_text));
        // A bundled track has no stream status line.
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void showsTrackInfoOfAStreamFromItsServer() throws Exception {
        open();
        chooseContextItem(2, app.getString(R.string.audio_context_menu_track_info));
        Dialog info = trackInfo();
        // For the station, the title joins its name, a blank line made of two line separators, and
        // the song now playing as the server's status page reports it.
        assertEquals(StreamServer.STATION + System.lineSeparator() + System.lineSeparator() + server.currentSong(),
                text(info, R.id.title_text));
        // The status line starts with the online text and includes the server's maximum listeners.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
    }

    @Test
    public void showsTrackInfoOfAStreamWhoseStatusPageFails() throws Exception {
        open();
        // Stops the station and puts a TestServer on the same port that answers 500 for the status
        // page.
        server.stop();
        TestServer failing = new TestServer(8000);
        failing.serve("/7.html", 500, "text/html", new byte[0], 0);

        try {
            chooseContextItem(2, app.getString(R.string.audio_context_menu_track_info));
            Dialog info = trackInfo();
            // With no status from the server, the title is just the station's name and the status
            // line is hidden.
            assertEquals(StreamServer.STATION, text(info, R.id.title_text));
            assertEquals(null, text(info, R.id.shoutcast_text));

            // Asked again, Audio269708 keeps to the page that it knows has failed.
            info.dismiss();
            chooseContextItem(2, app.getString(R.string.audio_context_menu_track_info));
            trackInfo();
            // failing.requests counts the status-page requests made over the two dialogs: 1 on
            // Audio269708, which does not ask again, and 2 on the other screens.
            assertEquals(screen.equals("Audio269708") ? 1 : 2, failing.requests);
        }
        finally {
            // Stopped here because tearDown only stops the station server, which was already
            // stopped above.
            failing.stop();
        }
    }

    @Test
    public void setsARingtoneOnceSettingsAndStorageMayBeWritten() throws Exception {
        // Marks external storage as mounted so the screen does not refuse for lack of storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = open();
        // Refused at first, so that choosing a ringtone makes the screen ask.
        allowWritingSettings(false);
        chooseContextItem(0, app.getString(R.string.audio_context_menu_ringtone));

        // The user is asked to let the app change system settings, and allows it there.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's package.
        assertEquals("package:com.lorneza.marionjola", settings.intent.getDataString());
        // The op is allowed before the result comes back, as it would be once the user returns
        // from settings.
        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then storage, which the user grants.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The screen's request is the ringtone service intent. The shadow only records the start,
        // so the runner runs it.
        Intent request = shadowOf(app).getNextStartedService();
        // The extra key is SetRingtoneService's prefix plus "AUDIO_ITEM".
        assertEquals(firstTitle, ((AudioItem) request.getParcelableExtra("com.lorneza.marionjola.SetRingtoneService.AUDIO_ITEM")).title);
        runner.start(request);
        // Done once the service has made the copied track the default ringtone.
        runner.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both allowed, the other sounds are set at once.
        chooseContextItem(1, app.getString(R.string.audio_context_menu_notification_sound));
        runner.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        chooseContextItem(1, app.getString(R.string.audio_context_menu_alarm_sound));
        runner.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

        // A live stream is not set.
        chooseContextItem(2, app.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsNoRingtoneWhenSettingsOrStorageAreRefused() throws Exception {
        Activity screen = open();
        allowWritingSettings(false);
        chooseContextItem(0, app.getString(R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

        // Settings are allowed but storage is denied, so the ringtone service is not started.
        allowWritingSettings(true);
        chooseContextItem(0, app.getString(R.string.audio_context_menu_notification_sound));
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        runner.deliver();
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Nor without storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseContextItem(0, app.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesATrackFromItsMenu() throws Exception {
        open();
        chooseContextItem(0, app.getString(R.string.audio_context_menu_share));
        assertEquals(app.getString(R.string.listening_to, firstTitle), sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheListTheModesAndTheTrackInfo() throws Exception {
        // A screen that shows fewer rows than the list has.
        RuntimeEnvironment.setQualifiers("w320dp-h330dp");
        open();
        chooseMenuItem(R.id.shuffle_mode_on);
        ((RecyclerView) view(R.id.recycler)).scrollToPosition(2);
        chooseContextItem(2, app.getString(R.string.audio_context_menu_track_info));
        String title = text(trackInfo(), R.id.title_text);
        assertTrue(firstWholeRow() > 0);

        // recreate() destroys the screen and builds it again from its saved state, as a turn does.
        // The scroll position, the info dialog and the shuffle mode are expected to come back.
        controller.recreate();
        runner.runUntil(() -> rows().size() > 0);

        assertEquals(title, text(trackInfo(), R.id.title_text));
        assertTrue(firstWholeRow() > 0);
        // The shuffle indicator still has the play button's colour, so shuffle is still on.
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(), ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void turningNeitherReplaysTheAskedForTrackNorLosesTrackInfoOnItsWay() throws Exception {
        // Asks the screen to play track 1, the second row.
        controller = open(screen, 1);
        runner.runUntil(() -> audioService.isPlaying());
        assertEquals(secondTitle, audioService.getPlaylist().getCurrentItem().title);
        chooseMenuItem(R.id.stop);

        // The screen turns while the first track's tags are still being read. Android keeps the
        // progress dialog in the saved state, as Robolectric's dialogs do not.
        List<Runnable> reads = new ArrayList<>();
        // Captures the tag reads instead of running them, so the info dialog is still in progress
        // when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        chooseContextItem(0, app.getString(R.string.audio_context_menu_track_info));
        Bundle state = new Bundle();
        Bundle dialogs = new Bundle();
        // Builds the saved-dialogs bundle by hand, under the keys an Activity uses
        // ("android:savedDialogIds" and "android:dialog_<id>"), for dialog 3.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", shadowOf(controller.get()).getDialogById(3).onSaveInstanceState());
        controller.pause().saveInstanceState(state).stop().destroy();
        state.putBundle("android:savedDialogs", dialogs);
        // The screen is rebuilt from the same intent, which still asks to play track 1, and from
        // the saved state with the dialog in it.
        controller = Robolectric.buildActivity(controller.get().getClass(), controller.getIntent()).setup(state);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Finishes the last captured read only after the turn, so its result must reach the
        // rebuilt screen.
        reads.get(reads.size() - 1).run();

        // The info reaches the new screen and shows the first track's title.
        assertEquals(firstTitle, text(trackInfo(), R.id.title_text));
        runner.runUntil(() -> listsItsTracks(controller.get()));
        runner.deliver();
        // The player stays stopped, so the rebuilt screen did not play track 1 a second time.
        assertTrue(audioService.isStopped());
    }
}
