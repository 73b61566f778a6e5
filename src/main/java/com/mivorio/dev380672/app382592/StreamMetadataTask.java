/*
 * Runs one status lookup per task. doInBackground derives the 7.html address from the stream uri,
 * fetches and parses the page, and records uri and an error code. onPostExecute then passes the
 * outcome to the Callback given at construction, so uri and errorCode are the state carried
 * between the two steps.
 */
package com.mivorio.dev380672.app382592;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the status page (7.html) of the Shoutcast server a live stream comes from and reads it
 * into a ShoutcastInfo. A page that cannot be fetched or read is reported as an error, and then as
 * a null status.
 */
class StreamMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    interface Callback {
        void onTrackInfo(ShoutcastInfo info);

        /**
         * Gets the stream's uri as the task was given it, with -1 when the page is no status page,
         * -3 when the server answers with an HTTP error and -2 when it cannot be reached.
         */
        void onError(String uri, int errorCode);
    }

    private final Callback callback;
    private String uri;
    /**
     * Only read when the result is null, and every path that returns null sets it first.
     */
    private int errorCode;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        uri = params[0];
        try {
            // The status page sits at the server's root; Shoutcast serves it to browsers only.
            connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            // \\A matches only at the start of input, so next() returns the whole body as one
            // token; an empty body becomes "" and then fails the field count.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            String html = scanner.hasNext() ? scanner.next() : "";

            // The body reads: current listeners,status,peak listeners,max listeners,unique
            // listeners,bitrate,song title (which may itself hold commas).
            String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
            // The split limit of 7 keeps commas in the title, e.g. "12,1,30,100,10,128,Song, Part
            // 2" gives the title "Song, Part 2".
            if (fields.length < 7) {
                errorCode = -1;
                return null;
            }
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e) {
            errorCode = -1;
            return null;
        }
        catch (IOException e) {
            errorCode = -2;
            return null;
        }
        finally {
            // Runs on every path; connection is null only when the URL or the connection could not
            // be made.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(uri, errorCode);
        }
        callback.onTrackInfo(info);
    }
}
