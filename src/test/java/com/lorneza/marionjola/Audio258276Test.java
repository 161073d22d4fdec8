package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.List;

/** Paths of Audio258276 that the shared screen tests do not take. */
@RunWith(RobolectricTestRunner.class)
public class Audio258276Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private StreamServer server;
    private AudioService audioService;
    private ActivityController<Audio267262> other;
    private ActivityController<Audio258276> controller;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(8000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        audioService = runner.get(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : new ActivityController<?>[] {controller, other}) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }

        runner.close();
        server.stop();
    }

    private <A extends Activity> ActivityController<A> open(Class<A> screen) throws Exception {
        ActivityController<A> opened = Robolectric.buildActivity(screen).setup();
        RecyclerView recycler = opened.get().findViewById(R.id.recycler);

        runner.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private View row(ActivityController<?> screen, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        controller.get().findViewById(id).performClick();
        runner.deliver();
    }

    @Test
    public void previousAndNextChooseARowWhileAnotherScreenPlays() throws Exception {
        other = open(Audio267262.class);
        row(other, 1).performClick();
        runner.deliver();
        Playlist playing = audioService.getPlaylist();

        controller = open(Audio258276.class);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);

        // The other screen's track plays on; this screen only marks the row it chose.
        assertTrue(audioService.isPlaying() && audioService.getPlaylist() == playing);
        assertEquals(View.VISIBLE, row(controller, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, row(controller, 1).findViewById(R.id.row_state).getVisibility());

        click(R.id.play);
        assertEquals("Sunrise", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void returningToTheScreenLoadsItsSavedPlaylist() throws Exception {
        controller = open(Audio258276.class);
        runner.runUntil(() -> app.getSharedPreferences("com.lorneza.marionjola.Audio258276.PlaylistManager", 0)
                .getString("STATUS", "").equals("SAVED"));
        controller.pause().stop();
        runner.deliver();

        List<Intent> loaded = ServiceRunner.record("com.lorneza.marionjola.Audio258276.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.restart().resume();
        runner.runUntil(() -> !loaded.isEmpty());
        assertEquals("Riverside", ((TextView) row(controller, 1).findViewById(R.id.row_title)).getText().toString());
    }
}
