package com.lorneza.marionjola;

/**
 * Told a stream's status; StreamMetadata.empty() when the server's status page could not be read.
 */
public interface DownloadListener {
    void onMetadataReady(StreamMetadata metadata);
}
