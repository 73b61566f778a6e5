/*
 * Declares the listener through which a cache reports each record's new state, keyed by url.
 */
package com.mivorio.dev380672.app382592;

/**
 * What the audio cache offers its clients. AudioCacheService implements it, so its bare
 * StatusListener is this one.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
