package com.mivorio.dev380672.app382592;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen; its preferences are bound by PreferenceHelper when a() runs.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        PreferenceHelper.bind(this);
    }
}
