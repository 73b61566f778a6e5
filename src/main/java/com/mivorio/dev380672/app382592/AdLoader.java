/*
 * Ad requests only write a debug line under the tag AdLoader, naming the asking activity's class
 * and the placement. The layout handed in is never touched.
 */
package com.mivorio.dev380672.app382592;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad loader: no ad is requested or shown, each call is only logged and the
 * ad layout stays empty.
 */
class AdLoader {
    static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        Log.d("AdLoader", "no ad for " + activity.getClass().getSimpleName() + " (" + placement + ")");
    }

    /**
     * Shorthand for loadAd with the CONTENT placement.
     */
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Only logs; no state is kept to clear.
     */
    static void resetState() {
        Log.d("AdLoader", "reset");
    }
}
