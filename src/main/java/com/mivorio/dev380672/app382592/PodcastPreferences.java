/*
 * Turns the string stored under KEY_PLAYER_TYPE in the default shared preferences back into a
 * PlayerType.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the podcast settings kept in the default preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored name of a PlayerType constant, STREAM when nothing is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf is case-sensitive. The stored value must be exactly "STREAM" or "DOWNLOAD", and
        // anything else throws IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
