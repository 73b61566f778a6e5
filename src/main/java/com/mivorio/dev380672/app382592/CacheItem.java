package com.mivorio.dev380672.app382592;

/**
 * The audio cache's record of one track: its state, whether its file is downloaded, the file's
 * name in the cache directory, and a size or playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Set through AudioCacheService.setItemSize; the players reset it to 0 with the track's
     * playback position.
     */
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
