/*
 * Holds the values read from a Shoutcast status page: StreamMetadataTask fills a new instance per
 * fetch, and empty() returns one shared instance whose counts stay 0 and title "" unless a caller
 * changes them.
 */
package com.mivorio.dev380672.app382592;

/**
 * The status a Shoutcast server reports for a stream (its 7.html page). empty() is one shared
 * record that callers compare by reference for "no Shoutcast section".
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /**
     * 1 while the source is connected, 0 otherwise.
     */
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
