package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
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

/** What Audio268854 does that the other screens do not. */
@RunWith(RobolectricTestRunner.class)
public class Audio268854Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private StreamServer server;
    private ActivityController<Audio268854> controller;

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

    /** A bundled track whose tags cannot be read: its own listener still shows what the playlist tells of it. */
    @Test
    public void showsTrackInfoOfABundledTrackWhoseTagsCannotBeRead() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"), new RuntimeException("unreadable"));

        controller = Robolectric.buildActivity(Audio268854.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        runner.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();

        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Spring", text(info, R.id.title_text));
        assertEquals("Fresh leaves", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
