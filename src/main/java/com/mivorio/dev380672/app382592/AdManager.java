/*
 * Ad network set-up: init() writes one debug log line and returns.
 */
package com.mivorio.dev380672.app382592;

import android.util.Log;

/**
 * Plain stand-in for the ad network set-up: init() only logs, no ad SDK is started.
 */
class AdManager {
    static void init() {
        Log.d("AdManager", "init");
    }
}
