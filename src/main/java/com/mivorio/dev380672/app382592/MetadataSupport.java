package com.mivorio.dev380672.app382592;

/**
 * Holds the callback form of TrackMetadataListener that Audio45784 names.
 */
final class MetadataSupport {
    interface MetadataCallback {
        void onMetadata(TrackMetadata metadata);
    }
}
