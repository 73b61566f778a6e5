/*
 * Loads the settings entries into the given fragment and hooks the analytics switch, so each
 * change reaches the application as soon as it is made.
 */
package com.mivorio.dev380672.app382592;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Fills the settings screen from res/xml/preferences.xml and hands analytics changes to the
 * application.
 */
class PreferenceHelper {
    static void bind(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        // If the key is absent from the XML, no listener is set.
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // updateAnalytics(true) turns analytics off (and stores false); false turns it on.
                    MivorioApplication.updateAnalytics(!((Boolean) newValue));
                    // Returning true lets the preference store the new value; returning false
                    // would reject the change.
                    return true;
                }
            });
        }
    }
}
