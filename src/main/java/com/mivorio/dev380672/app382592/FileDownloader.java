package com.mivorio.dev380672.app382592;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A service for downloading files
 */

public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel or onDestroy; onHandleIntent checks it after the download returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URIs cancelled while their request still waits in the queue; onHandleIntent skips them.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    LocalBroadcastManager broadcastManager;
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file from the internet.  The intent can be used as a basis for the callback intent so anything in the
     * original intent will be sent back when the operation is finished and can be used for identifying what to do with
     * the result.
     *
     *
     * @param fromUri The URL to download
     * @param toPath The path to download to. If this is a directory then the file name is guessed from the URL.
     * @param intent The intent to use as a base for built-up callback intents
     *
     * @return The downloaded file, or null on failure
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean forceDownload, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File downloadFile = new File(toPath);
        if (downloadFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            // Thrown before the try block, so no ERROR broadcast is sent and the Wifi lock is
            // never taken.
            if (fileName == null) {
                // Unable to determine download filename
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            downloadFile = new File(downloadFile, fileName);
        }

        // Unless forced, don't overwrite files we've already downloaded, just return the already downloaded file
        if (!forceDownload && downloadFile.exists()) {
            // No DOWNLOADING broadcast is sent here; onHandleIntent still reports DOWNLOADED
            // unless cancelled.
            return downloadFile;
        }

        // Ask the OS to leave the Wifi on while we download so we don't run into connectivity issues
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifi = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            //noinspection ConstantConditions
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // File path to pass back to the client in the result intent
            String toCanonicalPath = downloadFile.getAbsolutePath();

            {
                // Send intent to notify client that a download is in progress
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.DOWNLOADING");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    // putExtras will copy all of the extra parameters of intent when it was passed to this service
                    progressIntent.putExtras(intent.getExtras());
                }

                // Set after the request extras are copied, so these values replace any same-named
                // extras from the request; every broadcast here follows this order.
                progressIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev380672.app382592.extra.TO_PATH", toCanonicalPath);

                broadcastManager.sendBroadcast(progressIntent);
            }

            // Get the actual file
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri, downloadFile, acceptHeader, unacceptableMimeTypes, progressReporter);

            return downloadFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            // ERROR_MESSAGE is null when the exception has no message; the caller then gets null
            // and sends nothing more.
            this.broadcastError(fromUri, e.getMessage(), intent);
            return null;
        }
        finally {
            // We're finished
            if (wifiLock != null && wifiLock.isHeld()) {
                // isHeld covers the case where acquire threw and the lock was never taken.
                wifiLock.release();
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void broadcastCancelled(String fromUrl, Intent requestIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy any parameters from the original request supplied by the client
        if (requestIntent != null) {
            resultIntent.putExtras(requestIntent.getExtras());
        }

        resultIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", fromUrl);

        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String fromUrl, String errorMessage, Intent requestIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy any parameters from the original request supplied by the client
        if (requestIntent != null) {
            resultIntent.putExtras(requestIntent.getExtras());
        }

        resultIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", fromUrl);
        resultIntent.putExtra("com.mivorio.dev380672.app382592.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the reporter makes its next onProgress return true, which is how a running
        // fetch is told to stop.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand, and so was a request cancelled while it waited.
        if ("com.mivorio.dev380672.app382592.FileDownloader.action.CANCEL".equals(intent.getAction())
                || cancelledUris.remove(intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI"))) {
            return;
        }
        cancelled = false;
        // NOTE the service will do a queued thing - ie that each intent will be done on another "thread" instead of having multiple simultaneous downloadings
        fromUri = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
        // 0 when absent, which lets any cancel timestamp match in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev380672.app382592.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev380672.app382592.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is downloaded again unless the request sets
        // OVERWRITE to false.
        boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev380672.app382592.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, forceDownload, intent);

            // Checked before the result so a cancelled download reports CANCELLED even when a file
            // came back; a null result without a cancel means ERROR was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (downloadedFile != null) {
                // Notify calling activity that the file is downloaded
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
        else {
            // fromUri may be null in this broadcast.
            this.broadcastError(fromUri, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent completedIntent = new Intent();
        completedIntent.setAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.DOWNLOADED");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            // putExtras will copy all of the extra parameters of intent when it was passed to this service
            completedIntent.putExtras(originalIntent.getExtras());
        }

        completedIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", fromUri);
        completedIntent.putExtra("com.mivorio.dev380672.app382592.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(completedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // a download is still running on the worker thread.
            if (action != null && action.equals("com.mivorio.dev380672.app382592.FileDownloader.action.CANCEL")) {
                String requestedFromUri = intent.getStringExtra("com.mivorio.dev380672.app382592.extra.FROM_URI");
                long requestedTimestamp = intent.getLongExtra("com.mivorio.dev380672.app382592.extra.TIMESTAMP", 0);

                // A cancel applies if either timestamp is 0 or the cancel is no older than the
                // running request; e.g. with 1000 running, 900 is ignored while 1000 or 0 cancels.
                boolean timestampOK = requestedTimestamp == 0 || timestamp == 0 || requestedTimestamp >= timestamp;
                // A null FROM_URI cancels whatever is running, an empty one cancels nothing, and
                // any other value must equal the current URI.
                if (requestedFromUri == null || (requestedFromUri.length() > 0 && requestedFromUri.equals(fromUri) && timestampOK)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Carries the cancel intent's extras; onHandleIntent sends another CANCELLED
                    // with the request's extras once the download returns.
                    broadcastCancelled(fromUri, intent);
                } else if (requestedFromUri.length() > 0 && !requestedFromUri.equals(fromUri)) {
                    // Not running yet: the request is dropped when its turn in the queue comes.
                    cancelledUris.add(requestedFromUri);
                    broadcastCancelled(requestedFromUri, intent);
                }
            }
        }
        // The cancel intent is still passed on, so it is also queued to onHandleIntent, which
        // ignores it; the queue behind a cancelled download goes on.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressReporter implements FileFetcher.DownloadCallback {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called and is sent as is in PROGRESS broadcasts.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, PROGRESS broadcasts stop and the true return asks the fetcher to
            // stop.
            if (!cancelled) {
                // Notify calling activity that download is in progress
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        private void broadcastProgress(String fromUrl, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.mivorio.dev380672.app382592.FileDownloader.broadcast.PROGRESS");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Copy any parameters from the original request supplied by the client
            if (originalIntent != null) {
                resultIntent.putExtras(originalIntent.getExtras());
            }

            resultIntent.putExtra("com.mivorio.dev380672.app382592.extra.FROM_URI", fromUrl);
            resultIntent.putExtra("com.mivorio.dev380672.app382592.extra.PROGRESS_BYTES", progressBytes);
            resultIntent.putExtra("com.mivorio.dev380672.app382592.extra.TOTAL_BYTES", totalBytes);

            broadcastManager.sendBroadcast(resultIntent);
        }

        @Override
        public final int getBufferSize() {
            // Dynamically set a new buffer size per download based on the total anticipated download size,
            // with a minimum of 2mb
            // E.g. 100,000,000 total bytes gives a 5,000,000 byte buffer, while 10,000,000 gives
            // 500,000, which is raised to 2,097,152. A total of 0 or below also gets the 2 MiB
            // floor, and the int cast caps huge totals at Integer.MAX_VALUE.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }
    }
}
