/*
 * Single callback, so success and failure arrive through the same method.
 */
package com.mivorio.dev380672.app382592;

/**
 * Receives a track's metadata; null when none could be read.
 */
interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
