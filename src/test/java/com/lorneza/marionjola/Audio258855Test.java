package com.lorneza.marionjola;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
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

/** What Audio258855 does that the other screens don't: its track info shows a bundled file's own tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio258855Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private StreamServer server;
    private ActivityController<Audio258855> controller;

    @Before
    public void setUp() throws Exception {
        server = new StreamServer(8000);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                runner.get(AudioService.class).onBind(null));
        // A bundled file is known to the retriever by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        runner.close();
        server.stop();
        DataSource.reset();
    }

    @Test
    public void showsTheTagsOfABundledTrack() throws Exception {
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio258855/playlist_739354_633959_258855/song1.wav")) {
            DataSource song = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn Chorus");
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Gulls");
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
            ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }

        controller = Robolectric.buildActivity(Audio258855.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        runner.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();

        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(R.string.audio_context_menu_track_info))) {
                controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Dawn Chorus", text(info, R.id.title_text));
        assertEquals("The Gulls", text(info, R.id.artist_text));
        assertEquals("Tides", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A quiet opening", text(info, R.id.description_text));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
