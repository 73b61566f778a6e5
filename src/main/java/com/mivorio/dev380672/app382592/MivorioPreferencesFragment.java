package com.mivorio.dev380672.app382592;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen; its preferences are bound by PreferenceHelper when onCreatePreferences runs.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceHelper.bind(this);
    }
}
