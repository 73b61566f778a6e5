/*
 * One mutable record per track for the audio cache, whose public fields are read and written
 * directly; cached starts false and state starts at NONE.
 */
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
     * The track's playback position in milliseconds: AudioService stores it when it pauses, stops
     * or leaves the track, and the players reset it to 0 through AudioCacheService.setItemSize.
     */
    public int size;

    /**
     * Returns a new instance on each call, so a caller can change its fields without affecting
     * another caller's item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
