/*
 * Logs "init" at debug level under the tag "Sdk" and does nothing more.
 */
package com.mivorio.dev380672.app382592;

import android.util.Log;

/**
 * Plain stand-in for the app builder's service SDK: init() only logs, nothing is contacted.
 */
class Sdk {
    static void init() {
        Log.d("Sdk", "init");
    }
}
