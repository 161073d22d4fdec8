/*
 * Reads the tags of the file behind the first descriptor with a MediaMetadataRetriever and passes
 * TrackData.read's result, or null on any failure, to the callback.
 */
package com.lorneza.marionjola;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file, and closes the file.
 */
public class AssetProbeTask extends LoaderTask<AssetFileDescriptor, TrackData> {
    private final InfoCallback callback;

    AssetProbeTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read; try-with-resources closes it whether reading succeeds or throws.
        try (AssetFileDescriptor file = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                // The offset and length select the track's slice, since an asset descriptor can
                // cover part of a larger file.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                return TrackData.read(retriever);
            }
            finally {
                retriever.release();
            }
        }
        catch (IOException | RuntimeException e) {
            // Null tells the callback that no tags could be read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        callback.onTrackInfo(data);
    }
}
