package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain stand-in for the Google consent library's ConsentForm (the library is served by no
 * registry). It holds only the fields the app reads; load() tells the listener the form is loaded,
 * and the form is never shown.
 */
public class ConsentForm {
    public enum LoadState {
        NOT_READY, LOADING, LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public Context context;
    public Dialog dialog;
    public ConsentFormListener listener;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * This stub reports LOADED to the listener at once. The library first loads the form in a web
     * view.
     */
    public void load() {
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }
}
