/*
 * Copies the title, artist, album and year tags from a media retriever into a plain holder.
 */
package com.lorneza.marionjola;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackData {
    String title;
    String artist;
    String album;
    String year;

    /**
     * The retriever must already have a data source set. Any tag the file lacks is left null in
     * that field. The retriever is not released here.
     */
    static TrackData read(MediaMetadataRetriever retriever) {
        TrackData data = new TrackData();

        data.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        return data;
    }
}
