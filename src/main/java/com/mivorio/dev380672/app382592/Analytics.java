/*
 * Events and screen names are forwarded to FirebaseAnalytics only while the static instance is
 * non-null. With it null, every call returns without effect.
 */
package com.mivorio.dev380672.app382592;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics front: events and screens go to FirebaseAnalytics (a stand-in that only
 * logs) while an instance is set, that is while analytics is enabled.
 */
class Analytics {
    /**
     * Left null, both methods below do nothing.
     */
    static FirebaseAnalytics instance = null;

    static void logEvent(String category, String action, String label) {
        if (instance != null) {
            // The category becomes the event name; action and label travel as string parameters.
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            instance.logEvent(category, params);
        }
    }

    static void logScreen(Activity activity, String screenName) {
        if (instance != null) {
            instance.setCurrentScreen(activity, screenName, null);
        }
    }
}
