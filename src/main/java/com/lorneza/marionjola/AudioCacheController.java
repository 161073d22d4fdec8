package com.lorneza.marionjola;

import android.app.PendingIntent;

import com.lorneza.marionjola.CacheItem.CacheState;

/**
 * What a bound client may ask of the download cache: its entries, their downloads and their
 * cache file.
 */
public interface AudioCacheController {
    /**
     * Every method names an entry by its track's uri.
     */
    void setItemState(String uri, CacheState status);

    void setItemFlag(String uri, boolean value);

    void changeCacheFile(String filename);

    void mergeAndDeleteFile(String filename);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getItemPath(String uri);
}
