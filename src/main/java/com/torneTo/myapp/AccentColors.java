package com.torneTo.myapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's accent colour and the label shared text uses for it.
 */
public final class AccentColors {
    private AccentColors() {
    }

    /** The theme's colorPrimary, or -1 when the theme sets none. */
    public static int getAccentColor(Context context) {
        int color = ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
        return color != 0 ? color : -1;
    }

    /**
     * The app has one accent colour, so its label is the app's name whatever the colour.
     */
    public static String getLabel(Context context, int accentColor) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
