package com.google.ads.consent;

/**
 * Plain stand-in for the consent library's ConsentFormListener (the library is served by no
 * registry).
 */
public abstract class ConsentFormListener {
    public abstract void onConsentFormLoaded();

    public abstract void onConsentFormClosed(ConsentStatus consentStatus);

    public abstract void onConsentFormError();
}
