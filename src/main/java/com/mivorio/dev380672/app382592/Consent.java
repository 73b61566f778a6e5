package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the user-consent service: no consent form is available, ads count as not
 * personalized, and revoking consent stops analytics.
 */
class Consent {
    static boolean isAvailable() {
        return false;
    }

    static void init(Context context) {
        Log.d("Consent", "init: ads not personalized");
    }

    static void revoke() {
        Log.d("Consent", "revoked");
        Analytics.instance = null;
    }
}
