package com.mivorio.dev380672.app382592;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form listener that stores the user's choice in owner.personalizedAds.
 */
final class MivorioApplication$1 extends ConsentFormListener {
    final MivorioApplication owner;

    MivorioApplication$1(MivorioApplication application) {
        this.owner = application;
    }

    public void a() {
        ConsentForm form = this.owner.consentForm;
        // Report an error when the form is not loaded or may not be shown.
        if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(form.context).b()) {
            form.listener.b();
            return;
        }
        // -1 is MATCH_PARENT, so the dialog fills the screen in both dimensions.
        form.dialog.getWindow().setLayout(-1, -1);
        // A colour of 0 is fully transparent, so only the form content shows.
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        form.dialog.setOnShowListener(new ConsentForm$3(form));
        form.dialog.show();
        // show() may return without displaying the dialog, and that case is reported through the
        // same error callback.
        if (!form.dialog.isShowing()) {
            form.listener.b();
        }
    }

    public void a(ConsentStatus consentStatus) {
        // The flag is true only for PERSONALIZED; every other status sets it to false.
        this.owner.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    public void b() {
        this.owner.personalizedAds = false;
    }
}
