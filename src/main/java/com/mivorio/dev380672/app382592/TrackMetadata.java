/*
 * Plain holder; each field is null until a reader sets it.
 */
package com.mivorio.dev380672.app382592;

/**
 * Artist, album and year of a track.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
