package com.torneTo.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app theme and from styles it names, and picks icon colours that read
 * well on a given background.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style or theme resource the current theme's attribute refers to, or 0 when unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /** The colorPrimary of the given style, or transparent when it sets none. */
    public static int getThemeColor(Context context, int themeResId) {
        return getStyleColor(context, themeResId, R.attr.colorPrimary, Color.TRANSPARENT);
    }

    /** The android:textColorPrimary of the given style, or -1 when it sets none. */
    static int getThemeTextColor(Context context, int themeResId) {
        return getStyleColor(context, themeResId, android.R.attr.textColorPrimary, -1);
    }

    private static int getStyleColor(Context context, int styleResId, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }

    /** The current theme's colour for the attribute, or transparent when unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }

    /** White on a dark base colour, near-black on a light one. */
    public static int getIconColor(int baseColor) {
        return isDark(baseColor) ? Color.WHITE : 0xDE000000;
    }

    /**
     * The active colour at reduced alpha: half on a dark base, 38% on a light one, where dark
     * icons need less alpha to look dimmed.
     */
    public static int getInactiveIconColor(int baseColor, int activeColor) {
        float fraction = isDark(baseColor) ? 0.5f : 0.38f;
        int alpha = Math.round(Color.alpha(activeColor) * fraction);
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }

    private static boolean isDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5;
    }
}
