package com.mivorio.dev380672.app382592;

/**
 * Holds the listener form of StreamMetadataTask.Callback that Audio45795's track-info callback
 * implements; the fetch itself is StreamMetadataTask's.
 */
final class ShoutcastInfoFetcher {
    interface Listener {
        void onInfo(ShoutcastInfo info);

        /**
         * As StreamMetadataTask.Callback: errors -1 and -3 carry the HTML that could not be read.
         */
        void onError(String html, int error);
    }
}
