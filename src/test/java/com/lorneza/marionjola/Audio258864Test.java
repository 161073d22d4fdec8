package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;

/** What Audio258864 does that the other screens do not. */
@RunWith(RobolectricTestRunner.class)
public class Audio258864Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private StreamServer server;
    private ActivityController<Audio258864> controller;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(8000);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                runner.get(AudioService.class).onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        runner.close();
        server.stop();
        DataSource.reset();
    }

    /** The title tag of a bundled track names it in its track info; the rest comes from the row. */
    @Test
    public void showsTheTitleTagOfABundledTrack() throws Exception {
        // Every bundled file reads as one source, which carries a title tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Open Road (tagged)");

        controller = Robolectric.buildActivity(Audio258864.class).setup();
        runner.runUntil(() -> {
            RecyclerView.Adapter<?> rows = ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
            return rows != null && rows.getItemCount() == 3;
        });
        shadowOf(Looper.getMainLooper()).idle();

        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView
                .createContextMenu(menu);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Open Road (tagged)", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Setting out", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
