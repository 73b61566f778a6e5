/*
 * Asks the package manager about this app's own package and returns its versionName, with an empty
 * string in place of a failed lookup.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as installed.
 */
class VersionHelper {
    /** The versionName of this package, or "" when the package manager cannot tell. */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
