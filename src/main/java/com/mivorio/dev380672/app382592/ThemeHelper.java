/*
 * The lookups fall back to 0 or white instead of failing. Both text-colour methods use the one
 * light-or-dark test, so a primary colour and its secondary colour always match the same
 * background.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme and picks text colours that stay readable on
 * a background.
 */
class ThemeHelper {
    /** The colour the theme attribute holds, or 0 when the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // Returns the array to its pool, so it must not be read afterwards.
        a.recycle();
        return color;
    }

    /** The resource id the theme attribute refers to, or 0 when the theme has none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows attribute references to the final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The window background colour (android:colorBackground) of a theme; white if it sets none. */
    static int getThemeBackground(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[]{android.R.attr.colorBackground});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    private static boolean isLight(int color) {
        // Relative luminance with the usual weights; above one half counts as light.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    /** Primary text colour for the background: dark on light, light on dark. */
    static int getContrastColor(int background) {
        return isLight(background) ? 0xdf000000 : 0xdfffffff;
    }

    /** The primary colour dimmed for secondary use: 54 % opaque on light backgrounds, 70 % on dark. */
    static int getSecondaryColor(int background, int primaryColor) {
        int alpha = isLight(background) ? 0x8a : 0xb3;
        // Keeps the primary's RGB under the new alpha, e.g. 0xdf000000 on white gives 0x8a000000.
        return (alpha << 24) | (primaryColor & 0x00ffffff);
    }
}
