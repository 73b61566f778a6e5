/*
 * Writes one in-memory audio cache map to disk on IntentService's worker thread. onHandleIntent
 * looks the map up in AudioCacheService by the FILENAME extra and writes it through the static
 * write helper, which AudioCacheUpdater shares. It reports the outcome in one local broadcast. The
 * service moves itself to the foreground in onCreate, using the notification built here for both
 * services.
 */
package com.mivorio.dev380672.app382592;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under the FILENAME extra to that
 * app-private file and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes to a temporary file that replaces the old one only when complete.
     */
    static synchronized void write(File file, AudioCacheMap map) throws IOException {
        // The class lock spans both write and rename, so AudioCacheSaver and AudioCacheUpdater,
        // which both call this, never use the temporary file at the same time.
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            map.write(out);
        }
        // On a failed rename the old file is left as it was and the partial temporary file is
        // removed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    /**
     * The notification of the cache file services, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the service is in the foreground before its first intent is
        // handled. AudioCacheUpdater uses the same id, so the two share one notification.
        startForeground(R.id.audio_cache_file_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or the write throws.
        String result = "ERROR";
        // Checked before writing, so once destroy has begun no new write starts.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(getFileStreamPath(filename), map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.mivorio.dev380672.app382592.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater, only FILENAME is sent back, not the request's other
        // extras.
        resultIntent.putExtra("com.mivorio.dev380672.app382592.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
