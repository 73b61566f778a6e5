/*
 * Consent form listener that shows the loaded form full-screen and writes the user's choice, or
 * false on any error, to owner.personalizedAds. It reads owner.consentForm, so that field must be
 * set before the form finishes loading, as Consent.init does.
 */
package com.mivorio.dev380672.app382592;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentFormShowListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form listener that stores the user's choice in owner.personalizedAds.
 */
final class MivorioConsentFormListener extends ConsentFormListener {
    final MivorioApplication owner;

    MivorioConsentFormListener(MivorioApplication application) {
        this.owner = application;
    }

    public void onConsentFormLoaded() {
        // The form comes from the owner, not from a parameter, so it is the one Consent.init
        // stored.
        ConsentForm form = this.owner.consentForm;
        // Report an error when the form is not loaded or may not be shown.
        if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
            // For forms built in Consent.init, form.listener is this object, so this sets
            // personalizedAds to false.
            form.listener.onConsentFormError();
            return;
        }
        // The dialog window fills the screen and its own background is made transparent.
        form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The show listener is attached before show so that it receives the show event.
        form.dialog.setOnShowListener(new ConsentFormShowListener(form));
        form.dialog.show();
        // show() may return without displaying the dialog, and that case is reported through the
        // same error callback.
        if (!form.dialog.isShowing()) {
            form.listener.onConsentFormError();
        }
    }

    public void onConsentFormClosed(ConsentStatus consentStatus) {
        // The flag is true only for PERSONALIZED; every other status sets it to false.
        this.owner.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    public void onConsentFormError() {
        this.owner.personalizedAds = false;
    }
}
