/*
 * Adapts StreamMetadataTask.Callback for listeners that implement onInfo: the default onTrackInfo
 * passes every status on, including the null sent after an error, while onError is left for the
 * implementer.
 */
package com.mivorio.dev380672.app382592;

/**
 * Holds the listener form of StreamMetadataTask.Callback that Audio45795's track-info callback
 * implements; the fetch itself is StreamMetadataTask's.
 */
final class ShoutcastInfoFetcher {
    interface Listener extends StreamMetadataTask.Callback {
        void onInfo(ShoutcastInfo info);

        @Override
        default void onTrackInfo(ShoutcastInfo info) {
            onInfo(info);
        }
    }
}
