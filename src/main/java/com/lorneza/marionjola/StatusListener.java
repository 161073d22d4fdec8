package com.lorneza.marionjola;

import com.lorneza.marionjola.CacheItem.CacheState;

/**
 * Told of every change to a cache entry, with the entry's state after the change.
 */
public interface StatusListener {
    /**
     * The uri names the cache entry. The listener gets only the new state, never the one before
     * it.
     */
    void onStatusChanged(String uri, CacheState status);
}
