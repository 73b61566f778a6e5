/*
 * Static helpers that build and start intents for outside links. openStoreLink falls back to a web
 * url, and openMivorioUri maps a mivorio link's host to an activity class in this package.
 */
package com.mivorio.dev380672.app382592;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Starts the other apps the web pages and the PDF documents hand links to.
 */
final class IntentHelper {
    private static final String NAVIGATION_PAGE = "com.mivorio.dev380672.app382592.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    static boolean isAmazonDevice() {
        // Compares the device maker reported by Build, ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Samsung store's link to an app's page.
     */
    static String getAppUrl(String packageName) {
        // The package name is appended unchanged, so it must be the full application id.
        return "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Opens the url in the app that views it. Throws ActivityNotFoundException when there is none.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app store's link, or the store's web page when no app takes that link.
     */
    static void openStoreLink(Context context, String storeUri, String webUrl) {
        try {
            openUrl(context, storeUri);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler triggers the fallback. If the web url has no handler either,
            // that ActivityNotFoundException reaches the caller.
            openUrl(context, webUrl);
        }
    }

    /**
     * Opens the page a mivorio://PageClass/path link names (e.g. mivorio://Custompage189546/page2.html),
     * the path telling the page which of its files to show. Returns false when there is no such page.
     */
    static boolean openMivorioUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String path = uri.getPath();
        // In that example the extra is "/page2.html", with its leading slash; a link without a
        // path sends no extra.
        if (path != null && !path.equals("")) {
            intent.putExtra(NAVIGATION_PAGE, path);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * An smsto: link opens a message to the number for writing, an sms: link is viewed.
     */
    static Intent createMessageIntent(Uri uri, String scheme) {
        // Every other scheme, sms included, gets ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
