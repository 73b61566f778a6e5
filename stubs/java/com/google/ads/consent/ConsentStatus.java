package com.google.ads.consent;

/**
 * Plain stand-in for the consent library's ConsentStatus (the library is served by no registry).
 */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
