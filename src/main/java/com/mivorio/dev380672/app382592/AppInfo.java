/*
 * Display names come from the package manager: an activity's own label resource, then the text for
 * that resource, falling back to the application's label.
 */
package com.mivorio.dev380672.app382592;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app and its activities, as the manifest gives them.
 */
class AppInfo {
    /** The label resource of the activity in the manifest, or 0 when it has none. */
    static int getLabelRes(Activity activity) {
        try {
            // Flags 0 ask for no extra data; labelRes is 0 when the manifest gives the activity no
            // label of its own.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The text of the label resource; the application's label when there is none. */
    static String getAppName(Context context, int labelRes) {
        // 0, as getLabelRes returns for an unlabelled activity or a failed lookup, picks the
        // application's label.
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        // loadLabel gives the application label, or the package name when none is set.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
