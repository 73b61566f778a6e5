package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain stand-in for the Google consent library's ConsentForm (the library is served by no
 * registry). It holds only the fields the app reads; no form is ever loaded or shown.
 */
public class ConsentForm {
    public enum LoadState {
        NOT_READY, LOADING, LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public Context context;
    public Dialog dialog;
    public ConsentFormListener listener;
}
