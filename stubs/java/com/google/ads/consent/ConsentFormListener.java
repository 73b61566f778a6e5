package com.google.ads.consent;

/**
 * Plain stand-in for the consent library's ConsentFormListener (the library is served by no
 * registry): a() the form is loaded, a(status) the form is closed with a status, b() an error.
 */
public abstract class ConsentFormListener {
    public abstract void a();

    public abstract void a(ConsentStatus consentStatus);

    public abstract void b();
}
