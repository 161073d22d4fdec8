package com.lorneza.marionjola;

/**
 * Told an audio file's tags; null when the file could not be read.
 */
public interface InfoCallback {
    /**
     * Called on the main thread from ItemLoadTask's onPostExecute.
     */
    void onTrackInfo(TrackData data);
}
