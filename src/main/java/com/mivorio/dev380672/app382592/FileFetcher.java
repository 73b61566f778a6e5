/*
 * Downloads a URL into a file through a temporary ".part" sibling. The status and content type are
 * checked before the body is read. The callback receives the total size when known and the running
 * byte count after each buffer, and it can end the download. The finally block always deletes the
 * part file and disconnects.
 */
package com.mivorio.dev380672.app382592;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file. The data goes to "<dest>.part" first and becomes dest only
 * when complete, so an existing dest is always a whole download.
 */
final class FileFetcher {
    interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    /**
     * Refuses a non-2xx answer and a Content-Type listed in unacceptableMimeTypes with an
     * IOException. A download stopped by the callback returns normally and leaves no file.
     */
    static void fetch(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        // Opening the connection does not yet contact the server; getResponseCode below sends the
        // request, so the Accept header has to be set before it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(dest.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' and letter case are dropped before the lookup, so
                // "Text/HTML; charset=utf-8" is checked as "text/html". The collection must hold
                // lower-case types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // This is -1 when the server sends no length, and then setTotalBytes is never called.
            long totalBytes = connection.getContentLengthLong();
            if (totalBytes >= 0) {
                callback.setTotalBytes(totalBytes);
            }

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // The callback's buffer size caps how many bytes each read may bring, and so it
                // sets how often onProgress runs.
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                int count;
                // Once onProgress returns true no further read happens, and the finally block
                // discards the bytes already written to .part.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // progressBytes is cumulative. Reads of 4096, 4096 and 1808 bytes report 4096,
                    // 8192 and 10000.
                    stopped = callback.onProgress(progressBytes);
                }
            }
            // The rename runs after try-with-resources has closed both streams, and it is skipped
            // when the download was stopped.
            if (!stopped && !part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest.getPath());
            }
        } finally {
            // After a successful rename the .part file no longer exists, so this delete only
            // removes what a failed, refused or stopped download left.
            part.delete();
            connection.disconnect();
        }
    }
}
