/*
 * Records one finished download in a saved audio cache file. The map AudioCacheService already
 * holds is preferred, so the change is visible in memory at once; otherwise a map is built from
 * the file on disk. After the record is updated, the file is written with AudioCacheSaver's
 * helper. Runs on IntentService's worker thread in the foreground and answers with one local
 * broadcast.
 */
package com.mivorio.dev380672.app382592;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map in
 * memory if AudioCacheService holds one, else the file's records) and saves that file. Broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing name, key or path, goes straight to the ERROR broadcast.
        if ("com.mivorio.dev380672.app382592.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // With no map registered, start from the file's records, or from none if the file
                // does not exist yet.
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        AudioCacheLoader.read(file, map);
                    }
                }
                // The status is set last because it is the only step that notifies the map's
                // listener. The listener then finds path and flag already in place.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // A registered map has already been changed by now; cancellation only skips the
                // write to disk.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Also reached when the map came from AudioCacheService, so the saved file
                    // then holds every record of that map, not just this one.
                    AudioCacheSaver.write(file, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.mivorio.dev380672.app382592.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
