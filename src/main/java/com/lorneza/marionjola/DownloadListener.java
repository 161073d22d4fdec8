package com.lorneza.marionjola;

/**
 * Told a stream's status; StreamMetadata.empty() when the server's status page could not be read,
 * after onStatusMessage(streamUri, -1).
 */
public interface DownloadListener {
    void onMetadataReady(StreamMetadata metadata);

    /**
     * Does nothing unless overridden. Downloader passes -1 when the status page cannot be read.
     */
    default void onStatusMessage(String streamUri, int code) {
    }
}
