/*
 * Lets a lambda or anonymous class implement only onMetadata, since the default onMetadataLoaded
 * passes each result to it unchanged.
 */
package com.mivorio.dev380672.app382592;

/**
 * Holds the callback form of TrackMetadataListener that Audio45784 names.
 */
final class MetadataSupport {
    interface MetadataCallback extends TrackMetadataListener {
        void onMetadata(TrackMetadata metadata);

        @Override
        default void onMetadataLoaded(TrackMetadata metadata) {
            onMetadata(metadata);
        }
    }
}
