/*
 * Takes the digits at the end of the activity's class name, scanning back from the last character.
 * Example: "Pdf24494" stops at index 3 and yields 24494, while "MivorioHomeActivity" has no
 * trailing digits and yields -1.
 */
package com.mivorio.dev380672.app382592;

import android.app.Activity;

/**
 * A page's id is the number its class is named with, e.g. 189543 for Custompage189543.
 */
final class PageIds {
    private PageIds() {
    }

    /**
     * Returns the activity's page id, or -1 when its class name ends in no number.
     */
    static int lookup(Activity activity) {
        String name = activity.getClass().getSimpleName();
        int start = name.length();
        while (start > 0 && Character.isDigit(name.charAt(start - 1))) {
            start--;
        }
        return start == name.length() ? -1 : Integer.parseInt(name.substring(start));
    }
}
