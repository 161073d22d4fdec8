package com.lorneza.marionjola;

/**
 * One entry of the download cache: the state of a uri and the file that holds its download.
 */
public class CacheItem {
    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    String uri = "";
    CacheState state = CacheState.NONE;
    /**
     * The name of the downloaded file in the cache directory; empty before a download is queued.
     */
    String fileName = "";
    /**
     * Set while the downloaded file is kept in the cache.
     */
    boolean cached;
    /**
     * The playback position kept for the entry, in milliseconds.
     */
    int progress;

    /**
     * Returns a new item on each call, with an empty uri and file name and state NONE, so callers
     * never share one.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
