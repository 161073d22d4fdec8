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

/** What Audio258837 does that the other screens do not. */
@RunWith(RobolectricTestRunner.class)
public class Audio258837Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private StreamServer server;
    private ActivityController<Audio258837> controller;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(8000);
        AudioService audioService = runner.get(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }

        runner.close();
        server.stop();
        DataSource.reset();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The track info of a bundled track shows the file's own tags, its title tag first. */
    @Test
    public void showsTheTagsOfABundledTrack() throws Exception {
        // Every bundled file that is read carries these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_TITLE, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        controller = Robolectric.buildActivity(Audio258837.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        runner.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3
                && recycler.findViewHolderForAdapterPosition(0) != null);

        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
                controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("First Light", text(info, R.id.title_text));
        assertEquals("The Larks", text(info, R.id.artist_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("The day begins", text(info, R.id.description_text));
    }
}
