/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by URL and hands the real work to other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * named cache files, and AudioCacheUpdater records downloads that finish after the active cache
 * has changed. Four inner receivers, registered in onCreate and unregistered in onDestroy, take
 * those services' local broadcasts, update the map and re-announce results as AudioCache
 * broadcasts. Each started download adds one to activeDownloads and holds the service in the
 * foreground, and each reply for a URL in pendingDownloads removes one. When the count reaches
 * zero, the map is saved if lastUpdateTime is newer than lastSaveTime. A static registry maps
 * cache filenames to maps, so a map outlives the service instance that built it. savingFileName
 * and loadingFileName stop a second save or load of the same file from starting while one is
 * running.
 */
package com.mivorio.dev380672.app382592;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Static, so every instance of the service shares one registry; registerCacheMap creates it on
     * first use and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;    // these are strong references to all audio cache maps held in memory

    /**
     * Counts downloads started through showForeground. The DOWNLOADED, CANCELLED and ERROR
     * handlers lower it only for URLs still in pendingDownloads, and clamp it at zero before
     * saving and leaving the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file the current map belongs to, and empty until one is chosen. Each
     * download and cancel request carries it, so a reply can be matched to the map that was
     * current when the request was sent.
     */
    private String currentFileName = "";
    /**
     * Names the file a save is running for. startSave will not start a second save under the same
     * name, and saver replies are handled only when their filename matches this value.
     */
    private String savingFileName;
    /**
     * Names the file a load is running for. loadFile ignores a repeat request for this name, and
     * each loader reply for it resets the field to "".
     */
    private String loadingFileName;
    /**
     * When a saver reply arrives and this is non-empty, that file is loaded and the field is
     * cleared.
     */
    private String pendingFileName = "";
    /**
     * URLs whose download was started and not yet answered. The field is set to null instead of
     * holding an empty set, so every reader goes through isQueued or checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set when the saver reports SAVED for savingFileName. hasPendingUpdate compares it with
     * lastUpdateTime.
     */
    private long lastSaveTime;
    /**
     * Updated by each map status change through cacheCallback, and after each load or merge.
     */
    private long lastUpdateTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used as the size argument for every AudioCacheMap this service creates: the field
     * initializer, onCreate and setCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The four setters pass straight through to the current map, and do nothing once onDestroy has
     * set cacheMap to null.
     */
    public final void setItemStatus(String key, CacheItem.CacheState value) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, value);
        }
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, value);
        }
    }

    public final void setItemSize(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setSize(key, value);
        }
    }

    public final void setItemInfo(String key, int size, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setInfo(key, size, state);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file, unless the name is null, empty or already
     * loading. The loader's reply reaches AudioCacheLoaderReceiver, which resets loadingFileName.
     */
    final void loadFile(String name) {
        if (name != null && name.length() > 0 && !name.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev380672.app382592.extra.FILENAME", name);
            // Set before the service starts, so a second call with the same name while the loader
            // runs is ignored.
            this.loadingFileName = name;
            startService(intent);
            // The requested file is being loaded now, so it no longer needs to wait for a save to
            // finish.
            if (name.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * The getters below return neutral values when there is no map: an empty item, "" or false.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemName(key);
        }
        return "";
    }

    /**
     * Returns true when the request is handled: the URL is already pending, the file is already on
     * disk, or a new download was queued. Returns false when there is no map, the URL is null or
     * empty, or caching is disabled. The reply comes back asynchronously through
     * FileDownloaderReceiver.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a pending URL does not add to activeDownloads.
        if (isQueued(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // A downloaded flag in the map is trusted only if the file still exists. If the file
            // was removed from disk, exists() is false and the code falls through to download it
            // again.
            if (!overwrite && cacheMap.isDownloaded(url)) {
                String filepath = this.cacheMap.getFilePath(url);
                File file = new File(filepath);
                if (file.exists()) {
                    // A cache hit sets the status to READY and broadcasts ALREADY_IN_CACHE. It
                    // neither enters the foreground nor changes activeDownloads.
                    this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, filepath);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // QUEUED is set first, because cancelDownload only sends a cancel for QUEUED or
                // DOWNLOADING items.
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // Creates any missing parent directories and ignores the result; if the directory
                // already exists, nothing changes.
                dir.mkdirs();
                // The new path is stored in the map, and TO_PATH is then read back from the map,
                // so the downloader and the map agree on the target file.
                String filepath = cacheMap.createFilePath(url);
                cacheMap.setPath(url, filepath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev380672.app382592.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.mivorio.dev380672.app382592.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", autoplay);
                // The filename tag lets FileDownloaderReceiver decide whether to update the
                // current map or hand the result to AudioCacheUpdater for a cache that is no
                // longer active.
                intent.putExtra("com.mivorio.dev380672.app382592.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev380672.app382592.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev380672.app382592.extra.OVERWRITE", false);

                // Tells the downloader to treat a text/html response as unacceptable.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev380672.app382592.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Enters the foreground and counts one more active download for every download
                // started here; its DOWNLOADED, CANCELLED or ERROR reply counts it down again.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added after the downloader starts. A repeat download() call for the same URL
                // then returns true early and does not count a second download.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * The set is created lazily, because the reply handlers drop it back to null when it empties.
     */
    private void addPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    /**
     * Shorthand for a download that does not overwrite and does not autoplay.
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * This and the other AudioCache broadcasts go through LocalBroadcastManager, so only receivers
     * in this app process get them.
     */
    final void broadcastDownloaded(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.TO_PATH", filepath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.TO_PATH", filepath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true whenever caching is enabled and the map marks the URL downloaded, even when the
     * stored path is empty and nothing is done. If the file exists, it is deleted on a
     * FileDeleteTask, and the map is updated and DELETED or ERROR is broadcast when that finishes.
     * If the file is already gone, only the map is updated, at once and without a broadcast.
     */
    public final boolean deleteDownload(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && CacheSettings.isCacheEnabled()
                && this.cacheMap.isDownloaded(url)) {
            final String filepath = this.cacheMap.getFilePath(url);
            // The task may end after onDestroy has nulled cacheMap, so it updates this map.
            final AudioCacheMap map = this.cacheMap;
            if (filepath != null && filepath.length() > 0) {
                File file = new File(filepath);
                if (file.exists()) {
                    // This callback runs after deleteDownload has returned, so it uses the
                    // captured map, url and filepath instead of the fields.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                map.setFlag(url, false);
                                map.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, filepath);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    });
                    task.execute(filepath);
                } else {
                    // With no file on disk, only the flag and status are reset, and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.TO_PATH", filepath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. activeDownloads and pendingDownloads
     * change only when FileDownloader answers with CANCELLED, not here.
     */
    public final void cancelDownload(String url) {
        if (this.cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getStatus(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev380672.app382592.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev380672.app382592.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev380672.app382592.extra.AUDIO_CACHE_FILENAME", currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Handles FileDownloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * Each handler touches the current map only when the reply is tagged with currentFileName or
     * the map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The flag is true only when the reply's filename equals currentFileName; a missing
            // filename leaves it false.
            boolean forCurrentCache = false;
            String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFileName)) {
                forCurrentCache = true;
            }

            if ("com.mivorio.dev380672.app382592.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file is downloading
                String url = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCache || cacheMap.contains(url))) {
                    String path = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.TO_PATH");
                    // Marks the item DOWNLOADING and adds it to pendingDownloads; the add does
                    // nothing if download() already did it. It then re-broadcasts the event with
                    // the target path.
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, path);
                }
            }

            if ("com.mivorio.dev380672.app382592.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // a file has successfully downloaded
                String url = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.TO_PATH");

                        // The flag is set before the status, so listeners woken by the DOWNLOADED
                        // status change already see the item as downloaded.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent fires only when AUTOPLAY is true and one was supplied.
                        // A PendingIntent that has been cancelled is skipped.
                        if (intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // notify activities
                        boolean wasQueued = isQueued(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast for every matching reply, whether or not this
                        // service started the download.
                        broadcastDownloaded(url, path);
                        // With two downloads started, activeDownloads is 2. The first DOWNLOADED
                        // lowers it to 1 and the service stays in the foreground. The second
                        // lowers it to 0, which saves changes if any and removes the notification.
                        if (wasQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // add to whatever cache map was active when the message was sent
                    if (!forCurrentCache) {
                        String path = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            // All of the downloader's extras are copied first, so the updater gets
                            // AUTOPLAY and AUTOPLAY_INTENT; filename, KEY and PATH are then set
                            // explicitly.
                            Intent updateIntent = new Intent("com.mivorio.dev380672.app382592.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // pass all download parameters to the updater
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev380672.app382592.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev380672.app382592.extra.KEY", url);
                            updateIntent.putExtra("com.mivorio.dev380672.app382592.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the single foreground notification with the file's name and progress.
            // Missing byte counts default to 0, and both counts are cast to int for setProgress.
            if ("com.mivorio.dev380672.app382592.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCache || cacheMap.contains(url))) {
                    long progress = intent.getLongExtra("com.mivorio.dev380672.app382592.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev380672.app382592.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.TO_PATH");
                    String displayName = "";
                    // Keeps the text after the last '/', or after the last '\\' when there is no
                    // '/'. For example, "/x/y/song.mp3" gives "song.mp3", and a path with neither
                    // separator is shown whole.
                    if (path != null) {
                        displayName = path;
                        int pos = displayName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = displayName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = displayName.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED. The counters change only if this service is still tracking
            // the URL.
            if ("com.mivorio.dev380672.app382592.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCache || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                    if (isQueued(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item ERROR and re-broadcasts an AudioCache ERROR: a non-empty
            // ERROR_MESSAGE travels in the FILE extra, and otherwise broadcastError is used.
            if ("com.mivorio.dev380672.app382592.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
                if (url != null && url.length() > 0 && (forCurrentCache || cacheMap.contains(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheState.ERROR);

                    String error = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev380672.app382592.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isQueued(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName only if something changed since the last save.
     * startSave also drops the request when the name is empty, the map is null or a save of that
     * file is already running.
     */
    private void saveIfModified() {
        if (hasPendingUpdate()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Handles AudioCacheUpdater's replies to the SET_DOWNLOADED requests sent for other cache
     * files. Unlike the downloader receiver, it does not match the reply against currentFileName.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev380672.app382592.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.PATH");
                    // The autoplay PendingIntent reaches this point because every downloader extra
                    // was copied into the updater request.
                    if (intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; only the counter bookkeeping
                        // depends on whether the key is still pending.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update only releases the pending entry and the count; no
            // broadcast reaches listeners.
            if ("com.mivorio.dev380672.app382592.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev380672.app382592.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current map and then
     * deleted. It is skipped for an empty name, a name marked not found, or the current file.
     * loadingFileName is not set, so this request does not block loadFile. The result is handled
     * in the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        boolean ok = (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName));
        if (ok) {
            // tell the cache loader to read in the cache, but only if it's not already loaded
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev380672.app382592.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev380672.app382592.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Each call counts one more download. All of them share one notification id, so there is a
     * single notification however many downloads run.
     */
    private void showForeground(Notification notification) {
        this.activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Field initializers have already run when this is called. Because localBroadcastManager is
     * first set here, no broadcast helper may run before onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // setup loader
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder uses; the channel has low importance and is hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // register callback listeners
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        this.cacheMap.statusListener = cacheCallback;

        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev380672.app382592.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev380672.app382592.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev380672.app382592.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev380672.app382592.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            // The filter includes the saver's SAVED, CANCELLED and ERROR actions; savingFileName
            // starts out empty, so the first startSave is not blocked.
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev380672.app382592.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev380672.app382592.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev380672.app382592.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can change state during teardown.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because the save reads the current map.
        saveIfModified();
        // The map may stay in the static registry, so its callbacks are detached to stop it
        // calling back into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        // Once this is null, the public getters return defaults and the setters do nothing.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind, and not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond making sure the
     * service is running. START_NOT_STICKY means Android will not restart the service on its own
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev380672.app382592.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev380672.app382592.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
            // When FILENAME is missing or empty, the current file is used; if there is no current
            // file either, filename stays empty and startSave ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // With ONLY_IF_CHANGED true, lastUpdateTime 2000 and lastSaveTime 3000,
            // hasPendingUpdate is false and no save starts.
            if (!intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.ONLY_IF_CHANGED", false) || hasPendingUpdate()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.mivorio.dev380672.app382592.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            this.loadFile(filename);
        } else if (action.equals("com.mivorio.dev380672.app382592.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev380672.app382592.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev380672.app382592.extra.AUTOPLAY_INTENT");
            // Starts a download with the overwrite, autoplay and PendingIntent values taken from
            // the intent's extras.
            this.download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev380672.app382592.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
            this.deleteDownload(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * A generic error broadcast whose FILE extra carries no name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message in ERROR_MESSAGE and the affected name in FILE.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev380672.app382592.extra.TO_PATH", filepath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Package-private; set in onCreate and used by every broadcast helper and receiver in this
     * class.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * cacheCallback passes each status change on to this listener when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Handles AudioCacheSaver's replies. A reply whose filename differs from savingFileName is
     * ignored. Each of the three outcomes resets savingFileName and then starts loading any
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev380672.app382592.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A new lastSaveTime makes hasPendingUpdate false until the next status change
                    // or load moves lastUpdateTime past it.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev380672.app382592.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev380672.app382592.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev380672.app382592.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader's replies. Merge-and-delete loads and ordinary loads are told apart
     * by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.MERGE_AND_DELETE", false)) {
                    boolean ok = false;
                    boolean broadcast = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFileName)) {
                            // Only a map registered under the loaded filename can be merged. If
                            // there is none, ok stays false and nothing is broadcast.
                            AudioCacheMap mergedMap = getCacheMap(filename);
                            if (mergedMap != null) {
                                mergedMap.deleteCallback = deleteCallback;
                                mergedMap.statusListener = cacheCallback;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes current and is registered under currentFileName;
                                // registerCacheMap does nothing when that name is empty.
                                if (mergedMap != cacheMap && cacheMap != null) {
                                    mergedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = mergedMap;
                                registerCacheMap(currentFileName, cacheMap);
                                broadcast = true;

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // record that this filename is gone so we don't try to load it in the future
                                markNotFound(AudioCacheService.this, filename);
                                // Removed so getCacheMap no longer returns a map whose file has
                                // been deleted.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                ok = true;
                            }
                        }
                    }

                    if (ok) {
                        if (broadcast) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                } else if (filename != null && filename.equals(loadingFileName)) {
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            // In a merge, a missing file is recorded so that later mergeAndDelete calls skip it.
            // In an ordinary load, the error is broadcast only for the file being loaded.
            if ("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.MERGE_AND_DELETE", false)) {
                    // record which caches don't actually exist so we don't keep trying to load them in the future
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev380672.app382592.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FILENAME");
                // Errors from merge loads are ignored; only the file in loadingFileName produces
                // an error broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Static registry writer. A null or empty filename is ignored, and a null value removes the
     * entry. ConcurrentHashMap throws on null values, which is why null removes instead.
     */
    public static void registerCacheMap(String filename, AudioCacheMap value) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(filename, value);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Called by AudioCacheMap with the result of deleting a file; it answers with a DELETED
     * broadcast or an ERROR carrying the formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, final String filepath, boolean success) {
            if (success) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Declared after deleteCallback, so this initializer sees it non-null. Java runs instance
     * field initializers in textual order.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteCallback);
    /**
     * Each map status change moves lastUpdateTime, which makes hasPendingUpdate true. It also
     * broadcasts STATUS_CHANGE and forwards the change to statusListener.
     */
    private AudioCacheInterface.StatusListener cacheCallback = new AudioCacheInterface.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState state) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChanged(url, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * With no map registered under filename, it installs and registers an empty map and starts a
     * load that fills it in later. Otherwise it reuses the registered map, rewires the callbacks
     * to this service and, when load is true, merges the current entries into it. currentFileName
     * is set last in both cases.
     */
    private void setCurrentFile(String filename, boolean load) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = cacheCallback;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheCallback;
            if (load && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        this.currentFileName = filename;
    }

    /**
     * An empty name or the current name does nothing. With no current file yet, the new file is
     * adopted with load true, so entries gathered before any file was chosen are merged. Otherwise
     * the current cache is saved first and the switch does not merge. For example, moving from "a"
     * to "b" starts a save of "a", then looks up "b" in the registry.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    // already on the requested cache
                    return;
                }
                // This is the case where cacheMap exists but no file has been chosen yet.
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // save the current cache before switching
                saveCurrent();
            }
            // Also reached when cacheMap is null, which switches without saving.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Registers the map under its current name, so the registry holds it after the switch, then
     * saves it.
     */
    private void saveCurrent() {
        registerCacheMap(this.currentFileName, this.cacheMap);
        saveCacheFile(this.currentFileName);
    }

    /**
     * Always saves the current map, under whatever name is given; SAVE_CACHE can pass a name other
     * than currentFileName.
     */
    private void saveCacheFile(String filename) {
        startSave(filename, cacheMap);
    }

    private void broadcastStatusChanged(String url, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app382592.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the enum constant's name, such as "DOWNLOADING".
        intent.putExtra("com.mivorio.dev380672.app382592.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev380672.app382592.extra.FILE", url);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * SharedPreferences file that holds one boolean per cache filename, under the key "notfound_"
     * followed by the name.
     */
    private static final String PLAYLIST_NOTFOUND_PREFS = "AudioCacheService";

    /**
     * For a file named "list1", this reads "notfound_list1" and defaults to false. A null or empty
     * name also gives false.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PLAYLIST_NOTFOUND_PREFS, Context.MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * apply() writes the change asynchronously; only true is ever written here.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PLAYLIST_NOTFOUND_PREFS, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With an update at 5000 and a save at 4000, this returns true; at equal times it returns
     * false.
     */
    private boolean hasPendingUpdate() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Sets savingFileName before starting the saver, so a second request for the same file is
     * dropped until AudioCacheSaverReceiver clears it. The map is registered first under the
     * filename. ContextCompat starts the saver as a foreground service on Android O and later, and
     * with startService before that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev380672.app382592.extra.FILENAME", filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built once and reused. Settings made on the shared builder, such as text and progress, carry
     * over to the next build, which is why download() resets the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null URL or while no download is pending.
     */
    final boolean isQueued(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }
}
