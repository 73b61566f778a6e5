package com.google.ads.consent;

import android.content.Context;

/**
 * Plain stand-in for the consent library's ConsentInformation (the library is served by no
 * registry). b() answers whether the consent form may not be shown; with no consent service
 * behind it, it never may.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation a(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean b() {
        return true;
    }
}
