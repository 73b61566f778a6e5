/*
 * Loads a saved audio cache file on IntentService's worker thread. onHandleIntent resolves the
 * FILENAME extra to an app-private file and fills a fresh AudioCacheMap through the static read
 * helper, which AudioCacheUpdater also uses. It then hands the map to AudioCacheService, unless
 * the service is being destroyed. Every request ends in exactly one local broadcast whose action
 * ends in the result word.
 */
package com.mivorio.dev380672.app382592;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache file named by the FILENAME extra into a new AudioCacheMap, registers it
 * with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static void read(File file, AudioCacheMap map) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            map.read(in);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + file.getPath(), e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for a read that throws.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                // This map has no delete callback. Records dropped while reading past the default
                // size still have their files deleted, but no one is told.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    read(file, map);
                    // Checked after the read, so a map finished while the service is going down is
                    // dropped instead of registered.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCacheMap(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent resultIntent = new Intent("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so receivers can match the reply to their request.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
