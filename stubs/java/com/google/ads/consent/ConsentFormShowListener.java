package com.google.ads.consent;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Plain stand-in for the consent library's show listener of a ConsentForm (the library is served
 * by no registry). It only logs that the form was shown.
 */
public class ConsentFormShowListener implements DialogInterface.OnShowListener {
    public ConsentFormShowListener(ConsentForm form) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Log.d("ConsentForm", "consent form shown");
    }
}
