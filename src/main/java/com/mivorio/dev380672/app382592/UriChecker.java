/*
 * Static helpers that classify a link by its scheme and turn it into display text or a dial URI;
 * they keep no state.
 */
package com.mivorio.dev380672.app382592;

import android.net.Uri;

/**
 * Tells the web pages what kind of link they were given and how to show it to the user.
 */
final class UriChecker {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriChecker() {
    }

    /**
     * mivorio: links open one of this app's own pages.
     */
    static boolean isMivorioUri(Uri uri) {
        // The scheme is compared case-sensitively, and a link with no scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * Local links (the pages and files bundled with the app) are the ones the WebView shows
     * itself.
     */
    static boolean isLocal(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /**
     * The link as the user reads it, with its escapes decoded.
     */
    static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A local link's text without the asset folder in front, e.g. "Custompage189543/page2.html".
     */
    static String describeLocal(String text) {
        return text.startsWith(ASSET_PREFIX) ? text.substring(ASSET_PREFIX.length()) : text;
    }

    /**
     * The number of a tel: link as a dial URI. A "tel://" form loses its slashes, and a page
     * anchor is dropped.
     */
    static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }
}
