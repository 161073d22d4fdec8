package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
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

/** What Audio269708 does that the other screens don't: its track info shows a bundled track's tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio269708Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private StreamServer server;
    private ActivityController<Audio269708> controller;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(8000);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                runner.get(AudioService.class).onBind(null));

        // Every bundled file that is read reads as the one tagged here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Greeters");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Salutations");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        runner.close();
        server.stop();
        DataSource.reset();
    }

    private Dialog trackInfo() throws Exception {
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTheTagsOfABundledTrackAndKeepsThemOnRotation() throws Exception {
        controller = Robolectric.buildActivity(Audio269708.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        runner.runUntil(() -> list.findViewHolderForAdapterPosition(0) != null);

        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        // The first item of a row's menu is its track info.
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));

        Dialog info = trackInfo();
        assertEquals("Hello", text(info, R.id.title_text));
        assertEquals("The Greeters", text(info, R.id.artist_text));
        assertEquals("Salutations", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));

        controller.recreate();
        info = trackInfo();
        assertEquals("The Greeters", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
    }
}
