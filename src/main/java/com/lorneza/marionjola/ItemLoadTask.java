/*
 * Reads an audio file's tags with MediaMetadataRetriever on a worker thread. It passes the
 * TrackData, or null on any failure, to the callback on the main thread.
 */
package com.lorneza.marionjola;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on this device or on a server.
 */
public class ItemLoadTask extends LoaderTask<String, TrackData> {
    private final InfoCallback callback;

    ItemLoadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            try {
                // Network urls use the overload that takes request headers, given here as an empty
                // map. Local paths use the plain overload.
                if (URLUtil.isNetworkUrl(uris[0])) {
                    retriever.setDataSource(uris[0], new HashMap<String, String>());
                }
                else {
                    retriever.setDataSource(uris[0]);
                }

                return TrackData.read(retriever);
            }
            finally {
                // The retriever is released on both success and failure. The outer catch also
                // covers any exception that release throws.
                retriever.release();
            }
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackData data) {
        callback.onTrackInfo(data);
    }
}
