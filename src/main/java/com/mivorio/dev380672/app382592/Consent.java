/*
 * Consent helper in which isAvailable always reports false and init builds and loads a consent
 * form whose listener records the choice on the application. revoke clears the static
 * Analytics.instance.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentForm;

/**
 * Plain stand-in for the user-consent service: the consent form (a stand-in too) is never shown,
 * so ads count as not personalized, and revoking consent stops analytics.
 */
class Consent {
    static boolean isAvailable() {
        return false;
    }

    static void init(Context context) {
        // The form's listener stores the answer in the application: not personalized.
        MivorioApplication application = (MivorioApplication) context.getApplicationContext();
        // The form is kept on the application object because the listener's onConsentFormLoaded
        // reads it back through owner.consentForm.
        application.consentForm = new ConsentForm(context, new MivorioConsentFormListener(application));
        application.consentForm.load();
    }

    static void revoke() {
        Log.d("Consent", "revoked");
        // Only the static field is cleared; nothing here sets it again.
        Analytics.instance = null;
    }
}
