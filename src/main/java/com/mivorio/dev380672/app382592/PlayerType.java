/*
 * The two podcast playback choices, read from settings by PodcastPreferences.getPlayerType.
 */
package com.mivorio.dev380672.app382592;

/**
 * How podcast tracks are played: streamed from their address or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
