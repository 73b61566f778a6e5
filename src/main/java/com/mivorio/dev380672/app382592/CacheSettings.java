/*
 * Reads the two audio cache switches from the app's default shared preferences on every call, so a
 * change made on the settings screen applies at the next read.
 */
package com.mivorio.dev380672.app382592;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * The audio cache preferences from the settings screen.
 */
final class CacheSettings {
    static boolean isCacheEnabled() {
        // An unset key counts as enabled.
        return preferences().getBoolean("audio_cache_enabled", true);
    }

    static boolean isAutoDownloadEnabled() {
        // An unset key counts as disabled.
        return preferences().getBoolean("audio_auto_download", false);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext());
    }
}
