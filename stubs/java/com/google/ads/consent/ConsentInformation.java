package com.google.ads.consent;

import android.content.Context;

/**
 * Plain stand-in for the consent library's ConsentInformation (the library is served by no
 * registry). With no consent service behind it, the user counts as under the age of consent, so
 * the consent form is never shown.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * This stub always returns true. The library returns the under-age tag last stored.
     */
    public boolean isTaggedForUnderAgeOfConsent() {
        return true;
    }
}
